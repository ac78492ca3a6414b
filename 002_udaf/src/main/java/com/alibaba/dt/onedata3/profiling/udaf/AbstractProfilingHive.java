/*
 * Hive resolver whose evaluator base profiles one column per group, using a ColumnProfiling held
 * in UdafObject. init picks the inspectors by mode, reset starts a buffer over, and
 * terminatePartial ships the profile as compressed bytes in a BytesWritable. merge decompresses
 * such a partial and folds it into the buffer, and terminate returns the profile as a JSON string.
 * Subclasses supply the per-row step and buffer creation, reading rows through inputOI.
 */
package com.alibaba.dt.onedata3.profiling.udaf;

import org.apache.hadoop.hive.ql.exec.MapredContext;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.AbstractGenericUDAFResolver;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.WritableBinaryObjectInspector;
import org.apache.hadoop.io.BytesWritable;

@SuppressWarnings("deprecation")
public class AbstractProfilingHive extends AbstractGenericUDAFResolver {


  public AbstractProfilingHive() {

  }

  /**
   * Hive aggregation buffer; it needs no serialization of its own because partials leave through
   * terminatePartial.
   */
  public static class UdafObject implements GenericUDAFEvaluator.AggregationBuffer {

    public UdafObject(int dataType) {
      columnProfiling = new ColumnProfiling(dataType);
    }

    private ColumnProfiling columnProfiling;

    public ColumnProfiling getColumnProfiling() {
      return columnProfiling;
    }

  }


  public static abstract class AbstractProfilingEvaluator extends GenericUDAFEvaluator {

    /**
     * Set only in PARTIAL1 and COMPLETE, the modes that see raw rows; left unset in the other
     * modes.
     */
    ObjectInspector inputOI;
    WritableBinaryObjectInspector partialOI;
    ObjectInspector outputOI;
    SampleQuantileData sampleQuantileData = null;

    @Override
    public void configure(MapredContext mapredContext) {
      // Uses -1 in place of a worker ID, together with the Hive record cap.
      sampleQuantileData = new SampleQuantileData(-1, SampleQuantileData.MAX_HIVE_RECORD_CNT_CALC_QUANTILES);
    }

    @Override
    public ObjectInspector init(Mode m, ObjectInspector[] parameters) throws HiveException {
      super.init(m, parameters);
      partialOI = PrimitiveObjectInspectorFactory.writableBinaryObjectInspector;

      // PARTIAL1 reads raw input and emits a binary partial. PARTIAL2 only merges binary partials
      // and emits binary. FINAL and COMPLETE emit the string result; COMPLETE reads raw input too.
      switch (m) {
        case PARTIAL1:
          inputOI = parameters[0];
          break;
        case PARTIAL2:
          break;
        // No break here: COMPLETE keeps the input inspector and then falls into FINAL, which
        // returns the string inspector.
        case COMPLETE:
          inputOI = parameters[0];
        case FINAL:
          outputOI = ObjectInspectorFactory.getReflectionObjectInspector(String.class,
                  ObjectInspectorFactory.ObjectInspectorOptions.JAVA);
          return outputOI;
        default:
          throw new IllegalArgumentException("Unknown UDAF mode " + m);
      }
      // Only PARTIAL1 and PARTIAL2 reach this line, and their output is the binary partial.
      return partialOI;
    }

    @Override
    public void reset(AggregationBuffer agg) throws HiveException {
      // Hive reuses a buffer for the next group, so it starts again from an empty profile.
      UdafObject myagg = (UdafObject) agg;
      // The new empty profile carries over the old profile's data type.
      myagg.columnProfiling = new ColumnProfiling(myagg.columnProfiling.dataType);
    }

    @Override
    public Object terminatePartial(AggregationBuffer agg) throws HiveException {

      UdafObject myagg = (UdafObject) agg;

      // Same compressed serialization that merge undoes with Utils.zipDeserialize.
      return new BytesWritable(Utils.zipSerialize(myagg.getColumnProfiling()));
    }

    @Override
    public void merge(AggregationBuffer agg, Object partial)
            throws HiveException {
      // A null partial is ignored and the buffer is left as it is.
      if (partial != null) {
        UdafObject myagg = (UdafObject) agg;
        BytesWritable partialBytes = partialOI.getPrimitiveWritableObject(partial);
        ColumnProfiling other = (ColumnProfiling) Utils.zipDeserialize(partialBytes.getBytes());
        myagg.getColumnProfiling().merge(other);
      }
    }

    @Override
    public Object terminate(AggregationBuffer agg) throws HiveException {

      if (null == agg) {
        return null;
      }
      UdafObject udaf = (UdafObject) agg;
      ColumnProfiling columnProfiling = udaf.getColumnProfiling();
      if (null == columnProfiling) {
        return null;
      }
      // Returns a plain Java String, which matches the JAVA string inspector that init returns for
      // FINAL and COMPLETE.
      return columnProfiling.toJson(true);
    }


  }

}
