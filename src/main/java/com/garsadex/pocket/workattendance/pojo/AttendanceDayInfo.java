/*
 * Built by toDayInfo. dateStatusList is the reply's own list, location may be null, and
 * moreAddressList is never null.
 */
package com.garsadex.pocket.workattendance.pojo;

import com.garsadex.pocket.protobuf.PB_WaDateStatus;
import com.garsadex.pocket.protobuf.PB_WaMode;

import java.util.List;

/**
 * 一天的考勤规则：模式、各时间点的状态、考勤地点
 */
public class AttendanceDayInfo {
	public PB_WaMode mode;
	public List<PB_WaDateStatus> dateStatusList;
	public WaPosition location;
	public List<WaPosition> moreAddressList;
}
