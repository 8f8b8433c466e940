/*
 * Public-field holder for one schedule hit in search results, carrying the schedule's repeat
 * settings next to its content and time.
 */
package com.garsadex.pocket.search.vo;

import java.util.List;

/**
 * 日程搜索结果的一行
 */
public class SearchScheduleLineVo {
	public long id;
	public String content;
	public long time;
	/** 重复方式(1 为不重复) */
	public int repeatType;
	/** 重复间隔 */
	public int repeatValue;
	/** 重复的日子 */
	public List<Integer> repeatEnd;
}
