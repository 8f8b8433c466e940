/*
 * Activity with no layout of its own. It shows the intent's message extra in a dialog over the
 * lock screen and finishes once the dialog is dismissed; a missing extra shows an empty message.
 */
package com.garsadex.pocket.moapush.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;

import com.garsadex.natgas.R;

/**
 * 锁屏时显示推送提醒：在锁屏上弹出消息，确认后关闭
 */
public class AlarmHandlerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flags go on the window before the dialog is shown, so it can appear above the
		// keyguard and turn the screen on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		String message = getIntent().getStringExtra("message");
		new AlertDialog.Builder(this)
				.setMessage(message == null ? "" : message)
				.setPositiveButton(R.string.ok, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Runs for the OK button and for a cancel alike, since cancelling also
						// dismisses.
						finish();
					}
				})
				.show();
	}
}
