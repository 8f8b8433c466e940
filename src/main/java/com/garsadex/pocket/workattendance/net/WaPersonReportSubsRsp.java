package com.garsadex.pocket.workattendance.net;

import java.util.List;

/**
 * 个人报表中一个统计区间的各类统计
 */
public class WaPersonReportSubsRsp {
	/** 统计区间：0 上午，1 下午 */
	public int period;
	public List<PersonReportTypeData> typeDataList;
}
