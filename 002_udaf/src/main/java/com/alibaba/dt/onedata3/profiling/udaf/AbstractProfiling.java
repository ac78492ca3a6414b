/*
 * Base aggregator that profiles one column per group. newBuffer gives each group a UdafObject
 * holding an empty ColumnProfiling of the subclass's data type, and concrete subclasses supply the
 * per-row step. merge folds partial profiles into the buffer, and terminate renders the buffer as
 * JSON text. Partials travel between stages inside UdafObject as a length-prefixed compressed
 * blob. setup builds a SampleQuantileData from the worker ID before any rows arrive.
 */
package com.alibaba.dt.onedata3.profiling.udaf;

import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.udf.Aggregator;
import com.aliyun.odps.udf.ExecutionContext;
import com.aliyun.odps.udf.UDFException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

abstract public class AbstractProfiling extends Aggregator {

  /**
   * Type code handed to every new buffer's ColumnProfiling.
   */
  private int dataType;

  SampleQuantileData sampleQuantileData = null;

  public AbstractProfiling(int dataType) {
    this.dataType = dataType;
  }

  @Override
  public void setup(ExecutionContext ctx) throws UDFException {

    int instId = ctx.getWorkerID();
    // Built once per worker, from the worker ID and the record cap for this platform.
    sampleQuantileData = new SampleQuantileData(instId, SampleQuantileData.MAX_ODPS_RECORD_CNT_CALC_QUANTILES);


  }


  @Override
  public Writable newBuffer() {
    return new UdafObject(dataType);
  }


  @Override
  public Writable terminate(Writable buffer) throws UDFException {
    if (null == buffer) {
      return null;
    }
    UdafObject udaf = (UdafObject) buffer;
    ColumnProfiling columnProfiling = udaf.getColumnProfiling();
    if (null == columnProfiling) {
      return null;
    }
    return new Text(columnProfiling.toJson(true));
  }

  @Override
  public void merge(Writable buffer, Writable partial) throws UDFException {

    if (null == partial || null == buffer) {
      return;
    }
    UdafObject otherUdaf = (UdafObject) partial;
    UdafObject udaf = (UdafObject) buffer;

    // If either side has no profile, nothing is merged and the buffer stays as it was.
    if (null == otherUdaf.getColumnProfiling()
        || null == udaf.getColumnProfiling())
      return;

    otherUdaf.getColumnProfiling().discardUselessInfo4Reducer();
    udaf.getColumnProfiling().discardUselessInfo4Reducer();

    udaf.getColumnProfiling().merge(otherUdaf.getColumnProfiling());

  }

  protected static class UdafObject implements Writable {

    public UdafObject(int dataType) {
      columnProfiling = new ColumnProfiling(dataType);
    }

    private ColumnProfiling columnProfiling;

    @Override
    public void write(DataOutput out) throws IOException {

      // The frame is an int byte count followed by the compressed bytes, and readFields reads them
      // back in that order.
      byte[] bytes = Utils.zipSerialize(columnProfiling);

      out.writeInt(bytes.length);
      out.write(bytes);

    }

    @Override
    public void readFields(DataInput in) throws IOException {

      int len = in.readInt();
      byte[] bytes = new byte[len];

      in.readFully(bytes, 0, len);
      // This replaces the profile made by the constructor, so the data type now comes from the
      // serialized bytes.
      columnProfiling = (ColumnProfiling) Utils.zipDeserialize(bytes);

    }

    public ColumnProfiling getColumnProfiling() {
      return columnProfiling;
    }

  }


}
