/*
 * Edits a travel form layout with two switches: vehicle controls a transport item and
 * accommodation controls a days item. restoreChecks derives both switches from mainLayout.
 * buildOptions always emits locations, departure time and return time, then the optional transport
 * and days items when their switches are on, and reason last. saveOptions keeps the rebuilt array
 * in mainLayout.
 */
package com.garsadex.pocket.workflow.manager.optionsetting;

import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garsadex.natgas.R;
import com.garsadex.pocket.workflow.base.OptionSettingActivity;
import com.garsadex.pocket.workflow.common.helper.JsonArrayHelper;
import com.garsadex.pocket.workflow.widget.SwitchTextFieldView;

public class NewTravelOptionSettingActivity extends OptionSettingActivity {
	protected SwitchTextFieldView vehicleView;
	protected SwitchTextFieldView accommodationView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assigned before super.initOptionSetting() so the value is already in place while the base class
		// sets up the screen.
		optionType = "10";

		// Set before initOptionSetting so that findViewById in initViews can find both switches.
		setContentView(R.layout.activity_new_travel_option_setting);
		super.initOptionSetting();

		// Placed after initOptionSetting; like the leave screens, this expects titleBar to be set
		// by that call, and it then replaces the title with the travel label.
		titleBar.setCenterTextResource(R.string.chuchai_option);
	}

	@Override
	protected void initViews() {
		vehicleView = (SwitchTextFieldView) findViewById(R.id.stfv_vehicle);
		accommodationView = (SwitchTextFieldView) findViewById(R.id.stfv_accommodation_time);
	}

	@Override
	protected void setListeners() {
	}

	/**
	 * vehicleView is on when a transport item is found by id or when hasTransport reports one; the
	 * second check can only turn it on, never off. accommodationView follows whether a days item
	 * exists. A null mainLayout leaves both switches in their layout state.
	 */
	@Override
	protected void restoreChecks() {
		try {
			if (mainLayout != null) {
				if (JsonArrayHelper.findById(mainLayout, "transport") != null) {
					vehicleView.setChecked(true);
				} else {
					vehicleView.setChecked(false);
				}
				if (JsonArrayHelper.hasTransport(mainLayout)) {
					vehicleView.setChecked(true);
				}

				if (JsonArrayHelper.findById(mainLayout, "days") != null) {
					accommodationView.setChecked(true);
				} else {
					accommodationView.setChecked(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the leave screens, which write max as a string, this adds max as the number 10.
	 */
	private JsonObject buildLocationAtts() {
		JsonObject sub = new JsonObject();
		sub.addProperty("max", 10);
		return sub;
	}

	private JsonObject buildVehicleItem() {
		JsonObject obj = new JsonObject();
		obj.addProperty("label", getString(R.string.vehicle));
		obj.addProperty("id", "transport");
		obj.addProperty("xtype", "transport");
		obj.addProperty("allowBlank", true);
		obj.addProperty("leaf", true);
		obj.addProperty("deleteAble", false);
		return obj;
	}

	private JsonObject buildLocationsItem() {
		// locations
		JsonObject obj = new JsonObject();
		obj.addProperty("label", getString(R.string.chuchaididian));
		obj.addProperty("id", "travelLocations");
		obj.addProperty("xtype", "locations");
		obj.addProperty("allowBlank", true);
		obj.add("atts", buildLocationAtts());
		obj.addProperty("leaf", true);
		obj.addProperty("deleteAble", false);

		return obj;
	}

	private JsonObject buildDaysItem() {
		JsonObject obj = new JsonObject();
		obj.addProperty("label", getString(R.string.zhusu));
		obj.addProperty("id", "days");
		obj.addProperty("xtype", "daysfield");
		obj.addProperty("allowBlank", true);
		obj.addProperty("leaf", true);
		obj.addProperty("deleteAble", false);
		return obj;
	}

	private JsonObject buildReasonItem() {
		JsonObject obj = new JsonObject();
		obj.addProperty("label", getString(R.string.reason));
		obj.addProperty("id", "reason");
		obj.addProperty("xtype", "textfield");
		obj.addProperty("allowBlank", true);
		obj.addProperty("leaf", true);
		obj.addProperty("deleteAble", false);
		return obj;
	}

	private JsonObject buildDepartureItem() {
		JsonObject obj = new JsonObject();
		obj.addProperty("label", getString(R.string.chufashijian));
		obj.addProperty("id", "departureTime");
		obj.addProperty("xtype", "timefieldhour");
		obj.addProperty("allowBlank", true);
		obj.addProperty("leaf", true);
		obj.addProperty("deleteAble", false);
		return obj;
	}
	
	private JsonObject buildReturnItem() {
		JsonObject obj = new JsonObject();
		obj.addProperty("label", getString(R.string.fanhuishijian));
		obj.addProperty("id", "returnTime");
		obj.addProperty("xtype", "timefieldhour");
		obj.addProperty("allowBlank", true);
		obj.addProperty("leaf", true);
		obj.addProperty("deleteAble", false);
		return obj;
	}

	/**
	 * With both switches off, the array is travelLocations, departureTime, returnTime and reason.
	 * With both on, transport and then days come before reason, giving six items.
	 */
	@Override
	protected JsonArray buildOptions() {
		JsonArray array = new JsonArray();

		array.add(buildLocationsItem());
		
		array.add(buildDepartureItem());
		
		array.add(buildReturnItem());

		if (vehicleView.isChecked()) {
			array.add(buildVehicleItem());
		}

		if (accommodationView.isChecked()) {
			array.add(buildDaysItem());
		}

		array.add(buildReasonItem());

		return array;
	}

	/**
	 * A failure while building is logged and leaves mainLayout unchanged.
	 */
	@Override
	protected void saveOptions() {
		try {
			mainLayout = buildOptions();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
