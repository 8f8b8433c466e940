/*
 * Shows one day's attendance record. The activity reads a day timestamp and a server id from its
 * launching intent, fetches that day's detail through AttendanceApi, and adds one SignInItemLayout
 * row per sign point to signLayout. renderData picks how each row is built: scheduled time points
 * from the day's status list go through addSignInItemWithStatus, and leftover or overtime records
 * go through addOvertimeSignInItem. Records that come without day info go through addSignInItem or
 * the overtime builder, depending on their extra flag. Each row's status text comes from
 * getSignStatusDesc or getSignStatusText, and bindSignInItemAction makes abnormal rows open
 * WorkAttendanceReasonActivity.
 */
package com.garsadex.pocket.workattendance.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_WaDateStatus;
import com.garsadex.pocket.protobuf.PB_WaMode;
import com.garsadex.pocket.protobuf.PB_WaSignBoundType;
import com.garsadex.pocket.protobuf.PB_WaSignRangeType;
import com.garsadex.pocket.protobuf.PB_WaSignTimeType;
import com.garsadex.pocket.protobuf.PB_WaStatus;
import com.garsadex.pocket.protobuf.PB_WaType;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workattendance.model.OutsideType;
import com.garsadex.pocket.workattendance.service.AttendanceApi;
import com.garsadex.pocket.workattendance.net.WorkAttendanceSumSignResponse;
import com.garsadex.pocket.workattendance.pojo.AttendType;
import com.garsadex.pocket.workattendance.pojo.AttendanceDayInfo;
import com.garsadex.pocket.workattendance.pojo.WaDetailData;
import com.garsadex.pocket.workattendance.pojo.WrkAttAttachment;
import com.garsadex.pocket.workattendance.wedgit.BindPhoneHintView;
import com.garsadex.pocket.workattendance.wedgit.SignInHelper;
import com.garsadex.pocket.workattendance.wedgit.SignInItemLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 考勤历史界详情
 */
public class MyAttendanceHistoryDetailActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Log tag, the simple class name, used for the date and location info lines.
     */
    private static final String TAG = MyAttendanceHistoryDetailActivity.class.getSimpleName();

    /**
     * 时间
     */
    private long date;
    /**
     * 服务器id
     */
    private long serverId;
    /**
     * Serves both as the message for failed or empty loads and as the retry control; it is enabled
     * only when tapping it should reload.
     */
    private TextView tryLoadText;
    private View updateHintView;
    private View dataView;
    private TextView dayWeekText;
    private TextView dayTimeText;
    private TitleBar titleBar;
    private LinearLayout signLayout;
    /**
     * 打卡帮助类
     */
    private SignInHelper signInHelper;
    /**
     * 时间配置
     */
    private View timeHouseView;
    private BindPhoneHintView bindPhoneHintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wrkatt_myhistory_detail);
        // Day to display, read from the "date" extra; it is -1 when the caller gave none, and
        // showDate formats it as is.
        date = getIntent().getLongExtra("date", -1);
        // Server id sent with the detail request, read from the "serverid" extra with -1 as the
        // default.
        serverId = getIntent().getLongExtra("serverid", -1);
        initTitleBar();
        initViews();
        // The views must exist before loadData runs, because its callbacks write into signLayout
        // and tryLoadText.
        loadData();

    }

    /**
     * The title has a back button and an export text item, but all right-side items are hidden at
     * once, so only the back button can reach onClick.
     */
    protected void initTitleBar() {
        titleBar = TitleBar.createTitleWithListener(this, R.string.my_attendance_history_detail, this, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker, TextView.class, R.string.export);
        titleBar.hideAllRightItems();
    }

    private void initViews() {
        updateHintView = findViewById(R.id.update_hint);
        dataView = findViewById(R.id.data_view);
        tryLoadText = (TextView) findViewById(R.id.try_load);
        dayWeekText = (TextView) findViewById(R.id.day_week);
        dayTimeText = (TextView) findViewById(R.id.day_time);
        signLayout = (LinearLayout) findViewById(R.id.ll_sign_layout);
        timeHouseView = findViewById(R.id.time_house);
        // The helper is given the server time at the moment the views are built, and every row
        // bound later shares this one instance and timeHouseView.
        this.signInHelper = new SignInHelper(this, timeHouseView, ServerClock.getServerTime());
        bindPhoneHintView = (BindPhoneHintView) findViewById(R.id.bindPhoneHintView);

        // The tip hides itself before reloading, so it cannot be tapped again until showTipText
        // makes it visible.
        tryLoadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryLoadText.setVisibility(View.GONE);
                loadData();
            }
        });


        // The date header is filled from the intent value alone, before any network data arrives.
        showDate();
    }

    /**
     * Writes the weekday name ("EEEE") and the localized year-month-day string for date into the
     * two header texts, and logs the full date-time.
     */
    private void showDate() {
        String dayOfWeek = DateUtils.format(date, "EEEE");
        AppLogger.info(TAG, " serverTime :" + DateUtils.format(date, DateUtils.DATE_TIME_FORMAT));
        dayWeekText.setText(dayOfWeek);

        String dayOfTime = DateUtils.format(date, getString(R.string.year_month_day));
        dayTimeText.setText(dayOfTime);
    }

    /**
     * Shows a loading dialog, then requests the day's detail. Both callbacks dismiss the dialog,
     * and results are drawn only while the activity is still alive.
     */
    private void loadData() {
        showLoading(R.string.load_now);
        // The current contact's createdTime is passed as the last-update argument, or 0 when no
        // contact is set.
        long lastUpdateSignTime = MoaApplication.getInstance().getCurrentContact() != null
                ? MoaApplication.getInstance().getCurrentContact().createdTime : 0L;
        AttendanceApi.loadSignDetail(serverId, date, lastUpdateSignTime, new StoreCallback<WaDetailData>() {
            @Override
            public void onSuccess(WaDetailData waDetailData) {
                // These two checks drop the result when the activity is finishing or destroyed, so
                // no view is touched after the screen has gone away.
                if (isFinishing()) {
                    return;
                }
                if (isActivityDestroyed()) {
                    return;
                }
                // View work is posted to the main thread, whichever thread delivers the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        renderData(waDetailData);
                    }
                });
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (isFinishing()) {
                    return;
                }
                if (isActivityDestroyed()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        // On error the tip is enabled, so tapping it hides the tip and calls
                        // loadData again.
                        showTipText(getString(R.string.touch_the_screen_to_retry), true);
                    }
                });
            }
        });
    }

    /**
     * Handles three cases: null data shows a tip with no retry, data with dayInfo is split by
     * mode, and data without dayInfo lists each sign record directly. Each call only appends rows
     * to signLayout and never removes any.
     */
    private void renderData(WaDetailData waDetailData) {
        if (waDetailData == null) {
            // The tip is disabled here, so tapping it does nothing.
            showTipText(getString(R.string.no_month_date), false);
        } else if (waDetailData.dayInfo != null) {
            List<WorkAttendanceSumSignResponse> fixList = new ArrayList<>();
            List<WorkAttendanceSumSignResponse> sumList = new ArrayList<>();
            // Overtime mode ignores the status list and shows only the actual sign records, all as
            // overtime rows.
            if (waDetailData.dayInfo.mode == PB_WaMode.WA_EXTRA) {
                if (waDetailData.signList != null && waDetailData.signList.size() != 0) {
                    // A lone record is paired with a placeholder of the opposite work type whose
                    // serverId is -1, so a begin row always sits above an end row. For example, a
                    // single end-work record yields a placeholder begin row followed by the real
                    // end row.
                    if (waDetailData.signList.size() == 1) {
                        WorkAttendanceSumSignResponse old = waDetailData.signList.get(0);
                        WorkAttendanceSumSignResponse repair = new WorkAttendanceSumSignResponse();
                        repair.serverId = -1;
                        if (old.workType == PB_WaType.WA_BEGIN_WORK.ordinal()) {
                            repair.workType = PB_WaType.WA_END_WORK.ordinal();
                            addOvertimeSignInItem(old, waDetailData.dayInfo);
                            addOvertimeSignInItem(repair, waDetailData.dayInfo);
                        } else {
                            repair.workType = PB_WaType.WA_BEGIN_WORK.ordinal();
                            addOvertimeSignInItem(repair, waDetailData.dayInfo);
                            addOvertimeSignInItem(old, waDetailData.dayInfo);
                        }
                    } else {
                        // With two or more records, every record is shown in list order and no
                        // placeholder is added.
                        for (WorkAttendanceSumSignResponse response : waDetailData.signList) {
                            addOvertimeSignInItem(response, waDetailData.dayInfo);
                        }
                    }
                }
            } else {
                // Each scheduled time point gets its row in status-list order, using the first
                // matching sign record. When the point is enabled but has no record, a placeholder
                // is used instead.
                if (waDetailData.dayInfo.dateStatusList != null) {
                    for (PB_WaDateStatus status : waDetailData.dayInfo.dateStatusList) {
                        //时间点状态确认后 WorkAttendanceSumSignResponse 进行增加
                        WorkAttendanceSumSignResponse matchingData = findMatchingSignResponse(waDetailData.signList, status);
                        //直变时间点 但是还没有打卡
                        if (matchingData == null && status.status == PB_WaStatus.WA_ENABLE) {
                            // The placeholder takes the point's work type and serverId -1. A point
                            // that is not enabled and has no matching record gets no row at all.
                            matchingData = new WorkAttendanceSumSignResponse();
                            matchingData.workType = status.type.ordinal();
                            matchingData.serverId = -1;
                        }
                        // fixList collects both matched records and placeholders. Only the matched
                        // records are actually in signList for the removal below.
                        if (matchingData != null) {
                            fixList.add(matchingData);
                            addSignInItemWithStatus(matchingData, status, waDetailData.dayInfo);
                        }
                    }
                }
                // Removing the records already shown modifies waDetailData.signList itself. What
                // remains are the sign records that fit no time point, and these are drawn
                // afterwards as overtime rows.
                if (waDetailData.signList != null) {
                    waDetailData.signList.removeAll(fixList);
                    sumList.addAll(waDetailData.signList);
                }
                // sumList is a copy of the trimmed signList, so signList.get(0) is that same
                // single leftover record. It is paired with a placeholder exactly as in the
                // overtime-mode branch.
                if (sumList.size() == 1) {
                    WorkAttendanceSumSignResponse old = waDetailData.signList.get(0);
                    WorkAttendanceSumSignResponse repair = new WorkAttendanceSumSignResponse();
                    repair.serverId = -1;
                    if (old.workType == PB_WaType.WA_BEGIN_WORK.ordinal()) {
                        repair.workType = PB_WaType.WA_END_WORK.ordinal();
                        addOvertimeSignInItem(old, waDetailData.dayInfo);
                        addOvertimeSignInItem(repair, waDetailData.dayInfo);
                    } else {
                        repair.workType = PB_WaType.WA_BEGIN_WORK.ordinal();
                        addOvertimeSignInItem(repair, waDetailData.dayInfo);
                        addOvertimeSignInItem(old, waDetailData.dayInfo);
                    }
                } else {
                    // With zero leftovers, including a null signList, nothing is added; with two
                    // or more, each is shown in order.
                    for (WorkAttendanceSumSignResponse sumResponse : sumList) {
                        addOvertimeSignInItem(sumResponse, waDetailData.dayInfo);
                    }
                }
            }
        } else {
            // Without day info, each record picks its builder by extraFlag: any value other than
            // -1 goes to the overtime row and -1 goes to the plain row. Both builders receive the
            // null dayInfo.
            if (waDetailData.signList != null) {
                for (WorkAttendanceSumSignResponse response : waDetailData.signList) {
                    if (response.extraFlag != -1) {
                        addOvertimeSignInItem(response, waDetailData.dayInfo);
                    } else {
                        addSignInItem(response, waDetailData.dayInfo);
                    }
                }
            }
        }
    }

    /**
     * isNeedRetry decides whether tapping the tip reloads, through the listener set in initViews.
     */
    private void showTipText(String text, boolean isNeedRetry) {
        tryLoadText.setVisibility(View.VISIBLE);
        tryLoadText.setEnabled(isNeedRetry);
        tryLoadText.setText(text);
    }

    /**
     * Builds a plain sign row. Its label comes from one_attendance (index 0 for begin work, 1 for
     * any other work type), the bound time is the record's workTime, and its status comes from
     * getSignStatusDesc.
     */
    private SignInItemLayout addSignInItem(WorkAttendanceSumSignResponse response, AttendanceDayInfo dayInfo) {
        SignInItemLayout signInItemLayout = new SignInItemLayout(this);
        String[] workTimes = getResources().getStringArray(R.array.one_attendance);
        if (response.workType == PB_WaType.WA_BEGIN_WORK.ordinal()) {
            signInHelper.bindWorkTime(signInItemLayout, response.workTime, AttendType.B_WORK);
            signInItemLayout.setBeginWorkStyle();
            signInItemLayout.setOnOffText(workTimes[0]);
        } else {
            signInHelper.bindWorkTime(signInItemLayout, response.workTime, AttendType.E_WORK);
            signInItemLayout.setEndWorkStyle();
            signInItemLayout.setOnOffText(workTimes[1]);
        }
        signInItemLayout.setSignedBtnText(getSignStatusDesc(response));
        signInItemLayout.setIconEnable(false);
        signInItemLayout.setSigninTimeVisibility(View.VISIBLE);
        // A signTime of 0 or below counts as not signed and leaves the time text empty.
        if (response.signTime > 0) {
            signInItemLayout.setSigninTime(DateUtils.formatTime(response.signTime));
        } else {
            signInItemLayout.setSigninTime("");
        }
        signInItemLayout.setOnOffTimeVisibility(View.GONE);
        bindSignInItemAction(dayInfo, response, signInItemLayout);
        // The action icon view is hidden after binding, whichever branch bindSignInItemAction
        // took.
        signInItemLayout.getActionIconImageView().setVisibility(View.GONE);
        signLayout.addView(signInItemLayout);

        return signInItemLayout;
    }

    /**
     * Builds an overtime row. Unlike addSignInItem, it binds a 0 work time, takes its labels from
     * overtime_attendance_his_name, and gets its status from getSignStatusText, which does not
     * tell late, early-leave or outside-type cases apart.
     */
    private SignInItemLayout addOvertimeSignInItem(WorkAttendanceSumSignResponse response, AttendanceDayInfo dayInfo) {
        SignInItemLayout signInItemLayout = new SignInItemLayout(this);
        String[] workTimes = getResources().getStringArray(R.array.overtime_attendance_his_name);
        if (response.workType == PB_WaType.WA_BEGIN_WORK.ordinal()) {
            signInHelper.bindWorkTime(signInItemLayout, 0L, AttendType.B_WORK);
            signInItemLayout.setBeginWorkStyle();
            signInItemLayout.setOnOffText(workTimes[0]);
        } else {
            signInHelper.bindWorkTime(signInItemLayout, 0L, AttendType.E_WORK);
            signInItemLayout.setEndWorkStyle();
            signInItemLayout.setOnOffText(workTimes[1]);
        }
        signInItemLayout.setSignedBtnText(getSignStatusText(response));
        signInItemLayout.setIconEnable(false);
        signInItemLayout.setSigninTimeVisibility(View.VISIBLE);
        if (response.signTime > 0) {
            signInItemLayout.setSigninTime(DateUtils.formatTime(response.signTime));
        } else {
            signInItemLayout.setSigninTime("");
        }
        signInItemLayout.setOnOffTimeVisibility(View.GONE);
        bindSignInItemAction(dayInfo, response, signInItemLayout);
        signLayout.addView(signInItemLayout);
        signInItemLayout.getActionIconImageView().setVisibility(View.GONE);

        return signInItemLayout;

    }

    /**
     * Status for overtime rows, checked in order. A placeholder (serverId -1) gives sign_unsign
     * for begin work and sign_early otherwise; an invalid bound type gives sign_unbound; an
     * out-of-range record gives out_of_range; any other record gives the on-time begin or end
     * text.
     */
    private String getSignStatusText(WorkAttendanceSumSignResponse response) {
        if (response.serverId == -1) {
            return response.workType == PB_WaType.WA_BEGIN_WORK.ordinal() ? getString(R.string.sign_unsign) : getString(R.string.sign_early);
        } else if (response.boundType != null && response.boundType == PB_WaSignBoundType.WA_BOUND_INVALID.ordinal()) {
            return getString(R.string.sign_unbound);
        } else if (!(response.rangeType == null || response.rangeType != PB_WaSignRangeType.WA_RANGE_TYPE_OUT)) {
            return getString(R.string.out_of_range);
        } else {
            if (response.workType == PB_WaType.WA_BEGIN_WORK.ordinal()) {
                return response.serverId == -1 ? getString(R.string.sign_unsign) : getString(R.string.sgin_right_on);
            } else {
                return response.serverId == -1 ? getString(R.string.sign_early) : getString(R.string.sgin_right_off);
            }
        }
    }


    /**
     * Uses the same order as getSignStatusText, with two differences. An out-of-range record gets
     * a suffix for field personnel, business travel or any other outside type. A timeType that is
     * set and not WA_TIME_ON can give the leave-early or late text before the on-time fallback.
     */
    private String getSignStatusDesc(WorkAttendanceSumSignResponse response) {
        if (response.serverId == -1) {
            return response.workType == PB_WaType.WA_BEGIN_WORK.ordinal() ? getString(R.string.sign_unsign) : getString(R.string.sign_early);
        } else if (response.boundType != null && response.boundType == PB_WaSignBoundType.WA_BOUND_INVALID.ordinal()) {
            return getString(R.string.sign_unbound);
        } else if (!(response.rangeType == null || response.rangeType != PB_WaSignRangeType.WA_RANGE_TYPE_OUT)) {
            String message = "";
            if (response.outsideType == OutsideType.FIELD_PERSONNEL) {//外勤人员打卡
                message = getString(R.string.sgin_exception_out);
            } else if (response.outsideType == OutsideType.BUSINESS_TRAVEL) {
                message = getString(R.string.sgin_exception_travel);
            } else {
                message = getString(R.string.sgin_exception_orther);
            }
            return getString(R.string.out_of_range) + message;
        } else if (!(response.timeType == null || response.timeType == PB_WaSignTimeType.WA_TIME_ON)) {
            // A non-on-time value other than early or late matches neither branch and falls
            // through to the on-time text.
            if (response.timeType != null && response.timeType == PB_WaSignTimeType.WA_TIME_EARLY) {
                return getString(R.string.leave_early);
            } else if (response.timeType != null && response.timeType == PB_WaSignTimeType.WA_TIME_LATE) {
                return getString(R.string.sign_late);
            }
        }

        return response.workType == PB_WaType.WA_BEGIN_WORK.ordinal() ? getString(R.string.sgin_right_on) : getString(R.string.sgin_right_off);

    }

    /**
     * Builds a scheduled row for one time point. The status's late_time is both the bound work
     * time and the shown schedule time, and the label depends on how many time points the day has.
     */
    private SignInItemLayout addSignInItemWithStatus(WorkAttendanceSumSignResponse response, PB_WaDateStatus status, AttendanceDayInfo dayInfo) {
        SignInItemLayout signInItemLayout = new SignInItemLayout(this);
        // timeMode is the count of time points. With 4 points, index 0 gets the mor_ labels and
        // any other index the noon_ labels, so a begin point with index 1 shows noon_on_work; with
        // 2 or any other count, the plain on/off label is used.
        int timeMode = dayInfo.dateStatusList == null ? 0 : dayInfo.dateStatusList.size();
        if (status.type == PB_WaType.WA_BEGIN_WORK) {
            signInHelper.bindWorkTime(signInItemLayout, status.time.late_time, AttendType.B_WORK);
            if (timeMode == 2) {
                signInItemLayout.setOnOffText(R.string.on_work);
            } else if (timeMode == 4) {
                if (status.index == 0) {
                    signInItemLayout.setOnOffText(R.string.mor_on_work);
                } else {
                    signInItemLayout.setOnOffText(R.string.noon_on_work);
                }
            } else {
                signInItemLayout.setOnOffText(R.string.on_work);
            }
        } else {
            signInHelper.bindWorkTime(signInItemLayout, status.time.late_time, AttendType.E_WORK);
            if (timeMode == 2) {
                signInItemLayout.setOnOffText(R.string.off_work);
            } else if (timeMode == 4) {
                if (status.index == 0) {
                    signInItemLayout.setOnOffText(R.string.mor_off_work);
                } else {
                    signInItemLayout.setOnOffText(R.string.noon_off_work);
                }
            } else {
                signInItemLayout.setOnOffText(R.string.off_work);
            }
        }
        signInItemLayout.setSignedBtnText(getSignStatusDesc(response));
        signInItemLayout.setSigninTimeVisibility(View.VISIBLE);
        if (response.signTime > 0) {
            signInItemLayout.setSigninTime(DateUtils.formatTime(response.signTime));
        } else {
            signInItemLayout.setSigninTime("");
        }
        signInItemLayout.setOnOffTime(DateUtils.formatTime(status.time.late_time));
        signInItemLayout.setOnOffTimeVisibility(View.VISIBLE);
        signInItemLayout.setSigninBtnEnabled(false);
        signInItemLayout.getActionIconImageView().setVisibility(View.GONE);
        // Only records that exist on the server get the abnormal check and click action;
        // placeholders just have their icon disabled.
        if (response.serverId != -1) {
            bindSignInItemAction(dayInfo, response, signInItemLayout);
        } else {
            signInItemLayout.setIconEnable(false);
        }
        signLayout.addView(signInItemLayout);
        return signInItemLayout;
    }

    /**
     * Decides whether a row is abnormal, and if so turns its sign-time text into a link to the
     * reason page. A normal row ends with its sign button and icon disabled, its action icon
     * hidden, and no row click listener.
     */
    private void bindSignInItemAction(final AttendanceDayInfo dayInfo, final WorkAttendanceSumSignResponse response, SignInItemLayout signInLayout) {
        // By De Morgan's law, a row is abnormal when boundType equals the WA_BOUND_INVALID
        // ordinal, or rangeType is WA_RANGE_TYPE_OUT, or timeType is set and not WA_TIME_ON. Null
        // fields count as normal.
        boolean isAbnormal = !((response.boundType == null || response.boundType != PB_WaSignBoundType.WA_BOUND_INVALID.ordinal())
                && (response.rangeType == null || response.rangeType != PB_WaSignRangeType.WA_RANGE_TYPE_OUT)
                && (response.timeType == null || response.timeType == PB_WaSignTimeType.WA_TIME_ON));
        if (isAbnormal) {
            signInLayout.setSigninBtnEnabled(false);
            signInLayout.setIconEnable(false);
            signInLayout.setActionIconVisibility(View.GONE);
            signInLayout.setActionIcon(R.drawable.later_icon);
            signInLayout.getSignedTextView().setVisibility(View.GONE);
            signInLayout.getSigninTime().setTextColor(getResources().getColor(R.color.workflow_link_text_color));
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReasonPage(dayInfo, response.signIndex, response);
                }
            };
            // The status view is hidden, so its text is moved in front of the sign time: for
            // example, status "late" and time "09:12" become "late 09:12" in the one clickable
            // view. This relies on the callers setting both texts before calling this method.
            String signResult = signInLayout.getSignedTextView().getText() + " " + signInLayout.getSigninTime().getText();
            signInLayout.getSigninTime().setText(signResult);
            signInLayout.getSigninTime().setOnClickListener(listener);
        } else {
            signInLayout.setSigninBtnEnabled(false);
            signInLayout.setIconEnable(false);
            signInLayout.setActionIconVisibility(View.GONE);
            // Clearing the row listener leaves normal rows with no tap action.
            signInLayout.setOnClickListener(null);
        }
    }

    /**
     * 跳入打卡原因配置界面
     */
    private void openReasonPage(AttendanceDayInfo dayInfo, int wrkIndex, WorkAttendanceSumSignResponse response) {
        // Does nothing for a null response. Otherwise it packs the record, its parsed attachments
        // and both location strings into extras for WorkAttendanceReasonActivity.
        if (response != null) {
            ArrayList<WrkAttAttachment> attachmentList = new ArrayList<>();
            if (response.pictureJsons != null) {
                for (int i = 0; i < response.pictureJsons.size(); i++) {
                    // Each picture JSON is parsed on its own, and any entry that parses to null is
                    // dropped rather than failing the whole list.
                    WrkAttAttachment tempObj = WrkAttAttachment.parse(response.pictureJsons.get(i));
                    if (tempObj != null) {
                        attachmentList.add(tempObj);
                    }
                }
            }
            // Only an extraFlag of 1 marks an extra-sign entry; -1 and every other value pass
            // false.
            boolean isExtra = response.extraFlag == 1;//是否是加卡填写
            Intent intent = new Intent(this, WorkAttendanceReasonActivity.class);
            // An empty address or the literal text "null" is replaced by a single space, so the
            // three-part string keeps its shape, e.g. "120.1,30.2, ".
            String addressDesc = !TextUtils.isEmpty(response.address) && !response.address.equals("null") ? response.address : " ";
            String randomAddress = response.longitude + "," + response.latitude + "," + addressDesc;
            String address = "";
            // The day's configured location uses the same longitude, latitude, address order, and
            // stays empty when dayInfo or its location is missing.
            if (dayInfo != null && dayInfo.location != null) {
                //经度,纬度,地址
                address = dayInfo.location.longitude + "," + dayInfo.location.latitude + "," + dayInfo.location.address;

            }
            // The configured location is written back into the record itself, so both the
            // "original_address" extra and the record passed as "wrk_extra_his_data" carry it.
            if (!TextUtils.isEmpty(address)) {
                response.originalAddress = address;
            }
            AppLogger.info(TAG, "location=" + randomAddress + ", location2=" + address);
            intent.putExtra("address", randomAddress);
            intent.putExtra("serverid", response.serverId);
            intent.putExtra("pid", MoaApplication.getInstance().getCurrentUserId());
            intent.putExtra("contact", MoaApplication.getInstance().getCurrentContact());
            // The record's own sign time is passed as "date", not the day shown on this screen.
            intent.putExtra("date", response.signTime);
            // 区分 上班 0， 下班 1
            intent.putExtra("worktype", response != null ? response.workType : 0);
            intent.putExtra("user_type", 1);
            intent.putExtra("bound_type", response.boundType != null ? response.boundType.intValue() : -1);
            intent.putExtra("hide_photo", true);// 隐藏照片
            intent.putExtra("wrk_index", response != null ? response.signIndex : 0);
            intent.putExtra("is_extra", isExtra);
            intent.putExtra("original_address", response.originalAddress);
            intent.putExtra("loc_type", response.locType);
            intent.putExtra("wrk_extra_his_data", response);
            intent.putParcelableArrayListExtra("wrk_extra_data_list", attachmentList);
            intent.putParcelableArrayListExtra("more_address_list",
                    dayInfo != null ? (ArrayList<? extends Parcelable>) dayInfo.moreAddressList : null);
            startActivity(intent);
        }
    }

    /**
     * Returns the first record that has the point's work type and index, an extraFlag of -1, and a
     * mode other than WA_EXTRA. It returns null for a null or empty list, or when nothing matches.
     */
    private WorkAttendanceSumSignResponse findMatchingSignResponse(List<WorkAttendanceSumSignResponse> responseList, PB_WaDateStatus status) {
        if (responseList == null || responseList.size() == 0) {
            return null;
        }
        for (WorkAttendanceSumSignResponse response : responseList) {
            if (response.workType == status.type.ordinal() && response.signIndex == status.index
                    && response.extraFlag == -1
                    && response.mode != PB_WaMode.WA_EXTRA) {
                return response;
            }
        }
        return null;
    }

    /**
     * Only the title's left button is handled, and it closes the screen.
     */
    @Override
    public void onClick(android.view.View view) {
        switch (view.getId()) {
            case R.id.view_title_left:
                finish();
                break;
        }
    }
}
