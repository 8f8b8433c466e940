/*
 * Pairs a department id with its PB_WaGroupStatus for marking group membership.
 */
package com.garsadex.pocket.workattendance.net;

import com.garsadex.pocket.protobuf.PB_WaGroupStatus;

/**
 * 一个部门在考勤组中的标记状态（本组、下级、其他组）
 */
public class WorkAttendanceGroupStatueResponse {
	public long groupId;
	public PB_WaGroupStatus status;
}
