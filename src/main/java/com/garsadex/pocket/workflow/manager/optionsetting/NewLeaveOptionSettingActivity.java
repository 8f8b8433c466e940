/*
 * Edits a leave form layout whose only optional field is leave type. restoreChecks turns
 * leaveTypeView on when mainLayout contains a leavetype item. buildOptions always emits total
 * days, leave time, reason and photo, with leave type placed first when its switch is on. The
 * title bar's back and finish buttons rebuild the array and return it as a string extra with
 * RESULT_OK, and mode decides which of the two is shown.
 */
package com.garsadex.pocket.workflow.manager.optionsetting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garsadex.natgas.R;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.workflow.base.OptionSettingActivity;
import com.garsadex.pocket.workflow.common.helper.JsonArrayHelper;
import com.garsadex.pocket.workflow.widget.SwitchTextFieldView;

import java.text.NumberFormat;

public class NewLeaveOptionSettingActivity extends OptionSettingActivity {

    protected TitleBar titleBar;

    protected SwitchTextFieldView leaveTypeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned before super.initOptionSetting() so the value is already in place while the base class
        // sets up the screen.
        optionType = "14";

        // Set before initOptionSetting so that findViewById in initViews can find the leave-type
        // switch.
        setContentView(R.layout.activity_new_leave_option_setting);
        // titleBar is assigned only in initTitleBar, and the line below expects it to be set
        // by this point.
        super.initOptionSetting();

        titleBar.setCenterTextResource(R.string.leave_option);
    }

    @Override
    protected void initTitleBar() {
        // Builds a back image button and a finish text button; only one of them is left visible
        // below, according to mode.
        titleBar = TitleBar.createTitleWithListener(this, R.string.leave_option, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back button: saveOptions replaces mainLayout with a new array, whereas the
                // finish branch copies the built items into the existing array. Either way the
                // array is serialized into the extra_option_setting extra, or an empty string if
                // it is null.
                if (view.getId() == R.id.view_title_left) {
                    Intent intent = new Intent();
                    saveOptions();
                    intent.putExtra("extra_option_setting", mainLayout == null ? "" : mainLayout.toString());
                    NewLeaveOptionSettingActivity.this.setResult(RESULT_OK, intent);
                    finish();
                    AndroidUtils.applyExitAnimation(NewLeaveOptionSettingActivity.this);
                } else if (view.getId() == R.id.view_title_right) {
                    Intent intent = new Intent();
                    JsonArray jsonArray = buildOptions();
                    if (jsonArray != null) {
                        JsonArrayHelper.clear(mainLayout);
                        mainLayout.addAll(jsonArray);
                    }
                    intent.putExtra("extra_option_setting", mainLayout == null ? "" : mainLayout.toString());
                    NewLeaveOptionSettingActivity.this.setResult(RESULT_OK, intent);
                    finish();
                    AndroidUtils.applyExitAnimation(NewLeaveOptionSettingActivity.this);
                }
            }
        }, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker, TextView.class, R.string.finish);

        // Create mode keeps only the finish button; any other mode keeps only the back button.
        if (mode == Mode.Create) {
            titleBar.hideLeftItem(0);
        } else {
            titleBar.hideRightItem(0);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AndroidUtils.applyExitAnimation(this);
    }

    @Override
    protected void initViews() {
        leaveTypeView = (SwitchTextFieldView) findViewById(R.id.stfv_leavetype);
    }

    /**
     * Registers no listeners, because the single switch is read directly when building the
     * options.
     */
    @Override
    protected void setListeners() {
    }

    /**
     * Only the presence of a leavetype item matters here. Its allowBlank is read but does not
     * affect the switch, which this method turns on and never off. A null or empty mainLayout
     * leaves the switch in its layout state. An item without an id throws; the exception is caught
     * and logged, which ends the scan.
     */
    @Override
    protected void restoreChecks() {
        try {
            NumberFormat numberFormat = NumberFormat.getInstance();
            numberFormat.setMaximumFractionDigits(1);

            if (mainLayout != null) {
                int size = mainLayout.size();
                if (size <= 0) {
                    return;
                }

                for (int i = 0; i < size; i++) {
                    JsonElement element = mainLayout.get(i);
                    JsonObject jsonObj = element.getAsJsonObject();

                    if ("leavetype".equals(jsonObj.get("id").getAsString())) {
                        jsonObj.get("allowBlank").getAsBoolean();
                        leaveTypeView.setChecked(true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JsonObject buildReasonItem() {
        JsonObject obj = new JsonObject();
        obj.addProperty("label", getString(R.string.reason));
        obj.addProperty("id", "reason");
        obj.addProperty("xtype", "textfield");
        obj.addProperty("allowBlank", true);
        obj.addProperty("leaf", true);
        obj.addProperty("deleteAble", false);
        return obj;
    }

    public JsonObject buildLeaveTypeItem() {
        JsonObject obj = new JsonObject();
        obj.addProperty("label", getString(R.string.leavetype));
        obj.addProperty("id", "leavetype");
        obj.addProperty("xtype", "leavetype");
        obj.addProperty("allowBlank", true);
        obj.addProperty("leaf", true);
        obj.addProperty("deleteAble", false);
        return obj;
    }

    /**
     * Unlike the day-limit setting on the other leave screen, max here is always the fixed string
     * "10" and no switch changes it.
     */
    public JsonObject buildLeaveTimeItem() {
        JsonObject obj = new JsonObject();
        obj.addProperty("label", getString(R.string.leave_time));
        obj.addProperty("id", "leavetime");
        obj.addProperty("xtype", "timehourarray");
        obj.addProperty("allowBlank", true);

        JsonObject atts = new JsonObject();
        atts.addProperty("max", "10");

        obj.add("atts", atts);
        obj.addProperty("leaf", true);
        obj.addProperty("deleteAble", false);
        return obj;
    }
    
    public JsonObject buildTotalDayItem() {
        JsonObject obj = new JsonObject();
        obj.addProperty("label", getString(R.string.leave_totalday));
        obj.addProperty("id", "totalday");
        obj.addProperty("xtype", "totaldayfield");
        obj.addProperty("allowBlank", true);
        obj.addProperty("leaf", true);
        obj.addProperty("deleteAble", false);
        return obj;
    }

    /**
     * The only item built here without an allowBlank property.
     */
    public JsonObject buildPhotoItem() {
        JsonObject obj = new JsonObject();
        obj.addProperty("label", getString(R.string.photo_prove));
        obj.addProperty("id", "photo");
        obj.addProperty("xtype", "photofield");
        obj.addProperty("leaf", true);
        obj.addProperty("deleteAble", false);
        return obj;
    }

    /**
     * With the leave-type switch off, the array is totalday, leavetime, reason and photo. With it
     * on, leavetype comes first, giving five items.
     */
    @Override
    public JsonArray buildOptions() {
        JsonArray array = new JsonArray();

        if (leaveTypeView.isChecked()) {
            array.add(buildLeaveTypeItem());
        }
        
        array.add(buildTotalDayItem());

        array.add(buildLeaveTimeItem());

        array.add(buildReasonItem());

        array.add(buildPhotoItem());

        return array;
    }

    /**
     * A failure while building is logged and leaves mainLayout unchanged.
     */
    @Override
    public void saveOptions() {
        try {
            mainLayout = buildOptions();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
