/*
 * Same one-pass summary for long values. accumulate keeps count, running mean, squared-deviation
 * sum, bounds, and zero and negative counts. merge combines two partials with the parallel
 * variance formula.
 */
package com.alibaba.dt.onedata3.profiling.udaf;

import java.io.Serializable;

public class StatisticLong implements Serializable {

	private static final long serialVersionUID = 7609421954102194333L;
	private long recordCnt = 0;
	private double accumulatedVariance = 0;
	private double runningMean = 0;
	private long minValue = 0;
	private long maxValue = 0;

	private long zeroRecordCnt = 0;
	private long negativeRecordCnt = 0;

	public void accumulate(long value) {
		recordCnt += 1;
		// The subtraction runs in double, so values beyond 2^53 may round before they enter the
		// mean.
		double delta = value - runningMean;

		runningMean += delta / (recordCnt);
		accumulatedVariance += delta * (value - runningMean);

		minValue = (value < minValue || recordCnt == 1) ? value : minValue;
		// The first value sets both bounds over the 0 start.
		maxValue = (value > maxValue || recordCnt == 1) ? value : maxValue;

		// Plain integer tests, with no tolerance band as in StatisticDouble.
		if (value < 0) {
			negativeRecordCnt += 1;
		} else if (value == 0) {
			zeroRecordCnt += 1;
		}
	}

	public double variance() {
		if (recordCnt <= 0) {
			return 0;
		}

		// Population variance: for 1 and 3 the sum is 2, giving 2/2 = 1, and 0 when empty.
		return accumulatedVariance / recordCnt;
	}

	public double standardDeviation() {
		return Math.sqrt(variance());
	}

	public double mean() {
		return runningMean;
	}

	public long min() {
		return minValue;
	}

	public long max() {
		return maxValue;
	}

	public long range() {
		// Long subtraction, so a span larger than Long.MAX_VALUE wraps around.
		return (maxValue - minValue);
	}

	public long recordCnt() {
		return recordCnt;
	}

	public long zeroRecordCnt() {
		return zeroRecordCnt;
	}

	public long negativeRecordCnt() {
		return negativeRecordCnt;
	}

	public void merge(StatisticLong other) {
		if (other.recordCnt <= 0) {
			return;
		}

		long newRecordCnt = recordCnt + other.recordCnt;
		double mean =  (recordCnt * 1.0 / (recordCnt + other.recordCnt)) * runningMean + (other.recordCnt * 1.0 / (recordCnt + other.recordCnt)) * other.runningMean;
		// Merging {1,3} (n=2, mean 2, sum 2) with {5} gives mean 3 and a sum of 2+0+3²·2·1/3 = 8,
		// the same as one pass over 1, 3, 5.
		double newVariance = accumulatedVariance + other.accumulatedVariance + (other.runningMean - runningMean) * (other.runningMean - runningMean) * recordCnt * 1.0 * other.recordCnt / newRecordCnt;

		recordCnt = newRecordCnt;
		runningMean = mean;
		accumulatedVariance = newVariance;
		// An empty side takes the other's bounds, since newRecordCnt then equals other.recordCnt.
		minValue = (other.minValue < minValue || newRecordCnt == other.recordCnt) ? other.minValue : minValue;
		maxValue = (other.maxValue > maxValue || newRecordCnt == other.recordCnt) ? other.maxValue : maxValue;
		negativeRecordCnt += other.negativeRecordCnt;
		zeroRecordCnt += other.zeroRecordCnt;
	}

	@Override
	public String toString() {
		// Mean, deviation and variance print with six decimals; the bounds and range print as
		// integers.
		return String.format("Mean: %f, Min: %d, Max: %d, Range: %d, Stddev: %f, Variance: %f", mean(), min(), max(), range(), standardDeviation(), variance());
	}
}
