/*
 * Built by loadOverTimeStat; counts default to 0, and moreAddressList is never null there, only
 * possibly empty.
 */
package com.garsadex.pocket.workattendance.net;

import com.garsadex.pocket.workattendance.pojo.WaPosition;

import java.util.List;

/**
 * 一天的加班统计
 */
public class OverTimeStatistics {
	public int workOverTimeCount;
	public int unworkOverTimeCount;
	public String originalAddress;
	public List<WaPosition> moreAddressList;
}
