/*
 * Builds fresh field descriptions for expense and regularisation forms through
 * ApproveFieldFactory.item, each with a resource label, a fixed id and xtype, and the caller's
 * allowBlank. The numbered methods cover, in order, entry date, probation, regular work time, work
 * summary and opinion.
 */
package com.garsadex.pocket.workflow.manager;

import com.garsadex.natgas.R;
import com.google.gson.JsonObject;

import static com.garsadex.pocket.workflow.manager.ApproveFieldFactory.item;
import static com.garsadex.pocket.workflow.manager.ApproveFieldFactory.label;

/**
 * 费用、转正等申请的表单项
 * 每项为 {label, id, xtype, allowBlank, leaf, deleteAble[, atts]}，每次新建。
 */
public class ExpenseFieldFactory {

	public static JsonObject createExpenseInfoField(boolean allowBlank) {
		return item(label(R.string.wf_expense_info), "expenseInfo", "textfield", allowBlank);
	}

	/**
	 * expenseRatio is built as a number field, the same xtype as quantity and unit price in
	 * ApproveFieldFactory.
	 */
	public static JsonObject createExpenseRatioField(boolean allowBlank) {
		return item(label(R.string.wf_expense_ratio), "expenseRatio", "number", allowBlank);
	}

	public static JsonObject createDeparturePlaceField(boolean allowBlank) {
		return item(label(R.string.wf_departure_place), "departurePlace", "textfield", allowBlank);
	}

	public static JsonObject createDestinationField(boolean allowBlank) {
		return item(label(R.string.wf_destination), "destination", "textfield", allowBlank);
	}

	/**
	 * Unlike the other factories, the executor field is a plain textfield here, not the executor
	 * xtype.
	 */
	public static JsonObject createExecutorField(boolean allowBlank) {
		return item(label(R.string.wf_executor), "executor", "textfield", allowBlank);
	}

	public static JsonObject createFirstItem(boolean allowBlank) {
		return item(label(R.string.wf_entry_date), "entryDate", "datefield", allowBlank);
	}

	public static JsonObject createSecondItem(boolean allowBlank) {
		return item(label(R.string.wf_probation), "probation", "textfield", allowBlank);
	}

	public static JsonObject createThirdItem(boolean allowBlank) {
		return item(label(R.string.wf_regular_work_time), "regularWorkTime", "datefield", allowBlank);
	}

	/**
	 * The id is summary, not workSummary as the label resource name might suggest.
	 */
	public static JsonObject createFourthItem(boolean allowBlank) {
		return item(label(R.string.wf_work_summary), "summary", "textfield", allowBlank);
	}

	public static JsonObject createFifthItem(boolean allowBlank) {
		return item(label(R.string.wf_opinion), "opinion", "textfield", allowBlank);
	}
}
