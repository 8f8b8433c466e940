/*
 * Plain holder for a page of per-group submission lists.
 */
package com.garsadex.pocket.workreport.vo;

import java.util.List;

/**
 * 已交/未交名单的一页：符合条件的总人数和各组的名单。
 */
public class WrkReportStatResult {

	public long totalCount;
	public List<WrkReportStat> stats;
}
