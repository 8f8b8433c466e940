/*
 * Picks one of the Baidu, Xiaomi or Huawei push services for the device, then starts, resumes or
 * stops it and reports its binding to the app server. A single instance from getInstance holds the
 * chosen pushType, which is set in the constructor and again by every startPush call made while
 * push is enabled. Before each of those choices, resetPushType may rotate the stored type when too
 * many binds got no callback or failed. Those counters live in the "sp_lock_push" preferences,
 * while the last reported PushParams and the time of that report live in the app preferences.
 * registerPush compares against that cache to skip a repeat report within three days, sends the
 * report on a single background thread, and RegisterPushCallback then saves or clears the cache
 * based on the server reply.
 */
package com.garsadex.pocket.moapush.service;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.pushservice.PushConstants;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.huawei.android.pushagent.api.PushManager;
import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.appservice.AppServiceHolder;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.net.CommonResult;
import com.garsadex.pocket.connect.ConnectManager;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.login.handler.LoginFailHandler;
import com.garsadex.pocket.login.request.TicketVerifyRequest;
import com.garsadex.pocket.moapush.api.PushApi;
import com.garsadex.pocket.moapush.net.PushRegisterRequest;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.statistics.net.OprtProto;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.FragmentUtils;
import com.garsadex.pocket.utils.HuaweiDetector;
import com.garsadex.pocket.utils.StringValidator;
import com.garsadex.pocket.utils.prefs.SharePreferenceUtil;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 锁屏推送管理器：根据机型选择百度、小米或华为推送，控制推送行为是通过这类来完成的
 */
public class LockPushManager {

    /**
     * 上次与服务端绑定上报间隔3天
     */
    private final static long REGISTER_INTERVAL = 1000 * 60 * 60 * 24 * 3;

    /**
     * The application context passed in by getInstance, used for the push SDK calls and for string
     * resources.
     */
    private Context context;

    /**
     * Created lazily by the synchronized getInstance, so there is only one manager per process.
     */
    private static LockPushManager instance;

    /**
     * Static single-thread executor, so ticket checks and register requests run one after another
     * and never on the caller's thread.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Set only on HONEYCOMB and above and null below that, which is why every counter method
     * checks for null and intelligentSwitch does nothing there.
     */
    private SharePreferenceUtil prefs;

    /**
     * The service now in use; start, resume, stop and the fail-count report all branch on it.
     */
    private PushType pushType;

    /**
     * 保存绑定时推送对应的参数，用于区分当前不同账户的request与目前缓存的参数是否
     * 一致，若不一致才进行上报与重写
     */
    public static class PushParams {
        /**
         * Gson uses this no-arg constructor when it reads cached JSON, so the login ids come from
         * the current user first and are then replaced by any values found in the JSON.
         */
        public PushParams() {
            // The current user id is turned into a string and parsed back into loginSId.
            String sId = String.valueOf(MoaApplication.getInstance().getCurrentUserId());
            if (!TextUtils.isEmpty(sId)) {
                loginSId = Long.valueOf(sId);
            }

            // The company id is copied only when it is positive; otherwise loginDid stays 0.
            long dId = MoaApplication.getInstance().getCompanyId();
            if (dId > 0) {
                loginDid = dId;
            }
        }

        /**
         * Sets the account ids plus the three Baidu values; regId, huaweiToken and pushType stay
         * null, and pushType must be set before registerPush, whose switch needs a non-null value.
         */
        public PushParams(String appId, String channelId, String userId) {
            String sId = String.valueOf(MoaApplication.getInstance().getCurrentUserId());
            if (!TextUtils.isEmpty(sId)) {
                loginSId = Long.valueOf(sId);
            }

            long dId = MoaApplication.getInstance().getCompanyId();
            if (dId > 0) {
                loginDid = dId;
            }

            this.appId = appId;
            this.userId = userId;
            this.channelId = channelId;
        }

        /**
         * These keys name the fields in the JSON cached under userChannelKey, so changing them
         * stops old caches from matching and forces a fresh report.
         */
        @SerializedName("loginSId")
        long loginSId;
        @SerializedName("loginDid")
        long loginDid;

        // 百度特有字段
        @SerializedName("appId")
        String appId;
        @SerializedName("channelId")
        String channelId;
        @SerializedName("userId")
        String userId;

        // 小米特有字段
        @SerializedName("regId")
        String regId;

        // 华为特有字段
        @SerializedName("huaweiToken")
        String huaweiToken;

        /**
         * Decides which id fields registerPush copies into the request.
         */
        @SerializedName("pushType")
        PushType pushType;

        /**
         * registerPush uses this check to skip a repeat report; for example, the same user and
         * company with a new huaweiToken compares unequal and is reported again.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PushParams that = (PushParams) o;

            if (pushType != that.pushType) return false;
            if (loginDid != that.loginDid) return false;
            if (loginSId != that.loginSId) return false;
            if (appId != null ? !appId.equals(that.appId) : that.appId != null) return false;
            if (userId != null ? !userId.equals(that.userId) : that.userId != null) return false;
            if (channelId != null ? !channelId.equals(that.channelId) : that.channelId != null)
                return false;
            if (huaweiToken != null ? !huaweiToken.equals(that.huaweiToken) : that.huaweiToken != null) {
                return false;
            }
            if (regId != null ? !regId.equals(that.regId) : that.regId != null) return false;

            return true;
        }

        /**
         * Combines every field except pushType with the usual multiply-by-31 scheme, so objects
         * that are equal by equals still hash alike.
         */
        @Override
        public int hashCode() {
            int result = (int) (loginSId ^ (loginSId >>> 32));
            result = 31 * result + (int) (loginDid ^ (loginDid >>> 32));
            result = 31 * result + (appId != null ? appId.hashCode() : 0);
            result = 31 * result + (userId != null ? userId.hashCode() : 0);
            result = 31 * result + (channelId != null ? channelId.hashCode() : 0);
            result = 31 * result + (regId != null ? regId.hashCode() : 0);
            result = 31 * result + (huaweiToken != null ? huaweiToken.hashCode() : 0);

            return result;
        }
    }

    /**
     * App-preferences key that holds the JSON of the last PushParams the server accepted.
     */
    private final String userChannelKey = "userId_channelId";
    /**
     * App-preferences key for the server time in ms of that report; it is written with
     * userChannelKey in savePushParams and removed with it in removePushParams.
     */
    private final String lastRegisterTimeKey = "push_last_regist_time";

    /**
     * Opens the counter preferences with MODE_MULTI_PROCESS so that writes from other processes
     * are re-read.
     */
    private LockPushManager(Context cxt) {
        context = cxt;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            prefs = new SharePreferenceUtil(context, "sp_lock_push", Context.MODE_MULTI_PROCESS);
        }

        // Makes the first choice of service, and it may already rotate the stored type here.
        resetPushType();
    }

    /**
     * 重置推送类型，合理的机型对应合理的推送服务；返回是否进行了自动切换
     */
    private boolean resetPushType() {
        boolean isOpenPush = false;
        // A type stored in AppServiceHolder wins; only without one does the device decide: XIAOMI
        // when com.xiaomi.mipush.sdk.c.a(context) is true, HUAWEI when HuaweiDetector matches,
        // otherwise BAIDU.
        if (AppServiceHolder.getInstance().getPushType() == PushType.XIAOMI) {
            pushType = PushType.XIAOMI;
        } else if (AppServiceHolder.getInstance().getPushType() == PushType.HUAWEI) {
            pushType = PushType.HUAWEI;
            // 初始化，华为推送关闭基于地理位置消息推送
            PushManager.enableFeature(context, PushManager.PushFeature.LOCATION_BASED_MESSAGE, false);
        } else if (AppServiceHolder.getInstance().getPushType() == PushType.BAIDU) {
            pushType = PushType.BAIDU;
        } else if (com.xiaomi.mipush.sdk.c.a(context)) {
            pushType = PushType.XIAOMI;
        } else if (HuaweiDetector.isHuawei()) {
            pushType = PushType.HUAWEI;
            // 初始化，华为推送关闭基于地理位置消息推送
            PushManager.enableFeature(context, PushManager.PushFeature.LOCATION_BASED_MESSAGE, false);
        } else {
            pushType = PushType.BAIDU;
        }

        AppLogger.log("lock_push", "进行推送类型重置， 推送类型是：" + pushType);
        // isOpenPush stays false, so the result is exactly intelligentSwitch's. A rotation writes
        // only AppServiceHolder and not pushType, so startPush returns false this time and the
        // next resetPushType picks the new type.
        return intelligentSwitch() ? true : isOpenPush;
    }

    /**
     * 根据无回调次数和绑定失败次数自动切换推送服务
     */
    private boolean intelligentSwitch() {
        boolean isNeedReset = false;
        // Runs only on devices where neither c.a(context) nor HuaweiDetector holds, and only when
        // prefs exists.
        if (canIntelligentSwitch() && null != prefs) {

            int bindRequireCount = prefs.getIntOrDefault("count_of_bind_require", 0);
            int bindFailCount = prefs.getIntOrDefault("count_of_bind_fail", 0);

            AppLogger.log("lock_push", "[intelligentSwitch]无回调次数：" + bindRequireCount + "； 绑定失败次数： " + bindFailCount);

            // 无回调大于5次，绑定失败次数大于10次，则自动切换为另一类型服务
            if (bindRequireCount > 5 || bindFailCount > 10) {
                // 现在是百度
                if (AppServiceHolder.getInstance().getPushType() == PushType.DEFAULT || AppServiceHolder.getInstance().getPushType() == PushType.BAIDU) {
                    AppServiceHolder.getInstance().setPushType(PushType.XIAOMI);
                    AppLogger.log("lock_push", "从百度切换成小米推送");
                } else if (AppServiceHolder.getInstance().getPushType() == PushType.XIAOMI) {
                    AppServiceHolder.getInstance().setPushType(PushType.HUAWEI);
                    AppLogger.log("lock_push", "从小米切换成华为推送");
                } else if (AppServiceHolder.getInstance().getPushType() == PushType.HUAWEI) {
                    AppServiceHolder.getInstance().setPushType(PushType.BAIDU);
                    AppLogger.log("lock_push", "从华为切换成百度推送");
                }

                AppLogger.log("lock_push", "重置了请求次数和失败次数");
                // Both counters restart at 0 so the new service gets its own full allowance before
                // the next rotation.
                resetRequireCount();
                resetFailCount();
                isNeedReset = true;
            }
        }

        return isNeedReset;
    }

    /**
     * Devices matched by c.a(context) or HuaweiDetector keep their native service and never
     * rotate.
     */
    private boolean canIntelligentSwitch() {
        return !com.xiaomi.mipush.sdk.c.a(context) && !HuaweiDetector.isHuawei();
    }

    /**
     * 增加每次注册方法调用时的次数
     */
    public void increaseRequireCount() {
        // Counts register attempts made by startPush and resumeWork until resetRequireCount clears
        // the count; intelligentSwitch treats more than 5 as too many calls without a callback.
        if (null != prefs) {
            int bindRequireCount = prefs.getIntOrDefault("count_of_bind_require", 0);
            // The pre-increment stores the new value, so 0 becomes 1.
            prefs.saveInt("count_of_bind_require", ++bindRequireCount);

            AppLogger.log("lock_push", "[increaseRequireCount]增加请求次数:" + prefs.getIntOrDefault("count_of_bind_require", 0));
        }


    }

    /**
     * 增加每次绑定失败的次数
     */
    public void increaseFailCount() {
        // Counts failed binds; intelligentSwitch rotates after more than 10.
        if (null != prefs) {
            int bindFailCount = prefs.getIntOrDefault("count_of_bind_fail", 0);
            prefs.saveInt("count_of_bind_fail", ++bindFailCount);

            AppLogger.log("lock_push", "[increaseFailCount]增加失败次数:" + prefs.getIntOrDefault("count_of_bind_fail", 0));
        }

        // Sends a report only when the network is up, using the string for the current pushType; a
        // DEFAULT type sends nothing.
        if (NetChangeReciver.isNetworkAvailable()) {
            if (pushType == PushType.BAIDU) {
                OprtProto proto = new OprtProto();
                proto.reportWebpage(context.getString(R.string.call_lock_push_baidu_bind_failed));
            } else if (pushType == PushType.XIAOMI) {
                OprtProto proto = new OprtProto();
                proto.reportWebpage(context.getString(R.string.call_lock_push_xiaomi_bind_failed));
            } else if (pushType == PushType.HUAWEI) {
                OprtProto proto = new OprtProto();
                proto.reportWebpage(context.getString(R.string.call_lock_push_huawei_bind_failed));
            }
        }
    }

    /**
     * 重置请求次数
     */
    public void resetRequireCount() {
        // Writes 0, and the next increaseRequireCount stores 1.
        if (null != prefs) {
            prefs.saveInt("count_of_bind_require", 0);

            AppLogger.log("lock_push", "[resetRequireCount]请求次数被清空:" + prefs.getIntOrDefault("count_of_bind_require", 0));
        }

    }

    /**
     * 重置绑定失败次数
     */
    public void resetFailCount() {
        // Writes 0 for the fail count in the shared counter file.
        if (null != prefs) {
            prefs.saveInt("count_of_bind_fail", 0);

            AppLogger.log("lock_push", "[resetFailCount]失败次数被清空:" + prefs.getIntOrDefault("count_of_bind_fail", 0));
        }

    }

    /**
     * 获取单例推送管理器
     */
    public static synchronized LockPushManager getInstance() {
        // The first call builds the manager from the application instance, and the method's lock
        // keeps it to one.
        if (null == instance) {
            instance = new LockPushManager(MoaApplication.getInstance());
        }
        return instance;
    }

    public synchronized void dispatchPush() {
        switch (pushType) {
            default:

                break;
        }

    }

    /**
     * 开启推送服务，并记录推送已开启
     */
    public synchronized boolean startPush() {
        // When push is disabled nothing happens and true is returned.
        boolean res = true;
        if (AppServiceHolder.getInstance().isPushEnabled()) {
            // 推送类型被自动切换时不开启
            if (resetPushType()) return false;

            AppLogger.log("lock_push", "[startPush]调用了开启服务方法");
            try {
                // The count goes up before the SDK call, so an attempt that throws still counts.
                increaseRequireCount();

                switch (pushType) {
                    case XIAOMI:
                        XiaomiPushManager.getInstance().registerPush();
                        break;

                    case HUAWEI:
                        PushManager.requestToken(context);
                        break;

                    default:
                        // Covers BAIDU and any other type, using the "api_key" value from the
                        // manifest metadata.
                        com.baidu.android.pushservice.PushManager.startWork(context, PushConstants.LOGIN_TYPE_API_KEY, AndroidUtils.getMetaDataString(context, "api_key"));
                        break;
                }

            } catch (Exception | Error e) {
                // Error is caught as well as Exception, so an SDK failure is logged and turned
                // into false instead of reaching the caller.
                AppLogger.log("lock_push", "[startPush]调用异常" + Log.getStackTraceString(e));
                res = false;
            }

            // The flag is saved as true even when the SDK call threw.
            MoaApplication.getInstance().getPreferences().saveBoolean("is_open_push", true);
        }

        return res;
    }

    /**
     * 恢复推送服务，本地没有缓存的推送参数时重新开启
     */
    public synchronized boolean resumeWork() {
        // As in startPush, a disabled push setting returns true with no action.
        boolean res = true;
        if (AppServiceHolder.getInstance().isPushEnabled()) {
            AppLogger.log("lock_push", "[resumeWork]调用重启服务方法");

            // Without a cached report there is nothing to resume, so a full startPush runs,
            // including the type check.
            if (null == getSavedPushParams()) {
                AppLogger.log("lock_push", "[resumeWork]本地缓存为空，进行重新注册");
                res = startPush();

            } else {
                // With a cache, Xiaomi and Huawei simply register or request a token again, while
                // Baidu is either restarted or resumed.
                switch (pushType) {
                    case XIAOMI:
                        increaseRequireCount();
                        XiaomiPushManager.getInstance().registerPush();

                        break;

                    case HUAWEI:
                        increaseRequireCount();
                        PushManager.requestToken(context);

                        break;

                    case BAIDU:
                        // The Baidu service is not among the running services, so it is started
                        // fresh.
                        if (!isPushServiceRunning()) {
                            AppLogger.log("lock_push", "[resumeWork]推送服务没有运行，重新开启");
                            return startPush();
                        }

                        try {
                            com.baidu.android.pushservice.PushManager.resumeWork(context);
                            // A successful Baidu resume returns true here and skips the flag write
                            // below.
                            return res;
                        } catch (Error e) {
                            AppLogger.log("lock_push", "[resumeWork]重启错误" + Log.getStackTraceString(e));
                            return false;
                        } catch (Exception e) {
                            AppLogger.log("lock_push", "[resumeWork]重启异常" + Log.getStackTraceString(e));
                            return false;
                        }

                    default:

                        break;
                }

                // Reached only by the XIAOMI, HUAWEI and other cases, since BAIDU always returns
                // earlier.
                MoaApplication.getInstance().getPreferences().saveBoolean("is_open_push", true);
                res = false;
            }
        }

        return res;
    }

    /**
     * 停止推送服务，并清除本地缓存的推送参数
     */
    public synchronized void stopPush() {
        // Runs even when push is disabled, and in every case it ends by clearing the cache and the
        // open flag.
        AppLogger.log("lock_push", "[stopPush]调用了停止服务方法");
        switch (pushType) {
            case XIAOMI:
                XiaomiPushManager.getInstance().unregisterPush();

                break;

            case BAIDU:
                try {
                    // 服务没有运行时先开启再停止
                    if (LockPushManager.getInstance().isPushServiceRunning()) {
                        com.baidu.android.pushservice.PushManager.stopWork(context);
                    } else {
                        // startPush may return early when push is disabled or the type was just
                        // switched, and stopWork is still called after it.
                        startPush();
                        com.baidu.android.pushservice.PushManager.stopWork(context);
                    }
                } catch (Error e) {
                    AppLogger.log("lock_push", "[stopPush]停止服务错误" + Log.getStackTraceString(e));
                } catch (Exception e) {
                    AppLogger.log("lock_push", "[stopPush]停止服务异常" + Log.getStackTraceString(e));
                }

                break;

            default:

                break;
        }

        // Stops the app-side handler after the SDK call, then drops the cache so the next start
        // reports again.
        stopPushService();

        LockPushManager.getInstance().removePushParams();
        MoaApplication.getInstance().getPreferences().saveBoolean("is_open_push", false);
    }

    /**
     * 关闭推送服务
     */
    public void stopPushService() {
        // Baidu and Huawei both stop the service of the shared PushMessageHandler.
        switch (pushType) {
            case BAIDU:
                PushMessageHandler.getInstance(MoaApplication.getInstance()).stopService();
                break;

            case XIAOMI:
                XiaomiPushManager.getInstance().resumePush();
                break;

            case HUAWEI:
                PushMessageHandler.getInstance(MoaApplication.getInstance()).stopService();
                break;

            default:

                break;
        }
    }

    /**
     * 绑定上报至服务端
     */
    public synchronized void registerPush(PushParams params) {
        // Copies only the ids that belong to params.pushType into the request.
        PushRegisterRequest request = new PushRegisterRequest();
        request.pushType = params.pushType;
        switch (params.pushType) {
            case XIAOMI:
                request.regId = params.regId;
                break;

            case HUAWEI:
                request.huaweiToken = params.huaweiToken;
                break;

            // 默认为百度推送配置
            default:
                PushRegisterRequest.PushRegisterAccount account = new PushRegisterRequest.PushRegisterAccount();
                account.userId = params.userId;

                // channelId is sent only when it is a non-empty numeric string; for example
                // "12345" becomes 12345L, while "abc" leaves it unset.
                if (!TextUtils.isEmpty(params.channelId) && StringValidator.isNumeric(params.channelId)) {
                    account.channelId = Long.valueOf(params.channelId);
                }

                request.account = account;
                break;
        }

        // For example, a report one day earlier gives 86,400,000 ms, which is below 259,200,000
        // ms, so params equal to the cache are skipped; after three days the report always goes
        // out.
        if (ServerClock.getServerTime() - getLastPushRegisterTime() < REGISTER_INTERVAL) {
            if (null != getSavedPushParams() && params.equals(getSavedPushParams())) {
                // 校验通过就不用上报了
                AppLogger.log("lock_push", "Token本地校验结果为相同，忽略本次绑定上报。");
                return;
            }
        } else {
            AppLogger.log("lock_push", "距离上次绑定上报超过3天，准许直接上报..."
                    + "ServerTime=" + DateUtils.formatTime(ServerClock.getServerTime())
                    + ",Last=" + DateUtils.formatTime(getLastPushRegisterTime()));
        }

        // 内存中没有ticket时先校验一下ticket
        final RegisterPushCallback callback = new RegisterPushCallback(params);
        // The network work leaves the caller's lock and thread, so the request and callback are
        // captured by the task.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                long currUid = MoaApplication.getInstance().getCurrentUserId();
                // With no ticket in memory, the stored ticket is verified before registering.
                if (!ConnectManager.getInstance().hasMemoryTicket()) {
                    AppLogger.log("lock_push", "memory ticket is null, should verify");
                    byte[] tickets = ServerClock.getTicket();

                    // Without a stored ticket the attempt is only logged, so nothing is registered
                    // this time and the cache is left as it is.
                    if (tickets == null) {
                        AppLogger.log("lock_push", "ApplicationUtils.getTickets() is null");
                    } else {
                        // 二次验证ticket
                        TicketVerifyRequest verifyRequest = new TicketVerifyRequest();
                        // Verifies as the current user; on failure the cache is cleared so the
                        // next call reports again and LoginFailHandler handles the error, and on
                        // success the register call goes out.
                        verifyRequest.verify(currUid, tickets, false, new ResultCallback() {
                            @Override
                            public <T> void onResult(CallbackResult<T> cr) {
                                if (cr.isError) {
                                    AppLogger.log("lock_push", "verifyTicket fail");
                                    // 这时候直接删除，下次重新绑定一次
                                    LockPushManager.getInstance().removePushParams();

                                    new LoginFailHandler().handle(true, cr);
                                } else {
                                    AppLogger.log("lock_push", "verifyTicket success, begin register");
                                    PushApi.register(request, callback);
                                }
                            }
                        });
                    }

                } else {
                    AppLogger.log("lock_push", "memory ticket is not null, begin register");
                    PushApi.register(request, callback);
                }
            }
        });
    }

    /**
     * 判定目前设备的推送服务是否是开着的
     */
    public synchronized boolean isPushServiceRunning() {
        // Only BAIDU is checked; every other type returns false.
        boolean isRunning = false;

        switch (pushType) {
            case BAIDU:
                ActivityManager manager = (ActivityManager) MoaApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
                // The ActivityManager is only checked for null here; the service list itself comes
                // from FragmentUtils.
                if (null == manager) {
                    return isRunning;
                }

                List<ActivityManager.RunningServiceInfo> infoList = FragmentUtils.getRunningServices(context);
                if (null == infoList) {
                    return isRunning;
                }

                for (ActivityManager.RunningServiceInfo info : infoList) {
                    // A match on the Baidu push service class name means the service is running.
                    if ("com.baidu.android.pushservice.PushService".equals(info.service.getClassName())) {
                        isRunning = true;
                        break;
                    }
                }

                break;

            default:
                break;
        }

        return isRunning;
    }

    /**
     * 将当前的绑定数据存放到本地
     */
    public synchronized void savePushParams(PushParams params) {
        // Stores the accepted params and the current server time together, and registerPush
        // compares against both.
        SharePreferenceUtil prefs = MoaApplication.getInstance().getPreferences();
        prefs.saveString(userChannelKey, new Gson().toJson(params));
        prefs.saveLong(lastRegisterTimeKey, ServerClock.getServerTime());
    }

    /**
     * 把这次缓存的参数去掉
     */
    public synchronized void removePushParams() {
        // Removes both keys, so the next registerPush cannot match and reports again.
        SharePreferenceUtil prefs = MoaApplication.getInstance().getPreferences();
        prefs.remove(userChannelKey);
        prefs.remove(lastRegisterTimeKey);
        AppLogger.log("lock_push", "清除本地缓存的推送配置信息，removePushParams()");
    }

    /**
     * 获取上次绑定上报的时间
     */
    public synchronized long getLastPushRegisterTime() {
        // On any read exception the result is 0, so registerPush treats the last report as older
        // than three days.
        long lastRegisterTime = 0;
        try {
            lastRegisterTime = MoaApplication.getInstance().getPreferences()
                    .getLong(lastRegisterTimeKey);
        } catch (Exception e) {
            AppLogger.log("lock_push", "getLastPushRegisterTime(), exception=" + Log.getStackTraceString(e));
        }

        return lastRegisterTime;
    }

    /**
     * 获取本地缓存的参数
     */
    public synchronized PushParams getSavedPushParams() {
        // A failed parse is logged and gives null, which makes resumeWork do a full startPush.
        PushParams res = null;
        try {
            String json = MoaApplication.getInstance().getPreferences().getString(userChannelKey);
            res = new Gson().fromJson(json, PushParams.class);
        } catch (Exception e) {
            AppLogger.log("lock_push", "getSavedPushParams(), exception=" + Log.getStackTraceString(e));
        }

        return res;
    }

    /**
     * 上报时的回调函数
     */
    public static class RegisterPushCallback implements ResultCallback {
        /**
         * The params that were sent, kept so that they can be cached if the server accepts them.
         */
        PushParams params;

        public RegisterPushCallback(PushParams params) {
            this.params = params;
        }

        @Override
        public <T> void onResult(CallbackResult<T> cr) {
            if (cr.isError) {
                AppLogger.log("lock_push", "[RegisterPushCallback]与服务端绑定失败，错误码： " + cr.errorCode);
                // Only negative error codes clear the cache; zero or positive codes leave any
                // earlier cache in place.
                if (cr.errorCode < 0) {
                    LockPushManager.getInstance().removePushParams();
                    AppLogger.log("lock_push", "[RegisterPushCallback]服务端错误，进行注册缓存移除");
                }
            } else {
                CommonResult result = (CommonResult) cr.data;

                if (null != result) {
                    // Only a result of 1 caches the params; any other value, or a null result,
                    // clears the cache so the next call reports again.
                    if (result.result == 1) {
                        LockPushManager.getInstance().savePushParams(params);
                        AppLogger.log("lock_push", "[RegisterPushCallback]与服务端绑定成功！");

                    } else {
                        LockPushManager.getInstance().removePushParams();
                        AppLogger.log("lock_push", "[RegisterPushCallback]与服务端绑定失败！！！CommonResult.result=" + result.result);
                    }

                } else {
                    LockPushManager.getInstance().removePushParams();
                    AppLogger.log("lock_push", "[RegisterPushCallback]服务端回调成功！！！CommonResult为空");
                }
            }

        }
    }
}
