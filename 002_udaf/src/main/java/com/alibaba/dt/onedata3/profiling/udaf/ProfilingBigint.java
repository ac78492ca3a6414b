/*
 * Aggregate for bigint columns that returns a string. Each non-null argument is unwrapped to a
 * Long and handed to the shared ColumnProfiling.
 */
package com.alibaba.dt.onedata3.profiling.udaf;

import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.udf.UDFException;
import com.aliyun.odps.udf.annotation.Resolve;

@Resolve("bigint->string")
public class ProfilingBigint  extends AbstractProfiling
{
	
	public ProfilingBigint()
    {
    	super(ColumnProfiling.BIGINT);
    }
	
	@Override
	public void iterate(Writable buffer, Writable[] args) throws UDFException {
	
		// A null argument array ends the call with nothing counted.
		if (args == null)
            return;
        
		// Read once per call and applied to every argument in that call.
		boolean calcQuantile = sampleQuantileData.isCalc();
		
		UdafObject udaf = (UdafObject) buffer;
		for( Writable writable : args)
		{
			// A null entry is passed on as a null Long rather than skipped, so the profiling still
			// sees that record.
			if(null == writable)
			{
				Long v = null;
				udaf.getColumnProfiling().offer(v, calcQuantile);
			}
			else
			{
				LongWritable v = (LongWritable)writable;
				udaf.getColumnProfiling().offer(Long.valueOf(v.get()), calcQuantile);
			}
		}

	}
}
