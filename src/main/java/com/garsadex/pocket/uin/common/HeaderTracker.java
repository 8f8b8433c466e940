package com.garsadex.pocket.uin.common;

import android.view.View;

/**
 * Told of each view added to or removed from a list's header container.
 */
public interface HeaderTracker {

	void onHeaderAdded(View header, int index);

	void onHeaderRemoved(View header);
}
