package com.garsadex.pocket.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A root frame that tells when the soft keyboard opens or closes: with adjustResize the frame
 * shrinks by the keyboard's height, so a drop of more than a quarter of the screen height counts
 * as the keyboard showing, and growing back as it hiding.
 */
public class KeyBroadListenerFrameLayout extends FrameLayout {

	public interface OnKeyboardShowingListener {
		void onKeyboardShowing(boolean isShowing);
	}

	private OnKeyboardShowingListener listener;
	private boolean keyboardShowing;

	public KeyBroadListenerFrameLayout(Context context) {
		this(context, null);
	}

	public KeyBroadListenerFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnKeyboardShowingListener(OnKeyboardShowingListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (oldh == 0 || w != oldw) {
			return;
		}
		int threshold = getResources().getDisplayMetrics().heightPixels / 4;
		boolean showing = keyboardShowing;
		if (oldh - h > threshold) {
			showing = true;
		} else if (h - oldh > threshold) {
			showing = false;
		}
		if (showing != keyboardShowing) {
			keyboardShowing = showing;
			if (listener != null) {
				listener.onKeyboardShowing(showing);
			}
		}
	}
}
