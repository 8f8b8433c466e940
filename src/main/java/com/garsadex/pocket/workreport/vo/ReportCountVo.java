/*
 * Plain row of period start time, people count and a read status that starts as UNREAD until set
 * otherwise.
 */
package com.garsadex.pocket.workreport.vo;

/**
 * 抄送给我的报告按期汇总的一行：那一天/周/月（time 为开始时间）有多少人提交，以及我是否看过。
 */
public class ReportCountVo {

	public enum ReadStatus {
		UNREAD, READ, ADDED
	}

	public long time;
	public int peopleCount;
	public ReadStatus readStatus = ReadStatus.UNREAD;

	@Override
	public String toString() {
		return "ReportCountVo[" + time + " " + peopleCount + " " + readStatus + "]";
	}
}
