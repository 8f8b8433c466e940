/*
 * Sorts schedules by nextScheduleTime from earliest to latest, with null schedules placed after
 * non-null ones; compare casts both raw arguments to Schedule and delegates.
 */
package com.garsadex.pocket.schedule;

import com.garsadex.pocket.schedule.pojo.Schedule;

import java.util.Comparator;

public class NextScheduleTimeComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return compareByNextTime((Schedule) o1, (Schedule) o2);
    }

    public int compareByNextTime(Schedule sc1, Schedule sc2) {
        // The default of 1 covers a null sc1, and also an sc1 whose time is later than sc2's.
        int result = 1;
        if (sc1 != null) {
            if (sc2 == null) {
                result = -1;
            } else if (sc1.nextScheduleTime < sc2.nextScheduleTime) {
                result = -1;
            } else if (sc1.nextScheduleTime <= sc2.nextScheduleTime) {
                result = 0;
            }
        }
        return result;
    }
}
