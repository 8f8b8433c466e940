/*
 * Opens AlarmHandlerActivity when a broadcast arrives while the keyguard restricts input, copying
 * the broadcast's "message" extra into it. If the device is unlocked, the broadcast is only
 * logged.
 */
package com.garsadex.pocket.moapush.service;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.moapush.activity.AlarmHandlerActivity;

public class PushAlarmHandlerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.log("AppAlarmHandlerReceiver", intent.getAction());

        // 锁屏状态下打开提醒界面
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean isKeyguardLocked = keyguardManager.inKeyguardRestrictedInputMode();
        if (isKeyguardLocked) {
            Intent in = new Intent(context, AlarmHandlerActivity.class);
            // Required because the activity is started from a receiver context, not from an
            // Activity.
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.putExtra("message", intent.getStringExtra("message"));
            context.startActivity(in);
        }

    }
}
