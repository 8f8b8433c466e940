/*
 * Custom form layout for workflow applications that reads each configured ItemField's view, found
 * by the numeric id held in field.viewId, and interprets it by the field's type string.
 * hasAnyInput reports whether anything has been entered. collectValues checks required fields in
 * list order and copies non-empty values into a map keyed by field.key. Both write the text they
 * read back into field.value, and both catch per-field exceptions so one broken field view is
 * skipped rather than stopping the scan. itemFields, the date and time formats, the toast helper
 * and the text helpers come from CustomFormLayout.
 */
package com.garsadex.pocket.workflow.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.google.gson.annotations.SerializedName;
import com.garsadex.natgas.R;
import com.garsadex.pocket.workflow.activity.apply.leave.LeaveTimeSelector;
import com.garsadex.pocket.workflow.custom.item.ItemField;
import com.garsadex.pocket.workflow.custom.item.ItemValue;

import java.io.Serializable;
import java.util.Map;

public class WorkflowCustomFormLayout extends CustomFormLayout {
    public WorkflowCustomFormLayout(Context context) {
        super(context);
    }

    public WorkflowCustomFormLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public WorkflowCustomFormLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WorkflowCustomFormLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Returns true at the first field found with input, so field.value is refreshed only up to
     * that field; returns false when itemFields is null or every checked field is empty.
     */
    public boolean hasAnyInput() {
        boolean has = false;
        if (itemFields != null) {
            // A form made of a single multi-line field reads it from a TextAreaFieldView, unlike
            // the MultiLineTextFieldView cast in the loop below; when it is empty the loop reads
            // the same field again.
            if (itemFields.size() == 1) {
                ItemField field = itemFields.get(0);
                if ("textareafield".equals(field.type)) {// 多行文本
                    field.value = ((TextAreaFieldView) findViewById(Integer.parseInt(field.viewId))).getTextItemValue().toString()
                            .trim();
                    if (!TextUtils.isEmpty(field.value)) {
                        return true;
                    }
                }
            }

            for (int i = 0; i < itemFields.size(); ++i) {
                try {
                    ItemField field = itemFields.get(i);
                    // isTextField is checked before the type strings, so any field it accepts is
                    // read as an EditFieldView whatever its type.
                    if (isTextField(field)) {// 单行文本（及出差地点、交通工具）
                        field.value = ((EditFieldView) findViewById(Integer.parseInt(field.viewId))).getTextItemValue().toString()
                                .trim();
                        if (!TextUtils.isEmpty(field.value)) {
                            return true;
                        }
                    } else if ("textareafield".equals(field.type)) {// 多行文本
                        field.value = ((MultiLineTextFieldView) findViewById(Integer.parseInt(field.viewId))).getTextItemValue()
                                .toString().trim();
                        if (!TextUtils.isEmpty(field.value)) {
                            return true;
                        }
                    } else if ("timefieldhour".equals(field.type)) {// 小时
                        field.value = ((TextFieldView) findViewById(Integer.parseInt(field.viewId))).getTextItemValue().toString();
                        // Hour and date text goes through normalizeText rather than the plain trim
                        // used for typed text.
                        field.value = normalizeText(field.value);
                        if (!TextUtils.isEmpty(field.value)) {
                            return true;
                        }
                    } else if ("datefield".equals(field.type)) {// 日期
                        field.value = ((TextFieldView) findViewById(Integer.parseInt(field.viewId))).getTextItemValue().toString();
                        field.value = normalizeText(field.value);
                        if (!TextUtils.isEmpty(field.value)) {
                            return true;
                        }
                    } else if ("number".equals(field.type)) {// 数字
                        field.value = ((EditFieldView) findViewById(Integer.parseInt(field.viewId))).getTextItemValue().toString()
                                .trim();
                        if (!TextUtils.isEmpty(field.value)) {
                            return true;
                        }
                    } else if ("radio".equals(field.type)) {// 单选
                        // For a radio only the displayed text counts; field.value is not updated
                        // and the selected tag is not checked.
                        TextFieldView filedView = (TextFieldView) findViewById(Integer.parseInt(field.viewId));
                        String val = normalizeText(filedView.getTextItemValue().toString());
                        if (!TextUtils.isEmpty(val)) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                    // A field whose view is missing, of another class, or has a non-numeric viewId
                    // is logged and skipped.
                    e.printStackTrace();
                }
            }
        }

        // has is never set in the loop, so reaching here means no input was found.
        return has;
    }

    @Override
    public boolean isDefaultForm() {
        return false;
    }

    /**
     * Radio choice as put into the data map; Gson writes it as an object with "text" and "val"
     * keys.
     */
    public static class OptionValue implements Serializable {
        @SerializedName("text")
        public String text;
        @SerializedName("val")
        public String value;
    }

    /**
     * Returns false when data is null, or at the first required field left empty, after a toast
     * naming that field when needAlert is true; values already put into data for earlier fields
     * stay there. Returns true once every field has been scanned.
     */
    public boolean collectValues(Map<String, Object> data, boolean needAlert) {
        boolean isValid = false;
        if (data != null) {
            Resources ress = getResources();
            // Typed fields prompt with the please-input text and picked fields with the
            // please-select text, each followed by the field label.
            String plsInput = ress.getString(R.string.please_input);
            String plsSelect = ress.getString(R.string.please_select);
            // A lone multi-line field is read from a TextAreaFieldView and decides the result on
            // its own, so the general loop never runs for it.
            if (itemFields.size() == 1) {
                ItemField field = itemFields.get(0);
                if ("textareafield".equals(field.type)) {// 多行文本
                    field.value = ((TextAreaFieldView) findViewById(Integer.parseInt(field.viewId))).getTextItemValue().toString()
                            .trim();
                    if (field.required && TextUtils.isEmpty(field.value)) {
                        if (needAlert) {
                            toastHelper.showToast(plsInput + field.label);
                        }

                        return isValid;
                    } else {
                        if (!TextUtils.isEmpty(field.value)) {
                            // field.key + "" turns the key into a string whatever its type, so a
                            // null key becomes "null".
                            data.put(field.key + "", field.value);
                        }

                        return true;
                    }

                }
            }
            for (int i = 0; i < itemFields.size(); ++i) {
                try {
                    ItemField field = itemFields.get(i);
                    if (isTextField(field)) {// 单行文本（及出差地点、交通工具）
                        field.value = ((EditFieldView) findViewById(Integer.parseInt(field.viewId))).getTextItemValue().toString()
                                .trim();
                        // Example: a required single-line field labelled Reason left blank shows
                        // the please-input text followed by Reason and ends collection with false;
                        // the same blank field, when optional, is just left out of data.
                        if (field.required && TextUtils.isEmpty(field.value)) {
                            if (needAlert) {
                                toastHelper.showToast(plsInput + field.label);
                            }

                            return isValid;
                        } else {
                            if (!TextUtils.isEmpty(field.value)) {
                                data.put(field.key + "", field.value);
                            }

                        }
                    } else if ("textareafield".equals(field.type)) {// 多行文本
                        field.value = ((MultiLineTextFieldView) findViewById(Integer.parseInt(field.viewId))).getTextItemValue()
                                .toString().trim();
                        if (field.required && TextUtils.isEmpty(field.value)) {
                            if (needAlert) {
                                toastHelper.showToast(plsInput + field.label);
                            }

                            return isValid;
                        } else {
                            if (!TextUtils.isEmpty(field.value)) {
                                data.put(field.key + "", field.value);
                            }

                        }
                    } else if ("timefieldhour".equals(field.type)) {// 小时
                        TextFieldView filedView = (TextFieldView) findViewById(Integer.parseInt(field.viewId));
                        field.value = filedView.getTextItemValue().toString();
                        field.value = normalizeText(field.value);
                        if (field.required && TextUtils.isEmpty(field.value)) {
                            if (needAlert) {
                                toastHelper.showToast(plsSelect + field.label);
                            }

                            return isValid;
                        } else {
                            if (!TextUtils.isEmpty(field.value)) {
                                // The stored value is the view's time formatted with timeFormat,
                                // not the displayed text; a null time leaves the key out even
                                // though text was shown.
                                Long value = getTimeValue(filedView);
                                if (value != null) {
                                    data.put(field.key + "", timeFormat.format(value));
                                }
                            }
                        }
                    } else if ("datefield".equals(field.type)) {// 日期
                        TextFieldView filedView = (TextFieldView) findViewById(Integer.parseInt(field.viewId));
                        field.value = filedView.getTextItemValue().toString();
                        field.value = normalizeText(field.value);
                        if (field.required && TextUtils.isEmpty(field.value)) {
                            if (needAlert) {
                                toastHelper.showToast(plsSelect + field.label);
                            }

                            return isValid;
                        } else {
                            if (!TextUtils.isEmpty(field.value)) {
                                Long value = getTimeValue(filedView);
                                if (value != null) {
                                    // Dates are formatted with dateFormat from the same kind of
                                    // time value.
                                    data.put(field.key + "", dateFormat.format(value));
                                }
                            }
                        }
                    } else if ("number".equals(field.type) || "totalhoursfield".equals(field.type)) {// 数字
                        field.value = ((EditFieldView) findViewById(Integer.parseInt(field.viewId))).getTextItemValue().toString()
                                .trim();
                        if (field.required && TextUtils.isEmpty(field.value)) {
                            if (needAlert) {
                                toastHelper.showToast(plsInput + field.label);
                            }

                            return isValid;
                        } else {
                            if (!TextUtils.isEmpty(field.value)) {
                                data.put(field.key + "", field.value);
                            }

                        }
                    } else if ("radio".equals(field.type)) {// 单选
                        TextFieldView filedView = (TextFieldView) findViewById(Integer.parseInt(field.viewId));
                        String val = normalizeText(filedView.getTextItemValue().toString());
                        ItemValue tag = (ItemValue) filedView.getTag();
                        // A required radio needs both displayed text and a selected ItemValue tag;
                        // text without a tag also fails with the select prompt.
                        if (field.required && TextUtils.isEmpty(val)) {
                            if (needAlert) {
                                toastHelper.showToast(plsSelect + field.label);
                            }

                            return isValid;
                        } else if (field.required && tag == null) {
                            if (needAlert) {
                                toastHelper.showToast(plsSelect + field.label);
                            }

                            return isValid;
                        } else if (!TextUtils.isEmpty(val) && tag != null) {
                            OptionValue option = new OptionValue();
                            option.value = tag.value;
                            option.text = tag.text;
                            data.put(field.key + "", option);
                        }
                    } else if ("timehourarray".equals(field.type)) {// 时间段
                        // The time-range view carries its LeaveTimeSelector as its tag; the
                        // selector supplies both the value string and the validity check.
                        LeaveTimeSelector ranges = (LeaveTimeSelector) findViewById(Integer.parseInt(field.viewId)).getTag();
                        field.value = ranges.getLeaveTimeValue();
                        // The selector is validated only when the field is required or already has
                        // a value. Example: optional and empty gives false || false, so there is
                        // no validation and no entry.
                        if ((field.required || !TextUtils.isEmpty(field.value)) && !ranges.validate()) {
                            if (needAlert) {
                                toastHelper.showToast(plsSelect + field.label);
                            }

                            return isValid;
                        } else if (!TextUtils.isEmpty(field.value)) {
                            data.put(field.key + "", field.value);
                        }
                    } else if ("compensateType".equals(field.type)) {// 补偿方式
                        // The view's tag is stored in data unchanged, whatever object it holds.
                        Object pay = findViewById(Integer.parseInt(field.viewId)).getTag();
                        if (field.required && pay == null) {
                            if (needAlert) {
                                toastHelper.showToast(plsSelect + field.label);
                            }

                            return isValid;
                        } else if (pay != null) {
                            data.put(field.key + "", pay);
                        }
                    }
                } catch (Exception e) {
                    // A failing field is logged and skipped, so it neither blocks nor adds to the
                    // result, and collection still ends with true.
                    e.printStackTrace();
                }
            }
            // Reached only when every required field passed.
            isValid = true;
        }

        return isValid;
    }
}
