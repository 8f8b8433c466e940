/*
 * Screen for creating a schedule for the current user from a ScheduleForm, with form handling
 * supplied by ScheduleBaseSubmitActivity. It seeds defaults of repeat type 1, a one-minute remind
 * option and a start time at the next whole hour, then refreshes the matching views. When
 * onFormDataReady gets the form, it submits the Schedule and on success opens the new schedule's
 * details and closes. Closing plays an exit animation that pairs with the enter animation from
 * initArgs.
 */
package com.garsadex.pocket.schedule.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.annotation.FormEntity;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.protobuf.PB_SdCreateRsp;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.schedule.ScheduleNavigator;
import com.garsadex.pocket.schedule.pojo.RemindOption;
import com.garsadex.pocket.schedule.pojo.Schedule;
import com.garsadex.pocket.schedule.pojo.ScheduleForm;
import com.garsadex.pocket.schedule.service.ScheduleService;
import com.garsadex.pocket.schedule.vo.RepeatTypeVo;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.DateUtils;

import java.util.Calendar;

@FormEntity(value = ScheduleForm.class)
public class ScheduleCreateActivity extends ScheduleBaseSubmitActivity {

    @Override
    protected String getTitleText() {
        return this.getString(R.string.create_schedule);
    }

    @Override
    protected Object[] getLoadingArgs() {
        // Title bar specification: text buttons for cancel and finish on either side of the
        // separator marker.
        return new Object[] { TextView.class, R.string.title_cancel,
                TitleBar.separatorMarker, TextView.class, R.string.title_finish };
    }

    @Override
    protected void onFormValid() {
        // Asks before leaving; Yes finishes the screen, and No keeps it open.
        new MoaAlertDialog.Builder(this)
                .setMessage(getString(R.string.cancel_new))
                .setNegativeText(getString(R.string.no))
                .setPositiveText(getString(R.string.yes))
                .setPositiveListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }).show();
    }

    @Override
    protected void initArgs() {
        super.initArgs();
        repeatType = RepeatTypeVo.findByType(this, 1);
        repeatTypeCode = 1;
        // 60 * 1000 * 1L is 60000 ms, one minute, held as a long.
        remindItem = new RemindOption(
                getString(R.string.schedule_default_remind_time),
                60 * 1000 * 1L);
        AndroidUtils.applyEnterAnimation(this);
    }

    @Override
    protected void setupEmptyState() {
        super.setupEmptyState();
        refreshRepeatView();
        refreshRemindView();
        // The start time must be set before refreshStartTimeView so the views show it.
        setDefaultStartTime();
        refreshStartTimeView();
    }

    /**
     * Uses the same rounding as the customer flow: server-corrected now, minutes and smaller
     * fields cleared, plus one hour. So 09:05 becomes 10:00, and 23:40 rolls to 00:00 the next
     * day.
     */
    protected void setDefaultStartTime() {
        Calendar calendar = DateUtils.getCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis() + serverTimeOffset);// 时间校正
        DateUtils.clearFields(calendar, new int[] { Calendar.MINUTE, Calendar.SECOND,
                Calendar.MILLISECOND });
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        setStartTime(calendar);
    }

    @Override
    protected void onFormDataReady(Object formData) {
        ScheduleForm form = (ScheduleForm) formData;
        Schedule schedule = form.toSchedule();
        showLoading(R.string.submitting);
        new ScheduleService().createScheduleByCurrentUser(schedule, new ResultCallback() {

            @Override
            public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The result is handled on the UI thread and dropped if the activity is
                        // already finishing or destroyed.
                        if (!isFinishing() && !isActivityDestroyed()) {
                            dismissLoadingDialog();

                            if (result.isError) {
                                new ErrorHandler().showError(ScheduleCreateActivity.this,
                                        result.errorCode);
                            } else {
                                // On success the response carries the new schedule's id, which
                                // opens its detail view.
                                PB_SdCreateRsp rsp = (PB_SdCreateRsp) result.data;
                                openDetailAndFinish(rsp.id.longValue());
                            }
                        }
                    }
                });
            }
        }, true);
    }

    protected void openDetailAndFinish(long id) {
        // FLAG_ACTIVITY_FORWARD_RESULT passes any result this screen owes its caller on to the
        // details screen. super.finish is called directly, so the exit animation of the overridden
        // finish is not played here.
        ScheduleNavigator.openStaffDetailsFromActivity(this, id, ScheduleCreateActivity.class,
                Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        super.finish();
    }

    @Override
    public void finish() {
        // Every other close path plays the exit animation right after finishing.
        super.finish();
        AndroidUtils.applyExitAnimation(this);
    }

}
