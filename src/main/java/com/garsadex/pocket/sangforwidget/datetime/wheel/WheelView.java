/*
 * Custom View that draws text items from a WheelAdapter itself and handles touch directly, with no
 * scroller or animation. currentItem is the selected index. dragOffset holds the pixel distance
 * dragged but not yet turned into item steps, and onDraw shifts every row by it. Index changes
 * from dragging and from callers go through setCurrentItem, which wraps or rejects out-of-range
 * values and notifies change listeners. setViewAdapter instead clamps the index without notifying
 * anyone.
 */
package com.garsadex.pocket.sangforwidget.datetime.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garsadex.pocket.sangforwidget.datetime.wheel.adapters.WheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A picker wheel: the current item in the middle between dimmer neighbours. Dragging turns it item
 * by item; when released it settles on the nearest item. A cyclic wheel wraps from the last item
 * to the first. Listeners are told of each change of the current item.
 */
public class WheelView extends View {

	/**
	 * The measured height fits five rows. onDraw also draws one extra row above and one below, d
	 * from -3 to 3, so rows sliding in during a drag are visible.
	 */
	private static final int VISIBLE_ITEMS = 5;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<WheelChangeListener> changingListeners = new ArrayList<WheelChangeListener>();
	private final List<WheelScrollListener> scrollListeners = new ArrayList<WheelScrollListener>();
	private WheelAdapter<?> adapter;
	private int currentItem;
	private boolean cyclic;
	private float lastY;
	/**
	 * Kept within about half an item height while turning is possible. It is reset to 0 on
	 * release.
	 */
	private float dragOffset;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setViewAdapter(WheelAdapter<?> adapter) {
		this.adapter = adapter;
		int count = getItemsCount();
		if (currentItem >= count) {
			// An empty adapter leaves the index at 0. No change listener is called here.
			currentItem = Math.max(0, count - 1);
		}
		requestLayout();
		invalidate();
	}

	public WheelAdapter<?> getViewAdapter() {
		return adapter;
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void addChangingListener(WheelChangeListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollListener(WheelScrollListener listener) {
		scrollListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/** Moves to the item; an index out of range wraps on a cyclic wheel and is ignored otherwise. */
	public void setCurrentItem(int index, boolean animated) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			// Example with count 12: index -1 gives ((-1 % 12) + 12) % 12 = 11, and index 13 gives
			// 1.
			index = ((index % count) + count) % count;
		}
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			// The listeners are iterated over a copy, so a listener can add listeners during the
			// callback without a ConcurrentModificationException.
			for (WheelChangeListener l : new ArrayList<WheelChangeListener>(changingListeners)) {
				l.onChanged(this, old, index);
			}
		}
		invalidate();
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private int itemHeight() {
		int textSize = adapter == null ? 40 : adapter.getTextSize();
		// Each row is twice the text size: 80 px with no adapter, 40 px for text size 20.
		return textSize * 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: text size 20 gives 40 px rows, so the wanted height is 200 px plus padding,
		// subject to the parent's measure spec.
		int h = resolveSize(itemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		int w = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		int itemHeight = itemHeight();
		paint.setTextSize(adapter.getTextSize());
		float centerY = getHeight() / 2f + dragOffset;
		float cx = getWidth() / 2f;
		for (int d = -VISIBLE_ITEMS / 2 - 1; d <= VISIBLE_ITEMS / 2 + 1; d++) {
			int index = currentItem + d;
			if (index < 0 || index >= count) {
				if (!cyclic) {
					continue;
				}
				// Same wrapping as in setCurrentItem, so a cyclic wheel shows the last items above
				// the first.
				index = ((index % count) + count) % count;
			}
			float y = centerY + d * itemHeight;
			paint.setColor(d == 0 ? 0xff333333 : 0xffaaaaaa);
			// Subtracting half of descent plus ascent (ascent is negative) centres the glyphs
			// vertically on y instead of sitting them on it.
			canvas.drawText(adapter.getItemText(index).toString(), cx, y - (paint.descent() + paint.ascent()) / 2, paint);
		}
		paint.setColor(0xffdddddd);
		// The two lines mark the selected band at the fixed centre; they do not move with
		// dragOffset.
		canvas.drawLine(0, getHeight() / 2f - itemHeight / 2f, getWidth(), getHeight() / 2f - itemHeight / 2f, paint);
		canvas.drawLine(0, getHeight() / 2f + itemHeight / 2f, getWidth(), getHeight() / 2f + itemHeight / 2f, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getItemsCount() == 0) {
			// Returning false leaves touches on an empty wheel to the parent.
			return false;
		}
		int itemHeight = itemHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			// This stops scrolling parents from taking over the gesture while the wheel is being
			// dragged.
			getParent().requestDisallowInterceptTouchEvent(true);
			for (WheelScrollListener l : scrollListeners) {
				l.onWheelScrollStarted(this);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			dragOffset += event.getY() - lastY;
			lastY = event.getY();
			// Example with 80 px rows: an offset of 130 steps back once to 50, which is still
			// above 40, so it steps again to -30. A non-cyclic wheel stops at the first item and
			// keeps the leftover offset.
			while (dragOffset > itemHeight / 2f && (cyclic || currentItem > 0)) {
				dragOffset -= itemHeight;
				setCurrentItem(currentItem - 1);
			}
			while (dragOffset < -itemHeight / 2f && (cyclic || currentItem < getItemsCount() - 1)) {
				dragOffset += itemHeight;
				setCurrentItem(currentItem + 1);
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Release snaps to the current item by dropping the leftover offset at once. Any item
			// change already happened during the moves.
			dragOffset = 0;
			invalidate();
			for (WheelScrollListener l : scrollListeners) {
				l.onWheelScrollFinished(this);
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
