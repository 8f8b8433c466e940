package com.garsadex.pocket.schedule;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class RepeatDayConverterTest {
    /** The repeat editor stores Monday-first weekdays; the calendar wants Sunday-first and back. */
    @Test
    public void weekdaysRoundTrip() {
        assertEquals(Arrays.asList(1, 0, 3), RepeatDayConverter.toCalendarWeekdays(Arrays.asList(0, 6, 9)));
        assertEquals(Arrays.asList(0, 6, 2), RepeatDayConverter.toRepeatWeekdays(Arrays.asList(1, 0, 3)));
    }
}
