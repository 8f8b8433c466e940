package com.garsadex.pocket.main.activity;

/**
 * 主界面tab切换监听接口. tab 按 从左到右 的顺序区分.
 */
public interface MainTabListener {
	/**
	 * Declared in the main screen tabs' left-to-right order.
	 */
	public static enum Tab {
		MESSAGE, APP, ADDRESSBOOK, SETTING
	}

	public void onTabSelected(Tab reselectedTab, int tabId);

}
