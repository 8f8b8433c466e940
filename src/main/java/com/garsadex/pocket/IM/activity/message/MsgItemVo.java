package com.garsadex.pocket.IM.activity.message;

/**
 * 待处理事项列表中的一项(审批、任务、通知、外勤、考勤、报销...)
 */
public class MsgItemVo {

	/** 事项类型 */
	public enum MsgType {
		SIGN, WORKFLOW, NOTIFY, MISSION, EXPENSES, LEGWRK, LEGWRK_DRAFT, WA, WA_DRAFT, PAMT_SERVER
	}

	public MsgType type;
	/** 事项在其模块中的id */
	public long id;
	/** 审批类事项打开时用的类型key */
	public String key;
	public long sid;
	public String content;
	public long time;
	/** 所在的分组标题(今天、昨天、更早) */
	public String section;
	/** 已处理 */
	public boolean handled;
	/** 已确认(排序时未确认的在前) */
	public boolean confirmed;
	/** 已完成 */
	public boolean completed;
	public long finishId;
	public long version;
	public String uniqueId;
	public int unreadCount;
	public long expenseId;
	public long draftId;
	public int draftData;
}
