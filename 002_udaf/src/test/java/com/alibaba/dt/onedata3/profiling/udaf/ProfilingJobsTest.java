/*
 * Runs each profiling aggregator (string, bigint, double) through ProfilingExample's ODPS and Hive
 * runners over small fixed samples, parses the JSON it returns and checks its counts, lengths,
 * min, max, variance and top-10 list. A "\N" row is a null: the expected ODPS numbers count it as
 * a null record and list it as "NULL" in top10, while the Hive numbers leave it out of every
 * count. One test drives the Hive string evaluator by hand in COMPLETE mode and then reuses its
 * buffer. assertCounts and sortedTop10 hold the checks that all runs share.
 */
package com.alibaba.dt.onedata3.profiling.udaf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator.AggregationBuffer;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator.Mode;
import org.apache.hadoop.hive.ql.udf.generic.SimpleGenericUDAFParameterInfo;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Each aggregator through its host's calls, as ProfilingExample makes them: two workers, their
 * partials shipped as bytes and merged.
 */
public class ProfilingJobsTest {

  /**
   * Five rows: "a" twice, "bbb", one null and one empty string, so ODPS expects total 5, calc 4,
   * nulls 1 and blanks 1, with lengths running from 0 to 3.
   */
  private static final List<String> STRINGS = Arrays.asList("a", "bbb", "\\N", "", "a");
  /**
   * The four non-null values 5, 11, 5 and 7 have min 5, max 11 and mean 7.
   */
  private static final List<String> BIGINTS = Arrays.asList("5", "11", "\\N", "5", "7");
  /**
   * All values are negative, so a max that started from zero would stay wrong; the right max here
   * is -1.5.
   */
  private static final List<String> DOUBLES = Arrays.asList("-1.5", "-2.25", "\\N", "-2.25");

  @Test
  public void odpsStringCountsNullsAndBlanks() throws Exception {
    JSONObject json = JSON.parseObject(ProfilingExample.runOdps("string", STRINGS));
    assertCounts(json, 5, 4, 1, 1);
    assertEquals(0, json.getIntValue("min_length"));
    assertEquals(3, json.getIntValue("max_length"));
    // After sortedTop10, "a" (count 2) comes first, then the ties at 1 in key order ("" before
    // "bbb"), with NULL last.
    assertEquals("[{\"a\":2},{\"\":1},{\"bbb\":1},{\"NULL\":1}]", sortedTop10(json));
  }

  @Test
  public void hiveStringSkipsNulls() throws Exception {
    JSONObject json = JSON.parseObject(ProfilingExample.runHive("string", STRINGS));
    // The Hive total is 4, not 5, because the null row is not counted at all.
    assertCounts(json, 4, 4, 0, 1);
    assertEquals(3, json.getIntValue("max_length"));
    assertEquals("[{\"a\":2},{\"\":1},{\"bbb\":1}]", sortedTop10(json));
  }

  /** With no map-side aggregation Hive runs one evaluator in COMPLETE mode over the raw rows. */
  @Test
  public void hiveCompleteModeGivesTheDeclaredStringForEachGroup() throws Exception {
    ObjectInspector[] inputOI = {PrimitiveObjectInspectorFactory.javaStringObjectInspector};
    GenericUDAFEvaluator evaluator =
        new ProfilingStringHive().getEvaluator(new SimpleGenericUDAFParameterInfo(inputOI, false, false, false));
    // configure runs before init; init in COMPLETE mode gives the output inspector whose Java
    // class the result must match.
    evaluator.configure(null);
    PrimitiveObjectInspector outputOI = (PrimitiveObjectInspector) evaluator.init(Mode.COMPLETE, inputOI);
    AggregationBuffer buffer = evaluator.getNewAggregationBuffer();
    for (String row : STRINGS) {
      // This path skips ProfilingExample, so the test turns the "\N" marker into a Java null
      // itself.
      evaluator.iterate(buffer, new Object[] {"\\N".equals(row) ? null : row});
    }
    Object result = evaluator.terminate(buffer);
    assertTrue(outputOI.getJavaPrimitiveClass().isInstance(result));
    assertCounts(JSON.parseObject((String) result), 4, 4, 0, 1);

    // The buffer is reset and reused for the next group.
    evaluator.reset(buffer);
    evaluator.iterate(buffer, new Object[] {"bbb"});
    assertCounts(JSON.parseObject((String) evaluator.terminate(buffer)), 1, 1, 0, 0);
  }

  @Test
  public void odpsBigintKeepsRealMinMaxAndVariance() throws Exception {
    JSONObject json = JSON.parseObject(ProfilingExample.runOdps("bigint", BIGINTS));
    assertCounts(json, 5, 4, 1, 0);
    JSONObject statistic = json.getJSONObject("statistic");
    assertEquals(5, statistic.getLongValue("min"));
    assertEquals(11, statistic.getLongValue("max"));
    // Squared deviations from 7 are 4, 16, 4 and 0, which sum to 24; 24 / 4 = 6.0, so variance
    // divides by the count of values, not by count - 1.
    assertEquals(6.0, statistic.getDoubleValue("variance"), 1e-9);
    assertEquals("[{\"5\":2},{\"11\":1},{\"7\":1},{\"NULL\":1}]", sortedTop10(json));
  }

  @Test
  public void hiveBigint() throws Exception {
    JSONObject json = JSON.parseObject(ProfilingExample.runHive("bigint", BIGINTS));
    assertCounts(json, 4, 4, 0, 0);
    assertEquals(5, json.getJSONObject("statistic").getLongValue("min"));
    assertEquals(11, json.getJSONObject("statistic").getLongValue("max"));
    assertEquals("[{\"5\":2},{\"11\":1},{\"7\":1}]", sortedTop10(json));
  }

  @Test
  public void odpsDoubleOfNegativesKeepsRealMax() throws Exception {
    JSONObject json = JSON.parseObject(ProfilingExample.runOdps("double", DOUBLES));
    assertCounts(json, 4, 3, 1, 0);
    assertEquals(-2.25, json.getJSONObject("statistic").getDoubleValue("min"), 0);
    assertEquals(-1.5, json.getJSONObject("statistic").getDoubleValue("max"), 0);
    // Counts each of the three non-null values, the repeated -2.25 included.
    assertEquals(3, json.getJSONObject("statistic").getLongValue("negative_record_cnt"));
    // The key "-1.50" shows that doubles are printed with two decimals.
    assertEquals("[{\"-2.25\":2},{\"-1.50\":1},{\"NULL\":1}]", sortedTop10(json));
  }

  @Test
  public void hiveDouble() throws Exception {
    JSONObject json = JSON.parseObject(ProfilingExample.runHive("double", DOUBLES));
    assertCounts(json, 3, 3, 0, 0);
    assertEquals(-2.25, json.getJSONObject("statistic").getDoubleValue("min"), 0);
    assertEquals(-1.5, json.getJSONObject("statistic").getDoubleValue("max"), 0);
    assertEquals("[{\"-2.25\":2},{\"-1.50\":1}]", sortedTop10(json));
  }

  /**
   * Argument order is total, calc, null, blank, which matches the four JSON keys below.
   */
  private static void assertCounts(JSONObject json, long total, long calc, long nulls, long blanks) {
    assertEquals(total, json.getLongValue("total_record_cnt"));
    assertEquals(calc, json.getLongValue("calc_record_cnt"));
    assertEquals(nulls, json.getLongValue("null_record_cnt"));
    assertEquals(blanks, json.getLongValue("blank_record_cnt"));
  }

  /** The top10 with items of equal count in key order, since their order among themselves is free. */
  private static String sortedTop10(JSONObject json) {
    // Sorts the array in place inside json, so json's top10 is reordered as well.
    List<Object> top10 = json.getJSONArray("top10_frequent_item");
    top10.sort((a, b) -> {
      JSONObject x = (JSONObject) a;
      JSONObject y = (JSONObject) b;
      // Each item is a one-key object {value: count}, so its first key is its value.
      String kx = x.keySet().iterator().next();
      String ky = y.keySet().iterator().next();
      int cmp = Long.compare(y.getLongValue(ky), x.getLongValue(kx));
      // Higher counts go first; on a tie NULL sorts after any other key and the rest compare as
      // strings, for example {"":1}, {"bbb":1}, {"NULL":1}.
      return cmp != 0 ? cmp : ("NULL".equals(kx) ? 1 : "NULL".equals(ky) ? -1 : kx.compareTo(ky));
    });
    return JSON.toJSONString(top10);
  }
}
