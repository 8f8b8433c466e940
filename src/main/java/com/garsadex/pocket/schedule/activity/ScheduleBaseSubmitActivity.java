/*
 * Base screen for entering a schedule: content, start time, repeat rule, end of repeat, members
 * and reminder, with the checks run before submit. Each form row's click opens a picker. Picker
 * results come back through onActivityResult, or through onNewIntent for members. The result is
 * written into the annotated value fields, and a refresh method redraws the row. The start time
 * and end-of-repeat time also travel as each row's extra, which later pickers read back. Member
 * choice may ask the roster service in a background task which selected group contains the current
 * user, and lists that group first.
 */
package com.garsadex.pocket.schedule.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.IntentLauncher.SelectorNavigator;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.common.annotation.Backup;
import com.garsadex.pocket.common.annotation.FormField;
import com.garsadex.pocket.common.annotation.Validate;
import com.garsadex.pocket.common.comparator.IntegerAscComparator;
import com.garsadex.pocket.protobuf.PB_RstCheckPidsDepartmentResult;
import com.garsadex.pocket.roster.RosterGroupService;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.option.HeaderStyle;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.WorkStatus;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.schedule.ScheduleNavigator;
import com.garsadex.pocket.schedule.pojo.RemindOption;
import com.garsadex.pocket.schedule.vo.RepeatTypeVo;
import com.garsadex.pocket.uin.common.AbsListSelectActivity;
import com.garsadex.pocket.uin.common.BaseSubmitActivity;
import com.garsadex.pocket.uin.common.SingleSelectActivity;
import com.garsadex.pocket.uin.widget.CalendarWheelDialog;
import com.garsadex.pocket.uin.widget.FormEditText;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.uin.widget.WheelDialog;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.filter.ContactIdFilter;
import com.garsadex.pocket.utils.filter.GroupIdFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also acts as the wheel formatter for the start-time picker in setupPictureLayout. The DATE
 * column there shows the today label or a day-month text with weekday.
 */
public abstract class ScheduleBaseSubmitActivity extends BaseSubmitActivity implements CalendarWheelDialog.DateTimeFormatter {
    // 日程内容
    @Backup
    @FormField(order = 1, viewType = 2, valueType = 1)
    @Validate(regex = "(.|\\s)+", message = R.string.enter_schedule_content, valueType = 1, order = 1)
    public FormEditText contentEdit;

    /**
     * Its extra holds the chosen start time as a Long, set by refreshStartTimeView. The time
     * picker and the end-of-repeat picker both refuse to open without it.
     */
    @Backup
    public TextImageNormalForm scheduleTimeForm;

    @Backup
    public TextImageNormalForm repeatTypeForm;

    /**
     * Its extra holds endOfRepeatTime while an end is set and null otherwise;
     * openEndOfRepeatDialog reads it as the picker's preselection.
     */
    @Backup
    public TextImageNormalForm endOfRepeatForm;

    @Backup
    public TextImageNormalForm membersForm;

    @Backup
    public TextImageNormalForm remindTimeForm;

    /**
     * Epoch millis of the schedule start, seconds and millis cleared when set from the picker.
     */
    @FormField(isValue = true, order = 2)
    public long startTime;

    /**
     * Mirrors repeatType.type. Code 1 is the one shown with the never-repeat label; the past-time
     * checks treat it as a one-off.
     */
    @FormField(isValue = true, order = 3)
    public int repeatTypeCode;

    /**
     * Epoch millis of the last minute of the end day (day start + 23:59), or 0 for no end; the end
     * checks skip 0.
     */
    @FormField(isValue = true, order = 4)
    public long endOfRepeatTime;

    /**
     * Copied from remindItem.offsetMillis in refreshRemindView.
     */
    @FormField(isValue = true, order = 7)
    public long remindTime;

    @FormField(isValue = true, order = 8)
    public int repeatFrequency;

    /**
     * Kept sorted ascending. Weekly repeat uses the values as indexes into the week-name array;
     * monthly repeat uses them as 0-based days, shown as value + 1.
     */
    @FormField(isValue = true, order = 9)
    public ArrayList<Integer> repeatDays;

    /**
     * Rebuilt from scratch on every rebuildMemberSelection call, together with groupIds and
     * allMemberIds.
     */
    @FormField(isValue = true, order = 5)
    public List<Long> contactIds = new ArrayList<Long>();

    @FormField(isValue = true, order = 6)
    public List<Long> groupIds = new ArrayList<Long>();

    /**
     * Holds contact ids followed by group ids. Validation passes its formatItem text ("ok" or
     * "no") to the "ok" regex, so an empty member list blocks submit.
     */
    @Validate(regex = "ok", message = R.string.schedule_member_must_selected, useFormatter = true, order = 2)
    public List<Long> allMemberIds = new ArrayList<Long>();

    /** 表单备份：backup() 重新记下各 @Backup 项的当前状态，之后的改动判断以它为准 */
    protected final FormBackup backupManager = new FormBackup();

    /** 选中的重复类型 */
    protected RepeatTypeVo repeatType;

    /** 选中的提醒 */
    protected RemindOption remindItem;

    /**
     * True only while an end date is set; refreshEndOfRepeatView resets endOfRepeatTime to 0 when
     * false.
     */
    protected boolean hasEndOfRepeat;

    /**
     * Added to System.currentTimeMillis() wherever this class needs the server's "now"; read once
     * in initTimeRange.
     */
    protected long serverTimeOffset;

    /**
     * Lazily cached strings used by format() so the wheel does not look them up for every cell.
     */
    private String dateFormatPattern, todayLabel;
    /**
     * Loaded only in refreshStartTimeView and indexed by DAY_OF_WEEK - 1 (Sunday = 1 gives index
     * 0); format() reads it too.
     */
    private String[] weekDayNames;
    /**
     * Server-time bounds [todayStart, tomorrowStart) of the day the screen opened, used to label
     * that day as today.
     */
    private long todayStart, tomorrowStart;

    /**
     * The current user when among the chosen contacts, or else the group the roster check reports;
     * listed first in the member row.
     */
    private Contact singleContact;
    private Group singleGroup;
    /**
     * Raw chooser result; chosenContacts/chosenGroups below hold the filtered list actually shown
     * and are handed back to the chooser when it reopens.
     */
    private List<Contact> selectedContacts = new ArrayList<Contact>();
    private List<Group> selectedGroups = new ArrayList<Group>();
    private List<Contact> chosenContacts = new ArrayList<Contact>();
    private List<Group> chosenGroups = new ArrayList<Group>();

    /**
     * Copies into the activity's own list, so later changes to the caller's list are not seen;
     * null leaves the list empty.
     */
    protected void setSelectedContacts(List<Contact> selectedContacts) {
        this.selectedContacts.clear();
        if (selectedContacts != null) {
            this.selectedContacts.addAll(selectedContacts);
        }
    }

    protected void setSelectedGroups(List<Group> selectedGroups) {
        this.selectedGroups.clear();
        if (selectedGroups != null) {
            this.selectedGroups.addAll(selectedGroups);
        }
    }

    @Override
    public String formatItem(Object formValue) {
        // Identity comparison: only the allMemberIds list itself is mapped to "ok"/"no"; any other
        // value passes as "ok".
        if (formValue == allMemberIds) {
            return allMemberIds.size() > 0 ? "ok" : "no";
        }
        return "ok";
    }

    /**
     * Applies only to code 1. A start before server now shows a yes/no dialog and returns false to
     * stop this submit. Yes resumes with the two remaining checks and then submits, so a confirmed
     * warning does not loop back into this check.
     */
    private boolean checkStartNotPast() {
        if (repeatTypeCode == 1) {
            long now = System.currentTimeMillis() + serverTimeOffset;
            if (DateUtils.compare(startTime, now) < 0) {
                new MoaAlertDialog.Builder(ScheduleBaseSubmitActivity.this).setMessage(getString(R.string.schedule_time_is_before_now)).setNegativeText(getString(R.string.no)).setPositiveText(getString(R.string.yes)).setPositiveListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!checkEndNotPast()) {
                            return;
                        }
                        if (!checkEndAfterStart()) {
                            return;
                        }
                        submitForm();
                    }
                }).show();
                return false;
            }
        }
        return true;
    }

    private boolean checkEndNotPast() {
        // Only repeating schedules with an end date are checked; on yes the dialog continues with
        // checkEndAfterStart, then submits.
        if (repeatTypeCode != 1) {
            if (endOfRepeatTime != 0) {
                long now = System.currentTimeMillis() + serverTimeOffset;
                if (DateUtils.compare(endOfRepeatTime, now) < 0) {
                    new MoaAlertDialog.Builder(ScheduleBaseSubmitActivity.this).setMessage(getString(R.string.schedule_end_time_is_before_now)).setNegativeText(getString(R.string.no)).setPositiveText(getString(R.string.yes)).setPositiveListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (!checkEndAfterStart()) {
                                return;
                            }
                            submitForm();
                        }
                    }).show();
                    return false;
                }
            }
        }
        return true;
    }

    private boolean checkEndAfterStart() {
        if (repeatTypeCode != 1) {
            if (endOfRepeatTime != 0) {
                // Unlike the two checks above, this is a one-button message with no way to submit
                // anyway.
                if (DateUtils.compare(endOfRepeatTime, startTime) < 0) {
                    new MoaAlertDialog.Builder(this, MoaAlertDialog.ButtonMode.ONE).setMessage(getString(R.string.time_of_end_of_schedule_cannot_be_ahead_of_schedule_time))
                            .show();
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected boolean canSubmit() {
        // Short-circuits: once a check has shown a dialog and returned false, the later checks are
        // not run here but from that dialog's yes handler.
        return checkStartNotPast() && checkEndNotPast() && checkEndAfterStart();
    }

    @Override
    protected void initArgs() {
        super.initArgs();
        // Fixes the today/tomorrow bounds once, so a screen left open past midnight keeps the old
        // day's today label.
        initTimeRange();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // Binds the form fields; setupEmptyState and every refresh method dereference them, so
        // this must have run first.
        contentEdit = (FormEditText) findViewById(R.id.et_content);
        scheduleTimeForm = (TextImageNormalForm) findViewById(R.id.tinf_schedule_time);
        repeatTypeForm = (TextImageNormalForm) findViewById(R.id.tinf_repeat_type);
        endOfRepeatForm = (TextImageNormalForm) findViewById(R.id.tinf_end_of_repeat);
        membersForm = (TextImageNormalForm) findViewById(R.id.tinf_members);
        remindTimeForm = (TextImageNormalForm) findViewById(R.id.tinf_remind_time);
    }

    @Override
    protected void setupEmptyState() {
        super.setupEmptyState();
        scheduleTimeForm.setOnClickListener(this);
        repeatTypeForm.setOnClickListener(this);
        endOfRepeatForm.setOnClickListener(this);
        membersForm.setOnClickListener(this);
        remindTimeForm.setOnClickListener(this);
    }

    private void initTimeRange() {
        serverTimeOffset = ServerClock.getTimeOffset();
        Calendar calendar = DateUtils.getCalendar();
        // Starts from server time, not device time, so "today" follows the server clock.
        calendar.setTimeInMillis(serverTimeOffset + System.currentTimeMillis());
        DateUtils.toStartOfDay(calendar);
        todayStart = calendar.getTimeInMillis();
        calendar.add(Calendar.DATE, 1);
        tomorrowStart = calendar.getTimeInMillis();
    }

    @Override
    protected void initViews() {}

    @Override
    protected int getFormId() {
        return 0;
    }

    @Override
    protected Integer provideLayoutId() {
        return R.layout.activity_schedule_base_submit;
    }

    protected void setupPictureLayout() {
        // The current start time comes from the row's extra, not from startTime, so this picker
        // works only after refreshStartTimeView has run.
        Object extra = scheduleTimeForm.getExtra();
        if (extra != null && extra instanceof Long) {
            long nowTime = System.currentTimeMillis();
            long serverNow = nowTime + serverTimeOffset;
            Calendar minCal = DateUtils.getCalendar();
            minCal.setTimeInMillis(serverNow);
            // The wheel spans from three months before to nine months after server now, around the
            // current start time.
            minCal.add(Calendar.MONTH, -3);
            Calendar maxCal = DateUtils.getCalendar();
            maxCal.setTimeInMillis(serverNow);
            maxCal.add(Calendar.MONTH, 9);
            Calendar calendar = DateUtils.getCalendar();
            long startTime = (Long) extra;
            calendar.setTimeInMillis(startTime);
            int[] fields = new int[] { Calendar.DATE, Calendar.HOUR_OF_DAY, Calendar.MINUTE };
            int[] listener = new int[] { 2, 1, 1 };
            CalendarWheelDialog dialog = new CalendarWheelDialog(ScheduleBaseSubmitActivity.this, minCal, maxCal, calendar, fields, listener, this,
                    false);
            dialog.setTitle(R.string.select_schedule_time);
            dialog.setOnConfirmListener(new WheelDialog.OnWheelConfirmListener() {

                @Override
                public boolean onConfirm(Context context, WheelDialog w, int... newid) {
                    Calendar calendar = ((CalendarWheelDialog) w).getCalendar();
                    // Seconds and millis are dropped so a picked 09:30 is stored as exactly
                    // 09:30:00.000.
                    DateUtils.clearFields(calendar, new int[] { Calendar.SECOND, Calendar.MILLISECOND });
                    setStartTime(calendar);
                    return true;
                }
            });

            dialog.show();
        } else {
            showToastRes(R.string.data_missed_quit_and_retry);
        }

    }

    protected void setStartTime(Calendar calendar) {
        startTime = calendar.getTimeInMillis();
        refreshStartTimeView();
    }

    protected void openRepeatTypeChooser() {
        // Request code 10200 brings the chosen type, frequency and days back to onActivityResult.
        ScheduleNavigator.openRepeatTypeSelector(this, repeatType, repeatFrequency, repeatDays, startTime, 10200);
    }

    protected void openEndOfRepeatDialog() {
        Object obj = scheduleTimeForm.getExtra();
        if (obj == null || !(obj instanceof Long)) {
            showToastRes(R.string.not_select_remind_time_yet);
            return;
        }
        // Null when no end is set, since refreshEndOfRepeatView clears the extra.
        Long endTimeRadom = (Long) endOfRepeatForm.getExtra();

        TimeRange endTime = new TimeRange();
        // With no end set, the date wheel starts on the schedule start day.
        endTime.endTime = endTimeRadom == null ? (Long) obj : endTimeRadom;
        endTime.startTime = (Long) obj;
        ArrayList<Serializable> selections = new ArrayList<Serializable>();
        selections.add(getString(R.string.repeat_all_the_time));
        // Item 1's label embeds the current end date as yyyy-MM-dd; RepeatEndSelectListener later
        // parses the date back out of this text.
        selections.add(getString(R.string.date_of_end) + (endTimeRadom != null ? ("(" + DateUtils.format(endTimeRadom, "yyyy-MM-dd", DateUtils.getTimeZone()) + ")") : ""));
        // Preselects item 1 when an end exists, item 0 otherwise. The result arrives under request
        // code 10201.
        SelectorNavigator.startSingleSelectForm(this, getString(R.string.end_of_repeat), selections, endTimeRadom != null ? 1 : 0, null,
                new EndTimeSelectListener(), endTime, SelectorNavigator.ButtonType.IMAGE_BUTTON, R.drawable.new_back_btn, false, null, 0, new RepeatEndSelectListener(), 1,
                TextUtils.TruncateAt.MIDDLE, false, true, 10201);

    }

    /**
     * Passed to the end-of-repeat selector as its extra. startTime is the schedule start for the
     * not-before check; endTime is the date the wheel first shows.
     */
    public static class TimeRange implements Serializable {
        public long startTime;
        public long endTime;
    }

    protected void openMemberChooser() {
        ChooserParamHolder.resetAll();
        ChooserParamHolder.Builder builder = new ChooserParamHolder.Builder();
        builder.withChooseMode(ChooserType.TYPE_CHOOSE_CUSTOMIZE);
        builder.withHeaderStyle(HeaderStyle.TYPE_HEADER_SELF);
        builder.withActivity(this);
        builder.withIncludeSelf(false);
        ChooserParamHolder holder = builder.build();
        holder.allowContactChooser = true;
        holder.allowGroupEnter = true;
        // Seeds the app-wide selection holders with what is shown now, so the chooser opens with
        // it ticked.
        MoaApplication.getInstance().getContactSelection().setSelectedContacts(chosenContacts);
        MoaApplication.getInstance().getChosenGroups().addAll(chosenGroups);
        Intent i = new Intent(this, CommonChooseActivity.class);
        i.putExtra("choose_param", holder);
        i.putExtra("animType", true);
        i.putExtra("isChooseFollow", getString(R.string.title_choose_member));

        // Started without a request code: the chooser's result comes back through onNewIntent with
        // has_choose_type set to 1.
        this.startActivity(i);
    }

    protected void openRemindChooser() {
        List<RemindOption> options = RemindOption.getRemindOptions(this);
        // Preselects the current remindItem; the chosen RemindOption returns under request code
        // 10202.
        SelectorNavigator.startSingleSelectWithListener(this, getString(R.string.schedule_remind), new ArrayList<Serializable>(options), 1, remindItem, null,
                null, null, 0, false, null, 0, null, 1, TextUtils.TruncateAt.END, false, 10202);
    }

    /**
     * Drives item selection in the end-of-repeat list. Item 0 returns at once; item 1 opens a
     * year/month/day wheel whose confirmed date is written into that item's label.
     */
    public static class EndTimeSelectListener implements SingleSelectActivity.SelectionListener, WheelDialog.OnWheelConfirmListener {
        private List<Serializable> items;
        /**
         * Long.MIN_VALUE marks the server offset as not yet fetched, so it is fetched on first use
         * only.
         */
        private long timeOffset = Long.MIN_VALUE;
        /**
         * Last confirmed wheel date, reused as the wheel's start value when item 1 is tapped
         * again.
         */
        private Long pickedEndTime;

        TimeRange range;

        @Override
        public boolean canSelect(AbsListSelectActivity context) {
            return true;
        }

        @Override
        public boolean onSelect(AbsListSelectActivity context, List<Serializable> items, Serializable selectedItem, Serializable extra) {
            this.items = items;
            int index = items.indexOf(selectedItem);
            // "Repeat all the time" returns a result without extra_end_of_repeat, which
            // handleEndOfRepeatResult reads as clearing the end date.
            if (index == 0) {
                Intent intent = new Intent();
                intent.putExtra("extra_selected_index", index);
                context.setResult(Activity.RESULT_OK, intent);
                context.finish();
            } else {
                // Remembered for onConfirm, which compares against range.startTime.
                range = (TimeRange) extra;
                if (timeOffset == Long.MIN_VALUE) {
                    timeOffset = ServerClock.getTimeOffset();
                }
                long nowTime = System.currentTimeMillis() + timeOffset;
                CalendarWheelDialog.DateTimeFormatter formatter = new CalendarWheelDialog.DateTimeFormatter() {

                    @Override
                    public String format(int value, Calendar calendar, boolean isCustomStyle, int field) {
                        String text = null;
                        switch(field) {
                        case Calendar.YEAR:
                            text = value + "年";
                            break;
                        case Calendar.MONTH:
                            // Calendar.MONTH is 0-based, so wheel value 0 shows as 1月.
                            text = (value + 1) + "月";
                            break;
                        case Calendar.DATE:
                            text = value + "日";
                            break;
                        case Calendar.HOUR_OF_DAY:
                            text = value + "时";
                            break;
                        case Calendar.MINUTE:
                            text = value + "分";
                            break;
                        }
                        return text;
                    }
                };

                Calendar minCal = DateUtils.getCalendar();
                minCal.setTimeInMillis(nowTime);
                // The wheel allows twenty years either side of server now.
                minCal.add(Calendar.YEAR, -20);

                Calendar maxCal = DateUtils.getCalendar();
                maxCal.setTimeInMillis(nowTime);
                maxCal.add(Calendar.YEAR, 20);

                Calendar initialCal = DateUtils.getCalendar();
                initialCal.setTimeInMillis(pickedEndTime == null ? range.endTime : pickedEndTime);
                // The wheel has only year, month and day columns, so the start value is moved to
                // midnight.
                DateUtils.toStartOfDay(initialCal);

                CalendarWheelDialog dialog = new CalendarWheelDialog(context, minCal, maxCal, initialCal, new int[] { Calendar.YEAR, Calendar.MONTH,
                        Calendar.DATE }, null, formatter, true);
                dialog.setTitle(R.string.select_end_of_schedule);
                dialog.setOnConfirmListener(this);
                dialog.show();
                // Returning false keeps the selection screen open while the wheel is shown.
                return false;
            }
            return true;
        }

        @Override
        public boolean onConfirm(Context context, WheelDialog w, int... newid) {
            long timeInMillis = ((CalendarWheelDialog) w).getCalendar().getTimeInMillis();
            pickedEndTime = timeInMillis;
            // 86,400,000 ms is a day and 60,000 ms a minute, so the test compares the picked day's
            // 23:59 with the start. A start at 10:00 on the picked day passes; a start on the next
            // day fails and keeps the wheel open.
            if (timeInMillis + 86400000L - 60000L < range.startTime) {
                AbsListSelectActivity activity = (AbsListSelectActivity) context;
                activity.showToastRes(R.string.time_of_end_of_schedule_cannot_be_ahead_of_schedule_time);
                return false;
            } else {
                String timeText = DateUtils.format(timeInMillis, "yyyy-MM-dd", DateUtils.getTimeZone());
                if (items != null && items.size() >= 2) {
                    // Only the label changes here; the date reaches the activity when the back
                    // handler parses this text.
                    items.set(1, context.getString(R.string.date_of_end) + "(" + timeText + ")");
                    ((SingleSelectActivity) context).setSelection(1);
                    ((SingleSelectActivity) context).reload();
                }
                return true;
            }
        }
    }

    /**
     * Runs when the end-of-repeat list is left. It turns the date embedded in item 1's label into
     * the extra_end_of_repeat result.
     */
    public static class RepeatEndSelectListener implements SingleSelectActivity.BackListener {

        @Override
        public boolean canGoBack(AbsListSelectActivity context) {
            return true;
        }

        @Override
        public void onBackConfirmed(AbsListSelectActivity context, List<Serializable> items, int selectedIndex, Serializable selectedItem, Serializable extra) {
            if (selectedIndex == 1) {
                // Matches a four-digit year with one- or two-digit month and day, e.g. the
                // yyyy-MM-dd text written by onConfirm.
                Pattern p = Pattern.compile("\\d{4,4}\\-\\d{1,2}\\-\\d{1,2}");
                String timeText = (String) selectedItem;
                Matcher m = p.matcher(timeText);
                long endTime = 0;
                if (m.find()) {
                    timeText = timeText.substring(m.start(), m.end());
                    try {
                        Calendar calendar = DateUtils.toCalendar(DateUtils.parse(timeText, "yyyy-MM-dd", DateUtils.getTimeZone()));
                        DateUtils.toStartOfDay(calendar);
                        endTime = calendar.getTimeInMillis();
                    } catch (Exception e) {
                        context.logMessage(Log.getStackTraceString(e));
                        context.showToastRes(R.string.time_format_wrong);
                        // Returns without finishing, so the list stays open after a parse failure.
                        return;
                    }

                    Intent intent = new Intent();
                    // Stores 23:59 of the chosen day: day start + 86,400,000 − 60,000 ms.
                    intent.putExtra("extra_end_of_repeat", endTime + 86400000L - 60000L);
                    context.setResult(Activity.RESULT_OK, intent);
                    context.finish();
                } else {
                    context.showToastRes(R.string.time_format_wrong);
                    context.logMessage("选择结束重复时间出错");
                }
            } else {
                // Finishing without setResult leaves the result as RESULT_CANCELED, so
                // onActivityResult ignores it and the old end date stays.
                context.finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Rows are matched by view id; other clicks go to the base activity.
        switch(v.getId()) {
        case R.id.tinf_schedule_time:
            setupPictureLayout();
            break;

        case R.id.tinf_repeat_type:
            openRepeatTypeChooser();
            break;

        case R.id.tinf_end_of_repeat:
            openEndOfRepeatDialog();
            break;

        case R.id.tinf_members:
            openMemberChooser();
            break;

        case R.id.tinf_remind_time:
            openRemindChooser();
            break;

        default:
            super.onClick(v);
            break;
        }
    }

    @Override
    public String format(int currentValue, Calendar calendar, boolean isCustomStyle, int field) {
        String text = null;
        long time = calendar.getTimeInMillis();
        switch(field) {
        case Calendar.DATE:
            // Uses the bounds from initTimeRange, so only the day the screen opened shows the
            // today label.
            if (time >= todayStart && time < tomorrowStart) {
                if (todayLabel == null) {
                    text = getString(R.string.today);
                    todayLabel = text;
                } else {
                    text = todayLabel;
                }
            } else {
                StringBuilder builder = new StringBuilder();
                long date = calendar.getTimeInMillis();
                String pattern;
                if (dateFormatPattern == null) {
                    pattern = getString(R.string.date_format_day_month);
                    dateFormatPattern = pattern;
                } else {
                    pattern = dateFormatPattern;
                }
                text = builder.append(DateUtils.format(date, pattern, DateUtils.getTimeZone())).append("  ")
                        .append(weekDayNames[calendar.get(Calendar.DAY_OF_WEEK) - 1]).toString();
            }
            break;

        case Calendar.HOUR_OF_DAY:
        case Calendar.MINUTE:
            text = String.valueOf(currentValue);
            break;
        }
        return text;
    }

    private void handleTakePhotoResult(Intent data) {
        RepeatTypeVo newRepeatType = data.getParcelableExtra("extra_repeat_type");
        // Type 2 carries an interval (default 1), types 3 and 4 a day list, type 5 forces an
        // interval of 1. Other types keep the previous frequency and days.
        if (newRepeatType.type == 2) {
            repeatFrequency = data.getIntExtra("extra_repeat_frequency", 1);
        } else {
            if (newRepeatType.type == 3 || newRepeatType.type == 4) {
                ArrayList<Integer> repeatDays = data.getIntegerArrayListExtra("extra_repeat_days");
                // Sorted so the repeat label lists days in order, e.g. [3, 1] becomes [1, 3].
                Collections.sort(repeatDays, new IntegerAscComparator());
                this.repeatDays = repeatDays;
            } else {
                if (newRepeatType.type == 5) {
                    repeatFrequency = 1;
                }
            }
        }

        this.repeatType = newRepeatType;

        // repeatTypeCode must follow repeatType, since the submit checks read the code.
        repeatTypeCode = newRepeatType.type;
        refreshRepeatView();
    }

    private void handlePickPhotoResult(Intent data) {
        data.getIntExtra("extra_selected_index", 0);
        // The remind option travels as a Serializable under extra_selected_item.
        remindItem = (RemindOption) data.getSerializableExtra("extra_selected_item");
        refreshRemindView();
    }

    private void handleEndOfRepeatResult(Intent data) {
        // The extra is present only when an end date was chosen; its absence means "repeat all the
        // time".
        if (data.hasExtra("extra_end_of_repeat")) {
            hasEndOfRepeat = true;
            endOfRepeatTime = data.getLongExtra("extra_end_of_repeat", 0);
            refreshEndOfRepeatView();
        } else {
            hasEndOfRepeat = false;
            endOfRepeatTime = 0;
            refreshEndOfRepeatView();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; cancelled pickers leave the form unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
            case 10200:
                handleTakePhotoResult(data);
                break;

            case 10202:
                handlePickPhotoResult(data);
                break;

            case 10201:
                handleEndOfRepeatResult(data);
                break;
            }
        }
    }

    protected void refreshRemindView() {
        // Requires remindItem to be set; the row shows its toString() and remindTime takes its
        // offset.
        remindTimeForm.setValue(remindItem.toString());
        remindTime = remindItem.offsetMillis;
    }

    protected void refreshRepeatView() {
        RepeatTypeVo type = this.repeatType;
        int frequency = this.repeatFrequency;
        List<Integer> days = this.repeatDays;
        // A code-1 schedule has no end-of-repeat row; any other type shows it with an indented
        // divider.
        if (type.type == 1) {
            endOfRepeatForm.setVisibility(View.GONE);
            repeatTypeForm.setValue(getString(R.string.never_repeat));
            repeatTypeForm.setBottomDividerIndent(false);
        } else {
            repeatTypeForm.setBottomDividerIndent(true);
            endOfRepeatForm.setVisibility(View.VISIBLE);
            if (type.type == 2) {
                repeatTypeForm.setValue(getEveryNDaysText(frequency));
            } else if (type.type == 3) {
                repeatTypeForm.setValue(getWeeklyRepeatText(days));
            } else if (type.type == 4) {
                repeatTypeForm.setValue(getMonthlyRepeatText(days));
            } else if (type.type == 5) {
                repeatTypeForm.setValue(getString(R.string.every_one_year_a_time));
            }
        }
        // Always redraws the end row too, keeping it consistent with the repeat type just shown.
        refreshEndOfRepeatView();
    }

    protected void refreshStartTimeView() {
        Calendar cal = DateUtils.toCalendar(startTime);
        String dateTimeText = null;
        long time = startTime;
        // formatRelativeTime is given server time as "now" and both date patterns; weekday and
        // HH:mm are appended after.
        dateTimeText = DateUtils.formatRelativeTime(time, getString(R.string.time_format_m_d), getString(R.string.year_month_day), null, ServerClock.getServerTime());

        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        if (weekDayNames == null) {
            weekDayNames = getResources().getStringArray(R.array.sign_week_arrays);
        }

        // DAY_OF_WEEK runs 1–7, so index dayOfWeek − 1 stays within a seven-name array.
        if (dayOfWeek != -1 && weekDayNames != null && dayOfWeek <= weekDayNames.length) {
            dateTimeText += " " + weekDayNames[dayOfWeek - 1];
        }

        dateTimeText += " " + DateUtils.format(time, "HH:mm", DateUtils.getTimeZone());
        scheduleTimeForm.setValue(dateTimeText);
        // Stores the time as the row's extra, which the time picker and end-of-repeat picker read
        // back.
        scheduleTimeForm.setExtra(time);
    }

    protected void refreshEndOfRepeatView() {
        if (!hasEndOfRepeat) {
            // Forces endOfRepeatTime to 0 whenever no end is set, so the submit checks skip it.
            endOfRepeatForm.setValue(R.string.repeat_all_the_time);
            endOfRepeatForm.setExtra(null);
            endOfRepeatTime = 0;
        } else {
            String timeText = DateUtils.format(endOfRepeatTime, "yyyy-MM-dd", DateUtils.getTimeZone());
            endOfRepeatForm.setValue(timeText);
            endOfRepeatForm.setExtra(endOfRepeatTime);
        }
    }

    /**
     * Rebuilds the shown member list and id fields from selectedContacts/selectedGroups.
     * singleContact or else singleGroup comes first, then groups, then contacts. doWithout drops
     * contacts whose status is LEAVE. Example: current user A, groups G1, contacts A and B give
     * "A,G1,B", contactIds [A, B], groupIds [G1].
     */
    protected void rebuildMemberSelection(boolean doWithout) {
        boolean hasPrevious = false;
        chosenContacts.clear();
        chosenGroups.clear();
        contactIds.clear();
        groupIds.clear();
        allMemberIds.clear();
        StringBuilder builder = new StringBuilder();
        String comma = null;
        if (singleContact != null) {
            builder.append(singleContact.name);
            hasPrevious = true;
            chosenContacts.add(singleContact);
            contactIds.add(singleContact.serverId);
        } else if (singleGroup != null) {
            builder.append(singleGroup.name);
            hasPrevious = true;
            chosenGroups.add(singleGroup);
            groupIds.add(singleGroup.serverId);
        }

        for (int i = 0; i < selectedGroups.size(); i++) {
            Group g = selectedGroups.get(i);
            // singleGroup is skipped only when it was listed first, i.e. when no singleContact
            // exists.
            if (singleContact == null && g == singleGroup) {
                continue;
            }
            chosenGroups.add(g);
            groupIds.add(g.serverId);
            if (hasPrevious) {
                if (comma == null) {
                    comma = getString(R.string.comma);
                }
                builder.append(comma);
            }
            builder.append(g.name);
            hasPrevious = true;
        }

        for (int i = 0; i < selectedContacts.size(); i++) {
            Contact c = selectedContacts.get(i);
            // The current user was already listed first, so it is not added twice.
            if (c == singleContact) {
                continue;
            }
            if (doWithout && c.workStatus == WorkStatus.LEAVE) {
                // 去掉离职的人
                continue;
            }
            if (hasPrevious) {
                if (comma == null) {
                    comma = getString(R.string.comma);
                }
                builder.append(comma);
            }
            builder.append(c.name);
            contactIds.add(c.serverId);
            chosenContacts.add(c);
            hasPrevious = true;
        }
        // Contact ids come first, then group ids; this list only has to be non-empty for
        // validation.
        allMemberIds.addAll(contactIds);
        allMemberIds.addAll(groupIds);
        membersForm.setValue(builder.toString());
        // Hook for subclasses, called after every rebuild.
        onSelectionChanged();
    }

    protected String getEveryNDaysText(int n) {
        String text = null;
        // Interval 1 has its own wording; any other n is passed to the format string.
        if (n == 1) {
            text = getString(R.string.every_one_day_a_time);
        } else {
            text = getString(R.string.every_n_day_a_time, n);
        }
        return text;
    }

    protected String getWeeklyRepeatText(List<Integer> selectedDays) {
        StringBuilder builder = new StringBuilder();
        String[] weekDayNames = getResources().getStringArray(R.array.week_time_arrrays);
        builder.append(getString(R.string.staff_schedule_every));
        String comma = null;
        for (int i = 0; i < selectedDays.size(); i++) {
            Integer value = selectedDays.get(i);
            if (i > 0) {
                if (comma == null) {
                    comma = getString(R.string.comma);
                }
                builder.append(comma);
            }
            // Each value is used directly as an index into the week-name array.
            builder.append(weekDayNames[value]);
        }
        return builder.toString();
    }

    protected String getMonthlyRepeatText(List<Integer> selectedDays) {
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.staff_schedule_every_month));

        String comma = null, unit = null;
        for (int i = 0; i < selectedDays.size(); i++) {
            Integer value = selectedDays.get(i);
            if (i > 0) {
                if (comma == null) {
                    comma = getString(R.string.comma);
                }
                builder.append(comma);
            }

            if (unit == null) {
                unit = getString(R.string.unit_ri);
            }
            // Days are stored 0-based, so value 0 shows as day 1.
            builder.append(value + 1).append(unit);
        }
        return builder.toString();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int choose = intent.getIntExtra("has_choose_type", 0);
        // 重新选择了
        if (choose == 1) {
            this.groupIds.clear();
            this.contactIds.clear();
            this.allMemberIds.clear();
            this.chosenContacts.clear();
            this.chosenGroups.clear();
            singleGroup = null;
            singleContact = null;
            List<Contact> selectedContacts = MoaApplication.getInstance().getContactSelection().getSelectedContacts();
            List<Group> selectedGroups = MoaApplication.getInstance().getChosenGroups();
            setSelectedContacts(selectedContacts);
            setSelectedGroups(selectedGroups);
            // Passes false, so people who have left stay in the list after a fresh choice.
            refreshSelection(false);
        }
    }

    protected void refreshSelection(boolean doWithout) {
        // If the current user is among the chosen contacts, it is listed first and no roster
        // lookup is needed.
        singleContact = CollectionUtils.findFirst(this.selectedContacts, new ContactIdFilter(MoaApplication.getInstance().getCurrentUserId()));
        if (singleContact == null) {
            // The "what" argument carries doWithout (2 = true, 1 = false) through to onTaskResult.
            executeTask(1, doWithout ? 2 : 1);
        } else {
            rebuildMemberSelection(doWithout);
        }
    }

    @Override
    protected Object runBackgroundTask(int taskId, int what, Object... params) {
        switch(taskId) {
        case 1:
            List<Long> groupIds = new ArrayList<Long>();
            // Sends the server ids of all selected groups with the current user id; the roster
            // service's result names the group listed first.
            for (Group g : selectedGroups) {
                groupIds.add(g.serverId);
            }
            return new RosterGroupService().checkParentDepartment(groupIds, MoaApplication.getInstance().getCurrentUserId());
        default:
            return super.runBackgroundTask(taskId, what, params);
        }
    }

    @Override
    protected void onTaskResult(int taskId, int what, Object result) {
        switch(taskId) {
        case 1:
            PB_RstCheckPidsDepartmentResult rstp = (PB_RstCheckPidsDepartmentResult) result;
            // A null result or a far_gid of 0 or less leaves singleGroup null, and the groups keep
            // their own order.
            if (rstp != null && rstp.far_gid != null && rstp.far_gid > 0) {
                singleGroup = CollectionUtils.findFirst(selectedGroups, new GroupIdFilter(rstp.far_gid));
            }
            // Rebuilds even when the lookup gave nothing, so the member row is always refreshed.
            rebuildMemberSelection(what == 2);
            break;
        default:
            super.onTaskResult(taskId, what, result);
            break;
        }
    }

    protected void onSelectionChanged() {}

    protected class FormBackup {
        /**
         * Delegates to initForm.
         */
        public void backup() {
            initForm();
        }
    }
}
