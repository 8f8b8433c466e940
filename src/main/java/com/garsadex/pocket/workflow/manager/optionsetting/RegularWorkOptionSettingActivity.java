/*
 * Configures the regularization form (option type "18") with two switches: one for the
 * expected-date field and one for the opinion field. restoreChecks scans mainLayout for items with
 * ids "regularWorkTime" and "opinion", keeps them in fields, and hands each one with its switch to
 * the inherited restoreSwitch. saveOptions rebuilds the whole layout from buildOptions, so the
 * switch states are the only input that survives a save.
 */
package com.garsadex.pocket.workflow.manager.optionsetting;

import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garsadex.natgas.R;
import com.garsadex.pocket.workflow.base.OptionSettingActivity;
import com.garsadex.pocket.workflow.manager.ExpenseFieldFactory;
import com.garsadex.pocket.workflow.widget.SwitchTextFieldView;

/**
 * 转正
 */
public class RegularWorkOptionSettingActivity extends OptionSettingActivity {
    /** 是否填写预计转正时间 */
    private SwitchTextFieldView dateSwitch;
    /** 是否填写意见建议 */
    private SwitchTextFieldView suggestSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        optionType = "18";
        setContentView(R.layout.activity_regular_work_option_setting);
        super.initOptionSetting();
        titleBar.setCenterTextResource(R.string.regular_work_option_title);
    }

    @Override
    protected void initViews() {
        dateSwitch = (SwitchTextFieldView) findViewById(R.id.stfv_date);
        suggestSwitch = (SwitchTextFieldView) findViewById(R.id.stfv_suggest);
    }

    @Override
    protected void setListeners() {

    }

    @Override
    protected void restoreChecks() {

        try {
            if (mainLayout != null) {
                int size = mainLayout.size();
                if (size > 0) {
                    // Each item must be a JSON object with a string "id". An item that is not, or
                    // that lacks "id", throws, and the catch then skips restoring both switches.
                    for (int i = 0; i < size; i++) {
                        JsonObject item = mainLayout.get(i).getAsJsonObject();
                        if ("regularWorkTime".equals(item.get("id").getAsString())) {
                            // If several items share an id, the last one wins.
                            regularWorkObject = item;
                        }

                        if ("opinion".equals(item.get("id").getAsString())) {
                            opinionObject = item;
                        }
                    }

                    restoreSwitch(regularWorkObject, dateSwitch);
                    restoreSwitch(opinionObject, suggestSwitch);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These are set only by restoreChecks and never reset there, so they hold the most recent
     * match found.
     */
    private JsonObject regularWorkObject = null;
    private JsonObject opinionObject = null;

    @Override
    protected JsonArray buildOptions() {
        JsonArray preOptionsArray = new JsonArray();
        preOptionsArray.add(ExpenseFieldFactory.createFirstItem(true));
        preOptionsArray.add(ExpenseFieldFactory.createSecondItem(true));
        // With both switches on, the list has six fields; each switch that is off removes one,
        // down to four.
        if (dateSwitch.isChecked()) {
        	preOptionsArray.add(ExpenseFieldFactory.createThirdItem(true));
        }
        preOptionsArray.add(ExpenseFieldFactory.createFourthItem(true));
        if (suggestSwitch.isChecked()) {
            preOptionsArray.add(ExpenseFieldFactory.createFifthItem(true));
        }
        preOptionsArray.add(ExpenseFieldFactory.createExecutorField(false));
        return preOptionsArray;
    }

    @Override
    protected void saveOptions() {
        try {
            JsonArray preOptionsArray = buildOptions();

            // The layout is replaced outright, so saving needs no null check and works even when
            // nothing was loaded.
            mainLayout = preOptionsArray;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
