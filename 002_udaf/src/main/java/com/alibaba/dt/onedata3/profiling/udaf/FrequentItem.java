/*
 * Counts the most frequent string values of one column with a capacity-bounded StreamSummary.
 * Values that prove hot are counted in a side map and pushed to the summary in batches of 20.
 * Serialization writes only the top 30 items. Reading them back fills a plain merged map instead
 * of the summary, and merge adds those maps and summaries from partial results. getTopN answers
 * from the merged map when it has entries, otherwise from the summary. Pending hot-key counts
 * reach the summary only through flush, so every read of the summary flushes first.
 */
package com.alibaba.dt.onedata3.profiling.udaf;

import com.clearspring.analytics.stream.Counter;
import com.clearspring.analytics.stream.StreamSummary;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class FrequentItem implements Externalizable {
	
	//内部缓存最大节点的数量
	private static final int STREAM_SUMMARY_CNT = 2000;
	//外部获取前N个的数量=10;
	public static final int TOPN = 10;
	
	//传输的时候节点的数量
	private static final int SERIALIZABLE_NODE_CNT = 30;
	
	private static final int MAX_MERGED_NODE_CNT = 2000;
	private static final int MIN_MERGED_NODE_CNT = 1000;


	
	public static class Node implements Serializable {
		private static final long serialVersionUID = -7820805057305804111L;
		protected String key;
		protected long cnt;

		public Node(String key, long cnt) {
			this.key = key;
			this.cnt = cnt;
		}

		public String getKey() {
			return key;
		}

		public long getCnt() {	
			return cnt;
		}
		
		@Override
		public String toString()
		{
			return "key:" + key + ",cnt:" + cnt;
		}
	}

	/**
	 * Approximate top-k structure holding up to 2000 items; its counters take int increments.
	 */
	private StreamSummary<String> topnString = new StreamSummary<String>(
			STREAM_SUMMARY_CNT);

	//存放所有合并的节点
	//map存放上一个merge的结果
	private HashMap<String, Long> mapMergedNodes = new HashMap<String, Long>();

	/**
	 * 热点key: 每处理2万条记录时,从StreamSummary中取出计数超过100的key作为热点,
	 * 直接在hash表中进行cnt++,每达到FLUSH_HOT_KEY_STEP次时再累加到StreamSummary,计数置为0
	 */
	private HashMap<String, Node> mapHotString = null;
	private static int CHANGE_HOT_KEY_RECORD_CNT = 20000;
	private static int FLUSH_HOT_KEY_STEP = 20;

	/**
	 * A hot key's count is added to the summary with weight 20 on every 20th hit and then reset,
	 * so between flushes the summary lags behind by up to 19 per key.
	 */
	public void offer(String v) {

		++totalRecordCnt;

		// 如果是热点key,直接ARRAY.CNT++
		if (null != mapHotString) {
			Node node = mapHotString.get(v);
			if (null != node) {
				++node.cnt;
				if (0 == (node.cnt % FLUSH_HOT_KEY_STEP)) {
					topnString.offer(v, (int) node.cnt);
					node.cnt = 0;
				}
				return;
			}
		}
		// 不是热点
		topnString.offer(v);

		// 重新计算热点key
		if (0 == totalRecordCnt % CHANGE_HOT_KEY_RECORD_CNT) {

			// 先刷数据
			flush();
			// Pending counts were flushed just before, so the old hot map can be dropped without
			// losing any hits.
			mapHotString = null;
			// 重新计算热点
			ArrayList<Node> list = getTopNFromStreamSummary(50);
			for (Node node : list) {
				// Of the 50 leaders only keys counted more than 100 times become hot; if none
				// qualify the map stays null.
				if (node.cnt <= 100) {
					continue;
				}
				if (null == mapHotString) {
					mapHotString = new HashMap<String, Node>(200);
				}
				mapHotString.put(node.key, new Node(node.key, 0));
			}
		}

	}

	/**
	 * Pushes every pending hot-key count into the summary and zeroes it; the hot keys themselves
	 * stay in place.
	 */
	private void flush() {
		if (null == mapHotString) {
			return;
		}
		for (Map.Entry<String, Node> entry : mapHotString.entrySet()) {
			Node node = entry.getValue();
			if (node.cnt <= 0) {
				continue;
			}
			topnString.offer(entry.getKey(), (int) node.cnt);
			node.cnt = 0;
		}
	}

	/**
	 * 合并另一个FrequentItem的结果
	 * @param other
	 */
	public void merge(FrequentItem other) {

		if (other.mapMergedNodes.size() > 0) {
			for (Map.Entry<String, Long>  otherEntry: other.mapMergedNodes.entrySet()) {
				
				String key = otherEntry.getKey();
				if(mapMergedNodes.containsKey(key))
				{
					long cnt = otherEntry.getValue() + mapMergedNodes.get(key);
					mapMergedNodes.put(otherEntry.getKey(), cnt);
				}
				else
				{
					mapMergedNodes.put(key, otherEntry.getValue());
				}
			}
			// Prunes the map by count once it exceeds 2000 entries. The break runs after the put,
			// so 1001 entries remain.
			if (mapMergedNodes.size() > MAX_MERGED_NODE_CNT) {

				// 进行数量缩减,按照CNT排序,留下NODE数量MIN_MERGED_NODE_CNT
				ArrayList<Entry<String, Long>> sortedList = sortHashMap(mapMergedNodes);
				mapMergedNodes.clear();
				for (Entry<String, Long> e : sortedList) {
					mapMergedNodes.put(e.getKey(), e.getValue());
					// 留下MIN_MERGED_NODE_CNT个
					if (mapMergedNodes.size() > MIN_MERGED_NODE_CNT) {
						break;
					}
				}
			}
		}

		// The other item's pending hot counts must reach its summary before that summary is
		// copied.
		other.flush();
		if (other.topnString.size() > 0) {
			List<Counter<String>> topK = other.topnString.topK(other.topnString.getCapacity());
			for (Counter<String> c : topK) {
				addItem2StreamSummary(topnString, c);
			}
		}

	}
		
	public ArrayList<Node> getTopN() {
		
		if (mapMergedNodes.size() > 0) {
			return getTopNFromMergedNodes(TOPN);
		}
		// 没有合并的情况下
		else {
			flush();
			return getTopNFromStreamSummary(TOPN);
		}

	}

	/**
	 * Lists every item the summary currently holds, up to 2000, and does not consult the merged
	 * map.
	 */
	public HashSet<String> getFrequentItem() {
		flush();
		HashSet<String> set = new HashSet<String>(topnString.getCapacity() * 2);
		List<Counter<String>> topK = topnString.topK(topnString.getCapacity());
		for(Counter<String> c : topK)
		{
			set.add(c.getItem());
		}
		return set;
	}

	private static ArrayList<Entry<String, Long>> sortHashMap(
			HashMap<String, Long> hashMap) {

		Set<Entry<String, Long>> entrySet = hashMap.entrySet();
		ArrayList<Entry<String, Long>> list = new ArrayList<Entry<String, Long>>(
				entrySet);
		Collections.sort(list, new Comparator<Entry<String, Long>>() {

			@Override
			public int compare(Entry<String, Long> arg0,
					Entry<String, Long> arg1) {
				return arg1.getValue().compareTo(arg0.getValue());
			}
		});
		return list;
	}

	private ArrayList<Node> getTopNFromMergedNodes(int cnt) {
		ArrayList<Node> r = new ArrayList<Node>();
		ArrayList<Entry<String, Long>> sortedList = sortHashMap(mapMergedNodes);
		for (Entry<String, Long> e : sortedList) {
			Node node = new Node(e.getKey(), e.getValue());
			r.add(node);
			if (r.size() >= cnt) {
				break;
			}
		}
		return r;
	}

	private ArrayList<Node> getTopNFromStreamSummary(int cnt) {

		ArrayList<Node> r = new ArrayList<Node>();
		List<Counter<String>> topK = topnString.topK(cnt);
		for(Counter<String> c : topK)
		{
			Node node = new Node(c.getItem(), c.getCount());
			r.add(node);
			if (r.size() >= cnt) {
				break;
			}			
		}

		return r;
	}

	/**
	 * Splits a long count into int-sized offers. For example, 250,000,000 is offered as
	 * 100,000,000 twice and then 50,000,000.
	 */
	private static <T> void addItem2StreamSummary(StreamSummary<T> me,
			Counter<T> c) {
		
		//由于StreamSummary的offer不支持长整型，所以进行修正
		long batchCnt = 100000000;
		if (c.getCount() <= batchCnt) {
			me.offer(c.getItem(), (int) c.getCount());
		} else {
			for (int i = 0; i < (int) (c.getCount() / batchCnt); ++i) {
				me.offer(c.getItem(), (int) batchCnt);
			}
			me.offer(c.getItem(), (int) (c.getCount() % batchCnt));
		}
	}

	/**
	 * Counts every offered value, hot or not, and drives the 20000-record rebuild schedule; it is
	 * not serialized.
	 */
	private long totalRecordCnt = 0;

	@Override
	public void readExternal(ObjectInput in) throws IOException,	ClassNotFoundException {
		
		//自定义序列化:读出的节点放入合并结果中
		int cnt = in.readInt();
		for(int i = 0 ; i < cnt; ++i)
		{
			Node node = (Node) in.readObject();
			mapMergedNodes.put(node.key, node.cnt);
		}

	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {

		// Flushing first makes the counts taken from the summary include pending hot-key hits.
		flush();
		//每次写出SERIALIZABLE_NODE_CNT条
		// A merged or read-in item answers getTopN from the merged map, so that map is written.
		ArrayList<Node> list = mapMergedNodes.size() > 0 ? getTopNFromMergedNodes(SERIALIZABLE_NODE_CNT)
				: getTopNFromStreamSummary(SERIALIZABLE_NODE_CNT);
		out.writeInt(list.size());
		for(Node node : list)
		{
			out.writeObject(node);
		}		
	}
}
