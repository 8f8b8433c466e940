/*
 * Form layout for work reports that draws the fields listed in itemFields as views and reads them
 * back. Each view's Android id is its field's id string parsed as an int. Date and time fields
 * keep the chosen instant as a Long tag on the view and show it as formatted text, while a radio
 * field keeps its chosen ItemValue as the tag. validateInput and hasAnyInput both copy current
 * view contents into each field's value, and isChanged compares the views against those values.
 * Calling either of the first two before isChanged therefore changes what isChanged reports.
 */
package com.garsadex.pocket.workreport.wedgit;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.google.gson.Gson;
import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.util.ClickGuard;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workflow.activity.apply.overtime.BaseTimeSelectDialog;
import com.garsadex.pocket.workflow.custom.item.ItemField;
import com.garsadex.pocket.workflow.custom.item.ItemValue;
import com.garsadex.pocket.workflow.widget.CustomFormLayout;
import com.garsadex.pocket.workflow.widget.EditFieldView;
import com.garsadex.pocket.workflow.widget.TextAreaFieldView;
import com.garsadex.pocket.workflow.widget.TextFieldView;
import com.garsadex.pocket.workflow.widget.MultiLineTextFieldView;
import com.garsadex.pocket.workreport.WorkReportTimeDialog;

import java.util.Calendar;
import java.util.List;

public class WrkReportCustomFormLayout extends CustomFormLayout {

	public WrkReportCustomFormLayout(Context context) {
		super(context);
	}

	public WrkReportCustomFormLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Opens one date-time dialog, created on first use and then reused, preset to the view's
	 * tagged millis or, with no tag, to the local clock plus a stored offset. The button listener
	 * is set again on every call, so the reused dialog writes back to the view passed this time
	 * and not to an earlier one.
	 */
	@Override
	public void showDateSelectDialog(final TextFieldView textFieldView, String title) {
		if (timeSelectDialog == null) {
			timeSelectDialog = new WorkReportTimeDialog(getContext(), 1);
		}
		Long chosenTime = null;
		if (textFieldView != null) {
			Object tag = textFieldView.getTag();
			if (tag != null)
				chosenTime = (Long) tag;
		}
		if (chosenTime != null) {
			timeSelectDialog.setTime(chosenTime);
		} else {
			// The offset is added directly to currentTimeMillis, so it is taken as milliseconds;
			// e.g. local 1,000,000 with offset 5,000 presets 1,005,000.
			long tickRange = MoaApplication.getInstance().getPreferences().getLong("server_time_tick_range");
			long serverTime = System.currentTimeMillis() + tickRange;
			timeSelectDialog.setTime(serverTime);
		}
		timeSelectDialog.setTitle(title);
		timeSelectDialog.setOnButtonListener(new BaseTimeSelectDialog.OnButttonListener() {
			@Override
			public void onClick(List<BaseTimeSelectDialog.TimeItem> list) {
				// Items are read by position: item 0 gives the date as Long millis, item 1 the
				// hour of day and item 2 the minute, each applied only if present. Seconds and
				// millis are zeroed, so hour 14 and minute 30 yield that day at 14:30:00.000.
				Calendar cal = Calendar.getInstance();
				int itemSize = list.size();
				if (itemSize >= 1)
					cal.setTimeInMillis(((Long) list.get(0).value).longValue());
				if (itemSize >= 2)
					cal.set(Calendar.HOUR_OF_DAY, ((Integer) list.get(1).value).intValue());
				if (itemSize >= 3)
					cal.set(Calendar.MINUTE, ((Integer) list.get(2).value).intValue());
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				// The tag keeps the exact millis and the text is only its display form.
				textFieldView.setTag(Long.valueOf(cal.getTimeInMillis()));
				textFieldView.setTextItemValue(formatDateTime(cal.getTimeInMillis()));
				timeSelectDialog.dismiss();
			}
		});
		timeSelectDialog.show();
	}

	/**
	 * Checks fields in order, copying each view's current value into field.value, and stops at the
	 * first required field left empty, showing a please-input or please-select toast with its
	 * label when isIconToast is true.
	 */
	public boolean validateInput(boolean isIconToast) {
		boolean valid = false;

		String pleaseInput = getResources().getString(R.string.please_input);
		String pleaseSelect = getResources().getString(R.string.please_select);
		// A form whose only field is a text area reads it through TextAreaFieldView; in the loop
		// below, text areas are read as MultiLineTextFieldView instead.
		if (itemFields.size() == 1) {
			ItemField field = itemFields.get(0);
			if ("textareafield".equals(field.type)) {
				field.value = ((TextAreaFieldView) findViewById(Integer.parseInt(field.id)))
						.getTextItemValue().toString().trim();
				if ((field.required) && (TextUtils.isEmpty(field.value))){
					if (isIconToast)
						toastHelper.showToast(pleaseInput + field.label);
					return valid;
				}
				valid = true;
				return valid;
			}
		}
		for (int i = 0;; i++) {
			// valid is reset to true on every pass, so running off the end of the list, an empty
			// list included, returns true; only a required field that fails sets false and breaks.
			valid = true;
			if (i >= itemFields.size())
				break;
			// An exception while reading one field, such as a non-numeric id or a view of another
			// class, is printed and the loop moves on to the next field.
			try {
				ItemField field = itemFields.get(i);
				if ("textfield".equals(field.type)) {
					field.value = ((EditFieldView) findViewById(Integer.parseInt(field.id)))
							.getTextItemValue().toString().trim();
					if (field.required) {
						if (TextUtils.isEmpty(field.value)) {
							if (isIconToast)
								toastHelper.showToast(pleaseInput + field.label);
							valid = false;
							break;
						}
					}
				} else if ("textareafield".equals(field.type)) {
					field.value = ((MultiLineTextFieldView) findViewById(Integer.parseInt(field.id)))
							.getTextItemValue().toString().trim();
					if (field.required) {
						if (TextUtils.isEmpty(field.value)) {
							if (isIconToast)
								toastHelper.showToast(pleaseInput + field.label);
							valid = false;
							break;
						}
					}
				} else if ("timefieldhour".equals(field.type)) {
					TextFieldView textFieldView = ((TextFieldView) findViewById(Integer
							.parseInt(field.id)));
					field.value = textFieldView.getTextItemValue().toString();
					field.value = normalizeText(field.value);
					if (field.required) {
						if (TextUtils.isEmpty(field.value)) {
							if (isIconToast)
								toastHelper.showToast(pleaseSelect + field.label);
							valid = false;
							break;
						}
					}
					// With text present, the value is replaced by the millis from getTimeValue;
					// when that gives null, continue keeps the normalized display text as the
					// value.
					if (!TextUtils.isEmpty(field.value)) {
						Long timeValue = getTimeValue(textFieldView);
						if (timeValue == null)
							continue;
						field.value = ("" + timeValue);
					}
				} else if ("datefield".equals(field.type)) {
					TextFieldView textFieldView = ((TextFieldView) findViewById(Integer
							.parseInt(field.id)));
					field.value = textFieldView.getTextItemValue().toString();
					field.value = normalizeText(field.value);
					if (field.required) {
						if (TextUtils.isEmpty(field.value)) {
							if (isIconToast)
								toastHelper.showToast(pleaseSelect + field.label);
							valid = false;
							break;
						}
					}
					if (!TextUtils.isEmpty(field.value)) {
						Long timeValue = getTimeValue(textFieldView);
						if (timeValue == null)
							continue;
						field.value = ("" + timeValue);
					}
				} else if ("number".equals(field.type)) {
					field.value = ((EditFieldView) findViewById(Integer
							.parseInt(field.id))).getTextItemValue().toString().trim();
					if (field.required) {
						if (TextUtils.isEmpty(field.value)) {
							if (isIconToast)
								toastHelper.showToast(pleaseInput + field.label);
							valid = false;
							break;
						}
					}
				} else if ("radio".equals(field.type)) {
					TextFieldView textFieldView = (TextFieldView) findViewById(Integer
							.parseInt(field.id));
					// When required, a radio needs both visible text and an ItemValue tag to pass;
					// the stored value is that tag serialized to JSON with Gson, which isChanged
					// later parses back.
					String shownText = normalizeText(textFieldView.getTextItemValue().toString());
					ItemValue itemValue = (ItemValue) textFieldView.getTag();
					if (field.required) {
						if (TextUtils.isEmpty(shownText)) {
							if (isIconToast)
								toastHelper.showToast(pleaseSelect + field.label);
							valid = false;
							break;
						}
						if (itemValue == null) {
							if (isIconToast)
								toastHelper.showToast(pleaseSelect + field.label);
							valid = false;
							break;
						}
					}
					if (!TextUtils.isEmpty(shownText)) {
						field.value = new Gson().toJson(itemValue);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return valid;
	}

	/**
	 * Walks the whole list instead of stopping at the first input, because each pass also writes
	 * the field's current value into itemField.value in the same forms validateInput stores.
	 */
	@Override
	public boolean hasAnyInput() {
		boolean hasInput = false;
		if (this.itemFields.size() == 1) {
			ItemField itemField = itemFields.get(0);
			// With a single text area field, non-empty text returns at once; empty text falls
			// through to the loop, which reads that field again as MultiLineTextFieldView.
			if ("textareafield".equals(itemField.type)) {
				TextAreaFieldView textAreaFieldView = ((TextAreaFieldView) findViewById(Integer
						.parseInt(itemField.id)));
				itemField.value = textAreaFieldView.getTextItemValue().toString().trim();
				if (!TextUtils.isEmpty(itemField.value))
					return true;
			}
		}
		for (int i = 0;; i++) {
			if (i >= this.itemFields.size())
				break;
			try {
				ItemField itemField = this.itemFields.get(i);
				if ("textfield".equals(itemField.type)) {
					EditFieldView editText = ((EditFieldView) findViewById(Integer
							.parseInt(itemField.id)));
					itemField.value = editText.getTextItemValue().toString().trim();
					if (!TextUtils.isEmpty(itemField.value))
						hasInput = true;
				} else if ("textareafield".equals(itemField.type)) {
					MultiLineTextFieldView multiLineTextFieldView = ((MultiLineTextFieldView) findViewById(Integer
							.parseInt(itemField.id)));
					itemField.value = multiLineTextFieldView.getTextItemValue().toString().trim();
					if (!TextUtils.isEmpty(itemField.value))
						hasInput = true;
				} else if ("timefieldhour".equals(itemField.type)) {
					TextFieldView textFieldView = ((TextFieldView) findViewById(Integer
							.parseInt(itemField.id)));
					itemField.value = textFieldView.getTextItemValue().toString();
					itemField.value = normalizeText(itemField.value);
					// The value becomes the tag's millis when getTimeValue returns one and stays
					// as normalized text otherwise; either way the field counts as input.
					if (!TextUtils.isEmpty(itemField.value)) {
						Long timeValue = getTimeValue(textFieldView);
						if (timeValue != null)
							itemField.value = ("" + timeValue);
						hasInput = true;
					}
				} else if ("datefield".equals(itemField.type)) {
					TextFieldView textFieldView = ((TextFieldView) findViewById(Integer
							.parseInt(itemField.id)));
					itemField.value = textFieldView.getTextItemValue().toString();
					itemField.value = normalizeText(itemField.value);
					if (!TextUtils.isEmpty(itemField.value)) {
						Long timeValue = getTimeValue(textFieldView);
						if (timeValue != null)
							itemField.value = ("" + timeValue);
						hasInput = true;
					}
				} else if ("number".equals(itemField.type)) {
					EditFieldView editFieldView = ((EditFieldView) findViewById(Integer
							.parseInt(itemField.id)));
					itemField.value = editFieldView.getTextItemValue().toString().trim();
					if (!TextUtils.isEmpty(itemField.value))
						hasInput = true;
				} else if ("radio".equals(itemField.type)) {
					TextFieldView textFieldView = (TextFieldView) findViewById(Integer
							.parseInt(itemField.id));
					String shownText = normalizeText(textFieldView.getTextItemValue().toString());
					ItemValue itemValue = (ItemValue) textFieldView.getTag();
					if (!TextUtils.isEmpty(shownText)) {
						itemField.value = new Gson().toJson(itemValue);
						hasInput = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return hasInput;
	}

	/**
	 * Optional fields get a hint, and taps open showTimeSelectDialog unless ClickGuard reports a
	 * fast repeat click. A stored value is parsed as Long millis, shown through formatTime and
	 * kept as the view's tag.
	 */
	@Override
	protected TextFieldView createTimeField(final ItemField field) {
		final TextFieldView fieldView = new TextFieldView(getContext(), null);
		fieldView.setTextItemLabel(field.label);
		if (!field.required)
			fieldView.setTextItemHint(R.string.select_hint3);
		fieldView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!ClickGuard.isFastClick())
					showTimeSelectDialog(fieldView, getResources().getString(R.string.select_hint) + field.label);
			}
		});
		// 8 is View.GONE, which hides the description area.
		fieldView.setDescVisibility(8);
		if (!TextUtils.isEmpty(field.value)) {
			try {
				long longLong = Long.parseLong(field.value);
				fieldView.setTextItemValue(formatTime(longLong));
				fieldView.setTag(Long.valueOf(longLong));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return fieldView;
	}

	/**
	 * Works like the time field, but opens showDateSelectDialog and formats a stored value with
	 * DateUtils.formatDate.
	 */
	@Override
	protected TextFieldView createDateField(final ItemField field) {
		final TextFieldView fieldView = new TextFieldView(getContext(), null);
		fieldView.setTextItemLabel(field.label);
		if (!field.required)
			fieldView.setTextItemHint(R.string.select_hint3);
		fieldView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!ClickGuard.isFastClick())
					showDateSelectDialog(fieldView, getResources().getString(R.string.select_hint) + field.label);
			}
		});
		fieldView.setDescVisibility(8);
		if (!TextUtils.isEmpty(field.value)) {
			try {
				long longLong = Long.parseLong(field.value);
				fieldView.setTextItemValue(DateUtils.formatDate(longLong));
				fieldView.setTag(Long.valueOf(longLong));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return fieldView;
	}

	/**
	 * Compares each view with the value held in its field and stops at the first difference. Text
	 * fields compare trimmed text, and date and time fields compare the millis string from
	 * getTimeValue. A radio compares its shown text with the text of the ItemValue parsed from the
	 * stored JSON.
	 */
	public boolean isChanged() {

		boolean changed = false;
		if (itemFields.size() == 1) {
			ItemField itemfield = itemFields.get(0);
			if ("textareafield".equals(itemfield.type)) {
				TextAreaFieldView textAreaFieldView = (TextAreaFieldView) findViewById(Integer
						.parseInt(itemfield.id));
				String result = textAreaFieldView.getTextItemValue().toString().trim();
				// With a single text area, only that field decides the result; a null stored value
				// counts as changed because trimmed text is never null.
				if (!result.equals(itemfield.value))
					changed = true;
				return changed;
			}
		}
		for (int i = 0;; i++) {
			if (i >= itemFields.size())
				break;

			try {
				ItemField itemfield = itemFields.get(i);
				if ("textfield".equals(itemfield.type)) {
					String result = ((EditFieldView) findViewById(Integer
							.parseInt(itemfield.id))).getTextItemValue().toString().trim();
					if (result == null)
						result = "";
					if (!result.equals(itemfield.value)) {
						changed = true;
						break;
					}
				} else if ("textareafield".equals(itemfield.type)) {
					String result = ((MultiLineTextFieldView) findViewById(Integer
							.parseInt(itemfield.id))).getTextItemValue().toString().trim();
					if (result == null)
						result = "";
					if (!result.equals(itemfield.value)) {
						changed = true;
						break;
					}
				} else if ("timefieldhour".equals(itemfield.type)) {
					// If getTimeValue returns null, the compared string is empty, which matches an
					// empty or null stored value.
					Long timeValue = getTimeValue((TextFieldView) findViewById(Integer
							.parseInt(itemfield.id)));
					String result = timeValue == null ? "" : "" + timeValue;
					if (!result.equals(itemfield.value == null ? "" : itemfield.value)) {
						changed = true;
						break;
					}
				} else if ("datefield".equals(itemfield.type)) {
					Long timeValue = getTimeValue((TextFieldView) findViewById(Integer
							.parseInt(itemfield.id)));
					String result = timeValue == null ? "" : "" + timeValue;
					if (!result.equals(itemfield.value == null ? "" : itemfield.value)) {
						changed = true;
						break;
					}
				} else if ("number".equals(itemfield.type)) {
					String result = ((EditFieldView) findViewById(Integer
							.parseInt(itemfield.id))).getTextItemValue().toString().trim();
					if (result == null)
						result = "";
					if (!result.equals(itemfield.value)) {
						changed = true;
						break;
					}
				} else if ("radio".equals(itemfield.type)) {
					TextFieldView textFieldView = (TextFieldView) findViewById(Integer
							.parseInt(itemfield.id));
					String shownText = normalizeText(textFieldView.getTextItemValue().toString());
					ItemValue itemValue = null;
					if (!TextUtils.isEmpty(itemfield.value)) {
						itemValue = new Gson().fromJson(itemfield.value, ItemValue.class);
					}
					if (shownText == null)
						shownText = "";
					// The radio counts as unchanged only when the shown text equals the stored
					// item's text; e.g. stored text A shown as A continues, while B marks the form
					// changed.
					if (("".equals(shownText) || itemValue != null) && shownText.equals(itemValue.text)) {
						continue;
					}
					changed = true;
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return changed;
	}

}
