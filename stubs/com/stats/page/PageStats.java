// Stand-in for the page-statistics SDK (com.stats.page.PageStats), which no registry serves.
// It keeps the pages started and ended in memory instead of reporting them to a stats service.
package com.stats.page;

import java.util.ArrayList;
import java.util.List;

public class PageStats {

	private static final List<String> openPages = new ArrayList<String>();

	public static synchronized void onPageStart(String page) {
		openPages.add(page);
	}

	public static synchronized void onPageEnd(String page) {
		openPages.remove(page);
	}
}
