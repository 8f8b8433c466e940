/*
 * Edits the field layout of a leave form, held as a JSON array in mainLayout. loadIntentExtras
 * fills mainLayout and the create/edit mode from the intent, and restoreChecks reflects the layout
 * into three switches. buildOptions regenerates the array from those switches and the chosen day
 * limit. Both title bar buttons return the rebuilt array as a string extra with RESULT_OK, and
 * only one of them is shown, depending on mode. The day-limit switch and its text item open a
 * LeaveDayLimitDialog; the choice is stored in selectedDayLimit and written out as the leave-time
 * item's max attribute.
 */
package com.garsadex.pocket.workflow.manager.optionsetting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.garsadex.natgas.R;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.workflow.base.OptionSettingActivity;
import com.garsadex.pocket.workflow.common.helper.JsonArrayHelper;
import com.garsadex.pocket.workflow.widget.LeaveDayLimitDialog;
import com.garsadex.pocket.workflow.widget.SwitchTextFieldView;

import java.text.NumberFormat;

public class LeaveOptionSettingActivity extends OptionSettingActivity {

    protected TitleBar titleBar;

    protected SwitchTextFieldView forceSubmitPhotoView;
    protected SwitchTextFieldView dayLimitView;
    protected SwitchTextFieldView leaveTypeView;

    /**
     * Created on the first showDayLimitDialog call and reused afterwards, so its listener is
     * attached only once.
     */
    protected LeaveDayLimitDialog dayLimitDialog;
    /**
     * Holds the last limit chosen in the dialog or restored from mainLayout. Only its days value
     * is written out, and only while dayLimitView is checked.
     */
    protected LeaveDayLimitDialog.DayLimit selectedDayLimit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned before super.initOptionSetting() so the value is already in place while the base class
        // sets up the screen.
        optionType = "3";

        // Set before initOptionSetting, because initViews looks up the switches with findViewById
        // and only finds them once this layout is in place.
        setContentView(R.layout.activity_leave_option_setting);
        // titleBar is assigned only in initTitleBar, and the line below expects it to be set
        // by this point, so it must stay after this call.
        super.initOptionSetting();

        titleBar.setCenterTextResource(R.string.leave_option);
    }

    /**
     * A non-empty layout extra replaces the contents of the existing mainLayout, and malformed
     * JSON is logged and leaves mainLayout as it was. The mode extra must exactly match a Mode
     * constant name such as Create, otherwise valueOf throws IllegalArgumentException.
     */
    @Override
    public void loadIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        String content = intent.getStringExtra("extra_option_setting");
        if (!TextUtils.isEmpty(content)) {
            try {
                JsonParser parser = new JsonParser();
                JsonArray jsonArray = parser.parse(content).getAsJsonArray();
                if (jsonArray != null) {
                    // Clears the current array and refills it, so the same mainLayout object is
                    // kept rather than reassigned.
                    JsonArrayHelper.clear(mainLayout);
                    mainLayout.addAll(jsonArray);
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        String editOrCreate = intent.getStringExtra("extra_create_or_edit");
        if (!TextUtils.isEmpty(editOrCreate)) {
            mode = OptionSettingActivity.Mode.valueOf(editOrCreate);
        }
    }

    /**
     * Builds a back image button on the left and a finish text button on the right, then hides one
     * of them so each mode offers a single exit.
     */
    @Override
    protected void initTitleBar() {
        titleBar = TitleBar.createTitleWithListener(this, R.string.leave_option, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back button: saveOptions reassigns mainLayout to a freshly built array, so the
                // extra reflects the current switches; if building throws, the previous layout is
                // sent.
                if (view.getId() == R.id.view_title_left) {
                    Intent intent = new Intent();
                    saveOptions();
                    intent.putExtra("extra_option_setting", mainLayout == null ? "" : mainLayout.toString());
                    LeaveOptionSettingActivity.this.setResult(RESULT_OK, intent);
                    finish();
                    AndroidUtils.applyExitAnimation(LeaveOptionSettingActivity.this);
                } else if (view.getId() == R.id.view_title_right) {
                    Intent intent = new Intent();
                    JsonArray jsonArray = buildOptions();
                    if (jsonArray != null) {
                        JsonArrayHelper.clear(mainLayout);
                        mainLayout.addAll(jsonArray);
                    }
                    intent.putExtra("extra_option_setting", mainLayout == null ? "" : mainLayout.toString());
                    LeaveOptionSettingActivity.this.setResult(RESULT_OK, intent);
                    finish();
                    AndroidUtils.applyExitAnimation(LeaveOptionSettingActivity.this);
                }
            }
        }, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker, TextView.class, R.string.finish);

        // In Create mode only the finish button remains; in any other mode only the back button
        // remains.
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
        forceSubmitPhotoView = (SwitchTextFieldView) findViewById(R.id.stfv_force_submit_photo);
        dayLimitView = (SwitchTextFieldView) findViewById(R.id.stfv_leave_day_limit);
    }

    @Override
    protected void setListeners() {
        // Turning the switch on always opens the dialog to pick a limit. Turning it off only hides
        // the text item and leaves selectedDayLimit set, which buildLeaveTimeItem ignores while
        // the switch is unchecked.
        dayLimitView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showDayLimitDialog();
                } else {
                    dayLimitView.setTextItemViewVisible(View.GONE);
                }
            }
        });

        // Tapping the shown limit text reopens the same dialog to change the value.
        dayLimitView.setOnTextItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDayLimitDialog();
            }
        });
    }

    /**
     * Scans mainLayout and sets the switches from items matched by id. A photo item sets
     * forceSubmitPhotoView to the inverse of allowBlank, and any leavetype item turns
     * leaveTypeView on. The leavetime item's atts.max decides the day-limit switch and its label.
     * A missing id or atts, or a non-numeric max, throws; the exception is caught and logged and
     * ends the scan, so later items are not applied.
     */
    @Override
    protected void restoreChecks() {
        try {
            NumberFormat numberFormat = NumberFormat.getInstance();
            // Labels show at most one decimal with no forced trailing zero, e.g. max 2.5 gives
            // "2.5" and max 3.0 gives "3", followed by the day unit string.
            numberFormat.setMaximumFractionDigits(1);

            if (mainLayout != null) {
                int size = mainLayout.size();
                if (size <= 0) {
                    return;
                }

                for (int i = 0; i < size; i++) {
                    JsonElement element = mainLayout.get(i);
                    JsonObject jsonObj = element.getAsJsonObject();
                    if ("photo".equals(jsonObj.get("id").getAsString())) {
                        boolean allowBlank = jsonObj.get("allowBlank").getAsBoolean();
                        forceSubmitPhotoView.setChecked(!allowBlank);
                    }

                    if ("leavetype".equals(jsonObj.get("id").getAsString())) {
                        jsonObj.get("allowBlank").getAsBoolean();
                        leaveTypeView.setChecked(true);
                    }

                    if ("leavetime".equals(jsonObj.get("id").getAsString())) {
                        JsonObject atts = jsonObj.get("atts").getAsJsonObject();
                        double max = Double.parseDouble(atts.get("max").getAsString());
                        // A positive max restores the limit and shows it. The "-1" written by
                        // buildLeaveTimeItem, or 0, turns the switch off and clears the label. The
                        // restored DayLimit gets an empty label because only days is read back.
                        if (max > 0) {
                            dayLimitView.setChecked(true);
                            dayLimitView.setTextItemViewVisible(View.VISIBLE);
                            String label = numberFormat.format(max) + getString(R.string.day_unit);
                            dayLimitView.setTextItemValue(label);
                            selectedDayLimit = new LeaveDayLimitDialog.DayLimit("", max);
                        } else {
                            dayLimitView.setChecked(false);
                            dayLimitView.setTextItemViewVisible(View.GONE);
                            dayLimitView.setTextItemValue("");
                        }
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

    public JsonObject buildLeaveTimeItem() {
        JsonObject obj = new JsonObject();
        obj.addProperty("label", getString(R.string.leave_time));
        obj.addProperty("id", "leavetime");
        obj.addProperty("xtype", "timefield");
        obj.addProperty("allowBlank", true);

        JsonObject atts = new JsonObject();
        // max is written as a string. It is the chosen days only when a limit exists, the switch
        // is on and days is positive (e.g. 2.5 gives "2.5"); every other case writes "-1", which
        // restoreChecks reads back as no limit.
        if (selectedDayLimit != null && dayLimitView.isChecked()) {
            if (selectedDayLimit.days > 0) {
                atts.addProperty("max", selectedDayLimit.days + "");
            } else {
                atts.addProperty("max", "-1");
            }
        } else {
            atts.addProperty("max", "-1");
        }
        obj.add("atts", atts);
        obj.addProperty("leaf", true);
        obj.addProperty("deleteAble", false);
        return obj;
    }

    /**
     * allowBlank is the inverse of the force-photo switch, matching how restoreChecks reads it
     * back.
     */
    public JsonObject buildPhotoItem() {
        JsonObject obj = new JsonObject();
        obj.addProperty("label", getString(R.string.photo_prove));
        obj.addProperty("id", "photo");
        obj.addProperty("xtype", "photofield");
        obj.addProperty("allowBlank", !forceSubmitPhotoView.isChecked());
        obj.addProperty("leaf", true);
        obj.addProperty("deleteAble", false);
        return obj;
    }

    /**
     * Always emits the leave time, reason and photo items in that order. The leave type item is
     * inserted right after leave time only when its switch is on, giving three or four items.
     */
    @Override
    public JsonArray buildOptions() {
        JsonArray array = new JsonArray();

        array.add(buildLeaveTimeItem());

        if (leaveTypeView.isChecked()) {
            array.add(buildLeaveTypeItem());
        }

        array.add(buildReasonItem());

        array.add(buildPhotoItem());

        return array;
    }

    /**
     * If building throws, the exception is logged and mainLayout keeps its previous contents.
     */
    @Override
    public void saveOptions() {
        try {
            mainLayout = buildOptions();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog cannot be dismissed by touching outside or by back, so it closes only through its
     * click listener. A non-null choice shows its label and becomes selectedDayLimit. A null
     * choice switches the day limit off and hides the text, but keeps the earlier selection.
     */
    public void showDayLimitDialog() {
        if (dayLimitDialog == null) {
            dayLimitDialog = new LeaveDayLimitDialog(this);
            dayLimitDialog.setCanceledOnTouchOutside(false);
            dayLimitDialog.setCancelable(false);
            dayLimitDialog.setOnLeaveDayClickListener(new LeaveDayLimitDialog.OnLeaveDayClickListener() {
                @Override
                public void onClick(LeaveDayLimitDialog.DayLimit d) {
                    if (d != null) {
                        dayLimitView.setTextItemViewVisible(View.VISIBLE);
                        dayLimitView.setTextItemValue(d.label);
                        selectedDayLimit = d;
                    } else {
                        dayLimitView.setChecked(false);
                        dayLimitView.setTextItemViewVisible(View.GONE);
                    }
                }
            });
        }
        dayLimitDialog.show();
    }
}
