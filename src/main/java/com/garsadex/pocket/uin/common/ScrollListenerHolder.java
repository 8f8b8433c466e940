package com.garsadex.pocket.uin.common;

import android.widget.AbsListView;

/**
 * A list whose own scroll listener slot is taken by a helper: the helper installs its listener
 * with setTheScrollListener and passes each event on to the extra listener the owner set.
 */
public interface ScrollListenerHolder {

	AbsListView.OnScrollListener getExtraOnScrollListener();

	void setTheScrollListener(AbsListView.OnScrollListener listener);
}
