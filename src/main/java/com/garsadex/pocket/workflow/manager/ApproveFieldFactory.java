/*
 * Builds form-field descriptions as fresh Gson JsonObjects for seal and sample approval forms, and
 * supplies the item and label helpers that the sibling field factories import statically. Each
 * public method picks a label, field id and xtype and passes the caller's allowBlank through to
 * item. label resolves string resources through the application instance, so that instance has to
 * exist first.
 */
package com.garsadex.pocket.workflow.manager;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.google.gson.JsonObject;

/**
 * 审批单（用印、样品等）的表单项；item 与 label 也供同包的其他表单项工厂使用
 * 每项为 {label, id, xtype, allowBlank, leaf, deleteAble[, atts]}，每次新建；
 * xtype 取申请表单画得出的种类（textfield、number、datefield、timefieldhour、photofield）。
 */
public class ApproveFieldFactory {

	/**
	 * Sets leaf to true and deleteAble to false on every field it builds; callers that need atts
	 * add them to the returned object.
	 */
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

	/**
	 * Depends on MoaApplication.getInstance() returning the running application.
	 */
	static String label(int resId) {
		return MoaApplication.getInstance().getString(resId);
	}

	public static JsonObject createSampleInfoField(boolean allowBlank) {
		return item(label(R.string.wf_sample_info), "sampleInfo", "textfield", allowBlank);
	}

	public static JsonObject createQuantityField(boolean allowBlank) {
		return item(label(R.string.wf_quantity), "quantity", "number", allowBlank);
	}

	public static JsonObject createUnitPriceField(boolean allowBlank) {
		return item(label(R.string.wf_unit_price), "unitPrice", "number", allowBlank);
	}

	public static JsonObject createReasonField(String label, boolean allowBlank) {
		return item(label, "reason", "textfield", allowBlank);
	}

	public static JsonObject createExecuteTimeField(boolean allowBlank) {
		return item(label(R.string.wf_execute_time), "executeTime", "timefieldhour", allowBlank);
	}

	public static JsonObject createFirstItem(boolean allowBlank) {
		return item(label(R.string.wf_seal_type), "officSealType", "textfield", allowBlank);
	}

	public static JsonObject createSecondItem(boolean allowBlank) {
		return item(label(R.string.wf_seal_count), "sealCount", "number", allowBlank);
	}

	public static JsonObject createThirdItem(boolean allowBlank) {
		return item(label(R.string.wf_seal_files), "files", "photofield", allowBlank);
	}
}
