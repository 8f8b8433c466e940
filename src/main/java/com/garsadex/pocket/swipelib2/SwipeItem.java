package com.garsadex.pocket.swipelib2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A list row whose surface (its last child) slides left to show the actions under it (the
 * children before it, e.g. a delete button on the right). open and close slide it with an
 * animation; reset puts it back at once, for a recycled row.
 */
public class SwipeItem extends FrameLayout {

	private static final long DURATION = 200;

	public SwipeItem(Context context) {
		this(context, null);
	}

	public SwipeItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private View surface() {
		return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
	}

	/** The width of the actions under the surface. */
	private int actionsWidth() {
		int width = 0;
		for (int i = 0; i < getChildCount() - 1; i++) {
			width = Math.max(width, getChildAt(i).getWidth());
		}
		return width;
	}

	public void open() {
		View surface = surface();
		if (surface != null) {
			surface.animate().translationX(-actionsWidth()).setDuration(DURATION).start();
		}
	}

	public void close() {
		View surface = surface();
		if (surface != null) {
			surface.animate().translationX(0).setDuration(DURATION).start();
		}
	}

	public void reset() {
		View surface = surface();
		if (surface != null) {
			surface.animate().cancel();
			surface.setTranslationX(0);
		}
	}
}
