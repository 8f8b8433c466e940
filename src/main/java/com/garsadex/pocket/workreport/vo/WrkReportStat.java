/*
 * Per-group list of people and their submit times; each Contact is transient, so default
 * serialization keeps only contactSid and submitTime.
 */
package com.garsadex.pocket.workreport.vo;

import com.garsadex.pocket.roster.pojo.Contact;

import java.util.List;

/**
 * 一个部门（或一组人）在一期里已交或未交的人。
 */
public class WrkReportStat {

	public long groupSid;
	public List<WrkReportStatItem> items;

	/** 一个人：提交时间（未交时为 0） */
	public static class WrkReportStatItem {
		public long contactSid;
		public transient Contact contact;
		public long submitTime;
	}
}
