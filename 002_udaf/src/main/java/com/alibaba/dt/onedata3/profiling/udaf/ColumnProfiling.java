/*
 * Accumulates a profile of one column: record, null and empty counts, a string length histogram
 * with min and max length, numeric statistics, frequent items, an approximate distinct count and,
 * optionally, a t-digest for quantiles. One offer overload per column type feeds rows in, merge
 * folds in another partial profile, and toJson hands the result to ColumnProfilingToJson. The
 * Externalizable form writes fields in a fixed order that readExternal reads back, with the digest
 * stored as a length-prefixed blob. mergeCnt and the random source are not written.
 */
package com.alibaba.dt.onedata3.profiling.udaf;

import com.clearspring.analytics.stream.quantile.TDigest;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.ByteBuffer;
import java.util.Random;

public class ColumnProfiling implements Externalizable {

    public static int STRING = 1;
    public static int BIGINT = 2;
    public static int DOUBLE = 3;

    /**
     * Stays -1 when the no-arg constructor is used, until readExternal sets it.
     */
    int dataType = -1;


    static int MIN_RECORD_CNT_CHANGE_PROFILING_METHOD = 100000;

    FrequentItem frequentItem = new FrequentItem();


    CardinalityEstimation cardinalityEstimation = new CardinalityEstimation();

    /**
     * The fixed seed makes the digest's random choices repeat from run to run; 200 is the digest's
     * compression setting.
     */
    Random random = new Random(101);
    TDigest tdigest = new TDigest(200, random);


    /**
     * Counts every offer, while calcRecordCnt counts only the non-null ones.
     */
    long totalRecordCnt = 0;

    long calcRecordCnt = 0;


    long nullRecordCnt = 0;


    /**
     * Only the string path counts empty values.
     */
    long blankRecordCnt = 0;


    StatisticLong statisticLong = new StatisticLong();


    StatisticDouble statisticDouble = new StatisticDouble();


    static int STRING_LENGTH_ARRAY_SIZE = 64;
    /**
     * Bucket i counts values of length i, and lengths of 63 and above share the last bucket. A
     * 100-char value lands in bucket 63, and nulls land in bucket 0 next to empty strings.
     */
    long[] stringLengths = new long[STRING_LENGTH_ARRAY_SIZE];

    /**
     * 0 means no non-empty string has been seen yet, so it also serves as the unset marker.
     */
    int stringMinLength = 0;
    int stringMaxLength = 0;

    long mergeCnt = 0;


    /**
     * Longer strings are cut to this many chars before frequent-item and distinct counting; the
     * length stats still use the full length.
     */
    static int MAX_STRING_LEN = 512;





    /**
     * Public no-arg constructor that Externalizable needs to rebuild the object before
     * readExternal runs.
     */
    public ColumnProfiling() {


    }

    public ColumnProfiling(int dataType) {

        this.dataType = dataType;


    }

    public void offer(String v) {

        totalRecordCnt++;


        // stringLengths
        if (null == v) {
            stringLengths[0] = stringLengths[0] + 1;
        } else {
            int len = v.length();
            int pos = Math.min(len, stringLengths.length - 1);
            stringLengths[pos] = stringLengths[pos] + 1;
        }

        // null == v

        if (null == v) {
            nullRecordCnt++;
            return;
        }


        calcRecordCnt++;

        if (v.isEmpty())
            blankRecordCnt++;


        if (v.length() > 0) {

            // Example: "abc" then "a" gives min 3, then min(3,1)=1.
            if (stringMinLength > 0)
                stringMinLength = Math.min(stringMinLength, v.length());
            else
                stringMinLength = v.length();
            stringMaxLength = Math.max(stringMaxLength, v.length());
        }

        if (v.length() > MAX_STRING_LEN) {
            v = v.substring(0, MAX_STRING_LEN);
        }


        frequentItem.offer(v);
        cardinalityEstimation.offer(v);


    }

    public void offer(Long v, boolean calcQuantile) {


        totalRecordCnt++;

        if (null == v) {

            nullRecordCnt++;

            return;

        }

        calcRecordCnt++;
        statisticLong.accumulate(v);

        // Frequent items key on the decimal text, while the distinct counter gets the Long itself.
        frequentItem.offer(v.toString());
        cardinalityEstimation.offer(v);

        if (calcQuantile) {
            tdigest.add(v.longValue());
        }


    }

    public void offer(Double v, boolean calcQuantile) {

        totalRecordCnt++;

        if (null == v) {
            nullRecordCnt++;
            return;
        }

        // Statistics get the exact value; only frequent items and the distinct count use the
        // rounded text.
        statisticDouble.accumulate(v);
        calcRecordCnt++;

        // Two decimals, so 1.234 and 1.2349 both become 1.23 and count as one item.
        String s = String.format("%.02f", v);

        frequentItem.offer(s);
        cardinalityEstimation.offer(s);

        if (calcQuantile) {
            tdigest.add(v.doubleValue());
        }


    }


    public int getDataType() {
        return dataType;
    }


    public String toJson(boolean repairInvalid) {
        return new ColumnProfilingToJson(this).build(repairInvalid);
    }


    public void merge(ColumnProfiling other) {

        totalRecordCnt += other.totalRecordCnt;
        calcRecordCnt += other.calcRecordCnt;

        nullRecordCnt += other.nullRecordCnt;
        blankRecordCnt += other.blankRecordCnt;

        // Min length keeps 0 as unset: this 0 with other 5 gives 5, and this 3 with other 0 stays
        // 3.
        if (stringMinLength <= 0)
            stringMinLength = other.stringMinLength;
        if (other.stringMinLength > 0)
            stringMinLength = Math.min(stringMinLength, other.stringMinLength);

        stringMaxLength = Math.max(stringMaxLength, other.stringMaxLength);


        statisticLong.merge(other.statisticLong);

        statisticDouble.merge(other.statisticDouble);

        frequentItem.merge(other.frequentItem);

        cardinalityEstimation.merge(other.cardinalityEstimation);


        // Empty digests are skipped; after adding, compress rebuilds the merged digest.
        if (other.tdigest.size() > 0) {
            tdigest.add(other.tdigest);
            tdigest.compress();
        }


        // Both arrays hold STRING_LENGTH_ARRAY_SIZE entries, so the buckets line up index by
        // index.
        for (int i = 0; i < stringLengths.length; i++) {
            stringLengths[i] += other.stringLengths[i];
        }

        mergeCnt++;

    }


    public static byte[] toBytes(TDigest tdigest) {

        try {
            // Serializes into a 512 KiB scratch buffer and copies out only the bytes written. If
            // writing throws, the trace is printed and null is returned, which writeExternal
            // records as length 0.
            ByteBuffer buf = ByteBuffer.allocate(512 * 1024);
            tdigest.asBytes(buf);
            int len = buf.position();
            byte[] bytes = new byte[len];
            buf.flip();

            buf.get(bytes, 0, len);
            buf.clear();

            return bytes;

        } catch (Exception e) {
            e.printStackTrace();
            // ignore

        }

        return null;

    }


    public void discardUselessInfo4Reducer() {

    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

        dataType = in.readInt();
        totalRecordCnt = in.readLong();
        calcRecordCnt = in.readLong();
        nullRecordCnt = in.readLong();
        blankRecordCnt = in.readLong();
        stringMinLength = in.readInt();
        stringMaxLength = in.readInt();
        statisticLong = (StatisticLong) in.readObject();
        statisticDouble = (StatisticDouble) in.readObject();

        boolean bFrequentItem = in.readBoolean();
        if (bFrequentItem)
            frequentItem = (FrequentItem) in.readObject();

        // Reads into the existing array, so reader and writer must agree on
        // STRING_LENGTH_ARRAY_SIZE.
        for (int i = 0; i < stringLengths.length; i++) {
            stringLengths[i] = in.readLong();
        }

        cardinalityEstimation = (CardinalityEstimation) in.readObject();


        int len = in.readInt();
        // Length 0 keeps the default empty digest.
        if (len > 0) {

            byte bytes[] = new byte[len];
            in.readFully(bytes);

            tdigest = TDigest.fromBytes(ByteBuffer.wrap(bytes));

        }

    }


    @Override
    public void writeExternal(ObjectOutput out) throws IOException {

        out.writeInt(dataType);
        out.writeLong(totalRecordCnt);
        out.writeLong(calcRecordCnt);
        out.writeLong(nullRecordCnt);
        out.writeLong(blankRecordCnt);
        out.writeInt(stringMinLength);
        out.writeInt(stringMaxLength);
        out.writeObject(statisticLong);
        out.writeObject(statisticDouble);

        if (null != frequentItem) {

            out.writeBoolean(true);
            out.writeObject(frequentItem);

        } else {

            out.writeBoolean(false);

        }

        for (int i = 0; i < stringLengths.length; i++) {
            out.writeLong(stringLengths[i]);
        }

        out.writeObject(cardinalityEstimation);

        int len = 0;

        byte[] bytes = null;
        // An empty digest is written as length 0 with no bytes after it.
        if(tdigest.size() > 0) {
            bytes = toBytes(tdigest);
            if(null != bytes) {
                len = bytes.length;
            }
        }

        out.writeInt(len);

        if (len > 0) {
            out.write(bytes, 0, len);
        }

    }


}
