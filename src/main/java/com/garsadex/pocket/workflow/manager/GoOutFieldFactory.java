package com.garsadex.pocket.workflow.manager;

import com.google.gson.JsonObject;

import static com.garsadex.pocket.workflow.manager.ApproveFieldFactory.item;

/**
 * 外出申请的表单项（标签由调用方给出）
 * 每项为 {label, id, xtype, allowBlank, leaf, deleteAble[, atts]}，每次新建。
 */
public class GoOutFieldFactory {

	/**
	 * Adds an atts object with max set to 10 to the locations field.
	 */
	public static JsonObject createAddressField(String label, boolean allowBlank) {
		JsonObject obj = item(label, "outGoingLocations", "locations", allowBlank);
		JsonObject atts = new JsonObject();
		atts.addProperty("max", 10);
		obj.add("atts", atts);
		return obj;
	}

	/**
	 * The go-out time, return time and duration fields take no allowBlank argument and are always
	 * built with allowBlank true.
	 */
	public static JsonObject createGoOutTimeField(String label) {
		return item(label, "goOutTime", "timefieldhour", true);
	}

	public static JsonObject createReturnTimeField(String label) {
		return item(label, "returnTime", "timefieldhour", true);
	}

	public static JsonObject createTimeLengthField(String label) {
		return item(label, "timeLength", "durationfield", true);
	}

	public static JsonObject createReasonField(String label, boolean allowBlank) {
		return item(label, "reason", "textfield", allowBlank);
	}
}
