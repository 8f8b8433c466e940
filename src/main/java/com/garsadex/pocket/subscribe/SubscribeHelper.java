/*
 * Static entry points for opening a subscription by id. Ids 1 and 2 go to ComRecordNewsActivity;
 * other ids are mapped to their public account contact and opened as a chat. Subscribing goes
 * through SubscribeService, and on success the subscription is opened on the UI thread. The detail
 * page is reached through subscribe or subscribeToContact.
 */
package com.garsadex.pocket.subscribe;

import android.app.Activity;
import android.content.Intent;
import com.garsadex.pocket.IM.ChatLauncher;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.subscribe.model.SubscribeAccountHelper;
import com.garsadex.pocket.subscribe.model.SubscribeService;

/**
 * 打开订阅号: 订阅号的消息在其对应的公共账号会话里显示, 打开订阅号即打开该会话.
 */
public class SubscribeHelper {

    private static final String TAG = "SubscribeHelper";

    /** 沟通助手(同事的跟进动态) */
    public static void openCommunicationAssistant(Activity activity) {
        openSubscribeAccount(activity, 3);
    }

    public static void openSystemNotice(Activity activity) {
        // Id 1 is one of the two ids that openSubscribeAccount sends to ComRecordNewsActivity
        // rather than to a chat.
        openSubscribeAccount(activity, 1);
    }

    public static void openAppNotice(Activity activity) {
        openSubscribeAccount(activity, 2);
    }

    public static void openWorkReport(Activity activity) {
        openSubscribeAccount(activity, 5);
    }

    public static void openTask(Activity activity) {
        openSubscribeAccount(activity, 7);
    }

    public static void openRevisit(Activity activity) {
        openSubscribeAccount(activity, 10);
    }

    /**
     * 打开订阅号对应的公共账号会话; 没有对应的公共账号或本地没有该账号时不打开
     */
    public static void openSubscribeAccount(Activity activity, long sid) {
        // 订阅号 1、2 是同事的跟进动态(ComRecordNewsLoader 类型 0、1, 其公共账号的未读数随加载清零)
        if (sid == 1 || sid == 2) {
            // sid 1 becomes record type 0 and sid 2 becomes type 1.
            activity.startActivity(new Intent(activity, ComRecordNewsActivity.class).putExtra("record_type", (int) (sid - 1)));
            return;
        }
        long publicSid = SubscribeAccountHelper.getPublicAccountSid(sid);
        // A missing mapping (0 or below) and a missing local contact both end in a log line with
        // no page opened.
        Contact contact = publicSid > 0 ? ContactService.getContact(publicSid) : null;
        if (contact == null) {
            AppLogger.log(TAG, "no public account for subscribe " + sid);
            return;
        }
        // Passes SubscribeMainActivity's simple name and the calling activity's class name to the
        // chat launcher.
        new ChatLauncher().startContactChatFrom(activity, contact, SubscribeMainActivity.class.getSimpleName(),
                activity.getClass().getName());
    }

    /**
     * 打开订阅号的详情页(可订阅或退订); chatType 为 0 时详情页显示推送开关
     */
    public static void subscribe(Activity activity, long sid, int chatType) {
        Intent intent = new Intent(activity, SubscribeDetailActivity.class);
        intent.putExtra("subscribe_id", sid);
        intent.putExtra("chat_type", chatType);
        activity.startActivity(intent);
    }

    /**
     * 设置订阅状态(1 订阅, 2 退订), 订阅成功后打开该订阅号
     */
    public static void setStatus(final Activity activity, final long sid, final int status) {
        SubscribeService.setStatus(sid, status, new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                // Failures are only logged; the calling page is not told.
                if (result.isError) {
                    AppLogger.log(TAG, "subscribe " + sid + " failed: " + result.errorCode);
                } else if (status == 1 && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openSubscribeAccount(activity, sid);
                        }
                    });
                }
            }
        });
    }

    /**
     * 打开公共账号对应的订阅号的详情页
     */
    public void subscribeToContact(Activity activity, long publicAccountSid) {
        // Public accounts with no subscription (sid 0 or below) open nothing. Mapped ones open the
        // detail with chatType 1, so no push switch is shown.
        long sid = SubscribeAccountHelper.getSubscribeSid(publicAccountSid);
        if (sid > 0) {
            subscribe(activity, sid, 1);
        }
    }
}
