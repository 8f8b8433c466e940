/*
 * Configures the overtime form (option type "4"), where one switch decides whether a
 * compensation-type field is part of the layout. restoreChecks sets the switch from whether
 * mainLayout already holds an item with id "compensate". buildOptions produces a fresh list of
 * overtime, the optional compensation item and reason. saveOptions instead edits the existing
 * mainLayout in place, adding or removing only the compensation item. The three private builders
 * share one JSON shape: label, id, xtype, allowBlank, leaf and deleteAble.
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
 * 审批单-加班单配置
 *
 */
public class OverTimeOptionSettingActivity extends OptionSettingActivity {
	/** 是否支出加班费 */
	protected SwitchTextFieldView overtimePaySwitch;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		optionType = "4";
		setContentView(R.layout.activity_overtime_option_setting);
		super.initOptionSetting();
	}
	
	@Override
	protected void initViews() {
		// restoreChecks, buildOptions and saveOptions all dereference this field, so it must be
		// assigned before any of them runs.
		overtimePaySwitch = (SwitchTextFieldView) findViewById(R.id.stfv_overtime_pay);
	}
	
	@Override
	protected void setListeners() {
		
	}

	@Override
	protected void restoreChecks() {
		try {
			if(mainLayout != null) {
				// Only presence matters: any item with this id turns the switch on, whatever its
				// contents.
				JsonElement compensate = JsonArrayHelper.findById(mainLayout, "compensate");
				if(compensate == null) {
					overtimePaySwitch.setChecked(false);
				}else {
					overtimePaySwitch.setChecked(true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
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
	
	private JsonObject buildOvertimeItem() {
		JsonObject overtimeObject = new JsonObject();
		overtimeObject.addProperty("label", getString(R.string.overtime));
		overtimeObject.addProperty("id", "overtime");
		overtimeObject.addProperty("xtype", "timefield");
		overtimeObject.addProperty("allowBlank", true);
		overtimeObject.addProperty("leaf", true);
		overtimeObject.addProperty("deleteAble", false);
		return overtimeObject;
	}
	
	private JsonObject buildCompensateItem() {
		JsonObject compensateObject = new JsonObject();
		compensateObject.addProperty("label", getString(R.string.compensate_type));
		compensateObject.addProperty("id", "compensate");
		compensateObject.addProperty("xtype", "compensateType");
		compensateObject.addProperty("allowBlank", true);
		compensateObject.addProperty("leaf", true);
		compensateObject.addProperty("deleteAble", false);
		return compensateObject;
	}
	
	@Override
	protected JsonArray buildOptions() {
		JsonArray preOptionsArray = new JsonArray();
		preOptionsArray.add(buildOvertimeItem());
		// With the switch on, the result is overtime, compensate, reason; with it off, it is just
		// overtime and reason.
		if(overtimePaySwitch.isChecked()) {
			preOptionsArray.add(buildCompensateItem());
		}
		preOptionsArray.add(buildReasonItem());
		return preOptionsArray;
	}
	
	@Override
	protected void saveOptions() {
		try {
			if(mainLayout == null) {
				return;
			}
			// When the item exists and the switch is on, or is missing and the switch is off, the
			// layout is left unchanged.
			JsonElement compensate = JsonArrayHelper.findById(mainLayout, "compensate");
			if(compensate != null) {
				if(!overtimePaySwitch.isChecked()) {
					JsonArrayHelper.remove(mainLayout, compensate);
				}
			}else {
				if(overtimePaySwitch.isChecked()) {
					// The item is appended at the end, so in a stored layout of overtime then
					// reason it lands after reason, not between them as in buildOptions.
					mainLayout.add(buildCompensateItem());
				}
			}
		}  catch (Exception e) {
			e.printStackTrace();
		}
	}
}
