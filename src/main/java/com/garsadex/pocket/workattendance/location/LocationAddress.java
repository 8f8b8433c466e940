/*
 * Holds the address resolved from a location point: full text, province, city, district and the
 * point used.
 */
package com.garsadex.pocket.workattendance.location;

/**
 * 定位点解析出的地址
 */
public class LocationAddress {
	public String address;
	public String province;
	public String city;
	public String district;
	/** 解析所用的定位点（未带定位点时为 null） */
	public com.garsadex.pocket.location.LocationInfo locationInfo;

	/**
	 * Returns the field as stored, so null when no point was set.
	 */
	public com.garsadex.pocket.location.LocationInfo getLocationInfo() { return locationInfo; }
}
