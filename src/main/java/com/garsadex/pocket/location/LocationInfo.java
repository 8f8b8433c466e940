package com.garsadex.pocket.location;

import com.amap.api.location.AMapLocation;

/**
 * 定位相关数据
 * 
 */
public class LocationInfo {

    /**
     * Fields are public and read directly; the getters cover only latitude, longitude and addressWithoutProvince.
     */
    public double latitude;
    public double longitude;
    public double altitude;
    public long time;
    public float bearing;
    public float speed;
    public float accuracy;
    public String address;
    public String fullAddress;
    public String addressWithoutProvince;
    public String addressWithoutCity;
    public String province;
    public String cityCode;
    public String city;
    public boolean valid;// 是否定位成功
    public int locationType;// 定位类型
    public int status;// 定位的错误码
    public String errorInfo;// 错误描述
    public boolean fromCache;// 是否为缓存点
    /**
     * Keeps the AMap location object these values came from.
     */
    public AMapLocation rawLocation;// 数据来源

    public LocationInfo() {
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddressWithoutProvince() {

        return addressWithoutProvince;
    }

}
