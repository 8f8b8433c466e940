/*
 * Built by loadSignDetail from one day reply: the converted rules plus every sign record.
 */
package com.garsadex.pocket.workattendance.pojo;

import com.garsadex.pocket.workattendance.net.WorkAttendanceSumSignResponse;

import java.util.List;

/**
 * 我某一天的考勤：当天规则与签到记录
 */
public class WaDetailData {
	public AttendanceDayInfo dayInfo;
	public List<WorkAttendanceSumSignResponse> signList;
}
