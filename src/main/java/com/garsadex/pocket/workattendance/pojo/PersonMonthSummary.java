/*
 * One person's entry from loadMonthSummaries. normalCount defaults to 0, and the loader fills all
 * three lists, empty rather than null.
 */
package com.garsadex.pocket.workattendance.pojo;

import com.garsadex.pocket.workattendance.net.PersonReportTypeData;
import com.garsadex.pocket.workattendance.net.WorkAttendanceSumSignResponse;

import java.util.List;

/**
 * 我一个月的考勤汇总
 */
public class PersonMonthSummary {
	public int normalCount;
	public List<PersonReportTypeData> reportList;
	public List<WorkAttendanceSumSignResponse> signList;
	public List<WorkAttendanceSumSignResponse> unSignList;
}
