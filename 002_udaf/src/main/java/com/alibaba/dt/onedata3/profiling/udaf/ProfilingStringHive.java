/*
 * Hive aggregate that profiles a column as text: each evaluator buffer wraps a STRING
 * ColumnProfiling, and iterate offers the string form of the row's value.
 */
package com.alibaba.dt.onedata3.profiling.udaf;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFParameterInfo;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;

public class ProfilingStringHive extends AbstractProfilingHive {

	@Override
	public GenericUDAFEvaluator getEvaluator(GenericUDAFParameterInfo info) throws SemanticException {
		return new ProfilingStringEvaluator();
	}


	public static class ProfilingStringEvaluator extends AbstractProfilingEvaluator {
		@Override
		public AggregationBuffer getNewAggregationBuffer() throws HiveException {
			return new UdafObject(ColumnProfiling.STRING);
		}

		@Override
		public void iterate(AggregationBuffer agg, Object[] parameters) throws HiveException {
			assert(parameters.length == 1);
			// A SQL NULL returns without touching the buffer.
			if (parameters[0] == null) {
				return;
			}

			UdafObject myagg = (UdafObject)agg;
			Object p1 = ObjectInspectorUtils.copyToStandardJavaObject(parameters[0], this.inputOI);

			String v = null;
			if (null != p1) {
				// Any standard Java value is taken through toString, so a number arrives as text
				// such as "42".
				v = p1.toString();
			}
			// No quantile flag is passed and sampleQuantileData is never asked, so string rows do
			// not advance its counter.
			myagg.getColumnProfiling().offer(v);
		}
	}
}
