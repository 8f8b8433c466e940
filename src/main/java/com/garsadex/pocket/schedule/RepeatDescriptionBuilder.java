/*
 * Turns a repeat rule into user-facing text, built from localized string templates that the
 * constructor loads once. Repeat type 1 yields an empty string, type 2 a count of days, type 3 a
 * list of weekday names, type 4 a list of month days and type 5 a yearly phrase; any other type
 * also yields an empty string. The same rules are applied to a list item, to a ScheduleVo or to
 * raw arguments. describeFullSchedule adds the repeat word and an optional end date. All
 * formatting goes through formatLocalized, which uses the locale from the context's configuration.
 */
package com.garsadex.pocket.schedule;

import android.content.Context;
import android.content.res.Configuration;

import com.garsadex.natgas.R;
import com.garsadex.pocket.schedule.activity.CustmScheduleMainListActivity;
import com.garsadex.pocket.schedule.vo.ScheduleVo;
import com.garsadex.pocket.utils.DateUtils;

import java.util.List;

public class RepeatDescriptionBuilder {
    /**
     * Templates are read from string resources once in the constructor and reused for every
     * description.
     */
    private String nDayFormat;
    private String weekdayFormat;
    private String monthDayFormat;
    private String monthFormat;
    private String everyPrefix;
    private String yearFormat;
    private String everyDayPerTimeFormat;
    private String everyMonthPerTimeFormat;
    private String everyWeekPerTimeFormat;
    private String everyYearPerTimeFormat;
    /**
     * Indexed directly by the values in repeatDays, so weekday values must lie in 0..6; any other
     * value throws ArrayIndexOutOfBoundsException.
     */
    private String[] chineseWeekdays;
    private Context context;
    /**
     * Supplies the locale passed to String.format in formatLocalized.
     */
    Configuration configuration;

    /**
     * The context must hold every referenced string resource; it is kept because
     * describeFullSchedule looks up more strings later.
     */
    public RepeatDescriptionBuilder(Context context){
        nDayFormat = context.getString(R.string.staff_schedule_every_n_day);
        weekdayFormat = context.getString(R.string.staff_schedule_every_day_of_week);
        monthDayFormat = context.getString(R.string.staff_schedule_day_of_month);
        monthFormat = context.getString(R.string.staff_schedule_every_month);
        everyPrefix = context.getString(R.string.staff_schedule_every);
        yearFormat = context.getString(R.string.staff_schedule_every_n_year);
        everyDayPerTimeFormat = context.getString(R.string.every_s_day_per_time);
        everyMonthPerTimeFormat = context.getString(R.string.every_s_month);
        everyWeekPerTimeFormat = context.getString(R.string.every_s_week);
        everyYearPerTimeFormat = context.getString(R.string.every_s_year);
        chineseWeekdays = new String[]{"日", "一", "二", "三", "四", "五", "六"};
        this.context = context;
        this.configuration = context.getResources().getConfiguration();
    }



    /**
     * Builds the frequency-only text. For types 2 and 5, a frequency of 1 passes an empty string
     * so the template reads without a number, while frequency 3 passes "3". Types 3 and 4 always
     * pass the int frequency. Type 1 and unknown types return an empty string.
     */
    public String describeInterval(CustmScheduleMainListActivity.ScheduleItem scheduleItem){
        StringBuilder repeatString = new StringBuilder();
        switch (scheduleItem.repeatType) {
            case 1:
                repeatString = new StringBuilder("");
                break;
            case 2:// 每n天
                repeatString.append(formatLocalized(everyDayPerTimeFormat, scheduleItem.repeatFrequency == 1? "" : scheduleItem.repeatFrequency + ""));
                break;
            case 3:// 每周几
                repeatString.append(
                        formatLocalized(everyWeekPerTimeFormat, scheduleItem.repeatFrequency)
                );
                break;
            case 4:// 每月几
                repeatString.append(
                        formatLocalized(everyMonthPerTimeFormat, scheduleItem.repeatFrequency)
                );
                break;
            case 5:// 每年
                repeatString = new StringBuilder(formatLocalized(everyYearPerTimeFormat, scheduleItem.repeatFrequency == 1? "" : scheduleItem.repeatFrequency + ""));
                break;
        }
        return repeatString == null ? "" : repeatString.toString();
    }

    /**
     * Builds the day-level text for a list item. repeatDays must be non-null for types 3 and 4. An
     * empty list there, like an unknown type, leaves repeatString null, so the method returns an
     * empty string.
     */
    public String describeRepeatDays(CustmScheduleMainListActivity.ScheduleItem scheduleItem){
        StringBuilder repeatString = null;
        switch (scheduleItem.repeatType) {
            case 1:
                repeatString = new StringBuilder("");
                break;
            case 2:// 每n天
                if(scheduleItem.repeatFrequency == 1) {
                    // A frequency of 1 passes an empty string so the template has no count; any
                    // other value passes the int, for example 2.
                    repeatString = new StringBuilder(formatLocalized(nDayFormat, ""));
                }else{
                    repeatString = new StringBuilder(formatLocalized(nDayFormat, scheduleItem.repeatFrequency));
                }
                break;
            case 3:// 每周几
                List<Integer> weekdays = scheduleItem.repeatDays;
                if (weekdays.size() > 0) {
                    repeatString = new StringBuilder(everyPrefix);
                    int i;
                    // Every entry except the last is appended with a separator, which leaves i at
                    // size - 1 so the final entry goes on without one; days [1, 3] append day 1,
                    // the separator, then day 3.
                    for (i = 0; i < weekdays.size() - 1; i++) {
                        String daystr = chineseWeekdays[weekdays.get(i)];
                        repeatString .append(formatLocalized(weekdayFormat, daystr));
                        repeatString .append("、");
                    }
                    String daystr = chineseWeekdays[weekdays.get(i)];
                    repeatString .append(formatLocalized(weekdayFormat, daystr));
                }
                break;
            case 4:// 每月几
                List<Integer> monthDays = scheduleItem.repeatDays;
                if (monthDays.size() > 0) {
                    repeatString = new StringBuilder(monthFormat);
                    int i;
                    // Same join pattern as the weekday case, but the month-day values are passed
                    // to the template unchanged.
                    for (i = 0; i < monthDays.size() - 1; i++) {
                        repeatString.append(
                                formatLocalized(monthDayFormat, monthDays.get(i)));
                        repeatString.append("、");
                    }
                    repeatString.append(formatLocalized(monthDayFormat, monthDays.get(i)));
                }
                break;
            case 5:// 每年
                // The template is formatted with no arguments, so it must contain no conversion
                // that needs one, or String.format throws.
                repeatString = new StringBuilder(formatLocalized(yearFormat));
                break;
        }
        return repeatString == null ? "" : repeatString.toString();
    }

    /**
     * Applies the same switch as describeRepeatDays to the fields of a ScheduleVo;
     * describeFullSchedule builds on its result.
     */
    public String describeScheduleRepeat(ScheduleVo scheduleVo){
        StringBuilder repeatString = null;
        switch (scheduleVo.repeatType) {
            case 1:
                repeatString = new StringBuilder("");
                break;
            case 2:// 每n天
                if(scheduleVo.repeatFrequency == 1) {
                    repeatString = new StringBuilder(formatLocalized(nDayFormat, ""));
                }else{
                    repeatString = new StringBuilder(formatLocalized(nDayFormat, scheduleVo.repeatFrequency));
                }
                break;
            case 3:// 每周几
                List<Integer> weekdays = scheduleVo.repeatDays;
                if (weekdays.size() > 0) {
                    repeatString = new StringBuilder(everyPrefix);
                    int i;
                    for (i = 0; i < weekdays.size() - 1; i++) {
                        String daystr = chineseWeekdays[weekdays.get(i)];
                        repeatString .append(formatLocalized(weekdayFormat, daystr));
                        repeatString .append("、");
                    }
                    String daystr = chineseWeekdays[weekdays.get(i)];
                    repeatString .append(formatLocalized(weekdayFormat, daystr));
                }
                break;
            case 4:// 每月几
                List<Integer> monthDays = scheduleVo.repeatDays;
                if (monthDays.size() > 0) {
                    repeatString = new StringBuilder(monthFormat);
                    int i;
                    for (i = 0; i < monthDays.size() - 1; i++) {
                        repeatString.append(
                                formatLocalized(monthDayFormat, monthDays.get(i)));
                        repeatString.append("、");
                    }
                    repeatString.append(formatLocalized(monthDayFormat, monthDays.get(i)));
                }
                break;
            case 5:// 每年
                repeatString = new StringBuilder(formatLocalized(yearFormat));
                break;
        }
        return repeatString == null ? "" : repeatString.toString();
    }


    /**
     * 计算重复描述
     *
     * @param type
     * @param freq
     * @param days
     * @return
     */
    public String describeRepeat(int type, int freq, List<Integer> days) {
        // Variant of the same rules for callers that hold type, frequency and days separately;
        // days may be null only when type is neither 3 nor 4.
        StringBuilder repeatString = null;
        switch (type) {
            case 1:
                repeatString = new StringBuilder("");
                break;
            case 2:// 每n天
                if(freq == 1) {
                    repeatString = new StringBuilder(formatLocalized(nDayFormat, ""));
                }else{
                    repeatString = new StringBuilder(formatLocalized(nDayFormat, freq));
                }
                break;
            case 3:// 每周几
                if (days.size() > 0) {
                    repeatString = new StringBuilder(everyPrefix);
                    int i;
                    for (i = 0; i < days.size() - 1; i++) {
                        String daystr = chineseWeekdays[days.get(i)];
                        repeatString .append(formatLocalized(weekdayFormat, daystr));
                        repeatString .append("、");
                    }
                    String daystr = chineseWeekdays[days.get(i)];
                    repeatString .append(formatLocalized(weekdayFormat, daystr));
                }
                break;
            case 4:// 每月几
                if (days.size() > 0) {
                    repeatString = new StringBuilder(monthFormat);
                    int i;
                    for (i = 0; i < days.size() - 1; i++) {
                        repeatString.append(
                                formatLocalized(monthDayFormat, days.get(i)));
                        repeatString.append("、");
                    }
                    repeatString.append(formatLocalized(monthDayFormat, days.get(i)));
                }
                break;
            case 5:// 每年
                repeatString = new StringBuilder(formatLocalized(yearFormat));
                break;
        }
        return repeatString == null ? "" : repeatString.toString();
    }

    /**
     * When repeatType is 1, the result still begins with the space before the repeat word.
     */
    public String describeFullSchedule(ScheduleVo scheduleVo){
        StringBuilder baseRepeat = new StringBuilder(describeScheduleRepeat(scheduleVo));
        baseRepeat.append(" ");
        baseRepeat.append(context.getString(R.string.staff_schedule_repeat));

        // Zero means no end date, so the comma and date are appended only for a non-zero
        // repeatEndTime, which is formatted with DateUtils.DATE_FORMAT.
        if (scheduleVo.repeatEndTime != 0) {
            baseRepeat.append("，");
            String dateStr = DateUtils.format(scheduleVo.repeatEndTime, DateUtils.DATE_FORMAT);
            baseRepeat.append(context.getString(R.string.staff_schedule_repeat_end_time, dateStr));
        }

        return baseRepeat.toString();
    }

    /**
     *
     * @param format format
     *
     * @param args objects
     * @return formatted string
     */
    public String formatLocalized(String format, Object... args) {
        // Uses the locale from the stored configuration instead of the JVM default, so
        // locale-sensitive output such as digits follows the app's resource configuration.
        return String.format(configuration.locale, format, args);
    }
}
