/*
 * Edits the stored form layout for option type 11 (an expense form). The only setting is an
 * optional maximum amount, chosen in a numeric dialog and kept in maxAmount, where -1 means no
 * limit. restoreChecks sets the switch and maxAmount from the amount item's atts.max. saveOptions
 * replaces mainLayout with a newly built array of amount, reason and photo items, so any other
 * items or properties in the stored layout are not carried over. The photo item is always written
 * as required.
 */
package com.garsadex.pocket.workflow.manager.optionsetting;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.CompoundButton;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garsadex.natgas.R;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.uin.widget.dialog.MsgInputDoubleDialog;
import com.garsadex.pocket.utils.KeyboardUtils;
import com.garsadex.pocket.workflow.base.OptionSettingActivity;
import com.garsadex.pocket.workflow.common.helper.JsonArrayHelper;
import com.garsadex.pocket.workflow.widget.SwitchTextFieldView;

import java.util.Timer;
import java.util.TimerTask;

public class ExpensesOptionSettingActivity extends OptionSettingActivity {
    // ui
    private TextImageNormalForm moneyField;
    private TextImageNormalForm reasonField;
    private SwitchTextFieldView amountLimitSwitch;// 报销金额封顶设置
    /**
     * -1 until a limit is restored or confirmed in the dialog.
     */
    protected long maxAmount = -1;
    protected MsgInputDoubleDialog amountDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Option type code for this form, assigned before the base setup call.
        optionType = "11";
        setContentView(R.layout.activity_expenses_option_setting);
        super.initOptionSetting();
        titleBar.setCenterTextResource(R.string.expenses_option);

    }

    @Override
    protected void initViews() {
        moneyField = (TextImageNormalForm) findViewById(R.id.tfv_expenses_money);
        reasonField = (TextImageNormalForm) findViewById(R.id.tfv_expenses_reason);
        amountLimitSwitch = (SwitchTextFieldView) findViewById(R.id.stfv_amount_limit);

    }

    @Override
    protected void setListeners() {
        // Turning the limit on opens the dialog in mode 0, where cancel turns it back off. Turning
        // it off hides the value row. The row itself reopens the dialog in mode 1.
        amountLimitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showAmountDialog(0);
                } else {
                    amountLimitSwitch.setTextItemViewVisible(View.GONE);
                }
            }
        });
        amountLimitSwitch.setOnTextItemClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAmountDialog(1);
            }
        });

    }

    @Override
    protected void restoreChecks() {
        try {
            if (mainLayout != null) {

                // Only the amount item affects the UI here. A layout without one leaves the switch
                // in its default state.
                JsonArrayHelper.findById(mainLayout, "reason");
                JsonElement my_amount = JsonArrayHelper.findById(mainLayout, "amount");
                if (my_amount != null) {
                    long max = my_amount.getAsJsonObject().get("atts").getAsJsonObject()
                            .get("max").getAsLong();
                    // A stored max of 0 or more is shown as a limit. For example, 300 turns the
                    // switch on and shows "300" followed by the unit string. A max of -1 turns the
                    // switch off.
                    if (max >= 0) {
                        amountLimitSwitch.setChecked(true);
                        amountLimitSwitch.setTextItemViewVisible(View.VISIBLE);
                        amountLimitSwitch.setTextItemValue(max + getString(R.string.unit_yuan));
                        maxAmount = max;
                    } else {
                        amountLimitSwitch.setChecked(false);
                        amountLimitSwitch.setTextItemViewVisible(View.GONE);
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
        arrayJson.add(createAmountItem());
        arrayJson.add(createReasonItem());
        arrayJson.add(createPhotoItem());
        return arrayJson;
    }

    /**
     * Fixed, optional, non-deletable reason text field.
     */
    private JsonObject createReasonItem() {

        JsonObject obj_reason = new JsonObject();
        obj_reason.addProperty("label", getString(R.string.reason));
        obj_reason.addProperty("id", "reason");
        obj_reason.addProperty("xtype", "textfield");
        obj_reason.addProperty("allowBlank", true);
        obj_reason.addProperty("leaf", true);
        obj_reason.addProperty("deleteAble", false);
        return obj_reason;
    }

    public JsonObject createAmountItem() {
        JsonObject obj_amount = new JsonObject();
        obj_amount.addProperty("label", getString(R.string.expenses_amount));
        obj_amount.addProperty("id", "amount");
        obj_amount.addProperty("xtype", "amountfield");
        obj_amount.addProperty("allowBlank", true);
        boolean amountChecked = amountLimitSwitch.isChecked();
        JsonObject obj_amount_atts = new JsonObject();
        // atts.max is maxAmount while the switch is on, and -1 when it is off.
        if (amountChecked) {
            obj_amount_atts.addProperty("max", maxAmount);
        } else {
            obj_amount_atts.addProperty("max", -1);
        }
        obj_amount.add("atts", obj_amount_atts);
        obj_amount.addProperty("leaf", true);
        obj_amount.addProperty("deleteAble", false);
        return obj_amount;
    }

    public JsonObject createPhotoItem() {
        JsonObject obj_photo = new JsonObject();
        obj_photo.addProperty("label", getString(R.string.photo_prove));
        obj_photo.addProperty("id", "photo");
        obj_photo.addProperty("xtype", "photofield");
        // Always written as required here. This form has no photo switch.
        obj_photo.addProperty("allowBlank", false);
        obj_photo.addProperty("leaf", true);
        obj_photo.addProperty("deleteAble", false);
        return obj_photo;
    }

    @Override
    protected void saveOptions() {
        try {
            // Always builds a new array rather than editing the stored one.
            JsonArray arrayJson = new JsonArray();
            boolean amountChecked = amountLimitSwitch.isChecked();
            JsonObject obj_amount = createAmountItem();
            JsonObject obj_amount_atts = obj_amount.get("atts").getAsJsonObject();
            // Applies the same switch rule as createAmountItem to the amount item's atts.
            if (amountChecked) {
                obj_amount_atts.addProperty("max", maxAmount);
            } else {
                obj_amount_atts.addProperty("max", -1);
            }

            arrayJson.add(obj_amount);
            arrayJson.add(createReasonItem());
            arrayJson.add(createPhotoItem());

            // Replaces the whole stored layout with the three freshly built items.
            mainLayout = arrayJson;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the text as it would read after the edit and refuses the insertion if that text
     * starts with "0"; otherwise it accepts.
     */
    static class ExpensesLeadingZeroFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence s, int start, int end, Spanned dest, int dstart, int dend) {
			/*
			 * 首字母不能为0
			 */
            StringBuffer stb = new StringBuffer();
            stb.append(dest.subSequence(0, dstart));
            stb.append(s.subSequence(start, end));
            stb.append(dest.subSequence(dend, dest.length()));
            if (stb.length() > 0) {
                String temp = stb.substring(0, 1);
                if ("0".equals(temp)) {
                    return "";
                }
            }
            return null;
        }
        String decimalPattern = "(\\d*)(\\.\\d{0,2})?";
    }

    /**
     * mode is 0 when the dialog is opened by turning the switch on and 1 when it is opened from
     * the value row. Only cancel uses it.
     */
    public void showAmountDialog(final int mode) {
        amountDialog = new MsgInputDoubleDialog(this);
        amountDialog.setTitle(R.string.expenses_amount_limit);
        amountDialog.setMessageRes(R.string.account_amount_limit_msg);
        // Only a positive limit is pre-filled.
        if (maxAmount > 0) {
            amountDialog.setInputText(maxAmount + "");
        }
        // No numeric input type is set here, so non-digit text can be typed and is refused on
        // confirm.
        amountDialog.setInputFilters(new InputFilter[]{new InputFilter.LengthFilter(11), new ExpensesLeadingZeroFilter()});

        amountDialog.setConfirmClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String amountstr = amountDialog.getEditable().toString().trim();
                long amount = 0;
                try {
                    // Anything that is not a whole number fails here. For example, "12.5" shows
                    // the toast and leaves the dialog open.
                    amount = Long.parseLong(amountstr);
                } catch (Exception e) {
                    e.printStackTrace();
                    showToastRes(R.string.input_positive_num);
                    return;
                }

                // Zero and negative values are refused, so a confirmed limit is always positive.
                if (amount <= 0) {
                    showToastRes(R.string.input_positive_num);
                    return;
                }
                maxAmount = amount;
                amountDialog.dismiss();

                amountLimitSwitch.setTextItemValue(maxAmount + getString(R.string.unit_yuan));
                amountLimitSwitch.setTextItemViewVisible(View.VISIBLE);
            }
        });
        amountDialog.setCancelClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only a cancel right after turning the switch on reverts it.
                if (mode == 0) {
                    amountLimitSwitch.setChecked(false);
                }
                amountDialog.dismiss();
            }
        });
        amountDialog.show();
        amountDialog.requestInputFocus();
        amountDialog.setFocusableInTouch(true);
        // Shows the keyboard for the focused view after 500 ms, then cancels the timer so it runs
        // only once.
        final Timer keyboardTimer = new Timer();
        keyboardTimer.schedule(new TimerTask() {
            public void run() {
                KeyboardUtils.showKeyboard(ExpensesOptionSettingActivity.this, ExpensesOptionSettingActivity.this.getCurrentFocus());
                keyboardTimer.cancel();
            }
        }, 500);
    }
}
