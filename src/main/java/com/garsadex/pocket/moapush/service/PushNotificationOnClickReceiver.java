/*
 * Routes a click on a push notification to the correct screen. If the stored splash progress is
 * unfinished, it restarts SplashActivity. If there is no private cloud key or no wrapped intent,
 * it opens the main activity. Otherwise it launches the wrapped "key_push_intent" directly when
 * ConnectManager reports a connection, or inside a verify intent when it does not.
 */
package com.garsadex.pocket.moapush.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.connect.ConnectManager;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.login.activity.SplashActivity;
import com.garsadex.pocket.main.MainIntentManager;
import com.garsadex.pocket.roster.pojo.Contact;

public class PushNotificationOnClickReceiver extends BroadcastReceiver {
    public static final String CLASS_NAME = PushNotificationOnClickReceiver.class.getSimpleName();
    
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.log("lock_push", "推送监听器接受广播成功");

        // 启动页流程未走完时跳往启动页
        if (MoaApplication.getInstance() != null
                && MoaApplication.getInstance().getPreferences().getInt("last_splash_tag") < 4) {
            // Reached when "last_splash_tag" is below 4, for example 3.
            AppLogger.log("lock_push", "跳往SplashActivity");

            // CLEAR_TOP with SINGLE_TOP reuses an existing SplashActivity instead of stacking a
            // new one, and NEW_TASK is needed when starting from a receiver context.
            Intent splashIntent = new Intent(context, SplashActivity.class);
            splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            splashIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(splashIntent);
        } else {
            Intent clickIntent = (Intent) intent.getParcelableExtra("key_push_intent");
            // Either condition, a null private cloud key or a missing wrapped intent, falls back
            // to the main activity with arguments 0 and null.
            if (SessionState.getPrivateCloudKey() == null || clickIntent == null)
            {
                //程序被杀掉
                AppLogger.log("lock_push", "程序被杀或者没有登录验证过，跳往主界面");
                new MainIntentManager().startMainActivity(context, 0, null);
            }else if (clickIntent != null) {
                // Lets extras that include Contact parcelables be unmarshalled with the app's
                // class loader before the intent is launched.
                clickIntent.setExtrasClassLoader(Contact.class.getClassLoader());
                if (ConnectManager.getInstance().isConnected()) {
                    // 连接状态，直接跳转到点击推送对应的界面
                    AppLogger.log("lock_push", "已连接，跳往相关界面");
                    try {
                        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(clickIntent);
                    } catch (Exception e) {
                        AppLogger.log(CLASS_NAME, e);
                    }
                } else {
                    // 断开状态，跳转到认证界面
                    AppLogger.log("lock_push", "连接已断开，跳往认证界面");

                    // The pending click intent is carried inside the verify intent, so it can be
                    // reached once verification completes.
                    Intent verifyIntent = IntentLauncher.VerifyNavigator.verifyIntent(context, clickIntent);
                    verifyIntent.setExtrasClassLoader(Activity.class.getClassLoader());

                    verifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(verifyIntent);
                }
            }
            intent.removeExtra("key_push_intent");
        }
    }
}
