/*
 * Hive aggregate that profiles a BIGINT column. Each evaluator buffer wraps a ColumnProfiling of
 * kind BIGINT, and iterate turns the row's value into a Long before offering it. The shared
 * sampleQuantileData decides, row by row, whether that value also feeds the quantiles.
 */
package com.alibaba.dt.onedata3.profiling.udaf;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFParameterInfo;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;

public class ProfilingBigintHive extends AbstractProfilingHive {

	@Override
	public GenericUDAFEvaluator getEvaluator(GenericUDAFParameterInfo info) throws SemanticException {
		return new ProfilingBigintEvaluator();
	}


	public static class ProfilingBigintEvaluator extends AbstractProfilingEvaluator {
		@Override
		public AggregationBuffer getNewAggregationBuffer() throws HiveException {
			return new UdafObject(ColumnProfiling.BIGINT);
		}

		@Override
		public void iterate(AggregationBuffer agg, Object[] parameters) throws HiveException {
			assert(parameters.length == 1);
			// A SQL NULL returns early, so it neither reaches the profile nor advances the
			// sampling counter.
			if (parameters[0] == null) {
				return;
			}

			UdafObject myagg = (UdafObject)agg;
			// Integer and Long pass unchanged. Float and Double are cut toward zero, so 3.9
			// becomes 3 and -3.9 becomes -3. Any other type leaves v null.
			Object p1 = ObjectInspectorUtils.copyToStandardJavaObject(parameters[0], this.inputOI);
			Long v = null;

			if (null != p1) {
				if (p1 instanceof Integer) {
					v = ((Integer)p1).longValue();
				} else if (p1 instanceof Long) {
					v = (Long)p1;
				} else if (p1 instanceof Float) {
					v = ((Float)p1).longValue();
				} else if (p1 instanceof Double) {
					v = ((Double)p1).longValue();
				}
			}
			boolean calcQuantile = sampleQuantileData.isCalc();
			myagg.getColumnProfiling().offer(v, calcQuantile);
		}
	}
}
