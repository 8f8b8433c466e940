/*
 * Controls the core background service through a synchronized singleton that keeps the application
 * context and a CoreServiceHelper. start and startIfEnabled both need the AppServiceHolder switch
 * and a true result from the asynchronous CoreServiceChecker. When both hold, they restart the
 * device listener and start CoreService if a ticket exists. start also saves the
 * "is_open_core_service" flag as true, while startIfEnabled requires that saved flag instead. stop
 * cancels the core alarm, stops the service, marks the watchdog exit and clears the flag;
 * wakeUpIfNeeded calls startIfEnabled when attendance is linked and no running entry is found.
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
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.utils.FragmentUtils;
import com.garsadex.pocket.workattendance.helper.AttendanceSettings;

import java.util.List;

/**
 * 核心守护服务管理
 * <p/>
 */
public class CoreServiceManager {
    private static CoreServiceManager instance = null;

    /**
     * Must match CoreService's fully qualified name for isServiceRunning to find it.
     */
    public static final String coreServiceClassName = AppConstants.BASE_PACKAGE + ".appservice.CoreService";

    private Context context;
    private CoreServiceHelper helper;

    private CoreServiceManager(Context context) {
        this.context = context;
        helper = new CoreServiceHelper(context);
    }

    public static synchronized CoreServiceManager getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so whatever context the first caller passes is not
            // held by the singleton.
            instance = new CoreServiceManager(context.getApplicationContext());
        }

        return instance;
    }

    public void start() {
        if (AppServiceHolder.getInstance().isCoreServiceEnabled()) {
            CoreServiceChecker.check(new ResultCallback() {
                @Override
                public <T> void onResult(CallbackResult<T> result) {
                    // The checker's data is cast to Boolean, and only true continues.
                    if ((Boolean) result.data) {
                        // 启动CoreService之前尝试重新启动device监听器
                        helper.restartDeviceListener();

                        if (ServerClock.getTicket() != null) {
                            try {
                                Intent intent = new Intent(context, CoreService.class);
                                AppLogger.log("core_service", "start core service");
                                context.startService(intent);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                AppLogger.log("core_service", ex);
                            }

                            MoaApplication.getInstance().getPreferences().saveBoolean("is_open_core_service", true);
                        }
                        // finishStart runs whenever the check passed, even when there was no
                        // ticket and nothing was started.
                        helper.finishStart();
                    }
                }
            });
        }
    }

    public void stop() {
        try {
            // 如果Core服务退出了则取消闹钟
            CoreReceivers.AlarmReceiver.cancel(context);

            AppLogger.log("core_service", "stop core service");
            Intent intent = new Intent(context, CoreService.class);
            context.stopService(intent);
            // Creates the exit marker and removes the push marker. This is reached only if the
            // alarm cancel and stopService did not throw.
            Watchdog.markExitRequested();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.log("core_service", e);
        }

        // Outside the try, so the flag is cleared even when stopping failed. startIfEnabled then
        // does nothing until start sets the flag again.
        MoaApplication.getInstance().getPreferences().saveBoolean("is_open_core_service", false);
    }

    public void startIfEnabled() {
        if (AppServiceHolder.getInstance().isCoreServiceEnabled()) {
            CoreServiceChecker.check(new ResultCallback() {
                @Override
                public <T> void onResult(CallbackResult<T> result) {
                    if ((Boolean) result.data) {
                        // 启动CoreService之前尝试重新启动device监听器
                        helper.restartDeviceListener();

                        // Unlike start, this only brings back a service that was last left open,
                        // and it never writes the flag.
                        boolean isOpenCoreService = MoaApplication.getInstance().getPreferences()
                                .getBoolean("is_open_core_service");
                        if (ServerClock.getTicket() != null && isOpenCoreService) {
                            try {
                                Intent intent = new Intent(context, CoreService.class);
                                AppLogger.log("core_service", "start core service");
                                context.startService(intent);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                AppLogger.log("core_service", ex);
                            }
                        }
                        helper.finishStart();
                    }
                }
            });
        }

    }

    public boolean isServiceRunning() {
        boolean isRunning = false;

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }

        List<ActivityManager.RunningServiceInfo> serviceList = FragmentUtils.getRunningServices(context);
        if (serviceList != null) {
            for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
                // Running means some entry has exactly this class name. Unlike the auto sign-in
                // check, there is no last-work-time test.
                if (serviceInfo.service.getClassName().equals(coreServiceClassName)) {
                    return true;
                }
            }
        }

        return isRunning;
    }

    /**
     * 尝试唤醒CoreService
     */
    public void wakeUpIfNeeded() {
        if (!AppServiceHolder.getInstance().isCoreServiceEnabled()) {
            AppLogger.log("core_service", "wakeUpService: FunctionOptionTool No OpenCoreService");
            return;
        }

        // startIfEnabled still needs the checker, a ticket and the saved flag, so this call may
        // start nothing.
        if (AttendanceSettings.isAttendanceLinked() && !isServiceRunning()) {
            AppLogger.log("core_service", "logic service call: core service not running, resumeCoreService");

            startIfEnabled();
        }
    }

}
