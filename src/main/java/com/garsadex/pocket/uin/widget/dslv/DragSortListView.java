package com.garsadex.pocket.uin.widget.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garsadex.natgas.R;

/**
 * A list whose rows can be reordered and removed by touch: a long press picks a row up; moving
 * up or down and releasing drops it there (DropListener.drop(from, to), positions without the
 * headers); swiping the picked-up row sideways past half the width removes it
 * (RemoveListener.remove), and so does a tap on a row's dsls_click_remove view. The adapter is
 * reordered by the listener, not by the list.
 */
public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener dropListener;
	private RemoveListener removeListener;
	private boolean dragEnabled = true;

	private int dragFrom = INVALID_POSITION;
	private View dragView;
	private float downX;

	public DragSortListView(Context context) {
		this(context, null);
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				int data = position - getHeaderViewsCount();
				if (!dragEnabled || data < 0 || position >= getCount() - getFooterViewsCount()) {
					return false;
				}
				dragFrom = data;
				dragView = view;
				view.setAlpha(0.5f);
				return true;
			}
		});
		setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				View remove = child.findViewById(R.id.dsls_click_remove);
				if (remove != null) {
					remove.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							int data = getPositionForView(v) - getHeaderViewsCount();
							if (removeListener != null && data >= 0) {
								removeListener.remove(data);
							}
						}
					});
				}
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragFrom != INVALID_POSITION) {
				if (dragView != null) {
					dragView.setTranslationX(ev.getX() - downX);
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragFrom != INVALID_POSITION) {
				finishDrag(ev);
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (dragFrom != INVALID_POSITION) {
				resetDrag();
				return true;
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void finishDrag(MotionEvent ev) {
		int from = dragFrom;
		boolean removed = removeListener != null && Math.abs(ev.getX() - downX) > getWidth() / 2;
		int position = pointToPosition((int) ev.getX(), (int) ev.getY());
		resetDrag();
		if (removed) {
			removeListener.remove(from);
			return;
		}
		int dataCount = getCount() - getHeaderViewsCount() - getFooterViewsCount();
		int to;
		if (position == INVALID_POSITION) {
			// Released above or below the rows: the first or the last place.
			to = ev.getY() < 0 ? 0 : dataCount - 1;
		} else {
			to = Math.max(0, Math.min(dataCount - 1, position - getHeaderViewsCount()));
		}
		if (dropListener != null && to >= 0) {
			dropListener.drop(from, to);
		}
	}

	private void resetDrag() {
		if (dragView != null) {
			dragView.setAlpha(1f);
			dragView.setTranslationX(0);
		}
		dragView = null;
		dragFrom = INVALID_POSITION;
	}
}
