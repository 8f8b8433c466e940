/*
 * Rows for the pending-items list. Each static factory fills a MsgItemVo from one module's object.
 * It sets the type, the ids and the handled state, builds the text from a string-resource prefix
 * plus the item's own text, and sets a time and a section label that sectionOf computes from that
 * time. The legwork and task factories can return null, and callers must skip those.
 */
package com.garsadex.pocket.IM.activity.message;

import android.text.TextUtils;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.expenses.vo.ExpenseLineVo;
import com.garsadex.pocket.legwork.vo.LegworkVo;
import com.garsadex.pocket.notify.pojo.Notification;
import com.garsadex.pocket.notify.vo.NotifyItem;
import com.garsadex.pocket.share.ShareJsonParser;
import com.garsadex.pocket.task.pojo.Task;
import com.garsadex.pocket.workattendance.data.WaUnNormalData;
import com.garsadex.pocket.workflow.pojo.WorkflowEntity;

import java.util.Calendar;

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
	/** 考勤草稿(WA_DRAFT)打开详情时用的数据 */
	public ShareJsonParser.ShareWorkAttendance waDraft;

	/**
	 * 审批：key 为打开审批时用的类型id
	 */
	public static MsgItemVo fromWorkflow(WorkflowEntity entity, boolean handled) {
		MsgItemVo vo = new MsgItemVo();
		vo.type = MsgType.WORKFLOW;
		vo.id = entity.id;
		vo.key = entity.typeId;
		vo.uniqueId = entity.uniqueId;
		vo.handled = handled;
		// The content is "submitter: type", with either part left out when it is empty.
		StringBuilder content = new StringBuilder();
		if (!TextUtils.isEmpty(entity.submitUserName)) {
			content.append(entity.submitUserName).append(": ");
		}
		if (!TextUtils.isEmpty(entity.type)) {
			content.append(entity.type);
		}
		vo.content = content.toString();
		// The time comes from the leading digits of uniqueId; when those are absent it is 0, which
		// sectionOf files under today.
		vo.time = parseTime(entity.uniqueId);
		vo.section = sectionOf(vo.time);
		return vo;
	}

	/**
	 * 外勤拜访：草稿(未签退)或已提交的拜访；没有内容也没有客户时为 null
	 */
	public static MsgItemVo fromLegwork(LegworkVo legwork) {
		if (legwork == null) {
			return null;
		}
		MsgItemVo vo = new MsgItemVo();
		vo.type = legwork.draft ? MsgType.LEGWRK_DRAFT : MsgType.LEGWRK;
		vo.id = legwork.serverId;
		vo.draftId = legwork.id;
		// Drafts count as unhandled and submitted visits as handled.
		vo.handled = !legwork.draft;
		String who = legwork.contact != null ? legwork.contact.getName() : null;
		// The contact's name is preferred, with the visit's own content as the fallback; with
		// neither there is no row.
		String text = !TextUtils.isEmpty(who) ? who : legwork.content;
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		vo.content = string(R.string.untreat_legwork) + text;
		vo.time = legwork.lwtime;
		vo.section = sectionOf(vo.time);
		return vo;
	}

	/**
	 * 未签到或未签退的考勤：record 为 true 时是没有打卡记录，否则是打卡未取得位置；morning 区分上班与下班
	 */
	public static MsgItemVo fromAttendance(WaUnNormalData data, boolean record, boolean morning) {
		MsgItemVo vo = new MsgItemVo();
		vo.type = MsgType.WA;
		// The id and time come from the first record that has a detail; with none, the id stays 0.
		WaUnNormalData.Detail detail = firstDetail(data);
		if (detail != null) {
			vo.id = detail.orderId;
			vo.time = detail.signTime;
		}
		// A missing or non-positive sign time is replaced by the current time.
		if (vo.time <= 0) {
			vo.time = System.currentTimeMillis();
		}
		String text = string(morning ? R.string.untreat_wa_to_work : R.string.untreat_wa_to_off);
		// When record is false, the no-location text is appended to the to-work or off-work text.
		if (!record) {
			text += string(R.string.untreat_wa_no_location);
		}
		vo.content = text;
		vo.section = sectionOf(vo.time);
		return vo;
	}

	/**
	 * 下午上班的考勤记录：点击打开考勤详情
	 */
	public static MsgItemVo fromAttendanceRecord(WaUnNormalData data) {
		MsgItemVo vo = new MsgItemVo();
		vo.type = MsgType.WA_DRAFT;
		vo.content = string(R.string.untreat_wa_pm_to_work);
		WaUnNormalData.Detail detail = firstDetail(data);
		ShareJsonParser.ShareWorkAttendance draft = new ShareJsonParser.ShareWorkAttendance();
		// The draft gets the detail's sign time before the fallback below, so without a usable
		// time the draft keeps that value while the row shows the current time.
		if (detail != null) {
			vo.id = detail.orderId;
			vo.time = detail.signTime;
			draft.sid = detail.orderId;
			draft.signDate = detail.signTime;
		}
		if (vo.time <= 0) {
			vo.time = System.currentTimeMillis();
		}
		draft.content = vo.content;
		vo.waDraft = draft;
		vo.section = sectionOf(vo.time);
		return vo;
	}

	/**
	 * 未完成的任务；已删除的为 null
	 */
	public static MsgItemVo fromTask(Task task) {
		if (task == null || task.isDelete == com.garsadex.pocket.common.pojo.IsDelete.YES) {
			return null;
		}
		MsgItemVo vo = new MsgItemVo();
		vo.type = MsgType.MISSION;
		vo.id = task.serverId;
		vo.sid = task.serverId;
		vo.version = task.version;
		vo.finishId = task.finishId;
		// Only a finished task counts as handled.
		vo.handled = task.taskStatue == Task.TaskStatue.TS_FINISHED;
		vo.content = string(R.string.untreat_task) + (task.taskContent != null ? task.taskContent : "");
		vo.time = task.createTime;
		vo.section = sectionOf(vo.time);
		return vo;
	}

	/**
	 * 通知
	 */
	public static MsgItemVo fromNotifyItem(NotifyItem item) {
		MsgItemVo vo = new MsgItemVo();
		vo.type = MsgType.NOTIFY;
		vo.id = item.serverId;
		vo.sid = item.serverId;
		vo.handled = item.complete;
		vo.content = string(R.string.untreat_notify) + (item.title != null ? item.title : "");
		vo.time = item.reachTime;
		vo.section = sectionOf(vo.time);
		return vo;
	}

	public static MsgItemVo fromNotification(Notification notification) {
		MsgItemVo vo = new MsgItemVo();
		vo.type = MsgType.NOTIFY;
		vo.id = notification.serverId;
		vo.sid = notification.serverId;
		vo.handled = notification.complete;
		vo.content = string(R.string.untreat_notify) + (notification.title != null ? notification.title : "");
		// The reach time is used when it is positive, otherwise the creation time.
		vo.time = notification.reachTime > 0 ? notification.reachTime : notification.createTime;
		vo.section = sectionOf(vo.time);
		return vo;
	}

	/**
	 * 待处理的报销
	 */
	public static MsgItemVo fromExpenseLine(ExpenseLineVo line) {
		MsgItemVo vo = new MsgItemVo();
		vo.type = MsgType.EXPENSES;
		vo.expenseId = line.expenseId;
		vo.id = line.expenseId;
		vo.uniqueId = line.uniqueId;
		vo.content = string(R.string.untreat_expense) + (line.title != null ? line.title : "");
		vo.time = line.createdTime;
		vo.section = sectionOf(vo.time);
		return vo;
	}

	private static WaUnNormalData.Detail firstDetail(WaUnNormalData data) {
		// Null records are skipped, and the first record with a detail wins.
		if (data == null || data.records == null) {
			return null;
		}
		for (WaUnNormalData.Record r : data.records) {
			if (r != null && r.detail != null) {
				return r.detail;
			}
		}
		return null;
	}

	/** 审批的 uniqueId 以提交时间(毫秒)开头时取出，否则为 0 */
	private static long parseTime(String uniqueId) {
		if (TextUtils.isEmpty(uniqueId)) {
			return 0;
		}
		int end = 0;
		// Counts the run of leading digits, and fewer than 13 gives 0. With 15 leading digits,
		// only the first 13 are parsed.
		while (end < uniqueId.length() && Character.isDigit(uniqueId.charAt(end))) {
			end++;
		}
		if (end < 13) {
			return 0;
		}
		try {
			return Long.parseLong(uniqueId.substring(0, 13));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String string(int resId) {
		// Strings resolve through the application instance, so the factories work without an
		// activity context.
		return MoaApplication.getInstance().getString(resId);
	}

	/**
	 * 分组标题：今天、昨天、更早(没有时间的算今天)
	 */
	private static String sectionOf(long time) {
		if (time <= 0) {
			return string(R.string.today);
		}
		// Midnight at the start of the current local day.
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		long today = day.getTimeInMillis();
		if (time >= today) {
			return string(R.string.today);
		}
		// Anything from 24 hours before that midnight counts as yesterday: 23:00 on the previous
		// day is yesterday, while 23:00 two days ago is earlier.
		if (time >= today - 24L * 60 * 60 * 1000) {
			return string(R.string.yesterday);
		}
		return string(R.string.earlier);
	}
}
