/*
 * Two receivers that start CoreService. ServiceWakeReceiver forwards its intent's action so
 * CoreService.onStartCommand can resume the matching service. AlarmReceiver starts CoreService
 * with no action and builds the PendingIntent that cancel uses to find its alarm.
 */
package com.garsadex.pocket.appservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garsadex.pocket.constants.BroadcastActions;

/**
 * 核心服务用到的广播接收器
 */
public class CoreReceivers {

	/**
	 * 定时唤醒：把核心服务重新拉起来
	 */
	public static class ServiceWakeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent service = new Intent(context, CoreService.class);
			// Copying the action is what lets CoreService tell a lock-push wakeup from an
			// auto-sign-in one.
			service.setAction(intent.getAction());
			context.startService(service);
		}
	}

	/**
	 * 核心服务的周期闹钟
	 */
	public static class AlarmReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			context.startService(new Intent(context, CoreService.class));
		}

		private static PendingIntent pendingIntent(Context context) {
			Intent intent = new Intent(context, AlarmReceiver.class);
			// cancel only matches an alarm that was set with an equal intent: the same receiver
			// class and the ACTION_CORE_ALARM action.
			intent.setAction(BroadcastActions.ACTION_CORE_ALARM);
			return PendingIntent.getBroadcast(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}

		/** 取消核心服务的闹钟 */
		public static void cancel(Context context) {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if (am != null) {
				am.cancel(pendingIntent(context));
			}
		}
	}
}
