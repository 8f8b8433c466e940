/*
 * Computes period boundaries and formats dates for work reports. periodStartMillis picks one of
 * three helpers by report type. Each helper reads the device clock shifted by an offset stored in
 * preferences, loads it into the calendar from getServerCalendar, and truncates it to the start of
 * the day, week or month. The format methods use SimpleDateFormat set to DateUtils.getTimeZone,
 * with Chinese year, month and day markers, and weekdayName supplies the weekday text.
 * todayStartCalendar and dayStartMillisOf instead use Calendar.getInstance and add no offset.
 */
package com.garsadex.pocket.workreport.wedgit;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workreport.pojo.WrkReport;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ReportDates {

    private final static String tag = ReportDates.class.getSimpleName();

    /**
     * 根据日，周，月类型计算当日0点、本周周一0点或本月第一天0点的时间
     *
     * @param type 日，周，月类型
     * @return 返回时间毫秒值
     */
    public static long periodStartMillis(WrkReport.ReportType type) {
        // Stays 0 for a null type and for any type not matched below, so callers get 0 rather than
        // an exception.
        long result = 0;
        if (type == null) {
            return result;
        }
        switch (type) {
            case DAILY:
                result = dayStartMillis();
                break;
            case WEEKLY:
                result = weekStartMillis();
                break;
            case MONTHLY:
                result = monthStartMillis();
                break;
            default:
                break;
        }
        return result;
    }

    private static long dayStartMillis() {
        // Adds the long stored under "server_time_tick_range" to the device clock before
        // truncating; the week and month helpers start from the same shifted reading.
        long currentMillis = System.currentTimeMillis() + MoaApplication.getInstance().getPreferences().getLong("server_time_tick_range");
        Calendar calendar = getServerCalendar();
        calendar.setTimeInMillis(currentMillis);
        // Zeroing hour, minute, second and millisecond gives midnight of that day in the
        // calendar's zone, e.g. 15:42:07.300 becomes 00:00:00.000.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static long weekStartMillis() {
        long currentMillis = System.currentTimeMillis() + MoaApplication.getInstance().getPreferences().getLong("server_time_tick_range");
        Calendar calendar = getServerCalendar();
        calendar.setTimeInMillis(currentMillis);
        // A Sunday is first moved back six days to the Monday of its own week, so the week runs
        // Monday to Sunday; e.g. a Sunday the 14th becomes Monday the 8th, and the set call below
        // then stays on that Monday.
        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            calendar.add(Calendar.DAY_OF_WEEK, -6);
            currentMillis = calendar.getTimeInMillis();
        }
        calendar.setTimeInMillis(currentMillis);
        // For Monday to Saturday this moves within the current week to its Monday, and the fields
        // below then clear the time of day.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static long monthStartMillis() {
        long currentMillis = System.currentTimeMillis() + MoaApplication.getInstance().getPreferences().getLong("server_time_tick_range");
        Calendar calendar = getServerCalendar();
        calendar.setTimeInMillis(currentMillis);
        // Day 1 plus the cleared time fields gives the first instant of the month, e.g. the 17th
        // at 09:30 becomes the 1st at 00:00.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static String formatDate(long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月d日");
        sdf.setTimeZone(DateUtils.getTimeZone());
        return sdf.format(millis);
    }

    public static String formatDateWithWeekday(long millis) {
        // if same year, format without year number
        int year = getServerCalendar().get(Calendar.YEAR);
        Calendar calendar = getServerCalendar();
        calendar.setTimeInMillis(millis);
        if (year == calendar.get(Calendar.YEAR)) {
            SimpleDateFormat sdf = new SimpleDateFormat("M月d日 ");
            sdf.setTimeZone(DateUtils.getTimeZone());
            // The trailing space in the pattern separates the date from the weekday name appended
            // here.
            return sdf.format(millis) + weekdayName(calendar.get(Calendar.DAY_OF_WEEK));
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月d日 ");
            sdf.setTimeZone(DateUtils.getTimeZone());
            return sdf.format(millis) + weekdayName(calendar.get(Calendar.DAY_OF_WEEK));
        }
    }

    public static String weekdayName(int dayOfWeek) {
        // Any value outside Calendar.SUNDAY through Calendar.SATURDAY matches no case and returns
        // this empty string.
        String weekdayName = "";
        switch (dayOfWeek) {
            case Calendar.MONDAY:
                weekdayName = "星期一";
                break;
            case Calendar.TUESDAY:
                weekdayName = "星期二";
                break;
            case Calendar.WEDNESDAY:
                weekdayName = "星期三";
                break;
            case Calendar.THURSDAY:
                weekdayName = "星期四";
                break;
            case Calendar.FRIDAY:
                weekdayName = "星期五";
                break;
            case Calendar.SATURDAY:
                weekdayName = "星期六";
                break;
            case Calendar.SUNDAY:
                weekdayName = "星期日";
                break;
        }
        return weekdayName;
    }

    /**
     * @return 周一至周日的日期范围，如 yyyy年M月d日 - yyyy年M月d日
     */
    public static String formatWeekRange(long weekstartMillis) {
        String result = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月d日");
        sdf.setTimeZone(DateUtils.getTimeZone());
        /*
         * 一周的开始为周一，先定位到周一，再加6天得到周日
         */
        Calendar calendar = ReportDates.getServerCalendar();
        // The input need not be a Monday. Setting DAY_OF_WEEK moves to the Monday of the
        // calendar's week that contains it, and adding 6 days reaches the Sunday. Both ends carry
        // their own year, so a week that spans a year boundary still reads correctly.
        calendar.setTimeInMillis(weekstartMillis);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        result = sdf.format(calendar.getTimeInMillis());
        calendar.add(Calendar.DAY_OF_WEEK, 6);
        result += " - " + sdf.format(calendar.getTimeInMillis());
        return result;
    }

    public static String formatYearMonth(long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月");
        sdf.setTimeZone(DateUtils.getTimeZone());
        return sdf.format(millis);
    }

    public static Calendar todayStartCalendar() {
        // Uses the device's default zone and the unshifted clock, and returns the calendar itself
        // so callers can keep adjusting it.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * 获取时间的中的日期，把时间变成当日的初始
     */
    public static long dayStartMillisOf(long millis) {
        // Unlike dayStartMillis, this uses Calendar.getInstance, so truncation follows the
        // device's default zone rather than getServerCalendar, and no offset is added.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static Calendar getServerCalendar() {
        // Every helper above that uses getServerCalendar gets its calendar from this one call, so
        // changing it affects all of them.
        return DateUtils.getCalendar();
    }
}
