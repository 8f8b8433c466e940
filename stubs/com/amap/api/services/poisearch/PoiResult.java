// Stand-in for AMap search SDK's PoiResult (com.amap.api.services.poisearch): one page of places.
package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiResult {

	private final PoiSearch.Query query;
	private final List<PoiItem> pois;
	private final int pageCount;

	PoiResult(PoiSearch.Query query, List<PoiItem> pois, int pageCount) {
		this.query = query;
		this.pois = pois;
		this.pageCount = pageCount;
	}

	public PoiSearch.Query getQuery() {
		return query;
	}

	public List<PoiItem> getPois() {
		return pois;
	}

	public int getPageCount() {
		return pageCount;
	}

	/**
	 * Always an empty list in this stub, whereas the SDK fills it from the server's answer.
	 */
	public List<String> getSearchSuggestionCitys() {
		return new ArrayList<String>();
	}
}
