/*
 * One row built by getExtraStatDetails. A field the server omits becomes 0 or false there, and a
 * missing bound type stays -1.
 */
package com.garsadex.pocket.workattendance.net;

import com.garsadex.pocket.roster.pojo.Contact;

/**
 * 一个人一天的加班签到（签到与签退）
 */
public class GetExtraStatDetailRsp {
	public long pid;
	public Contact contact;
	/** 0 上班、1 下班：列表所属的签到类型 */
	public int workType;
	public long signOnTime;
	public long signOffTime;
	/** 分页用的签到单号 */
	public long orderId;
	/** PB_WaSignBoundType 的序号，-1 为没有 */
	public int signOnBoundType = -1;
	public int signOffBoundType = -1;
	public boolean signOnOutOfRange;
	public boolean signOffOutOfRange;
}
