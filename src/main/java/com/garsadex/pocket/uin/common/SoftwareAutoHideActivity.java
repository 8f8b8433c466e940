package com.garsadex.pocket.uin.common;

import android.view.MotionEvent;
import android.view.View;

import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.utils.KeyboardUtils;

/**
 * 根据滚动手势，自动隐藏软键盘的Activity
 */
public abstract class SoftwareAutoHideActivity extends BaseImageCacheActivity implements View.OnTouchListener {
	private int lastScrollY;

	@Override
	protected void onStart() {
		super.onStart();
		View v = getScrollView();
		if (v != null) {
			// The touch listener is attached on every start. No listener is set when getScrollView
			// returns null.
			v.setOnTouchListener(this);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				View view = getCurrentFocus();

				if (shouldHideKeyboard(view, ev)) {
					hideKeyboard(v.getWindowToken());
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int scrollY = v.getScrollY();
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
		return super.onTouchEvent(ev);
	}

	/** 需要监听触摸的控件，为空时不监听 */
	protected View getScrollView() {
		return null;
	}
}
