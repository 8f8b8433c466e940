/*
 * One overtime time-slot field built on BaseCustomField. It names its layout, finds the start and
 * end text views inside rootView in bindViews, and reads their current text back as plain strings.
 */
package com.garsadex.pocket.workflow.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.workflow.base.BaseCustomField;

/**
 * 加班时段表单里的一个时段：开始与结束时间
 */
public class TimeSlotItem extends BaseCustomField {
    private TextView startText;
    private TextView endText;

    public TimeSlotItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void parseAttributes(AttributeSet attrs) {
    }

    @Override
    protected int getContentView() {
        return R.layout.view_workflow_time_slot_item;
    }

    @Override
    protected void bindViews() {
        startText = (TextView) rootView.findViewById(R.id.tv_slot_start);
        endText = (TextView) rootView.findViewById(R.id.tv_slot_end);
    }

    public String getStartTimeStr() {
        // Returns an empty string until bindViews has found the view, so callers never get null
        // from either getter.
        return startText == null ? "" : startText.getText().toString();
    }

    public String getEndTimeStr() {
        return endText == null ? "" : endText.getText().toString();
    }
}
