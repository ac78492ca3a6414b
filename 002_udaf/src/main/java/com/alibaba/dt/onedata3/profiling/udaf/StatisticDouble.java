/*
 * Keeps a serializable one-pass summary of double values: count, running mean, squared-deviation
 * sum, bounds, and zero and negative counts. accumulate updates these per value. merge folds in
 * another partial summary so separate partials give the totals of a single pass. The accessors
 * derive variance, deviation and range.
 */
package com.alibaba.dt.onedata3.profiling.udaf;

import java.io.Serializable;

public class StatisticDouble implements Serializable {

	private static final long serialVersionUID = 7609421254102194333L;
	private long recordCnt = 0;
	/**
	 * Sum of squared deviations from the mean, not yet divided by the count.
	 */
	private double accumulatedVariance = 0;
	private double runningMean = 0;
	private double minValue = 0;
	private double maxValue = 0;
	long zeroRecordCnt = 0;
	long negativeRecordCnt = 0;
	/**
	 * Values from this threshold up to just below zero count as neither negative nor zero.
	 */
	private static double NEGATIVE_VALUE = -0.00000001;

	public void accumulate(double value) {
		recordCnt += 1;
		// Welford update: for inputs 2 then 4, the mean goes 2 then 3 and this sum goes 0 then
		// 2·(4−3)=2.
		final double delta = value - runningMean;
		runningMean += delta / (recordCnt);
		accumulatedVariance += delta * (value - runningMean);

		// recordCnt == 1 lets the first value set both bounds, so the 0 start never leaks in.
		minValue = (value < minValue || recordCnt == 1) ? value : minValue;
		maxValue = (value > maxValue || recordCnt == 1) ? value : maxValue;

		if (value < NEGATIVE_VALUE) {
			negativeRecordCnt += 1;
		} else if (0 == Double.compare(value, 0)) {
			zeroRecordCnt += 1;
		}
	}

	public double variance() {
		if (recordCnt <= 0) {
			return 0;
		}
		// Divides by n, giving the population variance: for 2 and 4 this is 2/2 = 1, and 0 when
		// empty.
		return accumulatedVariance / recordCnt;
	}

	public double standardDeviation() {
		return Math.sqrt(variance());
	}

	public double mean() {
		return runningMean;
	}

	public double min() {
		return minValue;
	}

	public double max() {
		return maxValue;
	}

	public double range() {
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

	public void merge(StatisticDouble other) {
		if (other.recordCnt <= 0) {
			return;
		}

		long newRecordCnt = recordCnt + other.recordCnt;
		// Count-weighted mean plus a mean-gap term. Merging {2,4} (n=2, mean 3, sum 2) with {6}
		// gives mean 4 and a sum of 2+0+9·2·1/3 = 8.
		double mean =  (recordCnt * 1.0 / (recordCnt + other.recordCnt)) * runningMean + (other.recordCnt * 1.0 / (recordCnt + other.recordCnt)) * other.runningMean;
		double newVariance = accumulatedVariance + other.accumulatedVariance + (other.runningMean - runningMean) * (other.runningMean - runningMean) * recordCnt * 1.0 * other.recordCnt / newRecordCnt;

		recordCnt = newRecordCnt;
		runningMean = mean;
		accumulatedVariance = newVariance;
		// If this side was empty, newRecordCnt equals other's count, so other's bounds replace the
		// 0 defaults.
		minValue = (other.minValue < minValue || newRecordCnt == other.recordCnt) ? other.minValue : minValue;
		maxValue = (other.maxValue > maxValue || newRecordCnt == other.recordCnt) ? other.maxValue : maxValue;
		negativeRecordCnt += other.negativeRecordCnt;
		zeroRecordCnt += other.zeroRecordCnt;
	}

	@Override
	public String toString() {
		return String.format("Mean: %f, Min: %f, Max: %f, Range: %f, Stddev: %f, Variance: %f", mean(), min(), max(), range(), standardDeviation(), variance());
	}
}
