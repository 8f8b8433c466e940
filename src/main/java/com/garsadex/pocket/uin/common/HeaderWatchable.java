package com.garsadex.pocket.uin.common;

import android.view.View;

/**
 * A list with headers that a HeaderWatcher can follow.
 */
public interface HeaderWatchable {

	void setHeaderWatcher(HeaderWatcher watcher);

	/** The height at the top (e.g. a floating bar) under which a header counts as scrolled away. */
	void setHeaderOffset(int offset);

	void addWatchedHeaderView(View header, int index);
}
