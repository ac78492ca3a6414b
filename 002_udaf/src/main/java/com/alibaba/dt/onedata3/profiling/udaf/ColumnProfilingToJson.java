/*
 * Turns a filled ColumnProfiling into one JSON string. The JSON holds the type and record counts,
 * per-length string counts or numeric statistics, the most frequent items, thirteen rounded
 * t-digest quantiles and a histogram of at most ten bins. build runs the builders in a fixed
 * order. When asked, repair then overwrites unique_key_cnt and may flatten the frequent-item
 * counts, so it has to run after both exist. Every list is a JSON array of single-key objects, and
 * histogram keys are "low|high" ranges. The nested Histograms class bins string lengths directly
 * and bins numbers by sampling t-digest percentiles.
 */
package com.alibaba.dt.onedata3.profiling.udaf;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.clearspring.analytics.stream.quantile.TDigest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 输出最终的JSON
 */

public class ColumnProfilingToJson {
	
	//直方图的数量上限
	private static int HISTOGRAMS_CNT = 10;
    /**
     * Separates the low and high ends of every histogram key, e.g. "15|21".
     */
    private static String HISTOGRAMS_SPLIT_CHAR = "|";                        
	
	//STRING如果每个长度都能单独成一个直方图,每个直方图的长度间隔
	private static int HISTOGRAMS_STRING_LEN_STEP = 7;
	
	
	/**
	 * Read-only source of every count, sketch and statistic written out; it is never modified
	 * here.
	 */
	private ColumnProfiling columnProfiling;
	
	public ColumnProfilingToJson(ColumnProfiling columnProfiling)
	{
		this.columnProfiling = columnProfiling;
	}
	
	/**
	 * Keys are only added, in this order, so "top10_frequent_item" and "unique_key_cnt" already
	 * exist when repair edits them.
	 */
	public String build(boolean repairInvalid)
	{
		JSONObject object = new JSONObject();
		
		buildBaseInfo(object);
		
		//统计STRING类型长度的直方图,每个字段长度的数量
		if(columnProfiling.dataType == ColumnProfiling.STRING)
		{
			JSONArray array = new JSONArray();
			// The array index is the string length, so only lengths actually seen are listed, as
			// {"length": count}.
			for(int i = 0 ; i < columnProfiling.stringLengths.length; ++i)
			{
				if(columnProfiling.stringLengths[i] > 0)
				{
					JSONObject obj = new JSONObject();
					obj.put(String.valueOf(i), columnProfiling.stringLengths[i]);
					array.add(obj);
				}
			}			
			object.put("string_length", array);
		}
		//统计数值类型的:最小/最大/平均/标准差/方差
		if(columnProfiling.dataType == ColumnProfiling.BIGINT)
		{
			object.put("statistic", toJson(columnProfiling.statisticLong));
		}
		else if(columnProfiling.dataType == ColumnProfiling.DOUBLE)
		{
			object.put("statistic", toJson(columnProfiling.statisticDouble));
		}
		//top10，最经常出现的10条数据
		object.put("top10_frequent_item", buildTop10FrequentItem());
		//分位值
		if(columnProfiling.tdigest.size() > 1)
		{	
			JSONArray array = new JSONArray();
			// Each key is the probability's own string form, e.g. "0.05", not a percent.
			double[] quantiles = {0.01, 0.05, 0.1, 0.2,0.3,0.4,0.5,0.6,0.7,0.8,0.9,0.95,0.99};
			for(double q : quantiles)
			{
				double quantile = columnProfiling.tdigest.quantile(q);
				// Rounds half up to four decimals, e.g. 3.14159 becomes 3.1416.
				quantile = new BigDecimal(quantile).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
				JSONObject obj = new JSONObject();
				obj.put(String.valueOf(q), quantile);
				array.add(obj);
			}	
			object.put("quantiles", array);
		}
		
		
		//直方图
		object.put("histograms", buildHistograms());
		
		if(repairInvalid)
		{
			repair(object);
		}		
		return object.toString();
	}
	
	/**
	 * unique_key_cnt is capped at calcRecordCnt because the cardinality sketch is an estimate and
	 * can exceed the real count. For example, 980,000 estimated keys over 1,000,000 counted
	 * records gives a ratio of 0.98, above 0.95. If the record count also passes the
	 * ColumnProfiling threshold, every frequent item is then reported with count 1.
	 */
	public void repair(JSONObject object)
	{
		long uniqueKeyCnt = columnProfiling.cardinalityEstimation.cardinality();
		object.put("unique_key_cnt",  Math.min(uniqueKeyCnt, columnProfiling.calcRecordCnt));
		
		//当数据量大的时候，如果基数很大，topFrequentItem的记录数没有意义，全部置为1
		if(columnProfiling.calcRecordCnt > ColumnProfiling.MIN_RECORD_CNT_CHANGE_PROFILING_METHOD &&
				uniqueKeyCnt * 1.0 / columnProfiling.calcRecordCnt > MIN_UNIQUE_KEY_RATE_REMOVE_TOP10_FREQUENT_ITEM)
		{
			JSONArray arr = object.getJSONArray("top10_frequent_item");
			for(int i = 0 ; i < arr.size(); ++i)
			{
				JSONObject obj = arr.getJSONObject(i);
				// Each array element holds exactly one key, written by buildTop10FrequentItem, so
				// the first key is the item.
				String key = obj.keySet().iterator().next();
				obj.put(key, 1);
			}
		}
	}
	
	/**
	 * 基础信息
	 * @param object
	 */
	public void buildBaseInfo(JSONObject object)
	{
		String strType = "unknow";
		if(columnProfiling.dataType == ColumnProfiling.STRING)
		{
			strType = "string";
		}
		else if(columnProfiling.dataType == ColumnProfiling.BIGINT)
		{
			strType = "bigint";
		}
		else if(columnProfiling.dataType == ColumnProfiling.DOUBLE)
		{
			strType = "double";
		}		
		object.put("data_type", strType);
		object.put("total_record_cnt", columnProfiling.totalRecordCnt);
		object.put("calc_record_cnt", columnProfiling.calcRecordCnt);
		object.put("null_record_cnt", columnProfiling.nullRecordCnt);
		object.put("blank_record_cnt", columnProfiling.blankRecordCnt);
		
		// This is the raw sketch estimate; only repair caps it.
		long uniqueKeyCnt = columnProfiling.cardinalityEstimation.cardinality();
		object.put("unique_key_cnt", uniqueKeyCnt);
		
		//STRING最大最小长度
		if(columnProfiling.dataType == ColumnProfiling.STRING)
		{
			int minLen = columnProfiling.stringMinLength;
			
			//仅在全部都不是null或者''的时候,最小长度为实际的最小长度(null和空字符串看做0长度)
			if(columnProfiling.nullRecordCnt + columnProfiling.blankRecordCnt > 0)
			{
				// Null and blank values count as length 0, so any such record forces the minimum
				// to 0.
				minLen = 0;
			}
			object.put("min_length", minLen);
			object.put("max_length", columnProfiling.stringMaxLength);
		}
		
	}
	
	//直方图
	public JSONArray buildHistograms()
	{
		// The fallback single bin "0|0" with value "1" is returned when nothing was counted, or
		// when the digest holds one point or fewer.
		JSONArray defaultArray = new JSONArray();
		JSONObject obj = new JSONObject();
		String key = "0" + HISTOGRAMS_SPLIT_CHAR + "0";
		obj.put(key, "1");
		defaultArray.add(obj);		
		if(columnProfiling.calcRecordCnt <= 0)
		{
			return defaultArray;
		}
		if(columnProfiling.dataType == ColumnProfiling.STRING)
		{
			return Histograms.getJsonArray(
				columnProfiling.stringLengths, columnProfiling.stringMaxLength);
			
		}
		//BIGINT或者DOUBLE
		long uniqueKeyCnt = columnProfiling.cardinalityEstimation.cardinality();
		//基数小于直方图数量时,直接使用频繁项作为直方图
		if(uniqueKeyCnt < HISTOGRAMS_CNT)
		{
			// Fewer than ten distinct numbers fit in the top-N list, so each value becomes its own
			// bin "v|v" carrying its frequency.
			JSONArray array = new JSONArray();
			ArrayList<FrequentItem.Node> list = columnProfiling.frequentItem.getTopN();
			for(FrequentItem.Node node : list)
			{
				JSONObject obj1 = new JSONObject();
				String key1 = node.getKey() + HISTOGRAMS_SPLIT_CHAR + node.getKey();
				obj1.put(key1, node.getCnt());
				array.add(obj1);
			}
			return array;
		}		
		
		//否则使用TDIGEST计算一下
		if(columnProfiling.tdigest.size() > 1)
		{
			// Real minimum and maximum bound the outer bins; the t-digest only supplies the 1% and
			// 99% cut points.
			double minValue = 0;
			double maxValue = 0;
			if(columnProfiling.dataType == ColumnProfiling.BIGINT)
			{
				minValue = columnProfiling.statisticLong.min();
				maxValue = columnProfiling.statisticLong.max();
			}
			else if(columnProfiling.dataType == ColumnProfiling.DOUBLE)
			{
				minValue = columnProfiling.statisticDouble.min();
				maxValue = columnProfiling.statisticDouble.max();
			}
			// The result is two outer bins plus eight equal-width middle bins, ten in total.
			return Histograms.getJsonArray(
					columnProfiling.tdigest, minValue, maxValue, columnProfiling.dataType);
		}
		return defaultArray;		
	}
	
	public JSONArray buildTop10FrequentItem()
	{
		JSONArray array = new JSONArray();
		List<FrequentItem.Node> list = columnProfiling.frequentItem.getTopN();
		// Nulls are not offered to the frequent-item sketch, so they are added as a "NULL" entry
		// and the list is re-sorted. For example, if the null count beats the tenth item, that
		// item is dropped when the list is cut back to TOPN.
		if(columnProfiling.nullRecordCnt > 0)
		{
			FrequentItem.Node node = new FrequentItem.Node("NULL", columnProfiling.nullRecordCnt);
			list.add(node);
			// Descending by count; Long.compare avoids overflow from subtracting counts.
			Collections.sort(list, new Comparator<FrequentItem.Node>() {
				@Override
				public int compare(FrequentItem.Node arg0, FrequentItem.Node arg1) {					
					return Long.compare(arg1.getCnt(), arg0.getCnt());
				}
			});
				//只取前10个
			if(list.size() > FrequentItem.TOPN)
				list = list.subList(0, FrequentItem.TOPN);			
			
		}		
		for(FrequentItem.Node node:list)
		{
			JSONObject obj = new JSONObject();
			obj.put(node.getKey(), node.getCnt());
			array.add(obj);
		}
		return array;
		
	}
	
	/**
	 * Builds histogram bins: string lengths from the per-length counts, and numbers from
	 * percentiles sampled out of a t-digest.
	 */
	private static class Histograms
	{		
		private static int QUANTILES_CNT = 101;
		/**
		 * Two bins are kept for the tails below the 1% and above the 99% quantile.
		 */
		private static int RANGE_HISTOGRAMS_CNT = HISTOGRAMS_CNT - 2;
		private static class Node
		{
			double min;
			double max;
			long cnt;
		}
		
		/**
		 * Computes the numeric bins first, then formats their keys for the column type.
		 */
		public static JSONArray getJsonArray(TDigest tdigest, double minValue, double maxValue, int dataType)
		{
			return toJsonArray(getArray(tdigest, minValue, maxValue), dataType);
		}
		
		public static JSONArray getJsonArray(long[] stringLengths, int stringMaxLength)
		{	
			int lenCnt = 0;
			//统计出现过的STRING长度的种类数
			for(int i = 0; i < stringLengths.length; ++i)
			{
				if(stringLengths[i] > 0)
				{
					++lenCnt;
				}
			}
			// Ten or fewer distinct lengths get one bin per length; more are grouped into
			// fixed-width ranges.
			if(lenCnt <= HISTOGRAMS_CNT)
			{
				return getJsonArrayFewLength(stringLengths, stringMaxLength); 
			}
			//如果STRING长度的种类大于10，那么每几个长度作为一个直方图
			return getJsonArrayMultiLength(stringLengths, stringMaxLength);
		}
		
		private static JSONArray getJsonArrayMultiLength(long[] stringLengths, int stringMaxLength)
		{
			long[] histograms = new long[HISTOGRAMS_CNT];
			// Bin 0 holds only length 0.
			histograms[0] = stringLengths[0];
			for(int i = 1; i < stringLengths.length; ++i)
			{
				// Length i goes to bin (i-1)/7+1, so lengths 1..7 map to bin 1 and 8..14 to bin 2.
				// For example, length 20 maps to bin 3, whose key is "15|21".
				int pos = (i - 1) / HISTOGRAMS_STRING_LEN_STEP + 1;
				//超出的长度归入最后一个直方图
				pos = Math.min(pos, histograms.length - 1);
				// Bin 9 also absorbs every length of 57 and above.
				histograms[pos] += stringLengths[i];
			}
			JSONArray array = new JSONArray();
			for(int i = 0; i < histograms.length; ++i)
			{
				String key = "";
				if(i == 0)
				{
					key = "0" + HISTOGRAMS_SPLIT_CHAR + "0";
				}
				else
				{
					// Recomputes each bin's range the same way it was filled: bin i covers lengths
					// (i-1)*7+1 to (i-1)*7+7.
					int min = (i-1)*HISTOGRAMS_STRING_LEN_STEP + 1;
					int max = min + HISTOGRAMS_STRING_LEN_STEP - 1;
					if(i == histograms.length - 1)
					{
						// The open last bin reports the larger of the longest string seen and the
						// array size as its upper end.
						max = Math.max(stringMaxLength,stringLengths.length);
					}
					key = String.valueOf(min) + HISTOGRAMS_SPLIT_CHAR + String.valueOf(max);
				}
				JSONObject obj = new JSONObject();
				obj.put(key, histograms[i]);
				array.add(obj);				
			}			
			return array;			
		}
		
		private static JSONArray getJsonArrayFewLength(long[] stringLengths, int stringMaxLength)
		{
			//不再统计最长长度了,使用当前值即可
			int lastLen = 0;

			JSONArray array = new JSONArray();
			//如果STRING的长度小于10，那么就挨个顺序,不再考虑最长长度
			//不足的长度补全为0
			for(int i = 0; i < stringLengths.length; ++i)
			{
				//之前STRING长度没有超过HISTOGRAMS_CNT，每个都是一个直方图
				if(stringLengths[i] > 0)
				{
					String key = i + HISTOGRAMS_SPLIT_CHAR + i;
					JSONObject obj = new JSONObject();
					obj.put(key, stringLengths[i]);
					array.add(obj);
					
					lastLen = i;
				}
			}
			
			// Pads to exactly ten bins with zero counts for the lengths right after the last one
			// seen. For example, if only lengths 2 and 5 occur, this adds 6|6 through 13|13.
			int extraCnt = HISTOGRAMS_CNT - array.size();
			for(int i = 0 ; i < extraCnt; ++i)
			{
				// lastLen is the largest length with a nonzero count, because the loop above runs
				// in increasing order.
				int len = lastLen + i + 1;
				String key = len + HISTOGRAMS_SPLIT_CHAR + len;
				JSONObject obj = new JSONObject();
				obj.put(key, 0);
				array.add(obj);
			}			
			return array;			
		}
		
		private static ArrayList<Node> getArray(TDigest tdigest, double minValue, double maxValue)
		{
			// Equal-width bins span only the 1%..99% range, so a few extreme values cannot stretch
			// every bin.
			double min = tdigest.quantile(0.01);
			double max = tdigest.quantile(0.99);
			//中间区间等分
			double range = (max - min) / RANGE_HISTOGRAMS_CNT;			
			// Layout of the list: index 0 is the low tail, indexes 1..8 are the middle bins, and
			// index 9 is the high tail.
			ArrayList<Node> arrNode = new ArrayList<Node>();
			//最小直方图
			Node minNode = new Node();
			minNode.min = minValue;
			minNode.max = min;
			arrNode.add(minNode);
			
			for(int i = 0; i < RANGE_HISTOGRAMS_CNT; ++i)
			{
				Node node = new Node();
				node.min = min + range * i;
				node.max = node.min + range;
				arrNode.add(node);
			}
			//最大
			Node maxNode = new Node();
			maxNode.min = max;
			maxNode.max = maxValue;
			arrNode.add(maxNode);
			
			// Each of the 101 sampled percentiles 0.00..1.00 adds a 1/101 share of the point count
			// to the bin it falls in, the shares adding up to the count. For example, 5000 points
			// gives 49 or 50 per sample.
			long size = tdigest.size();
			for(int i = 0; i < QUANTILES_CNT; ++i)
			{
				long rangeCnt = size * (i + 1) / QUANTILES_CNT - size * i / QUANTILES_CNT;
				double val = tdigest.quantile(0.01 * i);
				// When the 1% and 99% quantiles are equal, every sample lands in one of the two
				// tails, so the division by a zero range below never runs.
				if(val <= min)
				{
					minNode.cnt += rangeCnt;
				}
				else if(val > max)
				{
					maxNode.cnt += rangeCnt;
				}
				else
				{
					// With min 0, max 80 and range 10, value 35 lands at index 4, covering 30..40.
					// Value exactly 80 computes index 9, which is the high-tail node.
					int index = (int)((val - min)/range) + 1;
					Node node = arrNode.get(index);
					node.cnt += rangeCnt;
				}				
			}					
			return arrNode;			
		}
		
		
		private static JSONArray toJsonArray(ArrayList<Node> arrNode, int dataType)
		{
			JSONArray array = new JSONArray();
			for(int i = 0; i < arrNode.size(); ++i)
			{
				Node node = arrNode.get(i);
				String key = "0" + HISTOGRAMS_SPLIT_CHAR + "0";
				if(dataType == ColumnProfiling.DOUBLE)
				{				
					key = String.format("%.02f", node.min) + HISTOGRAMS_SPLIT_CHAR
						+ String.format("%.02f", node.max);
				}
				//DOUBLE或者一个值的，可以显示为小数；否则使用整数
				else if(dataType == ColumnProfiling.BIGINT)
				{
					// Bigint bins print integer bounds; the casts truncate toward zero.
					long min = (long)node.min;
					long max = (long)node.max;
					//最小值取前面的MAX+1
					if(i > 0)
					{
						// Starts each bin one past the previous bin's truncated top so ranges do
						// not overlap. For example, a previous max of 10.7 gives min 11. The
						// result is capped at this bin's own max so low never exceeds high.
						min = (long)arrNode.get(i -1).max + 1;
						min = Math.min(min, max);
					}
					key = String.valueOf(min) + HISTOGRAMS_SPLIT_CHAR
						+ String.valueOf(max);
				}
								
				JSONObject obj = new JSONObject();
				obj.put(key, node.cnt);
				array.add(obj);
			}
			return array;			
		}		
	}
		
	/**
	 * Both overloads write the same eight keys; only the statistic type differs.
	 */
	private static JSONObject toJson(StatisticLong stat)
	{
		JSONObject obj = new JSONObject();
		obj.put("variance", stat.variance());
		obj.put("standard_deviation", stat.standardDeviation());
		obj.put("mean", stat.mean());
		obj.put("min", stat.min());
		obj.put("max", stat.max());
		obj.put("negative_record_cnt", stat.negativeRecordCnt());
		obj.put("zero_record_cnt", stat.zeroRecordCnt());
		obj.put("record_cnt", stat.recordCnt());
		return obj;
	}
	
	private static JSONObject toJson(StatisticDouble stat)
	{
		JSONObject obj = new JSONObject();
		obj.put("variance", stat.variance());
		obj.put("standard_deviation", stat.standardDeviation());
		obj.put("mean", stat.mean());
		obj.put("min", stat.min());
		obj.put("max", stat.max());
		obj.put("negative_record_cnt", stat.negativeRecordCnt());
		obj.put("zero_record_cnt", stat.zeroRecordCnt());
		obj.put("record_cnt", stat.recordCnt());
		return obj;
	}
	
    //基数占计算记录数的比率超过该值时,top10频繁项的次数仅记录为1
    private static double MIN_UNIQUE_KEY_RATE_REMOVE_TOP10_FREQUENT_ITEM = 0.95;

}
