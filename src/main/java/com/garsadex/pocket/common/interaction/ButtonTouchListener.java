/*
 * Gives press feedback by changing only the touched view's alpha, leaving the rest of touch
 * handling to the view.
 */
package com.garsadex.pocket.common.interaction;

import android.view.MotionEvent;
import android.view.View;

/**
 * 按下时把控件调暗，抬起或取消时恢复，作为按压反馈；不消费事件。
 */
public class ButtonTouchListener implements View.OnTouchListener {

	private static final float PRESSED_ALPHA = 0.5f;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			v.setAlpha(PRESSED_ALPHA);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			v.setAlpha(1f);
			break;
		default:
			break;
		}
		// Returning false lets the view's own click handling still run.
		return false;
	}
}
