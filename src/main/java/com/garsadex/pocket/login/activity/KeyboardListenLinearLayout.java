/*
 * Detects the soft keyboard by comparing each layout's bottom edge b with the largest bottom seen
 * so far. It reports the change through the same listener type and state values as
 * KeyboardAwareFrameLayout. The first layout reports STATE_KEYBOARD_EXCEPTION once. After that,
 * only changes between shown and hidden are sent.
 */
package com.garsadex.pocket.login.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 能感知输入法键盘弹出和收起的LinearLayout，状态值与KeyboardAwareFrameLayout相同
 */
public class KeyboardListenLinearLayout extends LinearLayout {

	private KeyboardAwareFrameLayout.OnKeyboardStateChangedListener keyboardListener;

	/**
	 * laidOut marks the first layout, fullHeight is the largest bottom seen, and keyboardShown
	 * keeps each state from being reported twice in a row.
	 */
	private boolean laidOut;
	private int fullHeight;
	private boolean keyboardShown;

	public KeyboardListenLinearLayout(Context context) {
		super(context);
	}

	public KeyboardListenLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnKeyboardStateChangedListener(KeyboardAwareFrameLayout.OnKeyboardStateChangedListener listener) {
		this.keyboardListener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (!laidOut) {
			laidOut = true;
			fullHeight = b;
			notifyState(KeyboardAwareFrameLayout.STATE_KEYBOARD_EXCEPTION);
		} else {
			// The reference height only ever grows, so a smaller bottom never becomes the new
			// baseline.
			fullHeight = fullHeight < b ? b : fullHeight;
		}
		// 键盘占去的高度超过整体的五分之一时视为弹出
		if (!keyboardShown && fullHeight - b > fullHeight / 5) {
			keyboardShown = true;
			notifyState(KeyboardAwareFrameLayout.STATE_KEYBOARD_SHOW);
		} else if (keyboardShown && b == fullHeight) {
			keyboardShown = false;
			notifyState(KeyboardAwareFrameLayout.STATE_KEYBOARD_HIDE);
		}
	}

	private void notifyState(int state) {
		if (keyboardListener != null) {
			keyboardListener.onKeyboardStateChanged(state);
		}
	}
}
