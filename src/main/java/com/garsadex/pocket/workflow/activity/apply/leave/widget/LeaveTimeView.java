/*
 * Field view that holds the days picked in a calendar and shows their total as its value text.
 * setDayVoList replaces the list as a whole, and both the submit string and the day count are
 * computed from it through JsonArrayHelper.
 */
package com.garsadex.pocket.workflow.activity.apply.leave.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.garsadex.natgas.R;
import com.garsadex.pocket.ui.widget.CalendarView;
import com.garsadex.pocket.workflow.common.helper.JsonArrayHelper;
import com.garsadex.pocket.workflow.widget.TextFieldView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 请假时间一栏：保存日历里选的日期（全天/上午/下午），显示合计天数
 */
public class LeaveTimeView extends TextFieldView {

    private final List<CalendarView.DayItem> dayVoList = new ArrayList<CalendarView.DayItem>();

    public LeaveTimeView(Context context) {
        super(context);
        init();
    }

    public LeaveTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setTextItemLabel(R.string.leave_time);
        setTextItemHint(R.string.select_leave_time);
    }

    public List<CalendarView.DayItem> getDayVoList() {
        // Returns a copy, so a caller editing the list does not change the stored days or the
        // total shown.
        return new ArrayList<CalendarView.DayItem>(dayVoList);
    }

    /** 整体替换所选日期（null 为清空）并更新天数 */
    public void setDayVoList(List<CalendarView.DayItem> days) {
        // The days are copied in, so later changes to the caller's list do not affect this view.
        dayVoList.clear();
        if (days != null) {
            dayVoList.addAll(days);
        }
        float count = getDays();
        if (count > 0) {
            NumberFormat nf = NumberFormat.getNumberInstance();
            // The total uses at most one decimal in the default locale's format, so 1.5 shows as
            // "1.5" and 2.0 as "2", followed by the day unit. A total of zero or less clears the
            // value text.
            nf.setMaximumFractionDigits(1);
            setTextItemValue(nf.format(count) + getContext().getString(R.string.day_unit));
        } else {
            setTextItemValue("");
        }
    }

    /** 提交与保存用的日期字符串，没有日期时为 "" */
    public String getLeaveTimeStr() {
        return JsonArrayHelper.daysToString(dayVoList);
    }

    /** 合计天数 */
    public float getDays() {
        return JsonArrayHelper.countDays(dayVoList);
    }
}
