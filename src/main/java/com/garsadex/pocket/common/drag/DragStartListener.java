package com.garsadex.pocket.common.drag;

import android.support.v7.widget.RecyclerView;

/**
 * Told by a row's drag handle to start dragging that row.
 */
public interface DragStartListener {

	void startDrag(RecyclerView.ViewHolder viewHolder);
}
