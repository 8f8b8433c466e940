package com.garsadex.pocket.uin.common;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * A one-line hint bubble put straight into the activity's window (WindowManager), over the
 * content. The owner removes it with getWindowManager().removeView(getView()).
 */
public class BubbleTip {

	private final Activity activity;
	private final TextView view;

	public BubbleTip(Activity activity) {
		this.activity = activity;
		float density = activity.getResources().getDisplayMetrics().density;
		view = new TextView(activity);
		int pad = (int) (10 * density);
		view.setPadding(pad, pad / 2, pad, pad / 2);
		view.setTextColor(Color.WHITE);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xcc2b8ff0);
		bg.setCornerRadius(6 * density);
		view.setBackgroundDrawable(bg);
	}

	public void setTipText(String text) {
		view.setText(text);
	}

	public View getView() {
		return view;
	}

	/**
	 * Shows the bubble at the top (atTop) or the bottom of the window, xDp from the right edge and
	 * yDp from that top or bottom edge.
	 */
	public void show(boolean atTop, int xDp, int yDp) {
		float density = activity.getResources().getDisplayMetrics().density;
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		lp.token = activity.getWindow().getDecorView().getWindowToken();
		lp.gravity = (atTop ? Gravity.TOP : Gravity.BOTTOM) | Gravity.RIGHT;
		lp.x = (int) (xDp * density);
		lp.y = (int) (yDp * density);
		activity.getWindowManager().addView(view, lp);
	}
}
