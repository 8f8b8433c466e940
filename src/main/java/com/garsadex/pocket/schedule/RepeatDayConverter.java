/*
 * Static converters between two numberings of weekdays and two of month days. Each one maps a list
 * element by element into a new ArrayList and returns null for a null list. Within each pair, the
 * two methods undo each other on their normal ranges.
 */
package com.garsadex.pocket.schedule;

import java.util.ArrayList;
import java.util.List;

public class RepeatDayConverter {
    /**
     * Shifts each weekday up by one, with 6 wrapping to 0, so 0 becomes 1 and 6 becomes 0; values
     * of 7 or more are first reduced mod 7, so 8 acts as 1 and yields 2.
     */
    public static List<Integer> toCalendarWeekdays(List<Integer> origin) {
        List<Integer> result = null;
        if (origin != null) {
            result = new ArrayList<Integer>();
            for (Integer i : origin) {
                if (i >= 7) {
                    i = i % 7;
                }
                if (i == 6) {
                    result.add(0);
                } else {
                    result.add(i + 1);
                }
            }
        }
        return result;
    }

    /**
     * Inverse of toCalendarWeekdays: 0 becomes 6 and 3 becomes 2, after the same mod-7 reduction.
     */
    public static List<Integer> toRepeatWeekdays(List<Integer> origin) {
        List<Integer> result = null;
        if (origin != null) {
            result = new ArrayList<Integer>();
            for (Integer i : origin) {
                if (i >= 7) {
                    i = i % 7;
                }
                if(i == 0) {
                    result.add(6);
                }else{
                    result.add(i - 1);
                }
            }
        }
        return result;
    }

    /**
     * Maps 0..30 to 1..31; 31 reduces to 0 and yields 1.
     */
    public static List<Integer> toOneBasedMonthDays(List<Integer> origin) {
        List<Integer> result = null;
        if (origin != null) {
            result = new ArrayList<Integer>();
            for (Integer i : origin) {
                if (i >= 31) {
                    i = i % 31;
                }
                result.add(i + 1);
            }
        }
        return result;
    }

    /**
     * Maps 1..31 to 0..30; 32 becomes 32 % 32 + 1 = 1 and yields 0.
     */
    public static List<Integer> toZeroBasedMonthDays(List<Integer> origin) {
        List<Integer> result = null;
        if (origin != null) {
            result = new ArrayList<Integer>();
            for (Integer i : origin) {
                if (i >= 32) {
                    i = i % 32 + 1;
                }
                result.add(i - 1);
            }
        }
        return result;
    }
}
