package com.alibaba.dt.onedata3.profiling.udaf;

import java.util.Random;

public class SampleQuantileData {
	// only a randomly picked share of instances calculates quantiles; an instance is picked when
	// 		instId % RANDOM_STEP == randNum && instId <= MAX_INSTANCE_ID
	boolean calcQuantile = false;

	int instId = 0;
	private static int RANDOM_STEP = 50; // 1/50 = 2% percentage
	private static int MAX_INSTANCE_ID = 1000;
	private static int RESERVED_INSTANCE_ID = 4;

	private long totalRecordCnt = 0;
	private long maxRecord = 0;

	public static long MAX_ODPS_RECORD_CNT_CALC_QUANTILES = 2000000;
	public static long MAX_HIVE_RECORD_CNT_CALC_QUANTILES = 20000;

	public SampleQuantileData(int instId, long maxRecord) {
		this.instId = instId;
		this.maxRecord = maxRecord;

		if (instId >= 0) {
			// 0-4 instance should do
			if (instId <= RESERVED_INSTANCE_ID) {
				calcQuantile = true;
			}

			// Drawn once per instance, so an id up to 1000 is picked with chance 1/50. For
			// example, id 73 is picked only when the draw is 23.
			int randNum = new Random().nextInt(RANDOM_STEP);
			if (instId % RANDOM_STEP == randNum && instId <= MAX_INSTANCE_ID) {
				calcQuantile = true;
			}
		} else {
			// A negative id always calculates, until the record cap is reached.
			calcQuantile = true;
		}
	}


	public boolean isCalc() {
		totalRecordCnt += 1;
		// Once the count passes maxRecord, the flag stays false. With maxRecord 20000, the 20001st
		// call returns false.
		if (totalRecordCnt > maxRecord ) {
			calcQuantile = false;
		}
		return calcQuantile;
	}


}
