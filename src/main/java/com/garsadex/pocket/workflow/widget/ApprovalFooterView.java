/*
 * Builds the footer in code as a vertical LinearLayout, with the help link above a red delete bar.
 * Both start hidden, and the owner decides their visibility and click handling through the three
 * setters.
 */
package com.garsadex.pocket.workflow.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * 审批详情列表的底部：删除按钮和“审批一直没有处理？”的帮助入口
 */
public class ApprovalFooterView extends LinearLayout {

    private final TextView deleteView;
    private final TextView useHelpView;

    public ApprovalFooterView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // 12dp converted to pixels, e.g. 24 px at density 2; it is used for the outer padding and
        // for each child's padding.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);

        useHelpView = new TextView(context);
        useHelpView.setText(R.string.workflow_pending_help);
        useHelpView.setTextColor(Color.parseColor("#3f8ee8"));
        useHelpView.setGravity(Gravity.CENTER);
        useHelpView.setPadding(pad, pad, pad, pad);
        // Both children start GONE, so a footer whose setters are never called takes up only its
        // own padding.
        useHelpView.setVisibility(GONE);
        addView(useHelpView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        deleteView = new TextView(context);
        deleteView.setText(R.string.delete);
        deleteView.setTextColor(Color.WHITE);
        deleteView.setBackgroundColor(Color.parseColor("#e84f3f"));
        deleteView.setGravity(Gravity.CENTER);
        deleteView.setPadding(pad, pad, pad, pad);
        deleteView.setVisibility(GONE);
        addView(deleteView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setDeleteOnClickListener(View.OnClickListener listener) {
        deleteView.setOnClickListener(listener);
    }

    public void setDeleteVisibility(int visibility) {
        deleteView.setVisibility(visibility);
    }

    /** 帮助入口的显示与点击 */
    public void setUseHelpVisibility(int visibility, View.OnClickListener listener) {
        useHelpView.setVisibility(visibility);
        // Sets the listener together with the visibility; passing null clears any earlier click
        // handler.
        useHelpView.setOnClickListener(listener);
    }
}
