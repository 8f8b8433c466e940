/*
 * Builds fresh field descriptions for leave and resignation forms through
 * ApproveFieldFactory.item, each with a label read from string resources, a fixed id and xtype,
 * and the caller's allowBlank. Unlike the other factories, even the reason field takes its label
 * from a resource rather than from the caller.
 */
package com.garsadex.pocket.workflow.manager;

import com.garsadex.natgas.R;
import com.google.gson.JsonObject;

import static com.garsadex.pocket.workflow.manager.ApproveFieldFactory.item;
import static com.garsadex.pocket.workflow.manager.ApproveFieldFactory.label;

/**
 * 请假、离职申请的表单项
 * 每项为 {label, id, xtype, allowBlank, leaf, deleteAble[, atts]}，每次新建。
 */
public class LeaveFieldFactory {

	/**
	 * Start and end times use the timefield xtype, not the timefieldhour used by the go-out and
	 * trip forms.
	 */
	public static JsonObject createStartTimeField(boolean allowBlank) {
		return item(label(R.string.wf_start_time), "startTime", "timefield", allowBlank);
	}

	public static JsonObject createEndTimeField(boolean allowBlank) {
		return item(label(R.string.wf_end_time), "endTime", "timefield", allowBlank);
	}

	/**
	 * Id totalday with xtype totaldayfield; the label resource is leave_totalday, not a wf_
	 * string.
	 */
	public static JsonObject createTotalDaysField(boolean allowBlank) {
		return item(label(R.string.leave_totalday), "totalday", "totaldayfield", allowBlank);
	}

	/**
	 * The leavetype id and xtype share the same value.
	 */
	public static JsonObject createLeaveTypeField(boolean allowBlank) {
		return item(label(R.string.wf_leave_type), "leavetype", "leavetype", allowBlank);
	}

	public static JsonObject createReasonField(boolean allowBlank) {
		return item(label(R.string.reason), "reason", "textfield", allowBlank);
	}

	/**
	 * Executor uses the executor xtype, as in the office-supplies and trip forms.
	 */
	public static JsonObject createExecutorField(boolean allowBlank) {
		return item(label(R.string.wf_executor), "executor", "executor", allowBlank);
	}

	public static JsonObject createApplicantField(boolean allowBlank) {
		return item(label(R.string.wf_applicant), "applicant", "textfield", allowBlank);
	}

	public static JsonObject createDepartmentField(boolean allowBlank) {
		return item(label(R.string.wf_department), "department", "textfield", allowBlank);
	}

	/**
	 * leaveDate is a datefield, while startTime and endTime are timefields.
	 */
	public static JsonObject createLeaveDateField(boolean allowBlank) {
		return item(label(R.string.wf_leave_date), "leaveDate", "datefield", allowBlank);
	}

	public static JsonObject createHandoverPersonField(boolean allowBlank) {
		return item(label(R.string.wf_handover_person), "handoverPerson", "textfield", allowBlank);
	}

	public static JsonObject createLeaveReasonField(boolean allowBlank) {
		return item(label(R.string.wf_leave_reason), "leaveReason", "textfield", allowBlank);
	}

	public static JsonObject createHandoverMattersField(boolean allowBlank) {
		return item(label(R.string.wf_handover_matters), "handoverMatters", "textfield", allowBlank);
	}

	public static JsonObject createRemarkField(boolean allowBlank) {
		return item(label(R.string.wf_remark), "remark", "textfield", allowBlank);
	}
}
