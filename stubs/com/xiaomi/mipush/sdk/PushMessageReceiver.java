/*
 * Stand-in for the Xiaomi MiPush SDK's PushMessageReceiver (callbacks obfuscated as a/b/c), which
 * no registry serves. The app subclasses it (registered in the manifest for RECEIVE_ACTION);
 * onReceive turns the stand-in's broadcast into the callbacks the SDK makes.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public abstract class PushMessageReceiver extends BroadcastReceiver {

	public static final String RECEIVE_ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";

	static final String EXTRA_COMMAND = "command";
	static final String EXTRA_ARGS = "command_args";
	static final String EXTRA_RESULT_CODE = "result_code";

	@Override
	public final void onReceive(Context context, Intent intent) {
		String command = intent.getStringExtra(EXTRA_COMMAND);
		if (command == null) {
			return;
		}
		ArrayList<String> args = intent.getStringArrayListExtra(EXTRA_ARGS);
		d message = new d(command, args != null ? args : new ArrayList<String>(), intent.getLongExtra(EXTRA_RESULT_CODE, 0));
		if ("register".equals(command)) {
			a(context, message);
		}
		b(context, message);
	}

	/** onReceivePassThroughMessage */
	public void a(Context context, e message) {
	}

	/** onReceiveRegisterResult */
	public void a(Context context, d message) {
	}

	/** onNotificationMessageArrived */
	public void b(Context context, e message) {
	}

	/** onNotificationMessageClicked */
	public void c(Context context, e message) {
	}

	/** onCommandResult */
	public void b(Context context, d message) {
	}
}
