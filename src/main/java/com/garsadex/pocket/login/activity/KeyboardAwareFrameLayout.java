/*
 * FrameLayout that infers whether the soft keyboard is shown by comparing each layout's bottom
 * edge against the tallest bottom seen so far. It reports changes through an optional listener.
 */
package com.garsadex.pocket.login.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 带键盘状态感应的layout
 */
public class KeyboardAwareFrameLayout extends FrameLayout {
	public static final int STATE_KEYBOARD_HIDE = -2;
	public static final int STATE_KEYBOARD_SHOW = -3;
	public static final int STATE_KEYBOARD_EXCEPTION = -1;

	protected KeyboardAwareFrameLayout() {
		super(null);
	}

	public KeyboardAwareFrameLayout(Context context) {
		super(context);
	}

	public KeyboardAwareFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Receives one of the three STATE_ constants from onLayout on the UI thread.
	 */
	public interface OnKeyboardStateChangedListener {
		/**
		 * 键盘状态有变化时回调
		 * 
		 * @param state
		 * @see #STATE_KEYBOARD_EXCEPTION
		 * @see #STATE_KEYBOARD_HIDE
		 * @see #STATE_KEYBOARD_SHOW
		 */
		public void onKeyboardStateChanged(int state);
	}

	private OnKeyboardStateChangedListener keyboardListener;

	private boolean laidOut;

	/**
	 * Only read by getKeyboardHeight; onLayout does not assign it.
	 */
	private int keyboardHeight; //输入法键盘高度
	private int fullHeight;	   // layout全部区域高度
	private boolean keyboardShown;

	/**
	 * 返回输入法键盘的高度。
	 * @return
	 */
	public int getKeyboardHeight() {
		return keyboardHeight;
	}

	public void setOnKeyboardStateChangedListener(OnKeyboardStateChangedListener listener) {
		this.keyboardListener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// 这里应该保证在键盘隐藏的情况只会进入一次，否则逻辑有待进一步考虑和完善
		if (!laidOut) {
			laidOut = true;
			// The first pass seeds the height at 80% of the bottom edge, so a first layout with
			// bottom 1000 gives 800. That is below 1000, so the show check further down does not
			// fire on this pass.
			fullHeight = bottom * 8 / 10 ;

			if (keyboardListener != null) {
				keyboardListener.onKeyboardStateChanged(STATE_KEYBOARD_EXCEPTION);
			}

		} else {
			// 如果fullHeight < bottom, 则fullHeight = bottom
			fullHeight = fullHeight < bottom ? bottom : fullHeight;
		}
		// 键盘弹出.laidOut表示第一次执行后局部布局，该参数保证在键盘隐藏的情况下只会被赋值1次，
		if (laidOut && fullHeight > bottom) {
			keyboardShown = true;

			if (keyboardListener != null) {
				keyboardListener.onKeyboardStateChanged(STATE_KEYBOARD_SHOW);
			}
		}
		// 键盘收起
		if (laidOut && keyboardShown && fullHeight == bottom) {
			keyboardShown = false;

			if (keyboardListener != null) {
				keyboardListener.onKeyboardStateChanged(STATE_KEYBOARD_HIDE);
			}
		}
	}
}
