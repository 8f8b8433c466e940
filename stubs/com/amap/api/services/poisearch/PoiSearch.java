// Stand-in for AMap search SDK's PoiSearch (com.amap.api.services.poisearch). AMap's servers
// cannot be reached: a search finds the places of the stand-in geocoder's table whose name,
// district or street holds the keyword, within the query's city when one is given, and posts one
// page of them to the main thread (code 0).
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeSearch;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
	}

	public static class Query {
		private final String query;
		private final String category;
		private final String city;
		private int pageSize = 20;
		private int pageNum;

		public Query(String query, String category, String city) {
			this.query = query;
			// The category is kept but never used in the match, whereas the SDK narrows its
			// results by it.
			this.category = category;
			this.city = city;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		public void setPageNum(int pageNum) {
			this.pageNum = pageNum;
		}

		public String getQueryString() {
			return query;
		}

		public String getCity() {
			return city;
		}
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Query query;
	private OnPoiSearchListener listener;

	public PoiSearch(Context context, Query query) {
		this.query = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	public void searchPOIAsyn() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				List<PoiItem> found = new ArrayList<PoiItem>();
				for (Object[] place : GeocodeSearch.placeTable()) {
					String name = (String) place[0];
					String city = (String) place[4];
					boolean inCity = query.city == null || query.city.length() == 0 || city.startsWith(query.city)
							|| query.city.startsWith(city);
					String text = name + place[5] + place[6];
					if (inCity && query.query != null && text.contains(query.query)) {
						found.add(new PoiItem(name, new LatLonPoint((Double) place[1], (Double) place[2]),
								(String) place[5] + place[6]));
					}
				}
				int from = Math.min(found.size(), query.pageNum * query.pageSize);
				int to = Math.min(found.size(), from + query.pageSize);
				int pages = (found.size() + query.pageSize - 1) / query.pageSize;
				if (listener != null) {
					listener.onPoiSearched(new PoiResult(query, new ArrayList<PoiItem>(found.subList(from, to)), pages), 0);
				}
			}
		});
	}
}
