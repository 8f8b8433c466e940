/*
 * Receives Xiaomi push callbacks, logs them, and feeds their results into LockPushManager. Click
 * callbacks are acted on only while the app is in the foreground, and then only the
 * "custom_content" extra is forwarded to PushMessageHandler. Command results reset the request
 * counter and branch on the command name. A successful non-empty registration id is bound through
 * LockPushManager.registerPush, and failures raise its fail count. The other branches just cache
 * arguments in instance fields on success.
 */
package com.garsadex.pocket.moapush.service;

import android.content.Context;
import android.text.TextUtils;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.utils.AndroidUtils;
import com.xiaomi.mipush.sdk.d;
import com.xiaomi.mipush.sdk.e;

import java.util.List;
import java.util.Map;

/**
 * 小米推送，客户端消息接收器注册
 */
public class MiPushMessageReceiver extends com.xiaomi.mipush.sdk.PushMessageReceiver {
    /**
     * Set from the first command argument of a successful "register" result; it is the value
     * handed to LockPushManager.
     */
    private String regId;
    private String topic;
    private String alias;
    private String clickMessageId;
    private String acceptStartTime;
    private String acceptEndTime;

    /**
     * Shared tag for every log line this receiver writes.
     */
    private static String logTag = "lock_push";
    private static String emptyValue = "";

    /*
    透传消息
     */
    @Override
    public void a(Context context, e message) {
        super.a(context, message);
    }

    /*
    接收到新注册参数
     */
    @Override
    public void a(Context context, d commandMessage) {
        super.a(context, commandMessage);
    }

    /*
    通知被到达（用户在通知栏看到推送）
     */
    @Override
    public void b(Context context, e message) {
        AppLogger.log(logTag, "[onNotificationMessageArrived]消息到达了，message: " + message.toString());

        super.b(context, message);
    }

    /*
    通知被点击了
     */
    @Override
    public void c(Context context, e message) {
        try {
            // If the foreground check returns false the whole callback does nothing: no field is
            // updated and nothing is forwarded.
            if (AndroidUtils.isAppInForeground(MoaApplication.getInstance())) {
                if (message != null) {
                    AppLogger.log(logTag, "[onNotificationMessageClicked]点击了消息，message: " + message.toString());
                    clickMessageId = message.c();

                    // The e() value wins over d(): when both are non-empty only topic is updated
                    // and alias keeps its old value.
                    if (!TextUtils.isEmpty(message.e())) {
                        // topic模式
                        topic = message.e();
                    } else if (!TextUtils.isEmpty(message.d())) {
                        // 别名模式
                        alias = message.d();
                    }

                    // 获取点击推送消息内容，跳转页面
                    Map<String, String> data = message.i();
                    String localKey = "custom_content";
                    // Other map entries are ignored, and the custom content string is passed on
                    // unparsed to the PushMessageHandler singleton.
                    if (data.containsKey(localKey)) {
                        String customContentString = data.get(localKey);

                        PushMessageHandler.getInstance(context).handleCustomContent(customContentString);
                    }

                }
            }
        } catch(Exception | Error ex) {
            // Any Exception or Error thrown while handling the click, including from the handler,
            // is printed and swallowed, so it never escapes the receiver callback.
            ex.printStackTrace();
        }
    }

    /*
    命令结果回调，setAlias 的响应结果就是通过这里返回，其他结果也是在这里
     */
    @Override
    public void b(Context context, d commandMessage) {
        AppLogger.log(logTag, "[onCommandResult]小米回调成功, message: " + commandMessage.toString());

        // 小米接口请求成功，重置请求计数
        LockPushManager.getInstance().resetRequireCount();

        // Each argument is null when the list is missing or too short. For example, a one-element
        // list gives cmdArg1 = that element and cmdArg2 = null.
        String cmdArg1 = (commandMessage.b() != null && commandMessage.b().size() > 0) ? commandMessage.b().get(0) : null;
        String cmdArg2 = (commandMessage.b() != null && commandMessage.b().size() > 1) ? commandMessage.b().get(1) : null;

        // The branches below compare with equals on a literal, so a null command matches none of
        // them and only the counter reset above takes effect.
        String cmd = commandMessage.a();

        // 获取regId
        if ("register".equals(cmd)) {
            // Result code 0 is treated as success in every branch of this method.
            if (commandMessage.c() == 0) {
                AppLogger.log(logTag, "[onCommandResult]小米推送注册成功, regId: " + cmdArg1);

                regId = cmdArg1;
                // A zero result code with an empty id still counts as a failure and nothing is
                // bound.
                if (TextUtils.isEmpty(regId)) {
                    LockPushManager.getInstance().increaseFailCount();
                    AppLogger.log(logTag, "[onCommandResult]小米推送获取的regId是空!");

                } else {
                    LockPushManager.getInstance().resetFailCount();
                    LockPushManager.PushParams params = new LockPushManager.PushParams();
                    params.pushType = PushType.XIAOMI;
                    params.regId = regId;
                    AppLogger.log(logTag, "[onCommandResult]开始绑定");
                    LockPushManager.getInstance().registerPush(params);
                }

            } else {
                // Codes without a mapping below leave errorReason empty, so the log shows the
                // number alone.
                LockPushManager.getInstance().increaseFailCount();

                String errorReason = "";
                if (commandMessage.c() == 70000002) {
                    errorReason = "push连接的认证失败";
                } else if (commandMessage.c() == 70000004) {
                    errorReason = "push内部状态错误，遇到此类错误请联系开发人员";
                } else if (commandMessage.c() == 70000003) {
                    errorReason = "客户端的发给PUSH通道的消息格式不合法";
                } else if (commandMessage.c() == 70000001) {
                    errorReason = "表示由于网络原因导致的push连接失败";
                }
                AppLogger.log(logTag, "[onCommandResult]小米推送注册失败, 错误码: " + commandMessage.c() + "; 错误原因: " + errorReason);
            }

        } else if ("set-alias".equals(cmd)) {
            // For the alias, topic and accept-time commands, non-zero results are ignored
            // entirely, with no log and no fail count.
            if (commandMessage.c() == 0) {
                alias = cmdArg1;
            }
        } else if ("unset-alias".equals(cmd)) {
            if (commandMessage.c() == 0) {
                alias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(cmd)) {
            if (commandMessage.c() == 0) {
                topic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(cmd)) {
            if (commandMessage.c() == 0) {
                topic = cmdArg1;
            }
        } else if ("accept-time".equals(cmd)) {
            if (commandMessage.c() == 0) {
                acceptStartTime = cmdArg1;
                acceptEndTime = cmdArg2;
            }
        } else if ("registration".equalsIgnoreCase(cmd) && commandMessage.c() != 0) {
            AppLogger.log(logTag, "[onCommandResult]小米推送注册失败, 错误码: " + commandMessage.c() + "; 错误原因: 时间有误，注册https证书失败");
            LockPushManager.getInstance().increaseFailCount();
        }
    }
}
