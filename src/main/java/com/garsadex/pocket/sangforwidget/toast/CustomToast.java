/*
 * Wraps an Android Toast whose view is a centered TextView styled by applyDefaultStyle. The
 * factories only build it; the caller can change gravity or lengthen it before calling show.
 */
package com.garsadex.pocket.sangforwidget.toast;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;

/**
 * The app's toast: white text on a dark rounded box. Short by default; persistent ones stay the
 * long duration.
 */
public class CustomToast {

	private final Toast toast;
	private final TextView textView;

	private CustomToast(Context context, CharSequence text, int duration) {
		// The Toast gets the application context, while the text view uses the given context for
		// its resources.
		toast = new Toast(context.getApplicationContext());
		textView = new TextView(context);
		textView.setText(text);
		textView.setGravity(Gravity.CENTER);
		applyDefaultStyle();
		toast.setView(textView);
		// The two-argument factories pass LENGTH_SHORT; the three-argument one passes its duration
		// through unchanged.
		toast.setDuration(duration);
	}

	public static CustomToast makeText(Context context, CharSequence text) {
		return new CustomToast(context, text, Toast.LENGTH_SHORT);
	}

	public static CustomToast makeText(Context context, int resId) {
		return makeText(context, context.getString(resId));
	}

	public static CustomToast makeText(Context context, int resId, int duration) {
		return new CustomToast(context, context.getString(resId), duration);
	}

	public void applyDefaultStyle() {
		// Padding is 12 dp on top and bottom and 24 dp at the sides; at density 2.0 that is 24 and
		// 48 pixels.
		int pad = (int) (12 * textView.getResources().getDisplayMetrics().density);
		textView.setPadding(pad * 2, pad, pad * 2, pad);
		textView.setTextColor(Color.WHITE);
		textView.setBackgroundResource(R.drawable.shape_toast_bg);
	}

	public void setGravity(int gravity, int xOffset, int yOffset) {
		toast.setGravity(gravity, xOffset, yOffset);
	}

	public void setPersistent() {
		// Only sets LENGTH_LONG; the toast still goes away when that duration ends.
		toast.setDuration(Toast.LENGTH_LONG);
	}

	public void show() {
		toast.show();
	}
}
