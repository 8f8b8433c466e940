/*
 * Builds fresh field descriptions for the office-supplies application form through
 * ApproveFieldFactory.item, with labels from string resources except the reason field, whose label
 * the caller passes.
 */
package com.garsadex.pocket.workflow.manager;

import com.garsadex.natgas.R;
import com.google.gson.JsonObject;

import static com.garsadex.pocket.workflow.manager.ApproveFieldFactory.item;
import static com.garsadex.pocket.workflow.manager.ApproveFieldFactory.label;

/**
 * 办公用品申请的表单项
 * 每项为 {label, id, xtype, allowBlank, leaf, deleteAble[, atts]}，每次新建。
 */
public class ArticleOptionItems {

	public static JsonObject createArticleInfoField(boolean allowBlank) {
		return item(label(R.string.wf_article_info), "articleInfo", "articlefield", allowBlank);
	}

	public static JsonObject createReasonField(String label, boolean allowBlank) {
		return item(label, "reason", "textfield", allowBlank);
	}

	/**
	 * The executor field here uses the executor xtype, whereas ExpenseFieldFactory builds its
	 * executor field as a textfield.
	 */
	public static JsonObject createExecutorField(boolean allowBlank) {
		return item(label(R.string.wf_executor), "executor", "executor", allowBlank);
	}
}
