/*
 * Groups two schedule lists: the main schedules and the other schedules.
 */
package com.garsadex.pocket.schedule.vo;

import com.garsadex.pocket.schedule.pojo.Schedule;

import java.util.List;

public class ScheduleLists {
    public List<Schedule> schedules;
    public List<Schedule> otherSchedules;
}
