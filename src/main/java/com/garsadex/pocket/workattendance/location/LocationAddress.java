package com.garsadex.pocket.workattendance.location;

/**
 * 定位点解析出的地址
 */
public class LocationAddress {
	public String address;
	public String province;
	public String city;
	public String district;
}
