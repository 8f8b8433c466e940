// Stand-in for the AMap location SDK's AMapLocation (com.amap.api.location): a located point
// with the address parts and the error code the SDK reports. Only the members the app calls.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	public static final int LOCATION_SUCCESS = 0;
	public static final int ERROR_CODE_FAILURE_LOCATION = 12;

	public static final int LOCATION_TYPE_GPS = 1;
	public static final int LOCATION_TYPE_SAME_REQ = 2;
	public static final int LOCATION_TYPE_FIX_CACHE = 4;
	public static final int LOCATION_TYPE_WIFI = 5;
	public static final int LOCATION_TYPE_CELL = 6;
	public static final int LOCATION_TYPE_OFFLINE = 8;

	private int errorCode = LOCATION_SUCCESS;
	private String errorInfo = "success";
	private String locationDetail = "";
	private int locationType;
	private String address = "";
	private String province = "";
	private String city = "";
	private String district = "";
	private String street = "";
	private String cityCode = "";
	private String adCode = "";

	public AMapLocation(String provider) {
		super(provider);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}

	public String getLocationDetail() {
		return locationDetail;
	}

	public void setLocationDetail(String locationDetail) {
		this.locationDetail = locationDetail;
	}

	public int getLocationType() {
		return locationType;
	}

	public void setLocationType(int locationType) {
		this.locationType = locationType;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public String getAdCode() {
		return adCode;
	}

	public void setAdCode(String adCode) {
		this.adCode = adCode;
	}
}
