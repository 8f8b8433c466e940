/*
 * Configures the seal-use form (option type "16") with switches for the seal-type field and the
 * attachment field. restoreChecks finds items with ids "officSealType" and "files" in mainLayout
 * and turns each switch on when its item is found. saveOptions is the only method here that writes
 * mainLayout; it replaces the layout with a fresh list from buildOptions.
 */
package com.garsadex.pocket.workflow.manager.optionsetting;

import android.os.Bundle;
import android.widget.CompoundButton;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garsadex.natgas.R;
import com.garsadex.pocket.workflow.base.OptionSettingActivity;
import com.garsadex.pocket.workflow.manager.ApproveFieldFactory;
import com.garsadex.pocket.workflow.widget.SwitchTextFieldView;

/**
 * 用章单设置
 */
public class UseSealOptionSettingActivity extends OptionSettingActivity {
    /** 是否填写用印类型 */
    private SwitchTextFieldView sealTypeSwitch;
    /** 是否上传附件 */
    private SwitchTextFieldView fileSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        optionType = "16";
        setContentView(R.layout.activity_use_seal_option_setting);
        super.initOptionSetting();
        titleBar.setCenterTextResource(R.string.use_seal_option_title);
    }

    @Override
    protected void initViews() {
        sealTypeSwitch = (SwitchTextFieldView) findViewById(R.id.stfv_userseal_type);
        fileSwitch = (SwitchTextFieldView) findViewById(R.id.stfv_file);
    }

    @Override
    protected void setListeners() {
        sealTypeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        fileSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });
    }

    @Override
    protected void restoreChecks() {

        try {
            if (mainLayout != null) {
                int size = mainLayout.size();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        // Each item must be a JSON object with a string "id". A malformed item
                        // throws, and the catch leaves both switches as they were.
                        JsonObject item = mainLayout.get(i).getAsJsonObject();
                        if ("officSealType".equals(item.get("id").getAsString())) {
                            sealTypeObject = item;
                        }

                        if ("files".equals(item.get("id").getAsString())) {
                            filesObject = item;
                        }
                    }

                    // Presence of the item alone decides the switch.
                    if (sealTypeObject != null) {
                        sealTypeObject.get("allowBlank").getAsBoolean();
                        sealTypeSwitch.setChecked(true);
                    } else {
                        sealTypeSwitch.setChecked(false);
                    }

                    if (filesObject != null) {
                        filesObject.get("allowBlank").getAsBoolean();
                        fileSwitch.setChecked(true);
                    } else {
                        fileSwitch.setChecked(false);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * These are set only by restoreChecks and kept between calls; only restoreChecks reads them.
     */
    private JsonObject sealTypeObject = null;
    private JsonObject filesObject = null;

    @Override
    protected JsonArray buildOptions() {
        JsonArray preOptionsArray = new JsonArray();
        // The seal-type item is the only optional field placed before the always-present second
        // item, so its switch changes what comes first. For example, both switches on gives first,
        // second, third, reason, execute time; both off gives second, reason, execute time.
        if (sealTypeSwitch.isChecked()) {
            preOptionsArray.add(ApproveFieldFactory.createFirstItem(true));
        }
        preOptionsArray.add(ApproveFieldFactory.createSecondItem(true));

        if (fileSwitch.isChecked()) {
        	preOptionsArray.add(ApproveFieldFactory.createThirdItem(true));
        }
        preOptionsArray.add(ApproveFieldFactory.createReasonField(getString(R.string.reason), true));
        // This form ends with an execute-time field rather than the executor field that the other
        // screens append.
        preOptionsArray.add(ApproveFieldFactory.createExecuteTimeField(false));
        return preOptionsArray;
    }

    @Override
    protected void saveOptions() {
        try {
            // Replacing the layout outright also covers the case where nothing was loaded, so no
            // null check is needed.
            mainLayout = buildOptions();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
