/*
 * A drop-down view whose popup is a single-choice list, created on first request and then reused.
 * The popup fills its parent in both width and height. Item selection listeners are passed
 * straight through to that popup.
 */
package com.garsadex.pocket.uin.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class SingleSelectDropDownView extends AbsDropDownView {
    private SingleSelectDropDown dropDown;

    public SingleSelectDropDownView(Context context) {
        super(context);
    }

    public SingleSelectDropDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleSelectDropDownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SingleSelectDropDownView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected DropDownPopup getDropDown() {
        // The popup is built once and then reused, so later calls return the same instance and its
        // state.
        if (dropDown == null) {
            dropDown = new SingleSelectDropDown(context);
            dropDown.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            dropDown.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return dropDown;
    }

    public void setOnItemSelectedListener(SingleSelectDropDown.OnItemSelectedListener dropDownListener) {
        // dropDown is assigned only inside getDropDown, so this call relies on that method having
        // run first.
        dropDown.setOnItemSelectedListener(dropDownListener);
    }
}
