/*
 * Schedules two alarms through FragmentUtils.scheduleAlarm, each a broadcast to
 * CoreReceivers.ServiceWakeReceiver. One carries the auto sign-in connect action and the other the
 * lock push connect action.
 */
package com.garsadex.pocket.appservice;

import android.content.Context;
import android.content.Intent;

import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.utils.FragmentUtils;

public class ServiceWakeScheduler {
    private Context context;

    public ServiceWakeScheduler(Context context) {
        this.context = context;
    }

    public void scheduleWakeups() {
        Intent i = new Intent(context, CoreReceivers.ServiceWakeReceiver.class);
        i.setAction(BroadcastActions.ACTION_CORE_CONNECT_AUTO_SIGN_IN);
        FragmentUtils.scheduleAlarm(context, i);
        // A new Intent is built rather than changing the action on the one already handed over.
        i = new Intent(context, CoreReceivers.ServiceWakeReceiver.class);
        i.setAction(BroadcastActions.ACTION_CORE_CONNECT_LOCK_PUSH);
        FragmentUtils.scheduleAlarm(context, i);
    }

}
