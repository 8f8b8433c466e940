/*
 * Per-department report count; the Group is transient, so default serialization carries only
 * groupSid.
 */
package com.garsadex.pocket.workreport.vo;

import com.garsadex.pocket.roster.pojo.Group;

/**
 * 一个部门在一段时间里提交报告的人数。
 */
public class DepartReportStat {

	public long groupSid;
	public transient Group group;
	public long count;
}
