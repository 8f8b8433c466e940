package com.garsadex.pocket.uin.common;

/**
 * Told when the watched header comes into view, is scrolled away under the top offset, or is
 * hidden.
 */
public interface HeaderWatcher {

	void onHeaderShown();

	void onHeaderScrolledAway();

	void onHeaderHidden();
}
