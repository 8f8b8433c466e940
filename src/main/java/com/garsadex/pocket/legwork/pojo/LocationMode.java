package com.garsadex.pocket.legwork.pojo;

/**
 * 外勤定位方式: locationTime 为0时签到定位一次, 为1时先定位签到、再定位签退(两步)
 */
public class LocationMode {

    public int locationTime;
}
