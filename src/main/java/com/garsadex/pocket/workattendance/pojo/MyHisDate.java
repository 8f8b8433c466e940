/*
 * One entry from loadMyHisDates; absent server values become 0.
 */
package com.garsadex.pocket.workattendance.pojo;

/**
 * 我的考勤历史中的一天
 */
public class MyHisDate {
	public long date;
	public long serverId;
}
