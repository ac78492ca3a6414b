/*
 * ODPS aggregate that maps a double column to a string result; each argument, null included, is
 * offered to the buffer's DOUBLE ColumnProfiling.
 */
package com.alibaba.dt.onedata3.profiling.udaf;

import com.aliyun.odps.io.DoubleWritable;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.udf.UDFException;
import com.aliyun.odps.udf.annotation.Resolve;

@Resolve("double->string")
public class ProfilingDouble extends AbstractProfiling {

	public ProfilingDouble() {
		super(ColumnProfiling.DOUBLE);
	}
	@Override
	public void iterate(Writable buffer, Writable[] args) throws UDFException {
		if (args == null) {
			return;
		}

		// Asked once per call, so all arguments in the row share one quantile decision and the row
		// counts once toward the sampling limit.
		boolean calcQuantile = sampleQuantileData.isCalc();
		UdafObject udaf = (UdafObject)buffer;
		for(Writable writable : args) {
			if (null == writable) {
				// A typed null local makes the call resolve as for a Double argument.
				Double v = null;
				udaf.getColumnProfiling().offer(v, calcQuantile);
			} else {
				DoubleWritable v = (DoubleWritable) writable;
				udaf.getColumnProfiling().offer(v.get(), calcQuantile);
			}
		}
	}
}
