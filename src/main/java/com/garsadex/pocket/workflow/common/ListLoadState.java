package com.garsadex.pocket.workflow.common;

/**
 * Kind of list load in progress: first load, refresh, or next page.
 */
public enum ListLoadState {
	STATE_PROGRESS_BAR,//第一次加载progress bar
	STATE_REFRESH,
	STATE_LOAD_MORE,//加载新的页数
}
