/*
 * ODPS aggregate that maps a string column to a string result; each argument's text, or null, goes
 * to the buffer's STRING ColumnProfiling.
 */
package com.alibaba.dt.onedata3.profiling.udaf;

import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.udf.UDFException;
import com.aliyun.odps.udf.annotation.Resolve;

@Resolve("string->string")
public class ProfilingString extends AbstractProfiling {

	public ProfilingString() {
		super(ColumnProfiling.STRING);
	}

	@Override
	public void iterate(Writable buffer, Writable[] args) throws UDFException {
		if (args == null) {
			return;
		}

		UdafObject udaf = (UdafObject)buffer;
		for(Writable writable : args) {
			if (null == writable) {
				// A typed null local makes the call resolve as for a String argument.
				String v = null;
				udaf.getColumnProfiling().offer(v);
			} else {
				Text v = (Text) writable;
				udaf.getColumnProfiling().offer(v.toString());
			}
		}
	}
}
