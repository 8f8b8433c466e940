package com.garsadex.pocket.moapush.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.appservice.ServiceAction;
import com.garsadex.pocket.appservice.ServiceDispatcher;
import com.garsadex.pocket.log.AppLogger;

import java.util.List;

/**
 * 百度推送消息监听广播
 */
public class PushMessageReceiver extends com.baidu.android.pushservice.PushMessageReceiver {

    /**
     * Assigned in onBind from that callback's context and used there to open the verify screen.
     */
    Context context;

    /**
     * 调用PushManager.startWork后，sdk将对push
     * server发起绑定请求，这个过程是异步的。绑定请求的结果通过onBind返回。 如果您需要用单播推送，需要把这里获取的channel
     * id和user id上传到应用server中，再调用server接口用channel id和user id给单个手机或者用户推送。
     * 
     * @param context  BroadcastReceiver的执行Context
     * @param errorCode 绑定接口返回值，0 - 成功
     * @param appid  应用id。errorCode非0时为null
     * @param userId  应用user id。errorCode非0时为null
     * @param channelId 应用channel id。errorCode非0时为null
     * @param requestId 向服务端发起的请求id。在追查问题时有用；
     */
    @Override
    public void onBind(Context context, int errorCode, String appid,
            String userId, String channelId, String requestId) {

        Log.d("lock_push", "[onBind]百度推送注册结果， " + "errorCode=" + errorCode + " appid=" + appid
                + " userId=" + userId + " channelId=" + channelId + " requestId=" + requestId);

        // 百度接口已回调，重置请求计数
        LockPushManager.getInstance().resetRequireCount();

        this.context = context;

        // Success needs a zero code and all three ids non-empty. A zero code with any empty id
        // takes the failure path.
        if (errorCode == 0 && !TextUtils.isEmpty(appid) && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(channelId)) {
            LockPushManager.getInstance().resetFailCount();
            AppLogger.log("lock_push", "appid: " + appid + "; userid: " + userId
                    + "; channelid: " + channelId);
            
            // The constructor takes appid, channelId, userId, which is not the order the callback
            // passes them.
            LockPushManager.PushParams pushParams = new LockPushManager.PushParams(appid, channelId, userId);
            pushParams.pushType = PushType.BAIDU;
            // 注册到服务器
            AppLogger.log("lock_push", "开始绑定");
            LockPushManager.getInstance().registerPush(pushParams);
        } else {
            // On every failure, whatever the code, the server-side params are removed and the lock
            // push service is stopped.
            LockPushManager.getInstance().increaseFailCount();
            AppLogger.log("lock_push", "注册失败, 错误码: " + errorCode);

            // 重置服务端推送参数
            LockPushManager.getInstance().removePushParams();

            // 错误码为30607时跳转到认证界面
            if (errorCode == 30607) {
                // Only this error code opens the verify screen. this.context was set earlier in
                // this same call.
                IntentLauncher.VerifyNavigator.openVerify(this.context, false);
            }

            // 停止推送服务
            ServiceDispatcher.stop(ServiceAction.LOCK_PUSH);
        }
    }

    /**
     * 接收透传消息的函数。
     * 
     * @param context 上下文
     * @param message 推送的消息
     * @param customContentString 自定义内容,为空或者json字符串
     */
    @Override
    public void onMessage(Context context, String message,
            String customContentString) {
        // Only the message body goes to the handler. customContentString is not used.
        AppLogger.log("lock_push", "百度推送[onMessage.message]" + message.toString());

        PushMessageHandler.getInstance(context).handleMessage(message);
    }

    /**
     * 接收通知点击的函数。
     * 
     * @param context 上下文
     * @param title 推送的通知的标题
     * @param description 推送的通知的描述
     * @param customContentString 自定义内容，为空或者json字符串
     */
    @Override
    public void onNotificationClicked(Context context, String title,
            String description, String customContentString) {
        String notifyString = "百度推送：[onNotificationClicked]" + "点击了消息， " + "标题=\""
                + title + "\" " + "内容=\"" + description + "\" " + "自定义content="
                + customContentString;
        // The click is only logged. Unlike the Xiaomi receiver, no page is opened from here.
        AppLogger.log("lock_push", notifyString);
    }

    /**
     * 接收通知到达的函数。
     * 
     * @param context 上下文
     * @param title 推送的通知的标题
     * @param description 推送的通知的描述
     * @param customContentString 自定义内容，为空或者json字符串
     */
    @Override
    public void onNotificationArrived(Context context, String title,
            String description, String customContentString) {
        String notifyString = "百度通知到达 title=" + title + "; description=" + description
                + "; customContentString=" + customContentString;
        // Arrival is only logged. No state changes.
        AppLogger.log("lock_push", "[onNotificationArrived]" + notifyString);
    }

    /**
     * setTags() 的回调函数。
     * 
     * @param context 上下文
     * @param errorCode 错误码。0表示某些tag已经设置成功；非0表示所有tag的设置均失败。
     * @param sucessTags 设置成功的tag
     * @param failTags 设置失败的tag
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onSetTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId) {
    }

    /**
     * delTags() 的回调函数。
     * 
     * @param context 上下文
     * @param errorCode 错误码。0表示某些tag已经删除成功；非0表示所有tag均删除失败。
     * @param sucessTags 成功删除的tag
     * @param failTags 删除失败的tag
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onDelTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId) {
    }

    /**
     * listTags() 的回调函数。
     * 
     * @param context 上下文
     * @param errorCode 错误码。0表示列举tag成功；非0表示失败。
     * @param tags 当前应用设置的所有tag。
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
            String requestId) {
    }

    /**
     * unbind() 的回调函数。
     * 
     * @param context 上下文
     * @param errorCode 错误码。0表示解绑成功；非0表示失败。
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        // Logged whatever errorCode is. Nothing else happens on unbind.
        AppLogger.log("lock_push", "[onUnbind]解除注册成功: + " + errorCode + ", " + requestId);
    }
}
