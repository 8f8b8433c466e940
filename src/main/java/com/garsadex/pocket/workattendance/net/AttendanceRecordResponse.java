/*
 * Result of loadRecordDates; there, both lists are new copies and are empty rather than null.
 */
package com.garsadex.pocket.workattendance.net;

import java.util.List;

/**
 * 考勤组有记录的日期（正常与加班）
 */
public class AttendanceRecordResponse {
	public List<Long> dates;
	public List<Long> overTimeDates;
}
