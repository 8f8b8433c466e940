/*
 * A vertical form block with a label above a multi-line input, inflated from
 * view_workflow_text_area_field. getEditText exposes the field itself, so callers can attach
 * watchers or filters that the other methods do not offer.
 */
package com.garsadex.pocket.workflow.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * 表单中的多行文本域：上面名称，下面输入框
 */
public class TextAreaFieldView extends LinearLayout {
    protected TextView labelView;
    protected EditText editText;

    public TextAreaFieldView(Context context) {
        this(context, null);
    }

    public TextAreaFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_workflow_text_area_field, this, true);
        labelView = (TextView) findViewById(R.id.text_area_label);
        editText = (EditText) findViewById(R.id.text_area_value);
    }

    public void setTextItemLabel(CharSequence label) {
        labelView.setText(label);
    }

    public EditText getEditText() {
        return editText;
    }

    public CharSequence getTextItemValue() {
        CharSequence text = editText.getText();
        // Empty text is returned in place of null, so callers never get null.
        return text == null ? "" : text;
    }

    public void clearContent() {
        // Setting empty text also notifies any TextWatcher attached through getEditText.
        editText.setText("");
    }
}
