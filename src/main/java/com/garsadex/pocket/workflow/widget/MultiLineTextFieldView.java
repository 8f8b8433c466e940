/*
 * The same row as EditFieldView, except that the input wraps onto several lines and is at least
 * two lines tall.
 */
package com.garsadex.pocket.workflow.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 表单中可输入多行的一行：与 EditFieldView 相同，输入框可换行
 */
public class MultiLineTextFieldView extends EditFieldView {

    public MultiLineTextFieldView(Context context) {
        this(context, null);
    }

    public MultiLineTextFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // valueEdit already exists here because the parent constructor has inflated it.
        valueEdit.setSingleLine(false);
        valueEdit.setMinLines(2);
    }
}
