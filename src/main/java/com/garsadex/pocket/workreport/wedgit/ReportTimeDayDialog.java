/*
 * Shows year, month and day wheels in a dialog and reports the chosen date, as milliseconds at
 * midnight, through OnButttonListener. The year wheel offers the previous, current and next year,
 * and the month wheel offers 1 to 12. The day wheel is rebuilt from the selected year and month
 * whenever either of those wheels changes. setTime moves the wheels to a timestamp, and all
 * calendar math uses timeZone, or GMT+0 while it is null. The year list is built in the
 * constructor, before setTimeZone can be called, so it is always computed in GMT+0.
 */
package com.garsadex.pocket.workreport.wedgit;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.sangforwidget.datetime.wheel.WheelChangeListener;
import com.garsadex.pocket.sangforwidget.datetime.wheel.WheelView;
import com.garsadex.pocket.sangforwidget.datetime.wheel.adapters.WheelAdapter;
import com.garsadex.pocket.utils.AndroidUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class ReportTimeDayDialog extends Dialog implements View.OnClickListener, WheelChangeListener {
    /**
     * Null means GMT+0 in every calendar built in this class.
     */
    private TimeZone timeZone;

    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private TextView cancelView;
    private TextView okView;
    private TextView titleView;

    /**
     * Fixed at 3 years and 12 months; updateDayAdapter and onClick check wheel indices against
     * these sizes.
     */
    private WheelItem[] yearItems = new WheelItem[3];
    private WheelItem[] monthItems = new WheelItem[12];
    /**
     * Null until the first updateDayAdapter; afterwards its length is the day count of the
     * selected month.
     */
    private WheelItem[] dayItems = null;

    /**
     * Pairs the number read on OK with the text shown on the wheel; toString returns that text.
     */
    public static class WheelItem {
        public int value;
        public String label;

        public WheelItem(int value, String label) {
            this.value = value;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private OnButttonListener listener;

    @SuppressLint("NewApi")
    public ReportTimeDayDialog(Context context) {
        super(context, R.style.theme_custom_dialog_1);
        Window window = getWindow();
        window.setWindowAnimations(R.style.main_menu_animstyle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            window.setDimAmount(0.5f);
        }
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        WindowManager.LayoutParams wl = window.getAttributes();
        // The window is offset vertically by the full display height and applied through
        // onWindowAttributesChanged.
        wl.x = 0;
        wl.y = dm.heightPixels;
        onWindowAttributesChanged(wl);
        setCanceledOnTouchOutside(true);
        LinearLayout dialogContentLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_select_date, null);
        Point p = AndroidUtils.getScreenSize(getContext());
        // The content spans the full screen width from AndroidUtils, and its height wraps.
        setContentView(dialogContentLayout, new LinearLayout.LayoutParams(p.x, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Views must be bound before listeners and adapters use them, and the year and month
        // adapters must exist before updateDayAdapter reads their current items.
        bindViews();
        setListeners();

        initYearAdapter();
        initMonthAdapter();
        updateDayAdapter();
    }

    protected void bindViews() {
        yearWheel = (WheelView) findViewById(R.id.wv_year);
        monthWheel = (WheelView) findViewById(R.id.wv_month);
        dayWheel = (WheelView) findViewById(R.id.wv_day);
        cancelView = (TextView) findViewById(R.id.txt_cancel);
        okView = (TextView) findViewById(R.id.txt_ok);
        titleView = (TextView) findViewById(R.id.tv_title);
    }

    /**
     * Only year and month changes are listened for, since the day count depends only on them.
     */
    protected void setListeners() {
        yearWheel.addChangingListener(this);
        monthWheel.addChangingListener(this);
        cancelView.setOnClickListener(this);
        okView.setOnClickListener(this);
    }

    protected void initYearAdapter() {
        String description = getString(R.string.unit_year);

        Calendar calendar = Calendar.getInstance(timeZone == null ? TimeZone.getTimeZone("GMT+0") : timeZone);
        // Steps back one year and then forward twice, so for a current year Y the items are Y-1, Y
        // and Y+1.
        calendar.add(Calendar.YEAR, -1);
        WheelItem item = new WheelItem(calendar.get(Calendar.YEAR), calendar.get(Calendar.YEAR) + description);
        yearItems[0] = item;

        calendar.add(Calendar.YEAR, 1);
        item = new WheelItem(calendar.get(Calendar.YEAR), calendar.get(Calendar.YEAR) + description);
        yearItems[1] = item;

        calendar.add(Calendar.YEAR, 1);
        item = new WheelItem(calendar.get(Calendar.YEAR), calendar.get(Calendar.YEAR) + description);
        yearItems[2] = item;

        WheelAdapter<WheelItem> adapter = new WheelAdapter<WheelItem>(getContext(), yearItems);
        applyTextSize(adapter);

        yearWheel.setViewAdapter(adapter);
        yearWheel.setCyclic(false);
    }

    private void initMonthAdapter() {
        WheelItem item;
        String description = getString(R.string.unit_month);

        for (int i = 1; i <= 12; i++) {
            item = new WheelItem(i, i + description);
            monthItems[i - 1] = item;
        }

        WheelAdapter<WheelItem> adapter = new WheelAdapter<WheelItem>(getContext(), monthItems);
        applyTextSize(adapter);

        monthWheel.setViewAdapter(adapter);
        // Month and day wrap around; the year wheel does not.
        monthWheel.setCyclic(true);

    }

    private void updateDayAdapter() {
        String description = getString(R.string.unit_ri);
        int yearIndex = yearWheel.getCurrentItem();
        // If either wheel index is out of range, the day list is left as it is.
        if (yearIndex < 0 || yearIndex >= 3) {
            return;
        }
        int monthIndex = monthWheel.getCurrentItem();
        if (monthIndex < 0 || monthIndex >= 12) {
            return;
        }
        int year = yearItems[yearIndex].value;
        int month = monthItems[monthIndex].value;

        Calendar calendar = Calendar.getInstance(timeZone == null ? TimeZone.getTimeZone("GMT+0") : timeZone);

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        // The day is set to 1 before asking for the maximum, so a current day such as 31 cannot
        // roll the calendar into the next month. For example, year 2024 and month 2 give 29 days.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int dayCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        // The same length means the same labels, so the existing adapter and the day wheel's
        // position are kept; moving between two 31-day months rebuilds nothing.
        if (dayItems != null && dayItems.length == dayCount) {
            return;
        }

        dayItems = new WheelItem[dayCount];

        WheelItem item;
        for (int i = 1; i <= dayCount; i++) {
            item = new WheelItem(i, i + description);
            dayItems[i - 1] = item;
        }

        WheelAdapter<WheelItem> adapter = new WheelAdapter<WheelItem>(getContext(), dayItems);
        applyTextSize(adapter);

        dayWheel.setViewAdapter(adapter);
        dayWheel.setCyclic(true);
    }

    /**
     * The day is selected last, from dayItems as they stand after year and month are set. A year
     * outside the three offered leaves the year wheel unchanged.
     */
    public void setTime(long time) {
        selectYear(time);
        selectMonth(time);
        selectDay(time);
    }

    private void selectYear(long time) {
        Calendar calendar = Calendar.getInstance(timeZone == null ? TimeZone.getTimeZone("GMT+0") : timeZone);
        calendar.setTimeInMillis(time);
        int year = calendar.get(Calendar.YEAR);
        if (yearItems != null) {
            int size = yearItems.length;
            for (int i = 0; i < size; i++) {
                WheelItem item = yearItems[i];
                if (item == null) {
                    continue;
                }
                if (item.value == year) {
                    yearWheel.setCurrentItem(i, false);
                    return;
                }
            }
        }
    }

    private void selectMonth(long time) {
        Calendar calendar = Calendar.getInstance(timeZone == null ? TimeZone.getTimeZone("GMT+0") : timeZone);
        calendar.setTimeInMillis(time);
        // Calendar.MONTH is zero-based, so month + 1 is compared against the values 1 to 12.
        int month = calendar.get(Calendar.MONTH);
        if (monthItems != null) {
            int size = monthItems.length;
            for (int i = 0; i < size; i++) {
                WheelItem item = monthItems[i];
                if (item == null) {
                    continue;
                }
                if (item.value == month + 1) {
                    monthWheel.setCurrentItem(i, false);
                    return;
                }
            }
        }
    }

    private void selectDay(long time) {
        Calendar calendar = Calendar.getInstance(timeZone == null ? TimeZone.getTimeZone("GMT+0") : timeZone);
        calendar.setTimeInMillis(time);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if (dayItems != null) {
            int size = dayItems.length;
            for (int i = 0; i < size; i++) {
                WheelItem item = dayItems[i];
                if (item == null) {
                    continue;
                }
                if (item.value == day) {
                    dayWheel.setCurrentItem(i, false);
                    return;
                }
            }
        }
    }

    /**
     * Affects only later calculations in updateDayAdapter, setTime and OK; year labels that are
     * already built stay as they are.
     */
    public void setTimeZone(TimeZone timezone) {
        timeZone = timezone;
    }

    private String getString(int id) {
        Context context = getContext();
        return context.getResources().getString(id);
    }

    /**
     * Every wheel adapter gets the same pixel size from the time picker dimension.
     */
    private void applyTextSize(WheelAdapter<WheelItem> adapter) {
        Context context = getContext();
        int textSize = context.getResources().getDimensionPixelSize(R.dimen.time_picker_time_item_text_size);
        adapter.setTextSize(textSize);
    }

    public void setTitleText(int id) {
        titleView.setText(id);
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // Both year and month changes recompute the day list, but a change that keeps the day
        // count keeps the current adapter.
        if (wheel == yearWheel) {
            updateDayAdapter();
        } else if (wheel == monthWheel) {
            updateDayAdapter();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_cancel:
                dismiss();
                break;
            case R.id.txt_ok:
                // With no listener set, OK does nothing. Each index is checked again before values
                // are read, with the day index checked against the current dayItems length.
                if (listener != null) {
                    int yearIndex = yearWheel.getCurrentItem();
                    if (yearIndex < 0 || yearIndex >= 3) {
                        return;
                    }
                    int monthIndex = monthWheel.getCurrentItem();
                    if (monthIndex < 0 || monthIndex >= 12) {
                        return;
                    }
                    int dayIndex = dayWheel.getCurrentItem();
                    if (dayIndex < 0 || dayIndex >= dayItems.length) {
                        return;
                    }
                    int year = yearItems[yearIndex].value;
                    int month = monthItems[monthIndex].value;
                    int day = dayItems[dayIndex].value;

                    // Starts from ReportDates' calendar, then sets the time zone and every field
                    // down to milliseconds. The result is midnight of the chosen date in timeZone,
                    // or GMT+0; for example, 2024-03-05 in GMT+0 gives 1709596800000.
                    Calendar calendar = ReportDates.todayStartCalendar();
                    calendar.setTimeZone(timeZone == null ? TimeZone.getTimeZone("GMT+0") : timeZone);
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    listener.onClick(calendar.getTimeInMillis());
                }
                break;
            default:
                break;
        }
    }

    public void setOnButtonListener(OnButttonListener listener) {
        this.listener = listener;
    }

    public interface OnButttonListener {
        /**
         * time is the epoch millisecond of midnight on the chosen date.
         */
        void onClick(long time);
    }
}
