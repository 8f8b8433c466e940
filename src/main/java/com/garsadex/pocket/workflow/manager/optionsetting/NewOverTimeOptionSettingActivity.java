/*
 * Edits an overtime form layout controlled by a single switch. restoreChecks turns overtimePayView
 * on exactly when mainLayout has an item with id compensate. buildOptions always emits total
 * hours, overtime and reason, and inserts the compensate item before reason while the switch is
 * on. saveOptions stores the rebuilt array back into mainLayout.
 */
package com.garsadex.pocket.workflow.manager.optionsetting;

import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garsadex.natgas.R;
import com.garsadex.pocket.workflow.base.OptionSettingActivity;
import com.garsadex.pocket.workflow.common.helper.JsonArrayHelper;
import com.garsadex.pocket.workflow.widget.SwitchTextFieldView;

public class NewOverTimeOptionSettingActivity extends OptionSettingActivity {

    /**
     * Its checked state alone decides whether the compensate item is emitted.
     */
    protected SwitchTextFieldView overtimePayView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Assigned before super.initOptionSetting() so the value is already in place while the base class
        // sets up the screen.
        optionType = "9";

        // Set before initOptionSetting so that findViewById in initViews can find the overtime-pay
        // switch.
        setContentView(R.layout.activity_new_overtime_option_setting);
        super.initOptionSetting();
    }

    @Override
    protected void initViews() {
        overtimePayView = (SwitchTextFieldView) findViewById(R.id.stfv_overtime_pay);
    }

    @Override
    protected void setListeners() {
    }

    /**
     * A null mainLayout leaves the switch in its layout state. A non-null mainLayout always sets
     * the switch, on or off, from the compensate lookup.
     */
    @Override
    protected void restoreChecks() {
        try {
            if (mainLayout != null) {
                if (JsonArrayHelper.findById(mainLayout, "compensate") == null) {
                    overtimePayView.setChecked(false);
                } else {
                    overtimePayView.setChecked(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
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

    private JsonObject buildOvertimeItem() {
        JsonObject obj = new JsonObject();
        obj.addProperty("label", getString(R.string.overtime));
        obj.addProperty("id", "overtime");
        obj.addProperty("xtype", "timehourarray");
        obj.addProperty("allowBlank", true);
        obj.addProperty("leaf", true);
        obj.addProperty("deleteAble", false);
        return obj;
    }

    private JsonObject buildCompensateItem() {
        JsonObject obj = new JsonObject();
        obj.addProperty("label", getString(R.string.compensate_type));
        obj.addProperty("id", "compensate");
        obj.addProperty("xtype", "compensateType");
        obj.addProperty("allowBlank", true);
        obj.addProperty("leaf", true);
        obj.addProperty("deleteAble", false);
        return obj;
    }
    
    private JsonObject buildTotalHoursItem() {
        JsonObject obj = new JsonObject();
        obj.addProperty("label", getString(R.string.over_time_length));
        obj.addProperty("id", "totalhours");
        obj.addProperty("xtype", "totalhoursfield");
        obj.addProperty("allowBlank", true);
        obj.addProperty("leaf", true);
        obj.addProperty("deleteAble", false);
        return obj;
    }

    /**
     * With the switch off, the array is totalhours, overtime and reason. With it on, compensate is
     * inserted before reason, giving four items.
     */
    @Override
    protected JsonArray buildOptions() {
        JsonArray array = new JsonArray();

        array.add(buildTotalHoursItem());
        
        array.add(buildOvertimeItem());

        if (overtimePayView.isChecked()) {
            array.add(buildCompensateItem());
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
