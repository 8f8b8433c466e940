/*
 * Holds the time at which one data refresh completed.
 */
package com.garsadex.pocket.datarefresh.pojo;

/**
 * 一次数据刷新：刷新完成的时间。
 */
public class DataRefresh {
	public long updatedTime;
}
