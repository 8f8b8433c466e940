/*
 * Lets the user edit a work-attendance calendar. Weekly entries ("select_pos"), per-date overrides
 * ("define_pos") and holiday dates ("exclude_date") arrive as intent extras and are drawn on a
 * WorkAttendanceCalendarView. The user edits them by tapping a day, switching it between workday
 * and holiday, or changing its time slots. Weekday values are shifted one step forward on load and
 * back on save, so inside the activity they line up with Calendar.DAY_OF_WEEK - 1. Edits change
 * defineList or excludeDates through addDefine, removeDefine or direct list calls, and refreshAll
 * then pushes define, exclude and display days into the calendar. Back and the title button return
 * the three lists with RESULT_OK.
 */
package com.garsadex.pocket.workattendance.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.sangforwidget.dialog.MoaSelectDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.ui.widget.CalendarView;
import com.garsadex.pocket.ui.widget.WorkAttendanceCalendarView;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.LongArrayUtils;
import com.garsadex.pocket.utils.NetworkUtils;
import com.garsadex.pocket.workattendance.util.AttendanceTimeUtils;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.DefineTimeItem;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.RepeatTimeItem;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.SelectTimeDialog;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.TwiceData;
import com.garsadex.pocket.workflow.activity.apply.overtime.BaseTimeSelectDialog;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as its own click listener for the title bar and switch button, and as the row listener of
 * each DefineTimeItem, so clickCallback receives the tapped row's position.
 */
public class WorkAttendanceDefineTime extends BaseFragmentActivity implements View.OnClickListener,
        DefineTimeItem.ClickListener {

    /**
     * Read from the "is_one" extra and true when absent; it picks the slot-name string arrays and
     * decides in clickCallback whether a tap always opens the time picker.
     */
    private boolean isOneDay;

    /**
     * Default time slots for a day with neither a define nor a matching weekly entry;
     * onDaySelected gives currentData copies of these via AttendanceTimeUtils.copyItems.
     */
    private List<RepeatTimeItem> baseList;

    /**
     * Midnight millis of days marked as holidays; onDaySelected checks this list before defines
     * and weekly entries, so a listed day shows as a holiday even when one of those covers it.
     */
    private ArrayList<Long> excludeDates = new ArrayList<Long>();

    private WorkAttendanceCalendarView calendarView;

    /**
     * Weekly entries matched by weekday; their weekday values stay shifted by advanceWeekData
     * while the screen is open.
     */
    private ArrayList<TwiceData> selectList;

    /**
     * Per-date overrides, matched by date in findDefineByDate and removeDefine; addDefine drops an
     * older entry for the same date before appending.
     */
    private ArrayList<TwiceData> defineList;

    /**
     * The day last tapped, rebuilt on every onDaySelected; its timeItems are what the slot dialogs
     * change, and it stays null until the first day tap.
     */
    private TwiceData currentData;

    private TextView dateText, switchButton, holidayText;

    private LinearLayout changeTimeLayout, container;

    /**
     * Rows for the selected day in the same order as currentData.timeItems, so one position
     * indexes both lists.
     */
    private List<DefineTimeItem> itemViews = new ArrayList<DefineTimeItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workattendance_definetime);
        // setupViews must run first, since loadData uses the lists read from the intent and the
        // calendarView found there.
        setupViews();
        loadData();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setupViews() {
        isOneDay = getIntent().getBooleanExtra("is_one", true);
        baseList = getIntent().getParcelableArrayListExtra("base_pos");
        selectList = getIntent().getParcelableArrayListExtra("select_pos");
        defineList = getIntent().getParcelableArrayListExtra("define_pos");
        // Each list comes from the extra of the same name; the weekly and define lists may be
        // null, and every method below checks for that.
        excludeDates = LongArrayUtils.toList(getIntent().getLongArrayExtra("exclude_date"));
        // An empty list replaces a null result so the later contains, add and remove calls on
        // excludeDates work.
        if (null == excludeDates) {
            excludeDates = new ArrayList<Long>();
        }
        TitleBar.createTitleWithListener(this, R.string.setting_calendar, this, ImageButton.class,
                R.drawable.new_back_btn, TitleBar.separatorMarker);
        calendarView = (WorkAttendanceCalendarView) findViewById(R.id.calendarview);
        dateText = (TextView) findViewById(R.id.date);
        switchButton = (TextView) findViewById(R.id.switch_workday);
        holidayText = (TextView) findViewById(R.id.holiday);
        changeTimeLayout = (LinearLayout) findViewById(R.id.chang_time);
        // The day panel stays hidden until a day is tapped.
        setBottomVisibility(View.GONE);
        container = (LinearLayout) findViewById(R.id.container);
        switchButton.setOnClickListener(this);
        calendarView.setOnDateChangeListener(new CalendarView.DateChangeListener() {
            @Override
            public void onPrevious(Calendar cal) {
                // Changing month hides the day panel; only a new day tap shows it again.
                setBottomVisibility(View.GONE);
                calendarView.refreshMonth();
            }

            @Override
            public void onNext(Calendar cal) {
                setBottomVisibility(View.GONE);
                calendarView.refreshMonth();
            }
        });
        calendarView.setOnDateSelectedListener(new CalendarView.DateSelectedListener() {
            @Override
            public void onDateSelected(Calendar date) {
                // A null date from the calendar is ignored, so currentData keeps the last tapped
                // day.
                if (date == null) {
                    return;
                }
                onDaySelected(date);
            }
        });
        // onDaySelected copies baseList for days without entries, so a missing list is reported as
        // a data error and the screen is closed.
        if (baseList == null) {
            Toast.makeText(WorkAttendanceDefineTime.this, R.string.data_error, Toast.LENGTH_SHORT)
                    .show();
            finish();
        }
    }

    private void loadData() {
        // Overlaps are dropped while both lists still hold their incoming weekday numbering.
        dropOverlappingDefines();
        // Type 1 hands the shifted weekdays to the calendar as weekly selections; type 2 marks
        // each define's date.
        advanceWeekData(selectList, 1);
        advanceWeekData(defineList, 2);
        // A first range is set from local time so refreshAll can draw the days;
        // setCalendarToServerTime then resets the range and shown month from server time.
        initCalendar(null);
        refreshAll();
        setCalendarToServerTime();
    }

    /**
     * Removes each define that equals an entry in selectList. Matches are gathered first and
     * removed afterwards, because removing inside the for-each over defineList would throw
     * ConcurrentModificationException.
     */
    private void dropOverlappingDefines() {
        if (selectList == null || selectList.size() == 0) {
            return;
        }
        ArrayList<TwiceData> duplicate = new ArrayList<TwiceData>();
        if (defineList != null && defineList.size() > 0) {
            for (TwiceData item : defineList) {
                if (selectList.contains(item)) {
                    duplicate.add(item);
                }
            }
            if (duplicate.size() > 0) {
                for (TwiceData item : duplicate) {
                    removeDefine(item);
                }
            }
        }
    }

    private void refreshAll() {
        // applyDisplayDays reads day lists back from the calendar, so the define and exclude
        // setters run before it; refreshCalendarView then redraws.
        applyDefineDates();
        applyExcludeDates();
        applyDisplayDays();
        refreshCalendarView();
    }

    private void setBottomVisibility(int status) {
        // dateText is hidden in every state; only the other bottom views follow status.
        dateText.setVisibility(View.GONE);
        findViewById(R.id.top_line).setVisibility(status);
        findViewById(R.id.bottom_line).setVisibility(status);
        switchButton.setVisibility(status);
        holidayText.setVisibility(status);
        changeTimeLayout.setVisibility(status);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The title bar's left button saves and closes like the back key.
            case R.id.view_title_left:
                saveAndFinish();
                break;
            case R.id.switch_workday:
                try {
                    Calendar cal = Calendar.getInstance();
                    // Rebuilds a midnight Calendar for the selected day; any exception, including
                    // one from a null currentData, is logged and the day stays unchanged.
                    cal.setTimeInMillis(DateUtils.toMillis(DateUtils.formatDate(currentData.date) + " 00:00:00"));
                    onSwitchWorkday(cal);
                } catch (Exception e) {
                    AppLogger.log("WorkAttendanceDefineTime", "switch_workday" + e.toString());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets the selectable range from the given moment, or from now when null, up to the same day
     * of the last month of the following year; for example, a start in March ends in December of
     * the next year.
     */
    private void initCalendar(Calendar time) {
        Calendar current, max;
        if (time == null) {
            current = Calendar.getInstance();
            max = Calendar.getInstance();
        } else {
            current = time;
            // max is a separate Calendar copied by millis, so adding a year does not move current.
            max = Calendar.getInstance();
            max.setTimeInMillis(current.getTimeInMillis());
        }
        max.add(Calendar.YEAR, 1);
        max.set(Calendar.MONTH, max.getActualMaximum(Calendar.MONTH));
        calendarView.setDateRange(current, max);
        calendarView.setCurrentCalendar(current);
    }

    /**
     * Clears the exclude days and re-adds each stored millis normalized to midnight through
     * formatDate and parse; a value that fails is logged and skipped.
     */
    private void applyExcludeDates() {
        if (excludeDates == null || excludeDates.size() == 0) {
            calendarView.clearExcludeDays();
            return;
        }
        calendarView.clearExcludeDays();
        for (Long item : excludeDates) {
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(DateUtils.parse(DateUtils.formatDate(item) + " 00:00:00"));
                calendarView.addExcludeDay(cal);
            } catch (Exception e) {
                AppLogger.log("WorkAttendanceDefineTime", "setExcludeDate:" + e.toString());
            }
        }
    }

    /**
     * Display days are the calendar's except days followed by its select days; duplicates between
     * them are kept.
     */
    private void applyDisplayDays() {
        List<Calendar> mDisplays = new ArrayList<Calendar>();
        calendarView.clearDisplayDays();
        if (calendarView.getExceptDays() != null && calendarView.getExceptDays().size() > 0) {
            mDisplays.addAll(calendarView.getExceptDays());
        }
        if (calendarView.getSelectDays() != null && calendarView.getSelectDays().size() > 0) {
            mDisplays.addAll(calendarView.getSelectDays());
        }
        calendarView.setDisplayDays(mDisplays);
    }

    private void refreshCalendarView() {
        // Day data is updated before the month is rebuilt and redrawn.
        calendarView.updateDays();
        calendarView.refreshMonth();
        calendarView.redraw();
    }

    /**
     * Shifts each non-null weekday one step forward with wrap-around: 6 becomes 0, and 0 to 5 grow
     * by one. The result lines up with onDaySelected, where Sunday is 0. Items change in place, so
     * rewindWeekData must undo this before the lists are returned.
     */
    private void advanceWeekData(ArrayList<TwiceData> weeks, int type) {
        if (weeks == null || weeks.size() == 0) {
            return;
        }
        List<Integer> select = new ArrayList<Integer>();
        for (TwiceData item : weeks) {
            if (item != null) {
                if (item.weekday == 6) {
                    item.weekday = 0;
                } else {
                    item.weekday += 1;
                }
                select.add(item.weekday);
            }
        }
        // Type 2 ignores the collected weekdays and only redraws the define dates from defineList.
        switch (type) {
            case 1:
                calendarView.setSelectionWeeks(select);
                break;
            case 2:
                applyDefineDates();
                break;
            default:
                break;
        }
    }

    /**
     * Inverse of advanceWeekData: 0 becomes 6 and the rest drop by one. Defines added during the
     * session got their weekday from onDaySelected in shifted form, so they are converted back as
     * well.
     */
    private void rewindWeekData(ArrayList<TwiceData> weeks) {
        if (weeks == null || weeks.size() == 0) {
            return;
        }
        for (TwiceData item : weeks) {
            if (item != null) {
                if (item.weekday == 0) {
                    item.weekday = 6;
                } else {
                    item.weekday -= 1;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        saveAndFinish();
    }

    /**
     * Undoes the weekday shift, then returns the select, define and exclude lists with RESULT_OK;
     * back press and the title button both end here.
     */
    private void saveAndFinish() {
        Intent i = new Intent();
        rewindWeekData(selectList);
        rewindWeekData(defineList);
        i.putParcelableArrayListExtra("select_pos", selectList);
        i.putParcelableArrayListExtra("define_pos", defineList);
        i.putExtra("exclude_date", LongArrayUtils.toArray(excludeDates));
        setResult(RESULT_OK, i);
        finish();
    }

    private void onDaySelected(Calendar cal) {
        // Shows the day panel and rebuilds currentData for the tapped day. The day's state is
        // chosen in this order: excluded date, define for the date, weekly entry found by
        // AttendanceTimeUtils.findMatching, and otherwise a holiday.
        setBottomVisibility(View.VISIBLE);
        currentData = new TwiceData();
        try {
            // date is the midnight millis of the tapped day; if parsing fails, the trace is
            // printed and date keeps the value the new TwiceData had.
            currentData.date = new Long(
                    DateUtils.parse(DateUtils.formatDate(cal.getTimeInMillis()) + " 00:00:00"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // DAY_OF_WEEK runs from 1 for Sunday to 7, so weekday ends up 0 to 6 in the lists' shifted
        // numbering.
        currentData.weekday = cal.get(Calendar.DAY_OF_WEEK) - 1;
        TwiceData curTime = null;
        if (excludeDates.contains(currentData.date)) {
            switchButton.setText(R.string.switch_workday);
            holidayText.setVisibility(View.VISIBLE);
            changeTimeLayout.setVisibility(View.GONE);
        } else {
            // A define for this date wins over the weekly entry for its weekday.
            curTime = findDefineByDate(currentData);
            if (curTime != null) {
                switchButton.setText(R.string.switch_holiday);
                holidayText.setVisibility(View.GONE);
                changeTimeLayout.setVisibility(View.VISIBLE);
            } else if (selectList != null && (curTime = AttendanceTimeUtils.findMatching(currentData, selectList)) != null) {
                switchButton.setText(R.string.switch_holiday);
                holidayText.setVisibility(View.GONE);
                changeTimeLayout.setVisibility(View.VISIBLE);
            } else {
                switchButton.setText(R.string.switch_workday);
                holidayText.setVisibility(View.VISIBLE);
                changeTimeLayout.setVisibility(View.GONE);
            }
        }
        // Rows are rebuilt only for a workday. For a holiday, the old rows stay in the container
        // while changeTimeLayout is hidden, and currentData starts from baseList slots so a later
        // switch to workday has times.
        if (curTime != null) {
            currentData.timeItems = AttendanceTimeUtils.copyItems(curTime.timeItems);
            buildTimeItems(curTime);
        } else {
            currentData.timeItems = AttendanceTimeUtils.copyItems(baseList);
        }
        refreshCalendarView();
    }

    private void onSwitchWorkday(Calendar cal) {
        // Recomputes the selected day's midnight millis, which is the key used in excludeDates.
        long currentTime = 0;
        try {
            currentTime = new Long(DateUtils.parse(DateUtils.formatDate(currentData.date) + " 00:00:00"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Holiday to workday: a matching weekly entry takes over if there is one, otherwise the
        // day is stored as a define with its baseList slots; either way the date leaves
        // excludeDates.
        if (excludeDates.contains(currentTime)) {
            TwiceData holiday = AttendanceTimeUtils.findMatching(currentData, selectList);
            if (holiday != null) {
                currentData = holiday;
            } else {
                addDefine(currentData);
            }
            // Long.valueOf selects remove(Object), so the matching value is removed rather than an
            // index.
            excludeDates.remove(Long.valueOf(currentTime));
        } else if ((selectList != null && selectList.contains(currentData))
                || findDefineByDate(currentData) != null) {
            // Workday to holiday: the define is dropped, and if a weekly entry would still make
            // the day a workday, the date is added to excludeDates.
            removeDefine(currentData);
            if (selectList != null && AttendanceTimeUtils.findMatching(currentData, selectList) != null) {
                excludeDates.add(currentTime);
            }
        } else {
            // A day with no entry at all becomes a define holding the slots onDaySelected gave it.
            if (selectList != null && !selectList.contains(currentData)) {
                addDefine(currentData);
            }
            excludeDates.remove(Long.valueOf(currentTime));
        }
        // onDaySelected builds a fresh currentData from the new state, so the reassignment above
        // lasts only until this call.
        onDaySelected(cal);
        refreshAll();
        refreshCalendarView();
    }

    private void applyDefineDates() {
        // A null or empty list just clears the define days. Otherwise each non-null date becomes a
        // midnight Calendar, and dates that fail to convert are logged and left out.
        if (defineList == null || defineList.size() == 0) {
            calendarView.clearDefineDays();
            return;
        }
        List<Calendar> defines = new ArrayList<Calendar>();
        for (TwiceData item : defineList) {
            if (item != null) {
                try {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(DateUtils.toMillis(DateUtils.formatDate(item.date) + " 00:00:00"));
                    defines.add(cal);
                } catch (Exception e) {
                    AppLogger.log("WorkAttendanceDefineTime", "initDefineDate:" + e.toString());
                }
            }
        }
        calendarView.clearDefineDays();
        calendarView.setDefineDays(defines);
    }

    /**
     * Returns the first define whose date matches the target's, or null for a null or empty list
     * or a null target.
     */
    private TwiceData findDefineByDate(TwiceData target) {
        if (defineList == null || defineList.size() == 0 || target == null) {
            return null;
        }
        for (TwiceData item : defineList) {
            if (item.date == target.date) {
                return item;
            }
        }
        return null;
    }

    /**
     * Creates the list on first use; otherwise any define with the same date is removed before
     * data is appended. Null data is ignored.
     */
    private void addDefine(TwiceData data) {
        if (defineList == null) {
            defineList = new ArrayList<TwiceData>();
        }
        if (data != null) {
            if (defineList.size() == 0) {
                defineList.add(data);
                return;
            } else {
                removeDefine(data);
                defineList.add(data);
            }
        }
    }

    /**
     * Removes only the first define with the same date; a null or empty list or null data does
     * nothing.
     */
    private void removeDefine(TwiceData data) {
        if (defineList == null || defineList.size() == 0 || data == null) {
            return;
        }
        for (int i = 0; i < defineList.size(); i++) {
            if (defineList.get(i).date == data.date) {
                defineList.remove(i);
                return;
            }
        }
    }

    private void setCalendarToServerTime() {
        // Offline, the stored "server_time_tick_range" value is added to the local time; online,
        // ServerClock.getServerTime() is used. Either way, initCalendar resets the range and shown
        // month from that moment.
        if (!NetworkUtils.isNetworkAvailable(this)) {

            long current = MoaApplication.getInstance().getPreferences().getLong("server_time_tick_range");

            Calendar tm = DateUtils.getCalendar();
            tm.setTimeInMillis(current + tm.getTimeInMillis());
            initCalendar(tm);
        } else {
            Calendar tm = DateUtils.getCalendar();
            tm.setTimeInMillis(ServerClock.getServerTime());
            initCalendar(tm);
        }
    }

    @Override
    public void clickCallback(View v, final int position) {
        // Acts only when position is valid in both itemViews and currentData.timeItems. In one-day
        // mode a tap always opens the picker. Otherwise a slot whose time is hidden opens the
        // picker, and a shown slot opens the cancel/modify menu.
        if (CollectionUtils.isValidIndex(itemViews, position) && CollectionUtils.isValidIndex(currentData.timeItems, position)) {
            if (isOneDay) {
                showTimeDialog(position);
            } else {
                if (itemViews.get(position).getTimeView().getVisibility() == View.INVISIBLE) {
                    showTimeDialog(position);
                } else {
                    showModifyMenu(position);
                }
            }
        }
    }

    private void showTimeDialog(final int position) {
        final SelectTimeDialog timeDialog = new SelectTimeDialog(WorkAttendanceDefineTime.this);
        // Slot names come from one_attendance or attendance_name depending on the mode; a position
        // past that array opens no dialog.
        String[] time =  getResources().getStringArray(isOneDay ? R.array.one_attendance : R.array.attendance_name);
        if (position >= 0 && position < time.length) {
            timeDialog.setTitle((CharSequence) getString(R.string.set_time, time[position]));
            timeDialog.setTime(itemViews.get(position).getTimeView().getText().toString());
            timeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    timeDialog.dismiss();
                }
            });
            timeDialog.setDismissCallback(new SelectTimeDialog.DialogDismissCallback() {
                @Override
                public void onDismiss() {
                    timeDialog.dismiss();
                }
            });
            timeDialog.setOnButtonListener(new BaseTimeSelectDialog.OnButttonListener() {
                @Override
                public void onClick(List<BaseTimeSelectDialog.TimeItem> items) {
                    // The first two selected values are joined with a colon, so 18 and 30 give
                    // "18:30"; a single value gives no colon.
                    String time = "";
                    int size = items.size();
                    if (size >= 1) {
                        time = "" + items.get(0).value;
                    }
                    if (size >= 2) {
                        time += ":" + items.get(1).value;
                    }
                    // A rejected time leaves the dialog open, because dismiss is only reached when
                    // the check passes.
                    if (checkTimeValid(position, time)) {
                        RepeatTimeItem item = AttendanceTimeUtils.getItemAt(currentData.timeItems, position);
                        if (null != item) {
                            // Marks the slot as attended with the new time in currentData, and the
                            // row text is updated to match.
                            item.attendState = 1;
                            item.time = new String(time);
                        }
                        itemViews.get(position).getTimeView().setText(time);
                        itemViews.get(position).getTimeView().setVisibility(View.VISIBLE);
                        // set immediately when we change the select time
                        if (selectList != null && !selectList.contains(currentData)) {
                            addDefine(currentData);
                        } else if (selectList != null && selectList.contains(currentData)) {
                            removeDefine(currentData);
                        }
                        refreshAll();

                        timeDialog.dismiss();
                    }
                }
            });
            timeDialog.show();
        }
    }

    /**
     * Offers two actions for an attended slot; nothing is shown while no day is selected.
     */
    private void showModifyMenu(final int position) {
        if (currentData == null) {
            return;
        }
        ArrayList<String> list = new ArrayList<String>();
        list.add( getString(R.string.cancel_attend));
        list.add( getString(R.string.modify_time));
        MoaSelectDialog dialog = new MoaSelectDialog(WorkAttendanceDefineTime.this, R.string.modify, list,
                new MoaSelectDialog.OnItemSelectListener() {

                    @Override
                    public void onItemSelected(int i, String name) {
                        switch (i) {
                            case 0:
                                // Cancelling hides the slot's time and sets attendState to 0, then
                                // applies the same define sync as the time picker.
                                itemViews.get(position).getTimeView().setVisibility(View.INVISIBLE);
                                currentData.timeItems.get(position).attendState = 0;
                                // set immediately when we change the select
                                // time
                                if (selectList != null && !selectList.contains(currentData)) {
                                    addDefine(currentData);
                                } else if (selectList != null && selectList.contains(currentData)) {
                                    removeDefine(currentData);
                                }
                                refreshAll();
                                break;
                            case 1:
                                showTimeDialog(position);
                                break;
                        }
                    }
                });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Accepts value only if it is later than every attended earlier slot and earlier than every
     * attended later slot, rejecting when compareTime gives 0 or less. Attendance comes from
     * currentData.timeItems and the times from the row text. For example, index 1 checks slot 0 in
     * the first loop and slots 2 onward in the second.
     */
    private boolean checkTimeValid(int index, String value) {
        if (!CollectionUtils.isValidIndex(itemViews, index)) {
            return false;
        }
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        for (int i = index - 1; i >= 0; i--) {
            RepeatTimeItem item = currentData.timeItems.get(i);
            if (item.attendState == 1) {
                if (DateUtils.compareTime(value, itemViews.get(i).getTimeView().getText().toString()) <= 0) {
                    // Messages exist only for index 1 to 3 here and 0 to 2 below; other indices
                    // fail without a toast.
                    switch (index) {
                        case 1:
                            // In one-day mode, index 1 shows off_on_time instead of naming the
                            // earlier slot.
                            showPersistentToast(isOneDay ? getString(R.string.off_on_time)
                                    : getString(R.string.cur_time_early)
                                            + getResources().getStringArray(R.array.attendance_name)[i]);
                            break;
                        case 2:
                            showPersistentToast(getString(R.string.cur_time_early)
                                    + getResources().getStringArray(R.array.attendance_name)[i]);
                            break;
                        case 3:
                            showPersistentToast(getString(R.string.cur_time_early)
                                    + getResources().getStringArray(R.array.attendance_name)[i]);
                            break;
                    }

                    return false;
                }
            }
        }
        for (int i = index + 1; i < itemViews.size(); i++) {
            RepeatTimeItem item = currentData.timeItems.get(i);
            if (item.attendState == 1) {
                if (DateUtils.compareTime(itemViews.get(i).getTimeView().getText().toString(), value) <= 0) {
                    // In one-day mode, index 0 shows morning_on_time instead of naming the later
                    // slot.
                    switch (index) {
                        case 0:
                            showPersistentToast(isOneDay ? getString(R.string.morning_on_time)
                                    : getString(R.string.cur_time_later)
                                            + getResources().getStringArray(R.array.attendance_name)[i]);
                            break;
                        case 1:
                            showPersistentToast(getString(R.string.cur_time_later)
                                    + getResources().getStringArray(R.array.attendance_name)[i]);
                            break;
                        case 2:
                            showPersistentToast(getString(R.string.cur_time_later)
                                    + getResources().getStringArray(R.array.attendance_name)[i]);
                            break;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Replaces all rows with one DefineTimeItem per non-null slot of item, each using this
     * activity as its row listener.
     */
    private void buildTimeItems(TwiceData item) {
        if (item != null) {
            container.removeAllViews();
            itemViews.clear();
            int repeatIndex = 0;
            for (RepeatTimeItem data : item.timeItems) {
                if (data != null) {
                    DefineTimeItem timeItem = new DefineTimeItem(isOneDay);
                    timeItem.setClickListener(WorkAttendanceDefineTime.this);
                    View timeView = timeItem.createView(WorkAttendanceDefineTime.this, data);
                    // repeatIndex counts shown rows, so the divider is hidden on the first shown
                    // row and on any hidden one-day rows placed before it.
                    if (repeatIndex == 0) {
                        timeItem.showDivider(false);
                    }
                    // In one-day mode inactive slots stay in itemViews but are hidden. This keeps
                    // itemViews positions aligned with currentData.timeItems indices, which
                    // clickCallback and checkTimeValid rely on.
                    if (isOneDay && data.attendState == 0) {
                        timeItem.getContentView().setVisibility(View.GONE);
                    } else {
                        repeatIndex++;
                    }
                    itemViews.add(timeItem);
                    container.addView(timeView, container.getChildCount());
                }
            }
        }
    }
}
