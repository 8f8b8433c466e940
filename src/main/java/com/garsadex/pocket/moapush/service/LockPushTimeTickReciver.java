/*
 * Handles each broadcast it receives, ignoring the intent's contents, by asking ServiceDispatcher
 * to resume the LOCK_PUSH action.
 */
package com.garsadex.pocket.moapush.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garsadex.pocket.appservice.ServiceAction;
import com.garsadex.pocket.appservice.ServiceDispatcher;

public class LockPushTimeTickReciver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ServiceDispatcher.resume(ServiceAction.LOCK_PUSH);
    }
}
