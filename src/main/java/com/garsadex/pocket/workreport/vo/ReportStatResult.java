/*
 * Plain holder for one page of per-person statistics.
 */
package com.garsadex.pocket.workreport.vo;

import java.util.List;

/**
 * 按人统计的一页：总人数、报告总数和这一页的人。
 */
public class ReportStatResult {

	public int staffCount;
	public int reportCount;
	public List<StaffReportStat> staffStats;
}
