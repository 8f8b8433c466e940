/*
 * Starts, stops, pauses and resumes the auto sign-in service through a lazily created singleton
 * bound to the application instance. It also offers static helpers for the on/off switch, the
 * alarm-due check and attendance sync. start looks up today's attendance record using
 * server-corrected time, then either reschedules the alarm or launches AutoSignInService. Both of
 * those paths set the "is_open_auto_sign_in" preference to true; stop clears it and resume reads
 * it. saveLastWorkTime stores the time that isServiceHung compares with the clock, so a service
 * that is listed as running but has gone quiet counts as not running.
 */
package com.garsadex.pocket.appservice;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.common.AppConstants;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.connect.ConnectManager;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.login.handler.LoginFailHandler;
import com.garsadex.pocket.login.request.TicketVerifyRequest;
import com.garsadex.pocket.moapush.service.LockPushManager;
import com.garsadex.pocket.sync.service.SyncTask;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.FragmentUtils;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;
import com.garsadex.pocket.workattendance.helper.AttendanceSettings;
import com.garsadex.pocket.workattendance.util.AttendanceTimeUtils;
import com.garsadex.pocket.workattendance.model.AttendResultInfo;
import com.garsadex.pocket.workattendance.pojo.TwiceAttendItem;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 自动签到服务启动， 停止控制类
 * 
 */
public class AutoSignInController {

    private Context context = null;
    /**
     * Fully qualified name matched against running service entries in isServiceRunning. It must
     * equal AutoSignInService's real class name, or the service is never seen as running.
     */
    private static final String serviceClassName = AppConstants.BASE_PACKAGE + ".appservice.AutoSignInService";
    private static AutoSignInController instance = null;

    /**
     * Uses the application instance as the context for every intent and every start or stop call
     * made here.
     */
    private AutoSignInController() {
        this.context = MoaApplication.getInstance();
    }

    /**
     * Creates the single instance on the first call and returns the same one afterwards.
     */
    public static AutoSignInController getInstance() {
        if (instance == null) {
            instance = new AutoSignInController();
        }

        return instance;
    }

    /**
     * 启动自动签到服务
     * 
     * @param action 服务响应动作
     */

    public void start(ServiceAction action) {
        // Only AUTO_SIGN_IN does anything here. Other actions fall to default and leave the
        // preference unchanged.
        switch (action) {

            case AUTO_SIGN_IN:
                AppLogger.log("auto_sign_in", "调用startService方法");

                // Offset between the server clock and the device clock. It is added to local time
                // so that the record lookup and the passed-time check both use server time.
                long offsetMillits = ServerClock.getTimeOffset();

                AttendResultInfo record = null;
                try {
                    // 获取当日考勤记录
                    Calendar calendar = Calendar.getInstance();
                    // Example: local time 23:59:50 with an offset of +20000 ms gives 00:00:10 of
                    // the next day, so the next day's record is queried.
                    long currentTime = calendar.getTimeInMillis() + offsetMillits;
                    Date date = new Date(currentTime);
                    String currentDate = DateUtils.format(date);
                    record = AttendanceRecordUtils.queryByDate(currentDate);
                } catch (Exception e) {
                    // A failed lookup leaves record null, which takes the else branch and starts
                    // the service.
                    e.printStackTrace();
                }
                // 当日考勤已处理或已过签到时间时，不应该启动自动签到服务
                if (record != null && (!record.needsSignIn() || record.getStatus() != null
                        && (record.getStatus() == TwiceAttendItem.AttendResultStatue.WA_SIGN_SUCCESS
                        || record.getStatus() == TwiceAttendItem.AttendResultStatue.WA_AUTO_SIGN_EXCEPTION_NO_REASON
                        || record.getStatus() == TwiceAttendItem.AttendResultStatue.WA_SIGN_EXCEPTION
                        || record.getStatus() == TwiceAttendItem.AttendResultStatue.WA_INVALID)
                        || AutoSignInService.isSignInTimePassed(offsetMillits, record.getSignInTime()))) {
                    // Reached when a record exists and one of these holds: no sign-in is needed,
                    // its status is one of the four listed states, or the sign-in time has passed
                    // in server time. && binds tighter than ||, so the status test applies only
                    // when the status is non-null.
                    String msg = "考勤数据状态: " + record.getStatus() + "; 迟到时间: "
                            + new Date(record.getLateTime()).toLocaleString();
                    AppLogger.log("auto_sign_in", "不应该启动自动签到服务, 原因: " + msg);

                    // 重新设置闹钟
                    AutoSignInAlarmReceiver.setAlarm(context, true);
                } else {
                    AutoSignInAlarmReceiver.resetAlarm();// 启动服务之前先尝试重新设置下闹钟

                    Intent intent = new Intent(context, AutoSignInService.class);
                    try {
                        // A failure from startService is caught and logged, and the preference
                        // below is still saved.
                        context.startService(intent);

                        AppLogger.log("auto_sign_in", "启动服务成功");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        AppLogger.log("启动服务异常", ex);
                    }
                }

                // Written on both branches and even after a failed start, so the switch reads as
                // open whenever start ran for AUTO_SIGN_IN. resume depends on this flag.
                MoaApplication.getInstance().getPreferences().saveBoolean("is_open_auto_sign_in", true);

                break;
            default:
                break;
        }
    }

    /**
     * 停止自动签到服务
     * 
     */

    public void stop(ServiceAction action) {
        switch (action) {

            case AUTO_SIGN_IN:
                AppLogger.log("auto_sign_in", "调用stopService方法");

                // Cleared before the service is stopped, so resume will not start it again even if
                // stopService throws.
                MoaApplication.getInstance().getPreferences().saveBoolean("is_open_auto_sign_in", false);

                Intent intent = new Intent(context, AutoSignInService.class);
                try {
                    context.stopService(intent);
                } catch (Exception e) {
                    AppLogger.log("auto_sign_in", e);
                }

                // 条件判断是否停止闹钟
                AutoSignInAlarmReceiver.stopAlarmIfNeeded(context);
                // Runs after the conditional alarm stop. Unlike pause, no new alarm is set here.
                AutoSignInAlarmReceiver.cancelNextAlarm(context);

                break;
            default:
                break;
        }
    }

    /**
     * Stops the service but leaves is_open_auto_sign_in true, so resume can still start it again.
     * It then cancels the pending alarm and sets a fresh one.
     */
    public void pause(ServiceAction action) {
        switch (action) {
            case AUTO_SIGN_IN:

                AppLogger.log("auto_sign_in", "调用pauseService方法");
                Intent intent = new Intent(context, AutoSignInService.class);
                try {
                    context.stopService(intent);
                } catch (Exception e) {
                    AppLogger.log("停止服务异常", e);
                }

                AutoSignInAlarmReceiver.cancelNextAlarm(context); // 取消闹钟的下一次任务
                AutoSignInAlarmReceiver.setAlarm(MoaApplication.getInstance(), true); // 重新设置闹钟

            default:
                break;
        }

    }

    /**
     * Restarts auto sign-in only when three things hold: the service is not running (or is hung),
     * the open flag is set, and the stored alarm time has passed. start then repeats its own
     * record checks. LOCK_PUSH goes straight to LockPushManager without any of these checks.
     */
    public void resume(ServiceAction action) {
        switch (action) {
            case AUTO_SIGN_IN:
                if (!this.isServiceRunning(ServiceAction.AUTO_SIGN_IN)) {
                    if (this.isAutoSignInOpen()) { // 首先判断开启自动签到的开关是否打开了
                        if (this.isAlarmDue()) {
                            start(action);
                        } else {
                            AppLogger.log("auto_sign_in", "不在自动签到的工作时间范围内!!!");
                        }
                    } else {
                        AppLogger.log("auto_sign_in", "开启自动签到开关没有打开!!!");
                    }
                }
                break;
            case LOCK_PUSH:
                LockPushManager.getInstance().resumeWork();
                break;
            default:
                break;
        }
    }

    /**
     * 保存服务最后一次工作的时间
     * 
     * @param action 服务响应动作
     * @param lastTime 最后一次工作的时间
     */
    public static void saveLastWorkTime(ServiceAction action, long lastTime) {
        // Stores the time under the key that isServiceHung reads. Only AUTO_SIGN_IN is recorded.
        switch (action) {
            case AUTO_SIGN_IN:

                MoaApplication.getInstance().getPreferences().saveLong("lasted_auto_sign_in_work_time", lastTime);
                AppLogger.log("auto_sign_in", "自动签到服务最后一次工作时间是: " + new Date(lastTime).toLocaleString());

                break;
            default:
                break;

        }

    }

    /**
     * 自动签到开关是否打开？
     */

    public static boolean isAutoSignInOpen() {
        return MoaApplication.getInstance().getPreferences().getBoolean("is_open_auto_sign_in");
    }

    /**
     * 是否到闹钟提醒的时间了
     */

    public static boolean isAlarmDue() {
        long nowMillis = System.currentTimeMillis();
        // Compared with device clock time; the alarm counts as due only when now is strictly
        // later.
        long alarmTime = MoaApplication.getInstance().getPreferences().getLong("alarm_time");

        return nowMillis > alarmTime;
    }

    /**
     * 判断服务是否启动着
     */
    public boolean isServiceRunning(ServiceAction action) {
        List<ActivityManager.RunningServiceInfo> serviceList = FragmentUtils.getRunningServices(context);

        switch (action) {

            case AUTO_SIGN_IN:
                // A null service list counts as not running, which lets resume try to start the
                // service.
                if (serviceList == null) {
                    AppLogger.log("auto_sign_in", "手机服务列表为空!!!");
                    return false;
                }
                for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
                    // A matching entry still counts as stopped when its last work time is stale.
                    // isServiceHung is evaluated for each matching entry.
                    if (serviceInfo.service.getClassName().equals(serviceClassName) && !isServiceHung(action)) {
                        return true;
                    }
                }
                break;

            case LOCK_PUSH:
                return LockPushManager.getInstance().isPushServiceRunning();
            default:
                break;

        }

        return false;
    }

    /**
     * 服务是否已经挂掉了（超过3分钟没有工作）
     */
    public boolean isServiceHung(ServiceAction action) {
        boolean isHung = false;

        long nowMillions = System.currentTimeMillis();

        switch (action) {
            case AUTO_SIGN_IN:
                // 如果服务已经3分钟没有工作了
                long lastAutoSignInTime = MoaApplication.getInstance().getPreferences()
                        .getLong("lasted_auto_sign_in_work_time");
                // 1000 * 180 = 180000 ms. Example: last work at 10:00:00 and now 10:03:01 gives
                // 181000 > 180000, so the service is hung. A gap of exactly 180000 is not hung.
                if (nowMillions - lastAutoSignInTime > 1000 * 180) {
                    isHung = true;
                }

                if (isHung) {
                    AppLogger.log("auto_sign_in", "自动签到服务挂掉了!!!");
                }
                break;

            default:
                break;
        }

        return isHung;
    }

    /**
     * 同步服务器和本地的考勤数据
     */
    public static void syncAttendance() {
        doSyncAttendance(true);
    }

    /**
     * 同步服务器和本地的考勤数据
     */
    public static void syncAttendanceOnline() {
        doSyncAttendance(false);
    }

    /**
     * isRequestLog is passed unchanged to SyncTask.sync. syncAttendance passes true and
     * syncAttendanceOnline passes false.
     */
    private static void doSyncAttendance(final boolean isRequestLog) {
        // 在非工作时间内不同步数据
        if (AttendanceTimeUtils.isNonWorkingTime()) {
            return;
        }

        // 未连接时需要重新做下认证
        if (!ConnectManager.getInstance().isConnected()) {

            long uid = MoaApplication.getInstance().getCurrentUserId();
            // Captured here so the callback can compare it with the ticket that is current when
            // the result arrives.
            final byte[] param = ServerClock.getTicket();
            if (param != null) {
                // Verification is asynchronous; in this branch the sync runs only from the
                // callback, after the result comes back.
                new TicketVerifyRequest().verify(uid, param, true, new ResultCallback() {

                    @Override
                    public <T> void onResult(CallbackResult<T> result) {
                        // 校验期间已注销或换了帐号时旧票据的结果作废：不同步，也不注销现在的登录
                        if (!Arrays.equals(param, ServerClock.getTicket())) {
                            return;
                        }
                        if (!result.isError) {
                            AppLogger.log("auto_sign_in", "认证成功，开始同步考勤数据");

                            // sync() configures the task before execute() starts it.
                            SyncTask task = new SyncTask();
                            task.sync(isRequestLog);
                            task.execute();
                        } else {
                            // A failed verification of the still-current ticket goes to the login
                            // failure handler.
                            new LoginFailHandler().handle(true, result);
                            AppLogger.log("auto_sign_in", "认证失败，errorCode: " + result.errorCode);
                        }
                    }
                });
            } else {
                // With no ticket, nothing is verified or synced.
                AppLogger.log("auto_sign_in", "获取Ticket为空");
            }
        } else {// 已连接，不需要重新做认证
            AppLogger.log("auto_sign_in", "已连接状态，开始同步数据");

            SyncTask task = new SyncTask();
            task.sync(isRequestLog);
            task.execute();
        }
    }

    /**
     * Both the auto sign-in setting and the attendance link must be on. ServiceDispatcher checks
     * this before it calls start or resume for auto sign-in.
     */
    public static boolean canAutoSignIn() {
        return AttendanceSettings.isAutoSignInEnabled() && AttendanceSettings.isAttendanceLinked();
    }

}
