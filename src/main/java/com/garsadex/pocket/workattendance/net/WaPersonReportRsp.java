package com.garsadex.pocket.workattendance.net;

import com.garsadex.pocket.roster.pojo.Contact;

import java.util.List;

/**
 * 一个人一个月的考勤报表
 */
public class WaPersonReportRsp implements Comparable<WaPersonReportRsp> {
	public long personId;
	public Contact contact;
	/** 异常次数 */
	public int abnormalCount;
	/** 0 整月一个区间，其他为分段 */
	public int periodMode;
	public List<WaPersonReportSubsRsp> subReports;

	/**
	 * 按人员 id 排序（翻页以最后一人的 id 为起点）
	 */
	@Override
	public int compareTo(WaPersonReportRsp other) {
		return personId < other.personId ? -1 : (personId == other.personId ? 0 : 1);
	}
}
