/*
 * Holds one abnormal sign-in awaiting a reason: the position where it was signed and its records,
 * each wrapping a detail with order id, sign time and work type.
 */
package com.garsadex.pocket.workattendance.data;

import com.garsadex.pocket.workattendance.pojo.WaPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * 一次待填原因的异常签到：签到的位置与签到记录
 */
public class WaUnNormalData {

	/** 签到时的位置，serverId 为考勤组 */
	public WaPosition signPosition;
	/**
	 * Starts empty rather than null.
	 */
	public List<Record> records = new ArrayList<Record>();

	public static class Record {
		public Detail detail;
	}

	public static class Detail {
		public long orderId;
		public long signTime;
		/** 0 上班、1 下班 */
		public int workType;
	}
}
