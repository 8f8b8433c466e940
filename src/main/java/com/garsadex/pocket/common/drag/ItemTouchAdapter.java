package com.garsadex.pocket.common.drag;

/**
 * An adapter whose rows can be moved by dragging (and swiped).
 */
public interface ItemTouchAdapter {

	/**
	 * Moves the row; returns false when the move was refused.
	 */
	boolean onItemMove(int fromPosition, int toPosition);

	void onItemSwiped(int position);
}
