/*
 * Drives the profiling aggregators for one column the way a distributed host does. Rows are split
 * among workers, each worker builds a partial, and one final step merges the partials and prints
 * the result. The ODPS path uses AbstractProfiling with Writable buffers and sends each partial
 * through bytes. The Hive path uses a GenericUDAFEvaluator in PARTIAL1 and then FINAL mode. Both
 * paths read lines through parse.
 */
package com.alibaba.dt.onedata3.profiling.udaf;

import com.aliyun.odps.data.VolumeInfo;
import com.aliyun.odps.io.DoubleWritable;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.udf.ExecutionContext;
import com.aliyun.odps.volume.FileSystem;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator.AggregationBuffer;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator.Mode;
import org.apache.hadoop.hive.ql.udf.generic.SimpleGenericUDAFParameterInfo;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

/**
 * Does the host's part, as ODPS or Hive would, for one column: the rows of a values file (one a
 * line, a line \N is NULL) are dealt alternately to two workers, their partials are merged and the
 * final JSON is printed. Neither host runs here; this stands in for it.
 * Usage: ProfilingExample odps|hive string|bigint|double values.txt
 */
public class ProfilingExample {

  /**
   * Every loop deals rows by index modulo this count, and the final ODPS aggregator takes this
   * value as its worker id, one past the last worker's.
   */
  private static final int WORKERS = 2;

  public static void main(String[] args) throws Exception {
    if (args.length != 3) {
      System.out.println("usage: ProfilingExample odps|hive string|bigint|double values.txt");
      return;
    }
    // All lines are read at once; an empty file gives no rows, so each buffer is merged and
    // terminated without any iterate.
    List<String> rows = Files.readAllLines(Paths.get(args[2]), StandardCharsets.UTF_8);
    // Any first argument other than hive runs the ODPS path.
    System.out.println("hive".equals(args[0]) ? runHive(args[1], rows) : runOdps(args[1], rows));
  }

  public static String runOdps(String type, List<String> rows) throws Exception {
    Writable[] partials = new Writable[WORKERS];
    for (int worker = 0; worker < WORKERS; worker++) {
      AbstractProfiling aggregator = newAggregator(type, worker);
      Writable buffer = aggregator.newBuffer();
      // With 5 rows, worker 0 gets indexes 0, 2 and 4 and worker 1 gets 1 and 3; a \N line becomes
      // a null element in the argument array.
      for (int i = worker; i < rows.size(); i += WORKERS) {
        aggregator.iterate(buffer, new Writable[] {toWritable(parse(type, rows.get(i)))});
      }
      // Between stages the host ships each buffer as bytes and reads it into a fresh one.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      buffer.write(new DataOutputStream(bytes));
      partials[worker] = aggregator.newBuffer();
      // Because the partial is read into a new buffer, merge only sees what write and readFields
      // carry, and any state they leave out is lost here.
      partials[worker].readFields(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }
    AbstractProfiling aggregator = newAggregator(type, WORKERS);
    Writable result = aggregator.newBuffer();
    for (Writable partial : partials) {
      // Partials are merged in worker order into one empty buffer, and terminate's result is
      // printed through its toString.
      aggregator.merge(result, partial);
    }
    return aggregator.terminate(result).toString();
  }

  public static String runHive(String type, List<String> rows) throws Exception {
    // Any type other than string or bigint is treated as double, here as in newAggregator and
    // parse.
    AbstractProfilingHive resolver = "string".equals(type) ? new ProfilingStringHive()
        : "bigint".equals(type) ? new ProfilingBigintHive() : new ProfilingDoubleHive();
    // Java object inspectors match parse's output, so iterate gets a plain String, Long or Double,
    // or null.
    PrimitiveObjectInspector inputOI = "string".equals(type) ? PrimitiveObjectInspectorFactory.javaStringObjectInspector
        : "bigint".equals(type) ? PrimitiveObjectInspectorFactory.javaLongObjectInspector
        : PrimitiveObjectInspectorFactory.javaDoubleObjectInspector;
    SimpleGenericUDAFParameterInfo info =
        new SimpleGenericUDAFParameterInfo(new ObjectInspector[] {inputOI}, false, false, false);
    Object[] partials = new Object[WORKERS];
    for (int worker = 0; worker < WORKERS; worker++) {
      GenericUDAFEvaluator evaluator = resolver.getEvaluator(info);
      // Each evaluator comes fresh from the resolver and gets configure and then init before it
      // makes a buffer.
      evaluator.configure(null);
      evaluator.init(Mode.PARTIAL1, new ObjectInspector[] {inputOI});
      AggregationBuffer buffer = evaluator.getNewAggregationBuffer();
      for (int i = worker; i < rows.size(); i += WORKERS) {
        evaluator.iterate(buffer, new Object[] {parse(type, rows.get(i))});
      }
      // Unlike the ODPS path, the partial object is handed over as it is, with no byte round trip.
      partials[worker] = evaluator.terminatePartial(buffer);
    }
    GenericUDAFEvaluator evaluator = resolver.getEvaluator(info);
    evaluator.configure(null);
    // FINAL mode reads the partials through a binary inspector, and the inspector that init
    // returns turns the final value into a Java object for printing.
    PrimitiveObjectInspector outputOI = (PrimitiveObjectInspector) evaluator.init(Mode.FINAL,
        new ObjectInspector[] {PrimitiveObjectInspectorFactory.writableBinaryObjectInspector});
    AggregationBuffer buffer = evaluator.getNewAggregationBuffer();
    for (Object partial : partials) {
      evaluator.merge(buffer, partial);
    }
    return String.valueOf(outputOI.getPrimitiveJavaObject(evaluator.terminate(buffer)));
  }

  private static AbstractProfiling newAggregator(String type, int workerId) throws Exception {
    AbstractProfiling aggregator = "string".equals(type) ? new ProfilingString()
        : "bigint".equals(type) ? new ProfilingBigint() : new ProfilingDouble();
    // The context gives each aggregator its worker id before it sees any row.
    aggregator.setup(new WorkerContext(workerId));
    return aggregator;
  }

  /**
   * The row as the column's Java value (String, Long or Double), or null for a line \\N.
   */
  private static Object parse(String type, String row) {
    if ("\\N".equals(row)) {
      return null;
    }
    // Only numbers are trimmed; a string row keeps its spaces, and a number that does not parse
    // throws NumberFormatException out of main.
    return "string".equals(type) ? row
        : "bigint".equals(type) ? (Object) Long.valueOf(row.trim()) : Double.valueOf(row.trim());
  }

  private static Writable toWritable(Object value) {
    if (value instanceof Long) {
      return new LongWritable((Long) value);
    }
    if (value instanceof Double) {
      return new DoubleWritable((Double) value);
    }
    // Null stays null rather than becoming an empty Text, so the aggregators see a NULL row as
    // null.
    return null == value ? null : new Text((String) value);
  }

  /**
   * The host's execution context, carrying only the worker id; nothing else is used.
   */
  private static class WorkerContext extends ExecutionContext {
    WorkerContext(int workerId) {
      this.workerID = workerId;
    }
    @Override public void claimAlive() { }
    @Override public BufferedInputStream readResourceFileAsStream(String name) { return null; }
    @Override public byte[] readResourceFile(String name) { return null; }
    @Override public Iterable<Object[]> readResourceTable(String name) { return null; }
    @Override public Iterable<BufferedInputStream> readCacheArchiveAsStream(String name) { return null; }
    @Override public Iterable<BufferedInputStream> readCacheArchiveAsStream(String name, String path) { return null; }
    @Override public VolumeInfo getInputVolumeInfo() { return null; }
    @Override public VolumeInfo getInputVolumeInfo(String label) { return null; }
    @Override public VolumeInfo getOutputVolumeInfo() { return null; }
    @Override public VolumeInfo getOutputVolumeInfo(String label) { return null; }
    @Override public FileSystem getInputVolumeFileSystem() { return null; }
    @Override public FileSystem getInputVolumeFileSystem(String label) { return null; }
    @Override public FileSystem getOutputVolumeFileSystem() { return null; }
    @Override public FileSystem getOutputVolumeFileSystem(String label) { return null; }
    @Override public Properties getConfigurations() { return null; }
    @Override public FileSystem getTempFileSystem() { return null; }
  }
}
