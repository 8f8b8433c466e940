/*
 * Interprets AMap location results for one locating round and fills a LocationInfo from them. Each
 * handle method checks one case, fills info when it applies and returns true so the caller can
 * stop. fillLocationInfo records a successful fix and keeps a copy in lastLocation, which the
 * cache and network handlers reuse. The one shared instance holds that state, and
 * clearLastLocation resets it.
 */
package com.garsadex.pocket.map;

import com.amap.api.location.AMapLocation;
import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.location.CustomerMapUtils;
import com.garsadex.pocket.location.LocationInfo;

/**
 * 高德定位与搜索结果的判断：错误码、缓存与异常结果的处理规则
 */
public class MapHelper {

	/** 搜索（逆地址解析、POI）成功的返回码 */
	public static final int SEARCH_SUCCESS = 0;

	/** 定位成功 */
	public static final int LOCATION_SUCCESS = 0;
	/** 网络异常 */
	public static final int ERROR_NETWORK = 4;
	/** 网络连接失败 */
	public static final int ERROR_NETWORK_CONNECT = 5;
	/** 缺少定位权限 */
	public static final int ERROR_NO_PERMISSION = 12;
	/** 未获得 WIFI 列表和基站信息，且 GPS 不可用 */
	public static final int ERROR_NO_WIFI_CELL = 13;
	/** 检测到模拟位置 */
	public static final int ERROR_MOCK = 206;

	/** 高德定位类型：缓存定位 */
	public static final int TYPE_FIX_CACHE = 4;

	/**
	 * One instance for the whole process, so lastLocation is shared by every caller.
	 */
	private static final MapHelper instance = new MapHelper();

	/** 本轮定位中上次成功的结果，开始定位时清空 */
	private LocationInfo lastLocation;

	public static MapHelper getInstance() {
		return instance;
	}

	/**
	 * 搜索返回码是否为成功
	 */
	public boolean isSuccess(int rCode) {
		return rCode == SEARCH_SUCCESS;
	}

	/**
	 * 定位错误码是否为成功
	 */
	public boolean isSuccessCode(int errorCode) {
		return errorCode == LOCATION_SUCCESS;
	}

	public String getErrorMessage(int code) {
		int res;
		switch (code) {
			case ERROR_NETWORK:
			case ERROR_NETWORK_CONNECT:
				res = R.string.location_error_network;
				break;
			case ERROR_NO_PERMISSION:
				res = R.string.location_error_permission;
				break;
			case ERROR_NO_WIFI_CELL:
				res = R.string.location_error_wifi;
				break;
			case ERROR_MOCK:
				res = R.string.location_error_mock;
				break;
			default:
				res = R.string.location_error_other;
				break;
		}
		// The code is passed as a format argument, so the string resources can show it.
		return MoaApplication.getInstance().getString(res, code);
	}

	/**
	 * 结果为空时填好失败信息并返回 true
	 */
	public boolean isNullResult(AMapLocation result, LocationInfo info) {
		if (result != null) {
			return false;
		}
		info.valid = false;
		// -1 matches no case in getErrorMessage, so the generic "other" message is used.
		info.address = getErrorMessage(-1);
		return true;
	}

	/**
	 * WIFI 与基站都不可用：提示打开 WIFI
	 */
	public boolean handleWifiResult(AMapLocation result, LocationInfo info) {
		// Dereferences result, so a null result has to be screened by isNullResult before this.
		if (result.getErrorCode() != ERROR_NO_WIFI_CELL) {
			return false;
		}
		fillError(result, info);
		return true;
	}

	/**
	 * 高德返回缓存点时，本轮已有成功结果则用它
	 */
	public boolean handleLastCacheResult(AMapLocation result, LocationInfo info) {
		// Any failure code, non-cache type, or no earlier success in this round returns false and
		// leaves info untouched.
		if (!isSuccessCode(result.getErrorCode()) || result.getLocationType() != TYPE_FIX_CACHE
				|| lastLocation == null) {
			return false;
		}
		copy(lastLocation, info);
		// Set after the copy, so it overrides the copied flag.
		info.fromCache = true;
		return true;
	}

	/**
	 * 网络异常时，本轮已有成功结果则用它，否则交给后面的处理
	 */
	public boolean handleAbnormalNetworkResult(AMapLocation result, LocationInfo info) {
		int code = result.getErrorCode();
		// Codes 4 and 5 both count; any other code, or no earlier fix, returns false.
		if ((code != ERROR_NETWORK && code != ERROR_NETWORK_CONNECT) || lastLocation == null) {
			return false;
		}
		copy(lastLocation, info);
		info.fromCache = true;
		return true;
	}

	/**
	 * 手机没有给定位权限
	 */
	public boolean handlePhoneResult(AMapLocation result, LocationInfo info) {
		if (result.getErrorCode() != ERROR_NO_PERMISSION) {
			return false;
		}
		fillError(result, info);
		return true;
	}

	private void fillError(AMapLocation result, LocationInfo info) {
		info.valid = false;
		// On failures locationType holds the error code, not a location type.
		info.locationType = result.getErrorCode();
		info.address = getErrorMessage(result.getErrorCode());
		info.errorInfo = result.getLocationDetail();
		info.rawLocation = result;
	}

	/**
	 * 成功的定位结果写入 info。地址字段的用法与逆地址解析一致：fullAddress 为完整地址，province 为省，
	 * city 为市，addressWithoutProvince 为去掉省后的地址，addressWithoutCity 为去掉市后的地址
	 */
	public void fillLocationInfo(AMapLocation result, LocationInfo info) {
		info.valid = true;
		info.latitude = result.getLatitude();
		info.longitude = result.getLongitude();
		info.altitude = result.getAltitude();
		info.time = result.getTime();
		info.bearing = result.getBearing();
		info.speed = result.getSpeed();
		info.accuracy = result.getAccuracy();
		// status and locationType both take the location type here.
		info.status = result.getLocationType();
		info.locationType = result.getLocationType();
		info.errorInfo = result.getLocationDetail();
		info.cityCode = result.getCityCode();
		String address = result.getAddress();
		info.address = address;
		// With an empty address, the address-derived fields keep whatever values info already had.
		if (address != null && address.length() > 0) {
			info.fullAddress = address;
			info.province = result.getProvince();
			info.city = result.getCity();
			info.addressWithoutProvince = CustomerMapUtils.getProvinceAddress(address, result.getProvince());
			info.addressWithoutCity = CustomerMapUtils.getCityAddress(address, result.getCity());
		}
		// A fresh object, so later edits to info don't change the remembered fix.
		lastLocation = new LocationInfo();
		copy(info, lastLocation);
	}

	public void clearLastLocation() {
		lastLocation = null;
	}

	/**
	 * Field-by-field copy; rawLocation is shared by reference.
	 */
	private static void copy(LocationInfo from, LocationInfo to) {
		to.latitude = from.latitude;
		to.longitude = from.longitude;
		to.altitude = from.altitude;
		to.time = from.time;
		to.bearing = from.bearing;
		to.speed = from.speed;
		to.accuracy = from.accuracy;
		to.address = from.address;
		to.fullAddress = from.fullAddress;
		to.addressWithoutProvince = from.addressWithoutProvince;
		to.addressWithoutCity = from.addressWithoutCity;
		to.province = from.province;
		to.cityCode = from.cityCode;
		to.city = from.city;
		to.valid = from.valid;
		to.locationType = from.locationType;
		to.status = from.status;
		to.errorInfo = from.errorInfo;
		to.fromCache = from.fromCache;
		to.rawLocation = from.rawLocation;
	}
}
