/*
 * Keeps the selection as a set of child indexes and mirrors it onto each child's selected state.
 * Every child gets a click listener that toggles its index through setItemSelected, which
 * SingleSelectLayout overrides. onMeasure and onLayout walk the children the same way: left to
 * right, gap apart, starting a new row when the next child would pass the inner width.
 */
package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsadex.natgas.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Items laid out in wrapping rows; tapping an enabled item selects or unselects it (several may be
 * selected). The listener is told the selected indexes and the indexes that just changed.
 */
public class SelectLayout extends ViewGroup {

	public interface OnSelectChangedListener {
		void onSelectChanged(Set<Integer> selected, Set<Integer> changed);
	}

	/**
	 * Positions in the child list of the items now selected; isItemSelected and getSelectedIndexes
	 * read only this set.
	 */
	private final Set<Integer> selected = new HashSet<Integer>();
	private OnSelectChangedListener listener;
	/**
	 * The space between items in a row and between rows; addItem also bases item padding on it.
	 */
	private final int gap;

	public SelectLayout(Context context) {
		this(context, null);
	}

	public SelectLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		gap = getResources().getDimensionPixelSize(R.dimen.flexible_picture_gap);
	}

	public void setOnSelectChangedListener(OnSelectChangedListener listener) {
		this.listener = listener;
	}

	/** Adds a text item. */
	public void addItem(String text) {
		TextView tv = new TextView(getContext());
		tv.setText(text);
		tv.setGravity(Gravity.CENTER);
		tv.setMinWidth(getResources().getDimensionPixelSize(R.dimen.select_item_min_width));
		// Horizontal padding is twice the gap and vertical padding equals it. For example, a gap
		// of 8 px gives 16 px left and right and 8 px top and bottom.
		tv.setPadding(gap * 2, gap, gap * 2, gap);
		tv.setTextColor(getResources().getColorStateList(R.color.selector_select_item_text));
		tv.setBackgroundResource(R.drawable.selector_select_item_bg);
		addView(tv);
	}

	/**
	 * All addView overloads, including the one inflation uses, end in this one, so items from XML
	 * and from addItem both get the click handling.
	 */
	@Override
	public void addView(View child, int index, LayoutParams params) {
		super.addView(child, index, params);
		child.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index is looked up at click time, so it is the child's current position.
				int i = indexOfChild(v);
				if (i < 0 || !v.isEnabled()) {
					return;
				}
				// Holds the selection from before the toggle. For example, in SingleSelectLayout
				// with {2} selected, tapping 5 leaves {5}; removing that from {2} gives {2}, and
				// adding 5 makes changed {2, 5}.
				Set<Integer> changed = new HashSet<Integer>(selected);
				boolean now = !selected.contains(i);
				setItemSelected(now, i);
				if (listener != null) {
					// Items that setItemSelected unselected besides i changed too.
					changed.removeAll(selected);
					changed.add(i);
					// The listener gets a copy, so changes it makes to that set do not reach this
					// layout's own set.
					listener.onSelectChanged(new HashSet<Integer>(selected), changed);
				}
			}
		});
	}

	public void setItemSelected(boolean select, int index) {
		// Out-of-range indexes are ignored, so the set only takes positions that were valid when
		// they were set.
		if (index < 0 || index >= getChildCount()) {
			return;
		}
		if (select) {
			selected.add(index);
		} else {
			// Set only has remove(Object), so the int is boxed and the value itself is removed,
			// not a position.
			selected.remove(index);
		}
		getChildAt(index).setSelected(select);
	}

	/** Unselects every item; the listener is not told. */
	public void clearSelection() {
		// Loops over a copy, because setItemSelected removes from the set, and doing that while
		// iterating the HashSet would throw ConcurrentModificationException.
		for (Integer index : new ArrayList<Integer>(selected)) {
			setItemSelected(false, index);
		}
	}

	public boolean isItemSelected(int index) {
		return selected.contains(index);
	}

	public void setItemEnabled(boolean enabled, int index) {
		if (index >= 0 && index < getChildCount()) {
			// Only the enabled state changes. A disabled item keeps its selection, but taps on it
			// are ignored.
			getChildAt(index).setEnabled(enabled);
		}
	}

	/** The selected indexes, smallest first. */
	public List<Integer> getSelectedIndexes() {
		List<Integer> list = new ArrayList<Integer>(selected);
		Collections.sort(list);
		return list;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The inner width that rows may fill.
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		// Under an UNSPECIFIED width nothing wraps, and the measured width becomes the widest row
		// plus padding.
		boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
		int x = 0, y = 0, rowHeight = 0, widest = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			if (c.getVisibility() == GONE) {
				continue;
			}
			measureChild(c, widthMeasureSpec, heightMeasureSpec);
			// The x > 0 test puts an item wider than the row alone on its row instead of leaving
			// an empty row before it. For example, with an inner width of 300, a gap of 10 and
			// items 120 wide, the third item would end at 380, so it wraps.
			if (bounded && x > 0 && x + c.getMeasuredWidth() > maxWidth) {
				x = 0;
				y += rowHeight + gap;
				rowHeight = 0;
			}
			x += c.getMeasuredWidth() + gap;
			// x already holds a trailing gap, so that gap is subtracted for the row width.
			widest = Math.max(widest, x - gap);
			rowHeight = Math.max(rowHeight, c.getMeasuredHeight());
		}
		int w = bounded ? MeasureSpec.getSize(widthMeasureSpec) : widest + getPaddingLeft() + getPaddingRight();
		// The content height is the top of the last row plus that row's height; two rows of 40
		// with a gap of 10 give 90, plus padding.
		setMeasuredDimension(w, resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0, y = 0, rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			if (c.getVisibility() == GONE) {
				continue;
			}
			// This wrap rule must stay in step with onMeasure, or children land on rows the
			// measured height did not count.
			if (x > 0 && x + c.getMeasuredWidth() > maxWidth) {
				x = 0;
				y += rowHeight + gap;
				rowHeight = 0;
			}
			int left = getPaddingLeft() + x;
			int top = getPaddingTop() + y;
			c.layout(left, top, left + c.getMeasuredWidth(), top + c.getMeasuredHeight());
			x += c.getMeasuredWidth() + gap;
			rowHeight = Math.max(rowHeight, c.getMeasuredHeight());
		}
	}
}
