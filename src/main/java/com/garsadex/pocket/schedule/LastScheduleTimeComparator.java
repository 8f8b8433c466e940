/*
 * Sorts schedules by lastScheduleTime from latest to earliest, with null schedules placed after
 * non-null ones; compare casts both raw arguments to Schedule and delegates.
 */
package com.garsadex.pocket.schedule;

import com.garsadex.pocket.schedule.pojo.Schedule;

import java.util.Comparator;

public class LastScheduleTimeComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return compareByLastTime((Schedule) o1, (Schedule) o2);
    }

    public int compareByLastTime(Schedule sc1, Schedule sc2) {
        // The default of 1 covers a null sc1, and also an sc1 whose time is earlier than sc2's.
        int result = 1;
        if (sc1 != null) {
            if (sc2 == null) {
                result = -1;
            } else if (sc1.lastScheduleTime >= sc2.lastScheduleTime) {
                // 最近时间较大的排在前面
                result = sc1.lastScheduleTime > sc2.lastScheduleTime ? -1 : 0;
            }
        }
        return result;
    }
}
