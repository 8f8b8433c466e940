/*
 * Edits the stored form layout for option type 19 (a leaving-the-job form). Two switches decide
 * whether the handover person and handover matters fields are included. restoreChecks scans
 * mainLayout for items with those ids, keeps them in fields, and passes each to the base
 * restoreSwitch with its switch. buildOptions builds a fixed list of items with the two optional
 * fields in set places. saveOptions replaces mainLayout with that list.
 */
package com.garsadex.pocket.workflow.manager.optionsetting;

import android.os.Bundle;
import android.widget.CompoundButton;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garsadex.natgas.R;
import com.garsadex.pocket.workflow.base.OptionSettingActivity;
import com.garsadex.pocket.workflow.manager.LeaveFieldFactory;
import com.garsadex.pocket.workflow.widget.SwitchTextFieldView;

public class LeaveOfficeOptionSettingActivity extends OptionSettingActivity {

    private SwitchTextFieldView handoverPersonSwitch;
    private SwitchTextFieldView handoverMattersSwitch;

    /**
     * Item objects found by restoreChecks, or null when the layout has no item with that id.
     */
    private JsonObject handoverPersonItem = null;
    private JsonObject handoverMattersItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Option type code for this form, assigned before the base setup call.
        optionType = "19";

        setContentView(R.layout.activity_leave_office_option_setting);
        super.initOptionSetting();
        titleBar.setCenterTextResource(R.string.leave_office_option_title);


    }

    @Override
    protected void initViews() {
        handoverPersonSwitch = (SwitchTextFieldView) findViewById(R.id.stfv_handover_person);
        handoverMattersSwitch = (SwitchTextFieldView) findViewById(R.id.stfv_handover_matters);

        handoverPersonSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });

        handoverMattersSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });
    }

    @Override
    protected void setListeners() {

    }

    @Override
    protected void restoreChecks() {

        try {
            if (mainLayout != null) {
                int count = mainLayout.size();
                if (count > 0) {
                    JsonObject leaveJsonObj = null;

                    // If an id appears more than once, the last match wins. An item without an id
                    // throws, and the catch then skips restoring both switches.
                    for (int i = 0; i < count; i++) {
                        leaveJsonObj = mainLayout.get(i).getAsJsonObject();
                        if ("handoverPerson".equals(leaveJsonObj.get("id").getAsString())) {
                            handoverPersonItem = leaveJsonObj;
                        }
                        if ("handoverMatters".equals(leaveJsonObj.get("id").getAsString())) {
                            handoverMattersItem = leaveJsonObj;

                        }
                    }

                    // Called even when no matching item was found, in which case null is passed.
                    restoreSwitch(handoverPersonItem, handoverPersonSwitch);
                    restoreSwitch(handoverMattersItem, handoverMattersSwitch);

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected JsonArray buildOptions() {
        // Order: applicant, department, leave date, optional handover person, reason, optional
        // handover matters, remark.
        JsonArray arrayJson = new JsonArray();
        arrayJson.add(LeaveFieldFactory.createApplicantField(true));
        arrayJson.add(LeaveFieldFactory.createDepartmentField(true));
        arrayJson.add(LeaveFieldFactory.createLeaveDateField(true));

        if (handoverPersonSwitch.isChecked()) {//选中
            arrayJson.add(LeaveFieldFactory.createHandoverPersonField(true));
        }
        arrayJson.add(LeaveFieldFactory.createLeaveReasonField(true));

        if (handoverMattersSwitch.isChecked()) {
            arrayJson.add(LeaveFieldFactory.createHandoverMattersField(true));
        }
        arrayJson.add(LeaveFieldFactory.createRemarkField(false));

        return arrayJson;
    }

    @Override
    protected void saveOptions() {
        try {
            // Replaces the stored layout, so it always matches the current switch state and the
            // fixed field list.
            JsonArray arrayJson = buildOptions();
            mainLayout = arrayJson;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
