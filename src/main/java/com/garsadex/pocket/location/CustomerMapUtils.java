/*
 * Static helpers for location text and geometry: stripping province or city prefixes from
 * addresses, pulling the address out of a saved "longitude,latitude,address" string, describing
 * location type codes, reading the system mock-location setting, saving the last location to
 * preferences, and computing great-circle distance in meters. recordLocation writes the comma
 * format that formatAddress parses. Distances use the haversine formula on a sphere of radius
 * EARTH_RADIUS.
 */
package com.garsadex.pocket.location;

import android.provider.Settings;
import android.text.TextUtils;

import com.amap.api.maps.model.LatLng;
import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.pojo.MapPosition;

/**
 * 地址文字与距离的工具
 */
public class CustomerMapUtils {

	public enum MockState {
		CLOSE_MOCK,
		OPEN_MOCVK
	}

	/**
	 * Mean Earth radius in meters; every distance returned here scales with it.
	 */
	private static final double EARTH_RADIUS = 6371000.0;

	/**
	 * 去掉地址开头的省份
	 */
	public static String getProvinceAddress(String address, String province) {
		if (address == null) {
			return "";
		}
		// Removes the province only when it is a prefix: "GuangdongGuangzhouTianhe" with
		// "Guangdong" gives "GuangzhouTianhe"; elsewhere in the text it is left alone. A null
		// address gives "".
		if (!TextUtils.isEmpty(province) && address.startsWith(province)) {
			return address.substring(province.length());
		}
		return address;
	}

	/**
	 * 去掉地址中市（及之前）的部分
	 */
	public static String getCityAddress(String address, String city) {
		if (address == null) {
			return "";
		}
		if (!TextUtils.isEmpty(city)) {
			// Matches the first occurrence anywhere and drops everything through it:
			// "GuangdongGuangzhouTianhe" with "Guangzhou" gives "Tianhe". An empty city or no
			// match returns the address unchanged.
			int index = address.indexOf(city);
			if (index >= 0) {
				return address.substring(index + city.length());
			}
		}
		return address;
	}

	/**
	 * 地址为空时用经纬度表示位置
	 */
	public static String getCoordinateAddress(String address, double latitude, double longitude) {
		if (!TextUtils.isEmpty(address)) {
			return address;
		}
		// Both coordinates are formatted to six decimals, e.g. 23.1 becomes "23.100000".
		return MoaApplication.getInstance().getString(R.string.location_coordinate_address,
				String.format("%.6f", latitude), String.format("%.6f", longitude));
	}

	/**
	 * "经度,纬度,地址" 只取地址；没有地址时用 fallback
	 */
	public static String formatAddress(String address, String fallback) {
		if (address == null) {
			return fallback;
		}
		// A limit of 3 keeps commas inside the address: "113.2,23.1,Tianhe Road, No. 5" gives
		// "Tianhe Road, No. 5". If either leading part is not a number, the whole string is
		// treated as the address.
		String[] parts = address.split(",", 3);
		if (parts.length == 3) {
			try {
				Double.parseDouble(parts[0]);
				Double.parseDouble(parts[1]);
				address = parts[2].trim();
			} catch (NumberFormatException e) {
				// 不是坐标开头，整段是地址
			}
		}
		// An address that is blank after trimming, such as the empty third part of "113.2,23.1,",
		// returns fallback.
		return TextUtils.isEmpty(address.trim()) ? fallback : address;
	}

	/**
	 * 定位类型的说明
	 */
	public static String getLocationTypeDesc(int type, String detail) {
		// Codes 3, 7 and any other unlisted value return the detail text unchanged.
		switch (type) {
			case 1:
				return "GPS";
			case 2:
				return "前次定位结果";
			case 4:
				return "缓存定位";
			case 5:
				return "WIFI";
			case 6:
				return "基站";
			case 8:
				return "离线定位";
			default:
				return detail;
		}
	}

	/**
	 * 保存最近一次成功的定位
	 */
	public static void recordLocation(LocationInfo info) {
		// Longitude comes first and latitude second, which is the order formatAddress strips off.
		MoaApplication.getInstance().getPreferences().saveString("last_location",
				info.longitude + "," + info.latitude + "," + info.address);
		MoaApplication.getInstance().getPreferences().saveLong("last_location_time", info.time);
	}

	/**
	 * 系统是否允许模拟位置
	 */
	@SuppressWarnings("deprecation")
	public static MockState getMockState() {
		String allow = Settings.Secure.getString(MoaApplication.getInstance().getContentResolver(),
				Settings.Secure.ALLOW_MOCK_LOCATION);
		// Only the exact value "1" counts as enabled; null or any other value gives CLOSE_MOCK.
		return "1".equals(allow) ? MockState.OPEN_MOCVK : MockState.CLOSE_MOCK;
	}

	/**
	 * 两点的球面距离（米）
	 */
	public static double calculateDistance(LatLng a, LatLng b) {
		return distance(a.latitude, a.longitude, b.latitude, b.longitude);
	}

	/**
	 * 两点的球面距离（米），任一点为null（没有位置）时为-1
	 */
	public static double getDistance(MapPosition a, MapPosition b) {
		// -1 can never be a real distance, so callers can use it to detect a missing point.
		if (a == null || b == null) {
			return -1;
		}
		return distance(a.lat, a.lon, b.lat, b.lon);
	}

	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Example: (0,0) to (0,1) gives h ≈ 7.615e-5, asin(√h) ≈ 0.0087266, so the distance is
		// about 111195 m. min(1.0, ...) stops rounding from pushing asin past its domain.
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
	}

	/**
	 * 纬度超出范围而经度在纬度范围内时，是经纬度写反了，换回来
	 */
	public static void correctLocation(MapPosition position) {
		if (position == null) {
			return;
		}
		// Example: lat 113.2, lon 23.1 are swapped in place to lat 23.1, lon 113.2. When both
		// values are above 90, nothing changes.
		if (Math.abs(position.lat) > 90 && Math.abs(position.lon) <= 90) {
			double lat = position.lon;
			position.lon = position.lat;
			position.lat = lat;
		}
	}
}
