/*
 * A form row with a label on the left and an input field on the right, inflated from
 * view_workflow_edit_field into this horizontal layout. The constructor reads android:text and
 * android:hint from the layout XML, but only when they are resource references. The getters and
 * setters forward to the inner EditText, and subclasses such as MultiLineTextFieldView adjust
 * valueEdit after this constructor returns.
 */
package com.garsadex.pocket.workflow.widget;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * 表单中可输入的一行：左边名称，右边输入框
 */
public class EditFieldView extends LinearLayout {
    protected TextView labelView;
    protected EditText valueEdit;

    public EditFieldView(Context context) {
        this(context, null);
    }

    public EditFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.view_workflow_edit_field, this, true);
        labelView = (TextView) findViewById(R.id.edit_field_label);
        valueEdit = (EditText) findViewById(R.id.edit_field_value);
        // 布局里的 android:text 是这一行的名称，android:hint 是输入框的提示
        int label = attrs == null ? 0 : attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
        if (label != 0) {
            labelView.setText(label);
        }
        int hint = attrs == null ? 0 : attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "hint", 0);
        if (hint != 0) {
            valueEdit.setHint(hint);
        }
    }

    public void setTextItemLabel(CharSequence label) {
        labelView.setText(label);
    }

    public CharSequence getTextItemValue() {
        CharSequence text = valueEdit.getText();
        // An empty value is returned in place of null, so callers can call toString directly.
        return text == null ? "" : text;
    }

    public void setTextItemValue(CharSequence value) {
        valueEdit.setText(value);
    }

    /** 输入框的输入类型（InputType） */
    public void setFieldValueInputType(int type) {
        valueEdit.setInputType(type);
    }

    /** 输入框的过滤器 */
    public void setFilters(InputFilter[] filters) {
        valueEdit.setFilters(filters);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        valueEdit.setOnFocusChangeListener(l);
    }
}
