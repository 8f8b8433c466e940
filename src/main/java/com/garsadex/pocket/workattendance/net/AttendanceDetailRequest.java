/*
 * Holds the query fields for one sign's detail; loadRecordDetail copies each of them into the
 * protobuf request and sends it.
 */
package com.garsadex.pocket.workattendance.net;

import com.garsadex.pocket.protobuf.PB_WaType;
import com.garsadex.pocket.protobuf.PB_WaUserType;

/**
 * 查一次签到详情的条件
 */
public class AttendanceDetailRequest {
	public long serverId;
	public long pid;
	public long date;
	public PB_WaType waType;
	public PB_WaUserType userType;
	public int wrkIndex;
	public boolean isExtra;
}
