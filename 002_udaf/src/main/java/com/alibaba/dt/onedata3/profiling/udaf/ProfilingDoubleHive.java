/*
 * Hive counterpart for DOUBLE columns. Each evaluator buffer wraps a DOUBLE ColumnProfiling.
 * iterate widens the row's value to Double and offers it with a per-row quantile flag from
 * sampleQuantileData.
 */
package com.alibaba.dt.onedata3.profiling.udaf;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFParameterInfo;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;

public class ProfilingDoubleHive extends AbstractProfilingHive {

	@Override
	public GenericUDAFEvaluator getEvaluator(GenericUDAFParameterInfo info) throws SemanticException {
		return new ProfilingDoubleEvaluator();
	}


	public static class ProfilingDoubleEvaluator extends AbstractProfilingEvaluator {
		@Override
		public AggregationBuffer getNewAggregationBuffer() throws HiveException {
			return new UdafObject(ColumnProfiling.DOUBLE);
		}

		@Override
		public void iterate(AggregationBuffer agg, Object[] parameters) throws HiveException {
			assert(parameters.length == 1);
			// A SQL NULL leaves before anything is offered or counted.
			if (parameters[0] == null) {
				return;
			}

			UdafObject myagg = (UdafObject)agg;
			// Integer, Long and Float widen to Double, and any other type leaves v null; a Long
			// beyond 2^53 may lose its low digits.
			Object p1 = ObjectInspectorUtils.copyToStandardJavaObject(parameters[0], this.inputOI);

			Double v = null;
			if (null != p1) {
				if (p1 instanceof Integer) {
					v = ((Integer)p1).doubleValue();
				} else if (p1 instanceof Long) {
					v = ((Long)p1).doubleValue();
				} else if (p1 instanceof Float) {
					v = ((Float)p1).doubleValue();
				} else if (p1 instanceof Double) {
					v = (Double)p1;
				}
			}

			// Each isCalc call advances the sampling counter, so it must run exactly once per row.
			boolean calcQuantile = sampleQuantileData.isCalc();
			myagg.getColumnProfiling().offer(v, calcQuantile);
		}
	}
}
