/*
 * Builds fresh field descriptions for business-trip and car-use forms through
 * ApproveFieldFactory.item, with resource labels except the reason field, whose label the caller
 * supplies.
 */
package com.garsadex.pocket.workflow.manager;

import com.garsadex.natgas.R;
import com.google.gson.JsonObject;

import static com.garsadex.pocket.workflow.manager.ApproveFieldFactory.item;
import static com.garsadex.pocket.workflow.manager.ApproveFieldFactory.label;

/**
 * 出差、用车申请的表单项
 * 每项为 {label, id, xtype, allowBlank, leaf, deleteAble[, atts]}，每次新建。
 */
public class TripFieldFactory {

	public static JsonObject createTravelReasonField(boolean allowBlank) {
		return item(label(R.string.wf_travel_reason), "travelReason", "textfield", allowBlank);
	}

	/**
	 * Departure and return times use timefieldhour and the label resources chufashijian and
	 * fanhuishijian.
	 */
	public static JsonObject createDepartureTimeField(boolean allowBlank) {
		return item(label(R.string.chufashijian), "departureTime", "timefieldhour", allowBlank);
	}

	public static JsonObject createReturnTimeField(boolean allowBlank) {
		return item(label(R.string.fanhuishijian), "returnTime", "timefieldhour", allowBlank);
	}

	public static JsonObject createReasonField(String label, boolean allowBlank) {
		return item(label, "reason", "textfield", allowBlank);
	}

	public static JsonObject createExecutorField(boolean allowBlank) {
		return item(label(R.string.wf_executor), "executor", "executor", allowBlank);
	}

	/**
	 * The first car-use item is the use-car time with id useCarTime; carInTime pairs with it as a
	 * second timefieldhour field.
	 */
	public static JsonObject createFirstItem(boolean allowBlank) {
		return item(label(R.string.wf_use_car_time), "useCarTime", "timefieldhour", allowBlank);
	}

	public static JsonObject createCarInTimeItem(boolean allowBlank) {
		return item(label(R.string.wf_car_in_time), "carInTime", "timefieldhour", allowBlank);
	}

	/**
	 * The destination id here matches the destination field of ExpenseFieldFactory; both are
	 * textfields.
	 */
	public static JsonObject createDestinationItem(boolean allowBlank) {
		return item(label(R.string.wf_destination), "destination", "textfield", allowBlank);
	}

	public static JsonObject createCarMessageItem(boolean allowBlank) {
		return item(label(R.string.wf_car_message), "carMessage", "textfield", allowBlank);
	}

	/**
	 * The driver field is a switchfield with id isDriver.
	 */
	public static JsonObject createDriverItem(boolean allowBlank) {
		return item(label(R.string.wf_driver), "isDriver", "switchfield", allowBlank);
	}
}
