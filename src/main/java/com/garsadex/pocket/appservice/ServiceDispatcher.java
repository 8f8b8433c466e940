/*
 * Routes start, stop, pause and resume requests for each ServiceAction to the matching manager,
 * running each request on a new thread. A session exists when ServerClock holds a ticket. Starting
 * or resuming lock push or auto sign-in requires a session, while stop, pause and the maintenance
 * start do not. Auto sign-in start and resume also require canAutoSignIn, and each resumable
 * action has its own RateLimiter instance.
 */
package com.garsadex.pocket.appservice;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.appservice.maintain.MaintainManager;
import com.garsadex.pocket.download.service.DownloadManager;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.moapush.service.LockPushManager;
import com.garsadex.pocket.utils.RateLimiter;

import java.util.concurrent.Callable;

/**
 * 服务控制类
 * <p/>
 */
public class ServiceDispatcher {

    private static RateLimiter lockPushLimiter = new RateLimiter(40000L);
    private static RateLimiter autoSignInLimiter = new RateLimiter(40000L);

    /**
     * 启动服务
     *
     * @param action 服务响应动作
     */

    public static void start(final ServiceAction action) {
        // Every call spawns a fresh thread, and these threads are not ordered against each other,
        // so a stop issued right after a start may run first.
        new Thread(new Runnable() {
            @Override
            public void run() {
                switch (action) {
                    case LOCK_PUSH:
                        if (hasSession()) {
                            LockPushManager.getInstance().startPush();
                        }
                        break;
                    case AUTO_SIGN_IN:
                        if (hasSession()) {
                            if (AutoSignInController.canAutoSignIn()) {
                                AutoSignInController.getInstance().start(ServiceAction.AUTO_SIGN_IN);
                            } else {
                                AppLogger.log("auto_sign_in", "没有开启自动签到开关或者没有关联考勤 startService");
                            }
                        }
                        break;
                    // Maintenance starts without a session check. DOWNLOAD has no start case here.
                    case MAINTAIN:
                        MaintainManager.getInstance().start();
                        break;
                    default:
                        break;

                }
            }
        }).start();

    }

    /**
     * 停止服务
     *
     * @param action 服务响应动作
     */

    public static void stop(final ServiceAction action) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                switch (action) {
                    case LOCK_PUSH:
                        LockPushManager.getInstance().stopPush();
                        break;
                    case AUTO_SIGN_IN:
                        AutoSignInController.getInstance().stop(ServiceAction.AUTO_SIGN_IN);
                        break;
                    case MAINTAIN:
                        MaintainManager.getInstance().stop();
                        break;
                    // DOWNLOAD can only be stopped, not started, through this class.
                    case DOWNLOAD:
                        DownloadManager.getInstance(MoaApplication.getInstance()).stop();
                        break;
                    default:
                        break;
                }
            }
        }).start();
    }

    public static void pause(final ServiceAction action) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                switch (action) {
                    case AUTO_SIGN_IN:
                        AutoSignInController.getInstance().pause(ServiceAction.AUTO_SIGN_IN);
                        break;
                    default:
                        break;
                }
            }
        }).start();
    }

    /**
     * 恢复服务：限制调用频率，如果服务没有运行，尝试启动服务
     */

    public static void resume(final ServiceAction action) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                switch (action) {
                    case LOCK_PUSH:
                        lockPushLimiter.throttle(new Callable() {

                            @Override
                            public Object call() throws Exception {
                                if (hasSession()) {
                                    // The LOCK_PUSH resume goes through AutoSignInController,
                                    // which hands it to LockPushManager.resumeWork without the
                                    // running and switch checks used for auto sign-in.
                                    AutoSignInController.getInstance().resume(ServiceAction.LOCK_PUSH);
                                }
                                return null;
                            }
                        }, null);
                        break;

                    case AUTO_SIGN_IN:

                        // The session and canAutoSignIn checks sit inside the callable, so they
                        // are evaluated only when the limiter runs it.
                        autoSignInLimiter.throttle(new Callable() {

                            @Override
                            public Object call() throws Exception {
                                if (hasSession()) {
                                    if (AutoSignInController.canAutoSignIn()) {
                                        AutoSignInController.getInstance().resume(ServiceAction.AUTO_SIGN_IN);
                                    } else {
                                        AppLogger.log("auto_sign_in", "没有开启自动签到开关或者没有关联考勤 resumeService");
                                    }
                                }
                                return null;
                            }
                        }, null);
                        break;

                    default:
                        break;
                }
            }
        }).start();
    }

    /**
     * 是否有会话凭证（Ticket）
     */

    private static boolean hasSession() {
        // The session test used by start and resume.
        return ServerClock.getTicket() != null;
    }
}
