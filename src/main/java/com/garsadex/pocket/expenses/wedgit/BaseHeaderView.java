/*
 * Gives header views a vertical layout and a ready LayoutInflater through one init hook that every
 * constructor calls.
 */
package com.garsadex.pocket.expenses.wedgit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

/**
 * 列表头部的基类：竖向排列，子类在 init 中加入自己的子视图
 */
public class BaseHeaderView extends LinearLayout {
    protected LayoutInflater inflater;

    public BaseHeaderView(Context context) {
        super(context);
        init();
    }

    public BaseHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs inside the LinearLayout constructors, so a subclass override runs before that
     * subclass's own field initializers; an override that skips super.init() leaves inflater null
     * and the layout horizontal.
     */
    protected void init() {
        setOrientation(VERTICAL);
        inflater = LayoutInflater.from(getContext());
    }
}
