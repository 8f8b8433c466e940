package com.garsadex.pocket.common.drag;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Vertical drag-to-reorder for an ItemTouchAdapter. Drags start only from startDrag (a handle),
 * not from a long press; a row can only be dropped over rows of its own view type, so header and
 * footer rows stay in place. Swiping is off.
 */
public class DragSortCallback extends ItemTouchHelper.Callback {

	private final ItemTouchAdapter adapter;

	public DragSortCallback(ItemTouchAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
	}

	@Override
	public boolean isLongPressDragEnabled() {
		return false;
	}

	@Override
	public boolean isItemViewSwipeEnabled() {
		return false;
	}

	@Override
	public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
		return current.getItemViewType() == target.getItemViewType();
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
		return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		adapter.onItemSwiped(viewHolder.getAdapterPosition());
	}
}
