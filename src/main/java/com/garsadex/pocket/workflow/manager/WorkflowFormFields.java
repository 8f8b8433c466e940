/*
 * Builds JSON descriptions of two fixed form fields, a photo field and a text field. Each call
 * returns a new JsonObject with a constant id ("photo" or "reason"), an xtype, leaf true and
 * deleteAble false. The boolean argument is written into allowBlank unchanged.
 */
package com.garsadex.pocket.workflow.manager;

import com.google.gson.JsonObject;
import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;

public class WorkflowFormFields {

	/**
	 * 拍照凭证字段
	 * 
	 * @param required
	 *            allowBlank 的取值
	 */
	public static JsonObject photoField(boolean required) {
		JsonObject json = new JsonObject();
		// The label is read from the application's string resources, so
		// MoaApplication.getInstance() must already return a live instance when this runs.
		json.addProperty("label", MoaApplication.getInstance().getString(R.string.photo_prove));
		json.addProperty("id", "photo");
		json.addProperty("xtype", "photofield");
		json.addProperty("allowBlank", required);
		json.addProperty("leaf", true);
		json.addProperty("deleteAble", false);
		return json;
	}

	/**
	 * 备注字段
	 * 
	 * @param label
	 *            备注名字
	 * @param required
	 *            allowBlank 的取值
	 */
	public static JsonObject reasonField(String label, boolean required) {
		JsonObject json = new JsonObject();
		json.addProperty("label", label);
		json.addProperty("id", "reason");
		json.addProperty("xtype", "textfield");
		json.addProperty("allowBlank", required);
		json.addProperty("leaf", true);
		json.addProperty("deleteAble", false);
		return json;
	}
}
