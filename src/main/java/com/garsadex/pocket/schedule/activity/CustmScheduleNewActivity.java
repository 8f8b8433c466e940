/*
 * Screen for creating a schedule tied to a customer, built on the shared edit base class. It
 * starts with the current contact selected and loads the customer when its id is positive. It sets
 * the start time to the next whole hour and starts the new-style repeat fragment at repeat type 1.
 * submit builds a Schedule from the screen, sends it through ScheduleService, and closes on
 * success or shows the error code; leaving after changing text, time, remind or repeat asks for
 * confirmation first.
 */
package com.garsadex.pocket.schedule.activity;

import android.os.Bundle;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.schedule.fragment.NewRepeatFragment;
import com.garsadex.pocket.schedule.fragment.OldRepeatFragment;
import com.garsadex.pocket.schedule.pojo.Schedule;
import com.garsadex.pocket.schedule.service.ScheduleService;
import com.garsadex.pocket.schedule.vo.RepeatTypeVo;
import com.garsadex.pocket.utils.DateUtils;

import java.util.Calendar;

/**
 * 新建日程
 * 
 */
public class CustmScheduleNewActivity extends CustmScheduleBaseEditActivity {

    /**
     * Created on first need in onBack and reused afterwards.
     */
    private MoaAlertDialog exitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean isOldRepeatMode() {
        // Returning false makes initRepeatFragment take the NewRepeatFragment branch.
        return false;
    }

    @Override
    protected boolean checkParams() {
        // super.checkParams must pass first. After that, customerServerId must be above 0; otherwise
        // a toast is shown and saving is blocked.
        boolean isParamsReady = false;
        if (super.checkParams()) {
            // 客户检测
            if (customerServerId <= 0L) {
                showToastRes(R.string.customer_not_visible_or_not_exist);
            } else {
                isParamsReady = true;
            }
        }
        return isParamsReady;
    }

    @Override
    protected void initFields() {
        super.initFields();
        // The current user is preselected, and contactItems starts with the same entries.
        selectedContacts.add(MoaApplication.getInstance().getCurrentContact());
        contactItems.addAll(selectedContacts);
    }

    @Override
    protected void initViews() {
        super.initViews();
        initTitleBar();
        emptyTipView.setOnClickListener(this);
    }

    @Override
    protected void loadData() {
        super.loadData();
        // The customer is loaded only for a positive customerServerId, but the default time is always
        // set.
        if (customerServerId > 0L) {
            loadCustomer();
        }
        setDefaultTime();
    }

    /* 提醒与重复那一块 */
    @Override
    public void initRepeatFragment() {
        super.initRepeatFragment();
        if (this.isOldRepeatMode()) {
            OldRepeatFragment fragment = (OldRepeatFragment) repeatFragment;
            fragment.setRepeatText(getString(R.string.never_repeat));
            fragment.setRemindItems(getRemindItems());
            fragment.setSelection(fragment.getDefaultSelection());
        } else {
            NewRepeatFragment fragment = (NewRepeatFragment) repeatFragment;
            // Repeat type 1 is the value the schedule list treats as non-repeating, so a new
            // schedule starts without repetition.
            fragment.setRepeatType(RepeatTypeVo.findByType(this, 1));
            fragment.refreshModeValue();
            fragment.initRemind();
            fragment.refreshModeValue();
        }
    }

    @Override
    protected int getTitleRes() {
        return R.string.new_schedule;
    }

    /**
     * 设置默认开始时间
     */
    protected void setDefaultTime() {
        // Rounds up to the next whole hour of corrected time, using the serverTimeOffset offset.
        // Example: 14:37:12 becomes 14:00:00, then 15:00. At 23:20 the add rolls over to 00:00 the
        // next day.
        Calendar calendar = DateUtils.getCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis() + serverTimeOffset);// 时间校正

        // 去除分钟、秒钟、毫秒
        DateUtils.clearFields(calendar, new int[] {
                Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND });

        calendar.add(Calendar.HOUR_OF_DAY, 1);

        setRemindTime(calendar);

        addTravelTv.setBackup(addTravelTv.getExtra());
    }

    @Override
    protected void onBack() {
        // Any change asks before leaving; with no change the screen closes at once.
        if (isTextChanged() || isTimeChanged() || hasRemindChanged() || isRepeatChanged()) {
            if (exitDialog == null) {
                createExitDialog();
            }
            // The dialog's Yes finishes the screen, and No only dismisses it.
            exitDialog.show();
        } else {
            finish();
        }
    }

    private void onSaveClick() {

    }

    private void createExitDialog() {
        exitDialog = new MoaAlertDialog.Builder(this).setMessage(getString(R.string.is_cancel_create))
                .setPositiveText(getString(R.string.yes)).setNegativeText(getString(R.string.no))
                .setPositiveListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }).create();
    }

    @Override
    protected void submit() {
        showLoading(R.string.submitting);

        Schedule schedule = buildSchedule((Schedule) null);

        ScheduleService scheduleService = new ScheduleService();
        scheduleService.createSchedule(schedule, new ResultCallback() {

            @Override
            public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                // Result handling is posted to the UI thread and skipped once the activity is
                // finishing or destroyed, so no dialog or finish runs on a closed screen.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (!isFinishing() && !isActivityDestroyed()) {
                            dismissLoadingDialog();
                            if (result.isError) {
                                new ErrorHandler().showError(CustmScheduleNewActivity.this, result.errorCode);
                            } else {
                                finish();
                            }
                        }
                    }
                });
            }
        }, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn:
                onSaveClick();
                break;
            default:
                // Ids not handled here fall through to the base class.
                super.onClick(v);
                break;
        }
    }
}
