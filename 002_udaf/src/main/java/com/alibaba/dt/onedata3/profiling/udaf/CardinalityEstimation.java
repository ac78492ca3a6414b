/*
 * Approximate distinct counter that wraps a HyperLogLogPlus sketch together with a count of all
 * offered values, duplicates included. merge adds both the counts and the sketches. The
 * Externalizable form stores the count and then an optional sketch blob.
 */
package com.alibaba.dt.onedata3.profiling.udaf;

import com.clearspring.analytics.stream.cardinality.HyperLogLogPlus;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CardinalityEstimation implements Externalizable {

  long totalRecordCnt = 0;

  /**
   * Precision 12 for the dense form and 19 for the sparse form.
   */
  private HyperLogLogPlus hll = new HyperLogLogPlus(12, 19);

  public void offer(Object v) {
    totalRecordCnt++;
    hll.offer(v);
  }

  public long cardinality() {

    // Returns 0, without querying the sketch, until at least one value has been offered or merged
    // in.
    if (totalRecordCnt <= 0) {

      return 0;

    } else {

      return hll.cardinality();

    }
  }

  public void merge(CardinalityEstimation other) {
    totalRecordCnt += other.totalRecordCnt;
    try {
      hll.addAll(other.hll);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

    totalRecordCnt = in.readLong();
    // Layout is the count, a flag, then the length and sketch bytes; if the flag is false, the
    // default empty sketch stays.
    boolean bHll = in.readBoolean();

    if (bHll) {
      int len = in.readInt();
      byte bytes[] = new byte[len];
      in.readFully(bytes);
      hll = HyperLogLogPlus.Builder.build(bytes);
    }


  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {

    out.writeLong(totalRecordCnt);

    if (null != hll) {
      byte[] bytes = hll.getBytes();
      out.writeBoolean(true);
      out.writeInt(bytes.length);
      out.write(bytes, 0, bytes.length);
    } else {
      out.writeBoolean(false);
    }


  }

}
