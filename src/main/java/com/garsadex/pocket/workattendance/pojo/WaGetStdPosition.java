/*
 * Built by getStdPosition; positions is never null, only possibly empty.
 */
package com.garsadex.pocket.workattendance.pojo;

import java.util.List;

/**
 * 标准考勤地点与其他可签到地点
 */
public class WaGetStdPosition {
	public WaPosition stdPosition;
	public List<WaPosition> positions;
}
