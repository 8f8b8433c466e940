/*
 * Shows or hides the soft keyboard through InputMethodManager, doing nothing for null inputs or a
 * missing service.
 */
package com.garsadex.pocket.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘的显示与隐藏。
 */
public class KeyboardUtils {

	/**
	 * 收起当前界面的软键盘。
	 */
	public static void hideKeyboard(Activity activity) {
		if (activity == null) {
			return;
		}
		View focus = activity.getCurrentFocus();
		if (focus == null) {
			// With no focused view, the decor view still supplies the window token that
			// hideSoftInputFromWindow needs.
			focus = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Flags 0 hides the keyboard however it was shown.
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * 让 view 取得焦点并弹出软键盘。
	 */
	public static void showKeyboard(Context context, View view) {
		if (context == null || view == null) {
			return;
		}
		// The view must hold focus for showSoftInput to act; SHOW_IMPLICIT marks the request as
		// not made explicitly by the user.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}
}
