/*
 * Read-only view of a TwiceAttendItem, deriving the displayed and late times from inTime and
 * signInTime.
 */
package com.garsadex.pocket.workattendance.model;

import com.garsadex.pocket.workattendance.pojo.TwiceAttendItem;

/**
 * 一天考勤的结果：本地记录 TwiceAttendItem 的只读视图。
 */
public class AttendResultInfo {

	/**
	 * Holds a reference, so later changes to the item show through.
	 */
	private final TwiceAttendItem item;

	public AttendResultInfo(TwiceAttendItem item) {
		this.item = item;
	}

	public TwiceAttendItem.AttendResultStatue getStatus() {
		return item.status;
	}

	public long getServerId() {
		return item.serverId;
	}

	/**
	 * 签到时间：已签到时为实际签到时间，否则为应上班时间
	 */
	public long getTime() {
		// inTime 0 means not yet signed; then the scheduled time is returned.
		return item.inTime > 0 ? item.inTime : item.signInTime;
	}

	public long getOrderId() {
		return item.orderId;
	}

	public boolean needsSignIn() {
		return item.needSignIn;
	}

	public long getSignInTime() {
		return item.signInTime;
	}

	/**
	 * 迟到的签到时间；未迟到（或未签到）时为 0
	 */
	public long getLateTime() {
		// Returns inTime only when it is after signInTime; for example, signInTime 9:00 and inTime
		// 9:05 return 9:05, while equal times or inTime 0 return 0.
		return item.inTime > item.signInTime ? item.inTime : 0L;
	}
}
