/*
 * Edits the stored form layout for option type 5 (an account form) through two switches: whether a
 * photo is required, and whether the amount has a maximum. mainLayout, a JSON array from the base
 * class, holds the form items. restoreChecks reads the photo and amount items into the switches
 * and maxAmount. saveOptions writes the switch state back into those items in place, appending any
 * that are missing, while buildOptions creates a fresh three-item array. maxAmount is shared
 * across these methods, holds -1 when no limit is set, and is changed only when the amount
 * dialog's confirm succeeds.
 */
package com.garsadex.pocket.workflow.manager.optionsetting;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.widget.CompoundButton;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garsadex.natgas.R;
import com.garsadex.pocket.uin.widget.dialog.MsgInputDoubleDialog;
import com.garsadex.pocket.utils.KeyboardUtils;
import com.garsadex.pocket.workflow.base.OptionSettingActivity;
import com.garsadex.pocket.workflow.common.helper.JsonArrayHelper;
import com.garsadex.pocket.workflow.widget.SwitchTextFieldView;

import java.util.Timer;
import java.util.TimerTask;

public class AccountOptionSettingActivity extends OptionSettingActivity {
	protected SwitchTextFieldView photoSwitch;
	protected SwitchTextFieldView accountLimitSwitch;
	protected long maxAmount = -1;
	/**
	 * Recreated on every showAmountDialog call, so the confirm and cancel handlers always refer to
	 * the dialog currently shown.
	 */
	protected MsgInputDoubleDialog amountDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Option type code for this form, assigned before the base setup call below.
		optionType = "5";		
		setContentView(R.layout.activity_account_option_setting);
		// Runs after setContentView so that view lookups such as those in initViews can find the
		// inflated views.
		super.initOptionSetting();
		titleBar.setCenterTextResource(R.string.account_option);
	}

	@Override
	protected void initViews() {
		photoSwitch = (SwitchTextFieldView) findViewById(R.id.stfv_force_submit_photo);
		accountLimitSwitch = (SwitchTextFieldView) findViewById(R.id.stfv_account_limit);

	}

	@Override
	protected void setListeners() {
		// Turning the limit on opens the dialog in mode 0, where cancel turns the switch back off.
		// Turning it off only hides the value row. maxAmount is kept, but create and save write -1
		// whenever the switch is off.
		accountLimitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					showAmountDialog(0);
				} else {
					accountLimitSwitch.setTextItemViewVisible(View.GONE);
				}
			}
		});
		// Tapping the shown limit reopens the dialog in mode 1, so cancelling keeps the current
		// limit and leaves the switch on.
		accountLimitSwitch.setOnTextItemClickListener(new View.OnClickListener() {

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

				JsonArrayHelper.findById(mainLayout, "reason");
				JsonElement my_photo = JsonArrayHelper.findById(mainLayout, "photo");
				// Skipped when the layout has no photo item. A photo item without allowBlank
				// throws, and the catch below then also skips the amount restore.
				if (my_photo != null) {					
					// The switch is the inverse of allowBlank. createPhotoItem and updateLayout
					// write !isChecked() back as allowBlank.
					boolean allowBlank = my_photo.getAsJsonObject().get("allowBlank").getAsBoolean();
					photoSwitch.setChecked(!allowBlank);
				}
				JsonElement my_amount = JsonArrayHelper.findById(mainLayout, "amount");
				if (my_amount != null) {
					long max = my_amount.getAsJsonObject().get("atts").getAsJsonObject().get("max").getAsLong();
					// A stored max of 0 or more counts as a limit. For example, max 500 turns the
					// switch on, shows "500" followed by the unit string, and sets maxAmount to
					// 500. A max of -1 turns the switch off and hides the row.
					if (max >= 0) {
						accountLimitSwitch.setChecked(true);
						accountLimitSwitch.setTextItemViewVisible(View.VISIBLE);
						accountLimitSwitch.setTextItemValue(max + getString(R.string.unit_yuan));
						maxAmount = max;
					} else {
						accountLimitSwitch.setChecked(false);
						accountLimitSwitch.setTextItemViewVisible(View.GONE);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fixed, optional, non-deletable text field for the reason. It takes nothing from the
	 * switches.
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

	public JsonObject createPhotoItem() {
		JsonObject obj_photo = new JsonObject();
		obj_photo.addProperty("label", getString(R.string.photo_prove));
		obj_photo.addProperty("id", "photo");
		obj_photo.addProperty("xtype", "photofield");
		// Inverse of the switch: when the photo switch is on, the photo may not be left blank.
		obj_photo.addProperty("allowBlank", !photoSwitch.isChecked());
		obj_photo.addProperty("leaf", true);
		obj_photo.addProperty("deleteAble", false);
		return obj_photo;
	}

	public JsonObject createAmountItem() {
		JsonObject obj_amount = new JsonObject();
		obj_amount.addProperty("label", getString(R.string.account_amount));
		obj_amount.addProperty("id", "amount");
		obj_amount.addProperty("xtype", "amountfield");
		obj_amount.addProperty("allowBlank", true);
		boolean amountChecked = accountLimitSwitch.isChecked();
		JsonObject obj_amount_atts = new JsonObject();
		// With the switch on and maxAmount 2000, atts.max is 2000. With the switch off, it is -1
		// whatever maxAmount holds, and restoreChecks reads -1 as no limit.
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

	@Override
	protected JsonArray buildOptions() {
		// Items are in the order amount, reason, photo.
		JsonArray arrayJson = new JsonArray();
		arrayJson.add(createAmountItem());
		arrayJson.add(createReasonItem());
		arrayJson.add(createPhotoItem());
		return arrayJson;
	}

	@Override
	public void saveOptions() {
		try {
			// When mainLayout is null, nothing is saved.
			if (mainLayout != null) {
				JsonElement my_reason = JsonArrayHelper.findById(mainLayout, "reason");
				// Existing items are edited in place, which keeps any other properties they carry.
				// Missing items are appended to the end, so their order can differ from
				// buildOptions.
				if (my_reason != null) {
					my_reason.getAsJsonObject().addProperty("allowBlank", true);
				} else {
					mainLayout.add(createReasonItem());
				}

				JsonElement my_photo = JsonArrayHelper.findById(mainLayout, "photo");
				if (my_photo != null) {
					my_photo.getAsJsonObject().addProperty("allowBlank", !photoSwitch.isChecked());
				} else {
					mainLayout.add(createPhotoItem());

				}
				JsonElement my_amount = JsonArrayHelper.findById(mainLayout, "amount");				
				if (my_amount != null) {
					JsonObject my_amountObj = my_amount.getAsJsonObject();
					boolean amountChecked = accountLimitSwitch.isChecked();
					// Assumes an existing amount item has an atts object. If it does not, the
					// exception is caught and printed.
					JsonObject atts = my_amountObj.get("atts").getAsJsonObject();
					if (amountChecked) {
						atts.addProperty("max", maxAmount);
					} else {
						atts.addProperty("max", -1);
					}
				} else {
					mainLayout.add(createAmountItem());

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * mode is 0 when the dialog is opened by turning the switch on and 1 when it is opened from
	 * the value row. Only cancel looks at it.
	 */
	public void showAmountDialog(final int mode) {
		amountDialog = new MsgInputDoubleDialog(this);
		amountDialog.setTitle(R.string.account_amount_limit);
		amountDialog.setMessageRes(R.string.account_amount_limit_msg);
		// Pre-fills only a positive limit, so the default -1 leaves the input empty.
		if (maxAmount > 0) {
			amountDialog.setInputText(maxAmount + "");
		}
		amountDialog.setInputType(InputType.TYPE_CLASS_NUMBER);
		// At most 11 digits, which always fits in a long, and no leading zero.
		amountDialog.setInputFilters(new InputFilter[] { new InputFilter.LengthFilter(11), new AccountLeadingZeroFilter() });
		
		amountDialog.setConfirmClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String amountstr = amountDialog.getEditable().toString().trim();
				long amount = 0;
				try {
					
					// Empty or non-numeric input fails here, shows a toast and leaves the dialog
					// open.
					amount = Long.parseLong(amountstr);
				} catch (Exception e) {
					e.printStackTrace();
					showToastRes(R.string.input_positive_num);
					return;
				}

				// Zero and negative values are refused the same way, so maxAmount is only ever set
				// to a positive number.
				if (amount <= 0) {
					showToastRes(R.string.input_positive_num);
					return;
				}
				maxAmount = amount;
				amountDialog.dismiss();

				accountLimitSwitch.setTextItemValue(maxAmount + getString(R.string.unit_yuan));
				accountLimitSwitch.setTextItemViewVisible(View.VISIBLE);
			}
		});
		amountDialog.setCancelClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In mode 0 the switch was just turned on, so it is reverted. The unchecked branch
				// of the listener then hides the value row.
				if (mode == 0) {
					accountLimitSwitch.setChecked(false);
				}
				amountDialog.dismiss();
			}
		});
		amountDialog.show();
		amountDialog.requestInputFocus();
		amountDialog.setFocusableInTouch(true);
		// One-shot timer: after 500 ms it shows the keyboard for the view that has focus, then
		// cancels itself so its thread can end.
		final Timer keyboardTimer = new Timer();
		keyboardTimer.schedule(new TimerTask() {
			public void run() {
				KeyboardUtils.showKeyboard(AccountOptionSettingActivity.this, AccountOptionSettingActivity.this.getCurrentFocus());
				keyboardTimer.cancel();
			}
		}, 500);
	}
	
	/**
	 * Rebuilds the text as it would read after the edit: the part before the change, then the
	 * inserted text, then the rest. Returning "" drops the insertion and null accepts it. For
	 * example, with "12" in the field, typing "0" at the start gives "012" and is refused, while
	 * typing it at the end gives "120" and is kept.
	 */
	static class AccountLeadingZeroFilter implements InputFilter {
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
	}

}
