/*
 * Configures the vehicle-dispatch form (option type "17") with four switches: use time,
 * destination, vehicle details and self-driving. restoreChecks finds the stored items by id
 * ("carInTime", "destination", "carMessage", "isDriver") and passes each one with its switch to
 * the inherited restoreSwitch. Every switch change calls saveOptions, which replaces mainLayout
 * with the output of buildOptions, so the layout follows the switches as they are toggled.
 */
package com.garsadex.pocket.workflow.manager.optionsetting;

import android.os.Bundle;
import android.widget.CompoundButton;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garsadex.natgas.R;
import com.garsadex.pocket.workflow.base.OptionSettingActivity;
import com.garsadex.pocket.workflow.manager.TripFieldFactory;
import com.garsadex.pocket.workflow.widget.SwitchTextFieldView;

/**
 * 出车单配置
 */
public class UseCarOptionSettingActivity extends OptionSettingActivity {
    /** 配置用车时间 */
    private SwitchTextFieldView carInTimeSwitch;
    /** 配置目的地 */
    private SwitchTextFieldView carDestSwitch;
    /** 配置车辆信息 */
    private SwitchTextFieldView carInfoSwitch;
    /** 是否自驾车 */
    private SwitchTextFieldView driverSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Here setContentView comes before optionType. Both still precede initOptionSetting.
        setContentView(R.layout.activity_use_car_option_setting);
        optionType = "17";
        super.initOptionSetting();
        titleBar.setCenterTextResource(R.string.use_car_option_title);
    }

    @Override
    protected void initViews() {
        carInTimeSwitch = (SwitchTextFieldView) findViewById(R.id.stfv_car_intime);
        carDestSwitch = (SwitchTextFieldView) findViewById(R.id.stfv_car_dest);
        carInfoSwitch = (SwitchTextFieldView) findViewById(R.id.stfv_car_info);
        driverSwitch = (SwitchTextFieldView) findViewById(R.id.stfv_car_driver);
    }

    @Override
    protected void setListeners() {
        // The four listeners ignore the new value and read all the switches again through
        // buildOptions, so a single toggle rebuilds the whole list.
        carInTimeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveOptions();
            }
        });
        carDestSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveOptions();
            }
        });
        carInfoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveOptions();
            }
        });
        driverSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveOptions();
            }
        });
    }

    @Override
    protected void restoreChecks() {
        try {
            if (mainLayout != null) {
                int size = mainLayout.size();
                if (size > 0) {
                    // Each entry must be an object with a string "id"; otherwise the loop throws
                    // and none of the four switches is restored.
                    for (int i = 0; i < size; i++) {
                        JsonObject item = mainLayout.get(i).getAsJsonObject();
                        if ("carInTime".equals(item.get("id").getAsString())) {
                            carInTimeObject = item;
                        }

                        if ("destination".equals(item.get("id").getAsString())) {
                            destinationObject = item;
                        }

                        if ("carMessage".equals(item.get("id").getAsString())) {
                            carMessageObject = item;
                        }

                        if ("isDriver".equals(item.get("id").getAsString())) {
                            isDriverObject = item;
                        }

                    }
                    // These calls run after the full scan, so every match has been recorded first.
                    // For an id not seen, the field keeps its previous value, which is null on the
                    // first call.
                    restoreSwitch(carInTimeObject, carInTimeSwitch);

                    restoreSwitch(destinationObject, carDestSwitch);

                    restoreSwitch(carMessageObject, carInfoSwitch);

                    restoreSwitch(isDriverObject, driverSwitch);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These are filled only by restoreChecks and kept between calls; buildOptions does not read
     * them.
     */
    private JsonObject carInTimeObject = null;
    private JsonObject destinationObject = null;
    private JsonObject carMessageObject = null;
    private JsonObject isDriverObject = null;

    @Override
    protected JsonArray buildOptions() {
        JsonArray preOptionsArray = new JsonArray();
        // The first item and the trailing reason and executor fields are always present, so the
        // list holds three to seven entries. For example, with only destination and driver on, it
        // is first, destination, driver, reason, executor.
        preOptionsArray.add(TripFieldFactory.createFirstItem(true));

        if (carInTimeSwitch.isChecked()) {
        	preOptionsArray.add(TripFieldFactory.createCarInTimeItem(true));
        }

        if (carDestSwitch.isChecked()) {
        	preOptionsArray.add(TripFieldFactory.createDestinationItem(true));
        }

        if (carInfoSwitch.isChecked()) {
        	preOptionsArray.add(TripFieldFactory.createCarMessageItem(true));
        }

        if (driverSwitch.isChecked()) {
        	preOptionsArray.add(TripFieldFactory.createDriverItem(true));
        }

        preOptionsArray.add(TripFieldFactory.createReasonField(getString(R.string.reason), true));
        // The executor field is the only one here built with false.
        preOptionsArray.add(TripFieldFactory.createExecutorField(false));
        return preOptionsArray;
    }

    @Override
    protected void saveOptions() {
        try {
            // No null check is needed: the layout is replaced whole, so saving also works when
            // nothing was loaded. Any stored item that buildOptions does not produce is dropped.
            mainLayout = buildOptions();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
