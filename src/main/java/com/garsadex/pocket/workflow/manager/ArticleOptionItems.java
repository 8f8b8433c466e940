package com.garsadex.pocket.workflow.manager;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.google.gson.JsonObject;

/**
 * 办公用品申请的表单项
 * 每项为 {label, id, xtype, allowBlank, leaf, deleteAble[, atts]}，每次新建。
 */
public class ArticleOptionItems {

	static JsonObject item(String label, String id, String xtype, boolean allowBlank) {
		JsonObject obj = new JsonObject();
		obj.addProperty("label", label);
		obj.addProperty("id", id);
		obj.addProperty("xtype", xtype);
		obj.addProperty("allowBlank", allowBlank);
		obj.addProperty("leaf", true);
		obj.addProperty("deleteAble", false);
		return obj;
	}

	static String label(int resId) {
		return MoaApplication.getInstance().getString(resId);
	}

	public static JsonObject createArticleInfoField(boolean allowBlank) {
		return item(label(R.string.wf_article_info), "articleInfo", "articlefield", allowBlank);
	}

	public static JsonObject createReasonField(String label, boolean allowBlank) {
		return item(label, "reason", "textfield", allowBlank);
	}

	public static JsonObject createExecutorField(boolean allowBlank) {
		return item(label(R.string.wf_executor), "executor", "executor", allowBlank);
	}
}
