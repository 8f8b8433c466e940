/*
 * Builds one form field. The constructor stores the context and lets the subclass parse its
 * attributes. It inflates the subclass layout and binds the views only when the context is
 * non-null.
 */
package com.garsadex.pocket.workflow.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * 自定义表单中的一个字段：子类给出布局（getContentView）、读取属性并绑定控件。
 * 有 Context 时在构造时生成 rootView。
 */
public abstract class BaseCustomField {
    protected Context context;
    /** 字段的根视图 */
    protected View rootView;

    public BaseCustomField(Context context, AttributeSet attrs) {
        this.context = context;
        // parseAttributes runs before inflation, so values it reads can drive getContentView and
        // bindViews. With a null context, rootView stays null.
        parseAttributes(attrs);
        if (context != null) {
            rootView = LayoutInflater.from(context).inflate(getContentView(), null);
            bindViews();
        }
    }

    protected abstract void parseAttributes(AttributeSet attrs);

    protected abstract int getContentView();

    protected abstract void bindViews();
}
