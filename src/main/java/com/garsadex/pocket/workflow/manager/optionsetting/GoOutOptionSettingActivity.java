/*
 * Edits the stored form layout for option type 12 (an outing form). One switch decides whether the
 * address field is included. restoreChecks turns the switch on when the stored outGoingLocations
 * item has atts.max of 0 or more. buildOptions puts the optional address field first, followed by
 * fixed time, return time, duration and reason fields. saveOptions replaces mainLayout with the
 * array that buildOptions produces.
 */
package com.garsadex.pocket.workflow.manager.optionsetting;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.garsadex.natgas.R;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.workflow.base.OptionSettingActivity;
import com.garsadex.pocket.workflow.manager.GoOutFieldFactory;
import com.garsadex.pocket.workflow.common.helper.JsonArrayHelper;
import com.garsadex.pocket.workflow.widget.SwitchTextFieldView;

public class GoOutOptionSettingActivity extends OptionSettingActivity {
    //ui
    private TextImageNormalForm reasonField;
    private TextImageNormalForm timeField;
    private SwitchTextFieldView addressSwitch;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Option type code for this form, assigned before the base setup call.
        optionType = "12";

        setContentView(R.layout.activity_goout_option_setting);
        super.initOptionSetting();
        titleBar.setCenterTextResource(R.string.go_out_option);

    }


    @Override
    protected void initViews() {
        reasonField = (TextImageNormalForm) findViewById(R.id.tfv_goout_reason);
        timeField = (TextImageNormalForm) findViewById(R.id.tfv_goout_time);
        addressSwitch = (SwitchTextFieldView) findViewById(R.id.stfv_goout_address);


    }

    @Override
    protected void setListeners() {
        addressSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });
        addressSwitch.setOnTextItemClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

    }

    @Override
    protected void restoreChecks() {

        try {
            if (mainLayout != null) {

                JsonElement my_address = JsonArrayHelper.findById(mainLayout, "outGoingLocations");
                // If the item or its atts is missing, the switch keeps its current state. A
                // missing max inside atts throws, and the catch below handles it.
                if (null != my_address && null != my_address.getAsJsonObject().get("atts")) {
                    long max = my_address.getAsJsonObject().get("atts").getAsJsonObject().get("max").getAsLong();
                    // For example, a stored max of 0 or 5 turns the switch on, and -1 turns it
                    // off.
                    if (max >= 0) {
                        addressSwitch.setChecked(true);
                    } else {
                        addressSwitch.setChecked(false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected JsonArray buildOptions() {
        JsonArray arrayJson = new JsonArray();

        // The address field is included only when the switch is on, and then always as the first
        // item.
        if (addressSwitch.isChecked()) {
            arrayJson.add(GoOutFieldFactory.createAddressField(getString(R.string.goout_address), true));
        }

        arrayJson.add(GoOutFieldFactory.createGoOutTimeField(getString(R.string.goout_time)));
        arrayJson.add(GoOutFieldFactory.createReturnTimeField(getString(R.string.goout_return_time)));
        arrayJson.add(GoOutFieldFactory.createTimeLengthField(getString(R.string.goout_time_length)));
        arrayJson.add(GoOutFieldFactory.createReasonField(getString(R.string.goout_reason), true));

        return arrayJson;
    }

    @Override
    protected void saveOptions() {
        try {
            // Replaces the stored layout entirely, so any items not built here are dropped.
            JsonArray arrayJson = buildOptions();
            mainLayout = arrayJson;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
