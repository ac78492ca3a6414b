/*
 * Checks ColumnProfiling's rules directly, with no host: two helpers feed values through offer,
 * and each test parses toJson output or reads fields. The cases cover histogram bins, where a null
 * falls in top10, when quantiles appear, the cap on unique_key_cnt under toJson(true), how merge
 * treats string min length, and a serialize round trip through Utils. The last test checks the
 * record cap of SampleQuantileData.
 */
package com.alibaba.dt.onedata3.profiling.udaf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProfilingRulesTest {

  private static ColumnProfiling strings(String... values) {
    ColumnProfiling profiling = new ColumnProfiling(ColumnProfiling.STRING);
    for (String v : values) {
      profiling.offer(v);
    }
    return profiling;
  }

  private static ColumnProfiling bigints(long... values) {
    ColumnProfiling profiling = new ColumnProfiling(ColumnProfiling.BIGINT);
    for (long v : values) {
      profiling.offer(v, true);
    }
    return profiling;
  }

  @Test
  public void stringHistogramGivesOneBinPerLengthWhenFewLengths() {
    // Lengths 3, 5 and 3 each get a bin of one length, and 4 gets none; empty one-length bins then
    // follow from 6 to 13, which makes ten bins in all.
    JSONObject json = JSON.parseObject(strings("abc", "abcde", "xyz").toJson(true));
    assertEquals("[{\"3|3\":2},{\"5|5\":1},{\"6|6\":0},{\"7|7\":0},{\"8|8\":0},{\"9|9\":0},"
        + "{\"10|10\":0},{\"11|11\":0},{\"12|12\":0},{\"13|13\":0}]", json.getString("histograms"));
  }

  @Test
  public void stringHistogramGivesFixedWidthBinsWhenManyLengths() {
    String[] values = new String[12];
    for (int i = 0; i < values.length; i++) {
      // Lengths 0, 6, 12 and so on up to 66, which is twelve strings.
      values[i] = new String(new char[i * 6]).replace('\0', 'x');
    }
    JSONObject json = JSON.parseObject(strings(values).toJson(true));
    // Length 0 gets a bin of its own, then bins seven lengths wide start at 1; 36 and 42 share
    // 36|42, and the last bin, 57|66, is wider and holds both 60 and 66.
    assertEquals("[{\"0|0\":1},{\"1|7\":1},{\"8|14\":1},{\"15|21\":1},{\"22|28\":1},{\"29|35\":1},"
        + "{\"36|42\":2},{\"43|49\":1},{\"50|56\":1},{\"57|66\":2}]", json.getString("histograms"));
  }

  @Test
  public void numericHistogramCountsAddUpToTheRecords() {
    long[] values = new long[20];
    for (int i = 0; i < values.length; i++) {
      values[i] = i + 1;
    }
    long sum = 0;
    for (Object bin : JSON.parseObject(bigints(values).toJson(true)).getJSONArray("histograms")) {
      sum += ((JSONObject) bin).getLongValue(((JSONObject) bin).keySet().iterator().next());
    }
    // The bins hold every one of the 20 values once.
    assertEquals(values.length, sum);
  }

  @Test
  public void nullIsRankedIntoTop10ByItsCount() {
    ColumnProfiling profiling = strings("a", "a", "a", null, null, "b");
    // NULL has count 2, so it ranks between "a" (3) and "b" (1) instead of going last.
    assertEquals("[{\"a\":3},{\"NULL\":2},{\"b\":1}]",
        JSON.parseObject(profiling.toJson(true)).getString("top10_frequent_item"));

    // The 23rd slot stays null, so eleven values have count 2 and null has count 1; null falls
    // outside the ten kept items.
    String[] values = new String[23];
    for (int i = 0; i < 11; i++) {
      values[2 * i] = "v" + i;
      values[2 * i + 1] = "v" + i;
    }
    String top10 = JSON.parseObject(strings(values).toJson(true)).getString("top10_frequent_item");
    assertEquals(10, JSON.parseArray(top10).size());
    assertFalse(top10.contains("NULL"));
  }

  @Test
  public void quantilesOnlyWhenDigestHoldsMoreThanOnePoint() {
    assertFalse(JSON.parseObject(bigints(4).toJson(true)).containsKey("quantiles"));
    JSONObject json = JSON.parseObject(bigints(4, 8).toJson(true));
    // With two points the quantile list has 13 entries.
    assertEquals(13, json.getJSONArray("quantiles").size());
  }

  @Test
  public void repairCapsUniqueKeyCntAtCalcRecordCnt() {
    ColumnProfiling profiling = strings("a", "b", "c");
    // The field is set directly so that calc_record_cnt is below the three unique keys.
    profiling.calcRecordCnt = 2;
    // toJson(false) reports the raw count of 3, while toJson(true) caps it at calc_record_cnt.
    assertEquals(3, JSON.parseObject(profiling.toJson(false)).getLongValue("unique_key_cnt"));
    assertEquals(2, JSON.parseObject(profiling.toJson(true)).getLongValue("unique_key_cnt"));
  }

  @Test
  public void mergeIgnoresAnUnsetStringMinLength() {
    ColumnProfiling onlyBlank = strings("");
    onlyBlank.merge(strings("abcde", "abc"));
    // The side that saw only "" adds no length, so min is 3 and not 0; below, merging that side
    // into a min of 4 also leaves 4.
    assertEquals(3, onlyBlank.stringMinLength);

    ColumnProfiling withValues = strings("abcd");
    withValues.merge(strings(""));
    assertEquals(4, withValues.stringMinLength);
  }

  @Test
  public void serializedRoundTripKeepsEveryCount() {
    ColumnProfiling profiling = bigints(3, 0, -2, 3, 9);
    // The cast picks the Long overload, which adds one null record.
    profiling.offer((Long) null, true);
    byte[] bytes = Utils.zipSerialize(profiling);
    // Hive hands merge a buffer that may be longer than the data.
    byte[] padded = Arrays.copyOf(bytes, bytes.length + 16);
    ColumnProfiling copy = (ColumnProfiling) Utils.zipDeserialize(padded);
    assertEquals(profiling.toJson(true), copy.toJson(true));
    assertTrue(copy.toJson(true).contains("\"null_record_cnt\":1"));

    // A merged item, shipped onward again as a partial, keeps its top-N.
    copy.merge((ColumnProfiling) Utils.zipDeserialize(Utils.zipSerialize(bigints(3, 7))));
    ColumnProfiling shippedAgain = (ColumnProfiling) Utils.zipDeserialize(Utils.zipSerialize(copy));
    assertEquals(JSON.parseObject(copy.toJson(true)).getString("top10_frequent_item"),
        JSON.parseObject(shippedAgain.toJson(true)).getString("top10_frequent_item"));
  }

  @Test
  public void sampleQuantileDataStopsAtTheRecordCap() {
    SampleQuantileData hive = new SampleQuantileData(-1, 2);
    assertTrue(hive.isCalc());
    assertTrue(hive.isCalc());
    // The second argument caps how many calls return true: here the first two do and every later
    // one does not.
    assertFalse(hive.isCalc());
    assertFalse(hive.isCalc());
    assertTrue(new SampleQuantileData(4, SampleQuantileData.MAX_ODPS_RECORD_CNT_CALC_QUANTILES).isCalc());
  }
}
