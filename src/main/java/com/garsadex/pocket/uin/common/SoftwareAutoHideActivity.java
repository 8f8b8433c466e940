/*
 * Hides the soft keyboard in response to touches on a view that a subclass supplies. A press
 * outside the bounds of the focused EditText hides it through InputMethodManager. A scroll that
 * moves more than 50 pixels from the last hide point hides it through KeyboardUtils. The touch
 * listener is attached in onStart, and only when getScrollView returns a view.
 */
package com.garsadex.pocket.uin.common;

import android.content.Context;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.utils.KeyboardUtils;

/**
 * 根据滚动手势，自动隐藏软键盘的Activity
 */
public abstract class SoftwareAutoHideActivity extends BaseImageCacheActivity implements View.OnTouchListener {
	/**
	 * This is the scroll position at the last hide; it changes only when a hide fires, so small
	 * moves add up against it.
	 */
	private int lastScrollY;

	@Override
	protected void onStart() {
		super.onStart();
		// The base version returns null, so touch listening stays off until a subclass provides a
		// view.
		View v = getScrollView();
		if (v != null) {
			v.setOnTouchListener(this);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				View view = getCurrentFocus();

				// Only a press outside the focused EditText closes the keyboard, so taps inside
				// the field keep it open.
				if (shouldHideKeyboard(view, ev)) {
					hideKeyboard(v.getWindowToken());
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int scrollY = v.getScrollY();
				// For example, with the baseline at 0, a scroll to 80 gives 80 > 50, so the
				// keyboard hides and the baseline becomes 80; a later scroll to 100 gives only 20
				// and does nothing.
				int deltaY = scrollY - lastScrollY;
				// 移动超过50个像素就隐藏
				if (deltaY > 0) {
					if (deltaY > 50) {
						KeyboardUtils.hideKeyboard(this);
						lastScrollY = scrollY;
					}
				} else {
					if (-deltaY > 50) {
						KeyboardUtils.hideKeyboard(this);
						lastScrollY = scrollY;
					}
				}
				break;
			default:
				break;
		}
		// Returning the activity's own onTouchEvent result decides whether the view's default
		// touch handling is skipped.
		return super.onTouchEvent(ev);
	}

	/** 需要监听触摸的控件，为空时不监听 */
	protected View getScrollView() {
		return null;
	}

	/** True when the touch falls outside the focused input box, so the keyboard should go. */
	private boolean shouldHideKeyboard(View focused, MotionEvent ev) {
		if (!(focused instanceof EditText)) {
			return false;
		}
		int[] location = new int[2];
		// The focused field's window position is compared with the raw screen coordinates of the
		// touch; any point beyond one of the four edges counts as outside.
		focused.getLocationInWindow(location);
		float x = ev.getRawX();
		float y = ev.getRawY();
		return x < location[0] || x > location[0] + focused.getWidth() || y < location[1]
				|| y > location[1] + focused.getHeight();
	}

	private void hideKeyboard(IBinder token) {
		// A view that is not attached to a window has no token, so the call is skipped.
		if (token == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
