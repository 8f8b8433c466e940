/*
 * Wraps a header area and a content view in one vertical layout inside the scroll view; the header
 * area stacks the zoom view under the header view. While the view is scrolled to its top, downward
 * drags grow the zoom view's height instead of scrolling. Lifting the finger restores the height
 * measured before the first stretch. When parallax is on, scrolling shifts the zoom view by half
 * the scroll distance.
 */
package com.garsadex.pocket.ui.common.pulltozoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A scroll view with a header over a zoom view (usually a picture) and the content under them.
 * Pulling down at the top stretches the zoom view (when zoom is on); it springs back on release.
 * With parallax on, the zoom view scrolls at half speed.
 */
public class PullToZoomScrollViewEx extends ScrollView {

	private final LinearLayout rootContainer;
	private final FrameLayout headerContainer;
	private View zoomView;
	private View headerView;
	private View contentView;
	private boolean zoomEnabled = true;
	private boolean parallax = true;
	/**
	 * Y of the previous touch event in this gesture, or -1 when there is none, so the first move
	 * only records its position.
	 */
	private float lastY = -1;
	/**
	 * The zoom view's height before any stretch, read on the first stretch; -1 until then and
	 * again after a new zoom view is set.
	 */
	private int baseHeight = -1;

	public PullToZoomScrollViewEx(Context context) {
		this(context, null);
	}

	public PullToZoomScrollViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		rootContainer = new LinearLayout(context);
		rootContainer.setOrientation(LinearLayout.VERTICAL);
		headerContainer = new FrameLayout(context);
		rootContainer.addView(headerContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(rootContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setParallax(boolean parallax) {
		this.parallax = parallax;
	}

	public void setZoomEnabled(boolean enabled) {
		zoomEnabled = enabled;
	}

	/** The view that stretches, behind the header. */
	public void setZoomView(View view) {
		if (zoomView != null) {
			headerContainer.removeView(zoomView);
		}
		zoomView = view;
		// Index 0 puts it first in the FrameLayout, so the header is drawn over it.
		headerContainer.addView(view, 0);
		baseHeight = -1;
	}

	public void setHeaderView(View view) {
		if (headerView != null) {
			headerContainer.removeView(headerView);
		}
		headerView = view;
		headerContainer.addView(view);
	}

	public void setScrollContentView(View view) {
		if (contentView != null) {
			rootContainer.removeView(contentView);
		}
		contentView = view;
		rootContainer.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (parallax && zoomView != null) {
			// Moves the zoom view down by half the scroll so it slides up at half speed, e.g.
			// scrollY 200 shifts it by 100.
			zoomView.setTranslationY(t / 2f);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (zoomEnabled && zoomView != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				if (lastY >= 0 && getScrollY() == 0) {
					if (baseHeight < 0) {
						baseHeight = zoomView.getHeight();
					}
					ViewGroup.LayoutParams lp = zoomView.getLayoutParams();
					// Grows by half the finger's travel, starting from the larger of the base and
					// current heights, e.g. base 300 at height 300 with a 40 px drag down gives
					// 320.
					int stretched = (int) (Math.max(baseHeight, zoomView.getHeight()) + (ev.getY() - lastY) / 2);
					// Drags that would leave the height at or below the base are not applied and
					// fall through to normal scrolling, e.g. at 320 a 60 px drag up gives 290.
					if (stretched > baseHeight) {
						lp.height = stretched;
						zoomView.setLayoutParams(lp);
						lastY = ev.getY();
						// Consumes the move so the scroll view does not also scroll.
						return true;
					}
				}
				lastY = ev.getY();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				lastY = -1;
				if (baseHeight >= 0) {
					ViewGroup.LayoutParams lp = zoomView.getLayoutParams();
					// Snaps straight back to the measured height on release or cancel, with no
					// animation.
					lp.height = baseHeight;
					zoomView.setLayoutParams(lp);
				}
				break;
			default:
				// Down and other events record the start point for the next move.
				lastY = ev.getY();
				break;
			}
		}
		return super.onTouchEvent(ev);
	}
}
