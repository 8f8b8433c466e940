/*
 * Pairs start or end of work with the statistics key used to query one sign list.
 */
package com.garsadex.pocket.workattendance.wedgit.commonUtil;

import com.garsadex.pocket.protobuf.PB_WaStatSignKey;
import com.garsadex.pocket.protobuf.PB_WaType;

/**
 * 一种统计列表的查询参数：上班或下班，与签到统计的查询键
 */
public class SignParams {
	public PB_WaType waType;
	public PB_WaStatSignKey statSignKey;
}
