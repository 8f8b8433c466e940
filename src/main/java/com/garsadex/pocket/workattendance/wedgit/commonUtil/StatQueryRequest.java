/*
 * Carries both keys, so one request object can describe either the signed page query or the
 * not-signed one.
 */
package com.garsadex.pocket.workattendance.wedgit.commonUtil;

import com.garsadex.pocket.protobuf.PB_WaExtraStatNotSignKey;
import com.garsadex.pocket.protobuf.PB_WaExtraStatSignKey;

/**
 * 加班签到列表一页的查询条件：已签到的按 signKey，未签到的按 notSignKey
 */
public class StatQueryRequest {
	public PB_WaExtraStatSignKey signKey;
	public PB_WaExtraStatNotSignKey notSignKey;
}
