/*
 * Filled by loadOutsideStats; any count the server omits is 0.
 */
package com.garsadex.pocket.workattendance.net;

/**
 * 一天外勤签到按类型的人数
 */
public class OutsideStats {
	public int personnelCount;
	public int travelCount;
	public int otherCount;
}
