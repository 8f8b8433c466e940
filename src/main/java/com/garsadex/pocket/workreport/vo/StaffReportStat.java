/*
 * Per-person submission days; the Contact is transient, so default serialization carries only
 * contactSid.
 */
package com.garsadex.pocket.workreport.vo;

import com.garsadex.pocket.roster.pojo.Contact;

import java.util.ArrayList;

/**
 * 一个人在一段时间里的提交统计：提交了报告的那些天（每天的开始时间）。
 */
public class StaffReportStat {

	public long contactSid;
	public transient Contact contact;
	public ArrayList<Long> submitDays;
}
