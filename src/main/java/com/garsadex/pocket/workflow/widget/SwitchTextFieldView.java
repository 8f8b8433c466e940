/*
 * A vertical form row with a label and a Switch above a clickable value line, inflated from
 * view_workflow_switch_field. The constructor takes the label from android:text when that
 * attribute is a string resource. The checked state and its listener, and the value text with its
 * visibility and click listener, all forward to the inner views. This class does not link the
 * value line's visibility to the switch; callers set it, for example from the checked-change
 * listener.
 */
package com.garsadex.pocket.workflow.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * 表单中带开关的一行：名称与开关，下面一行可点的值（如金额上限），可单独显示或隐藏
 */
public class SwitchTextFieldView extends LinearLayout {
    protected TextView labelView;
    protected Switch switchView;
    protected TextView valueView;

    public SwitchTextFieldView(Context context) {
        this(context, null);
    }

    public SwitchTextFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_workflow_switch_field, this, true);
        labelView = (TextView) findViewById(R.id.switch_field_label);
        switchView = (Switch) findViewById(R.id.switch_field_switch);
        valueView = (TextView) findViewById(R.id.switch_field_value);
        if (attrs != null) {
            // Returns 0 when the attribute is missing or holds a literal string; in that case the
            // inflated label stays.
            int res = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
            if (res != 0) {
                labelView.setText(res);
            }
        }
    }

    public boolean isChecked() {
        return switchView.isChecked();
    }

    public void setChecked(boolean checked) {
        switchView.setChecked(checked);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        switchView.setOnCheckedChangeListener(listener);
    }

    public void setTextItemValue(CharSequence value) {
        valueView.setText(value);
    }

    /** 值一行的显示状态（View.VISIBLE / GONE） */
    public void setTextItemViewVisible(int visibility) {
        // Takes a View visibility constant and passes it straight through.
        valueView.setVisibility(visibility);
    }

    public void setOnTextItemClickListener(OnClickListener listener) {
        valueView.setOnClickListener(listener);
    }
}
