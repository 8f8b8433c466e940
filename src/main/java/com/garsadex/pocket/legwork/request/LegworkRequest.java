/*
 * Plain value holder for a map-mode visit query: two map corners, a contact id and a time range,
 * all set once by the constructor and exposed as public fields.
 */
package com.garsadex.pocket.legwork.request;

import com.garsadex.pocket.protobuf.PB_MapPostion;

/**
 * 地图模式查询外勤的条件：可视区域的两个角、成员（-1 为全部）与时间范围。
 */
public class LegworkRequest {
	public PB_MapPostion start;
	public PB_MapPostion end;
	public long contactId;
	public long startTime;
	public long endTime;

	public LegworkRequest(PB_MapPostion start, PB_MapPostion end, long contactId, long startTime, long endTime) {
		this.start = start;
		this.end = end;
		this.contactId = contactId;
		this.startTime = startTime;
		this.endTime = endTime;
	}
}
