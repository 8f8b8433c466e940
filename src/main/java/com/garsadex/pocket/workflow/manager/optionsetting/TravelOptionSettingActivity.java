/*
 * Configures the travel form (option type "6"): a travel field that is always present, an optional
 * lodging-days field, and a reason field. The vehicle switch is not stored as its own item. It is
 * the "transport" flag inside the travel item's "atts" object, next to a fixed limit of 10 trips.
 * The accommodation switch maps to whether an item with id "days" is present. saveOptions patches
 * the existing mainLayout in place and then reorders it, while buildOptions produces a fresh list
 * from the switches.
 */
package com.garsadex.pocket.workflow.manager.optionsetting;

import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garsadex.natgas.R;
import com.garsadex.pocket.workflow.base.OptionSettingActivity;
import com.garsadex.pocket.workflow.common.helper.JsonArrayHelper;
import com.garsadex.pocket.workflow.widget.SwitchTextFieldView;

/**
 * 行程单配置
 */
public class TravelOptionSettingActivity extends OptionSettingActivity {
	/** 是否显示交通工具配置 */
	protected SwitchTextFieldView vehicleSwitch;
	/** 是否显示住宿天数配置 */
	protected SwitchTextFieldView accommodationSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		optionType = "6";
		setContentView(R.layout.activity_travel_option_setting);
		super.initOptionSetting();
		titleBar.setCenterTextResource(R.string.travel_option);
	}

	@Override
	protected void initViews() {
		vehicleSwitch = (SwitchTextFieldView) findViewById(R.id.stfv_vehicle);
		accommodationSwitch = (SwitchTextFieldView) findViewById(R.id.stfv_accommodation_time);
	}

	@Override
	protected void setListeners() {
	}

	@Override
	protected void restoreChecks() {
		try {
			if (mainLayout != null) {
				JsonElement travel = JsonArrayHelper.findById(mainLayout, "travel");
				if (travel != null) {
					boolean hasTransport = false;
					try {
						// A missing or non-boolean value at any level of travel.atts.transport
						// throws here and is caught locally. The switch then falls back to off
						// instead of aborting the rest of the restore.
						hasTransport = travel.getAsJsonObject().get("atts").getAsJsonObject().get("transport").getAsBoolean();
					} catch (Exception e) {
						e.printStackTrace();
					}
					vehicleSwitch.setChecked(hasTransport);
				}
				// This check runs after the travel item is read, so a true result overrides a
				// false flag read above; it can only turn the switch on, never off.
				if (JsonArrayHelper.hasTransport(mainLayout)) {
					vehicleSwitch.setChecked(true);
				}
				JsonElement days = JsonArrayHelper.findById(mainLayout, "days");
				// Presence alone decides: any item with id "days" turns the switch on.
				if (days != null) {
					accommodationSwitch.setChecked(true);
				} else {
					accommodationSwitch.setChecked(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private JsonObject buildTravelAtts() {
		JsonObject attsObject = new JsonObject();
		attsObject.addProperty("max", 10);// 行程上限为10
		attsObject.addProperty("transport", vehicleSwitch.isChecked());
		return attsObject;
	}

	private JsonObject buildTravelItem() {
		JsonObject travelObject = new JsonObject();
		travelObject.addProperty("label", getString(R.string.xingcheng));
		travelObject.addProperty("id", "travel");
		travelObject.addProperty("xtype", "travel");
		travelObject.addProperty("allowBlank", true);
		travelObject.add("atts", buildTravelAtts());
		travelObject.addProperty("leaf", true);
		travelObject.addProperty("deleteAble", false);
		return travelObject;
	}

	private JsonObject buildDaysItem() {
		JsonObject daysObject = new JsonObject();
		daysObject.addProperty("label", getString(R.string.zhusu));
		daysObject.addProperty("id", "days");
		daysObject.addProperty("xtype", "daysfield");
		daysObject.addProperty("allowBlank", true);
		daysObject.addProperty("leaf", true);
		daysObject.addProperty("deleteAble", false);
		return daysObject;
	}

	private JsonObject buildReasonItem() {
		JsonObject reasonObject = new JsonObject();
		reasonObject.addProperty("label", getString(R.string.reason));
		reasonObject.addProperty("id", "reason");
		reasonObject.addProperty("xtype", "textfield");
		reasonObject.addProperty("allowBlank", true);
		reasonObject.addProperty("leaf", true);
		reasonObject.addProperty("deleteAble", false);
		return reasonObject;
	}

	@Override
	protected JsonArray buildOptions() {
		JsonArray preOptionsArray = new JsonArray();
		preOptionsArray.add(buildTravelItem());
		if (accommodationSwitch.isChecked()) {
			preOptionsArray.add(buildDaysItem());
		}
		preOptionsArray.add(buildReasonItem());
		return preOptionsArray;
	}

	@Override
	protected void saveOptions() {
		try {
			if (mainLayout == null) {
				return;
			}
			JsonElement travelItem = JsonArrayHelper.findById(mainLayout, "travel");
			if (travelItem != null) {
				JsonObject travelObject = travelItem.getAsJsonObject();
				if (travelObject.has("atts")) {
					JsonObject attsObject = travelObject.get("atts").getAsJsonObject();
					// Only the transport flag is updated on an existing atts object; its other
					// keys, including max, stay as stored.
					attsObject.addProperty("transport", vehicleSwitch.isChecked());
				} else {
					travelObject.add("atts", buildTravelAtts());
				}
			} else {
				// A layout without a travel item gets a new one at the end; sortItems then moves
				// it to the front.
				mainLayout.add(buildTravelItem());
			}

			JsonElement days = JsonArrayHelper.findById(mainLayout, "days");
			if (days != null) {
				if (!accommodationSwitch.isChecked()) {
					JsonArrayHelper.remove(mainLayout, days);
				}
			} else {
				if (accommodationSwitch.isChecked()) {
					mainLayout.add(buildDaysItem());
				}
			}
			// Runs last so that any item appended above ends up in travel, days, reason order.
			sortItems();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 按 行程、住宿、事由 的顺序重新排列配置项 */
	private void sortItems() {
		if (mainLayout != null) {
			JsonElement travel = JsonArrayHelper.findById(mainLayout, "travel");
			JsonElement days = JsonArrayHelper.findById(mainLayout, "days");
			JsonElement reason = JsonArrayHelper.findById(mainLayout, "reason");
			// The three items are looked up before this call so they can be added back afterwards
			// in a fixed order. Items with any other id are not added back.
			JsonArrayHelper.clear(mainLayout);
			if (travel != null) {
				mainLayout.add(travel);
			}
			if (days != null) {
				mainLayout.add(days);
			}
			if (reason != null) {
				mainLayout.add(reason);
			}
		}
	}
}
