// Stand-in for AMap search SDK's GeocodeSearch (com.amap.api.services.geocoder). AMap's servers
// cannot be reached: reverse geocoding answers from the small table of places below, naming the
// nearest place within the query's radius (code 0); a point with no place in reach gets code 0
// and a null address.
// The answer is posted to the main thread like the SDK's.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

public class GeocodeSearch {

	public static final String AMAP = "autonavi";
	public static final String GPS = "gps";

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	/** name, latitude, longitude, province, city, district, street, cityCode, adCode */
	static final Object[][] PLACES = {
			{"科技园", 22.543099, 113.946506, "广东省", "深圳市", "南山区", "科苑路", "0755", "440305"},
			{"深圳湾公园", 22.517525, 113.952797, "广东省", "深圳市", "南山区", "滨海大道", "0755", "440305"},
			{"福田中心区", 22.541009, 114.059560, "广东省", "深圳市", "福田区", "深南大道", "0755", "440304"},
			{"天河体育中心", 23.137903, 113.326240, "广东省", "广州市", "天河区", "天河路", "020", "440106"},
			{"天安门", 39.908823, 116.397470, "北京市", "北京市", "东城区", "东长安街", "010", "110101"},
			{"中关村", 39.983424, 116.322987, "北京市", "北京市", "海淀区", "中关村大街", "010", "110108"},
			{"陆家嘴", 31.239703, 121.499718, "上海市", "上海市", "浦东新区", "陆家嘴环路", "021", "310115"},
			{"人民广场", 31.232091, 121.475464, "上海市", "上海市", "黄浦区", "人民大道", "021", "310101"}};

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationAsyn(final RegeocodeQuery query) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				LatLonPoint p = query.getPoint();
				RegeocodeAddress address = lookup(p.getLatitude(), p.getLongitude(), query.getRadius());
				if (listener != null) {
					listener.onRegeocodeSearched(new RegeocodeResult(query, address), 0);
				}
			}
		});
	}

	/**
	 * The table of places, shared with the stand-in POI search
	 */
	public static Object[][] placeTable() {
		return PLACES;
	}

	/**
	 * The nearest place of the table within radius metres, or null
	 */
	public static RegeocodeAddress lookup(double lat, double lon, float radius) {
		Object[] best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Object[] place : PLACES) {
			double d = distance(lat, lon, (Double) place[1], (Double) place[2]);
			if (d < bestDistance) {
				bestDistance = d;
				best = place;
			}
		}
		if (best == null || bestDistance > radius) {
			return null;
		}
		String format = (String) best[3] + ("北京市上海市".contains((String) best[3]) ? "" : best[4]) + best[5]
				+ best[6] + best[0];
		return new RegeocodeAddress(format, (String) best[3], (String) best[4], (String) best[5], (String) best[6],
				(String) best[7], (String) best[8]);
	}

	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double r = 6371000.0;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * r * Math.asin(Math.min(1.0, Math.sqrt(a)));
	}
}
