/*
 * Lays approvers out in a fixed five-column grid whose measured height covers every row.
 */
package com.garsadex.pocket.expenses.wedgit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 审批人网格（头像 + 名字，末尾可带“添加”）：放在滚动的表单里，按内容撑开高度，不自己滚动。
 */
public class ApprovalStepView extends GridView {

    public ApprovalStepView(Context context) {
        this(context, null);
    }

    public ApprovalStepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumColumns(5);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold, so with AT_MOST the
        // grid measures the full height of all rows instead of the height its parent offers.
        int expand = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expand);
    }
}
