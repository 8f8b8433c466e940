// Stand-in for AMap search SDK's PoiItem (com.amap.api.services.core): one place found by a search.
package com.amap.api.services.core;

public class PoiItem {

	private final String title;
	private final String snippet;
	private final LatLonPoint point;

	public PoiItem(String title, LatLonPoint point, String snippet) {
		this.title = title;
		this.point = point;
		this.snippet = snippet;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public LatLonPoint getLatLonPoint() {
		return point;
	}
}
