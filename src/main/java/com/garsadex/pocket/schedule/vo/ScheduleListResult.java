/*
 * Carries two lists of schedule view objects as public fields.
 */
package com.garsadex.pocket.schedule.vo;

import java.util.List;

/**
 * 日程列表的一次加载结果：有效（未过期）的日程和已过期的日程，各自已排好序。
 */
public class ScheduleListResult {

	public List<ScheduleVo> validSchedules;

	public List<ScheduleVo> invalidSchedules;
}
