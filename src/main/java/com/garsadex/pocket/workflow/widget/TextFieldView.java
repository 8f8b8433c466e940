/*
 * A form row view that inflates one fixed layout holding a label, a value and a description text
 * view, and keeps the three in protected fields that every other method and any subclass works
 * through. Both constructors end in the two-argument one, so the views are found once, right after
 * inflation, before any setter can be called. All setters and getters forward straight to one of
 * the three views. A label can also be given in XML through the standard text attribute.
 */
package com.garsadex.pocket.workflow.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * 表单中的一行：左边是名称，右边是值（可带图标），下面可有一行说明
 */
public class TextFieldView extends LinearLayout {
    /**
     * Set once in the constructor, after inflation; they stay null only if the layout lacks the
     * matching id.
     */
    protected TextView labelView;
    protected TextView valueView;
    protected TextView descView;

    public TextFieldView(Context context) {
        this(context, null);
    }

    public TextFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_workflow_text_field, this, true);
        labelView = (TextView) findViewById(R.id.text_item_label);
        valueView = (TextView) findViewById(R.id.text_item_value);
        descView = (TextView) findViewById(R.id.text_item_desc);
        // 布局里的 android:text 是这一行的名称
        int label = attrs == null ? 0 : attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
        if (label != 0) {
            labelView.setText(label);
        }
    }

    public void setTextItemLabel(CharSequence label) {
        labelView.setText(label);
    }

    public void setTextItemLabel(int resId) {
        labelView.setText(resId);
    }

    public void setTextItemValue(CharSequence value) {
        valueView.setText(value);
    }

    public void setTextItemValue(int resId) {
        valueView.setText(resId);
    }

    /** 值的文本，没有时为空串 */
    public CharSequence getTextItemValue() {
        CharSequence text = valueView.getText();
        // The fallback means callers always get a non-null CharSequence and can call toString or
        // trim on it without a check.
        return text == null ? "" : text;
    }

    public void setTextItemHint(int resId) {
        valueView.setHint(resId);
    }

    public void setDescVisibility(int visibility) {
        descView.setVisibility(visibility);
    }

    public TextView getItemLabelTextView() {
        return labelView;
    }

    public TextView getTextItemTextView() {
        return valueView;
    }

    /** 值右侧的箭头 */
    public void setArrowVisible(boolean visible, int arrowRes) {
        // All four sides are passed, so hiding the arrow with visible false also clears any left,
        // top or bottom icon set earlier through setValueDrawables.
        setValueDrawables(0, 0, visible ? arrowRes : 0, 0);
    }

    /** 值四周的图标（资源id，0表示无） */
    public void setValueDrawables(int left, int top, int right, int bottom) {
        // Takes resource ids, not drawables; each icon is drawn at its intrinsic size.
        valueView.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }

    public void setTextItemLabelColor(int color) {
        labelView.setTextColor(color);
    }

    public void setTextItemValueColor(int color) {
        valueView.setTextColor(color);
    }

    public void setTextItemLabelSize(int unit, float size) {
        labelView.setTextSize(unit, size);
    }

    public void setTextItemValueSize(int unit, float size) {
        valueView.setTextSize(unit, size);
    }
}
