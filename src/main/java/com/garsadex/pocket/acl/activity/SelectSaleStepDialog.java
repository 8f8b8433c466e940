/*
 * Single-wheel picker dialog built on the time-select dialog base, listing the given strings in
 * their given order. OK sends the selected entry of each wheel to onSelectListener as TimeItems,
 * and Cancel calls the optional CancelCallback. selectItem moves the wheel to a given string.
 */
package com.garsadex.pocket.acl.activity;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.garsadex.natgas.R;
import com.garsadex.pocket.sangforwidget.datetime.wheel.WheelView;
import com.garsadex.pocket.sangforwidget.datetime.wheel.adapters.WheelAdapter;
import com.garsadex.pocket.workflow.activity.apply.overtime.BaseTimeSelectDialog;

import java.util.ArrayList;
import java.util.List;

public class SelectSaleStepDialog extends BaseTimeSelectDialog {
    private String[] items;
    private CancelCallback cancelCallback;


    public interface CancelCallback {
        public void onCancel();
    }

    public SelectSaleStepDialog(Context context, String[] items) {
        super(context);
        this.items = items;
        // items must be stored before this call, because filling the wheel reads them.
        super.init();
    }

    // 基类构造时不初始化，items 赋值后再由构造方法调用 super.init()
    @Override
    public void init() {

    }

    @Override
    protected void addWheels() {
        // One wheel spans the whole width, non-cyclic so scrolling stops at the first and last
        // items.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.weight = 1;
        WheelView dayWheel = createWheelView();
        dayWheel.setCyclic(false);
        wheelViews.add(dayWheel);
        wheelContainer.addView(dayWheel, lp);

    }

    @Override
    protected void fillWheels() {
        setupWheels();
    }


    private void setupWheels() {

        // Each TimeItem pairs its position with its string, so items {"A","B"} become (0,"A") and
        // (1,"B").
        TimeItem[] ns = new TimeItem[items.length];
        int index = 0;
        for (int i = 0, len = ns.length; i < len; i++) {
            index = i;
            ns[i] = new TimeItem<String>(index, items[index]);
        }
        // wheelItems stays parallel to wheelViews, and onClick pairs them by index.
        wheelItems.add(ns);
        WheelAdapter<TimeItem> dayWheel = new WheelAdapter<TimeItem>(getContext(), ns);
        applyTextSize(dayWheel);
        wheelViews.get(0).setViewAdapter(dayWheel);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txt_cancel:
                if (cancelCallback != null) {
                    cancelCallback.onCancel();
                }
                break;
            case R.id.txt_ok:
                try {
                    if (onSelectListener != null) {
                        List<TimeItem> result = new ArrayList<TimeItem>();
                        // Reads each wheel's current position; with one wheel the result holds one
                        // item, and any exception is printed and the listener not called.
                        for (int i = 0, len = wheelItems.size(); i < len; i++) {
                            WheelView wheelview = wheelViews.get(i);
                            TimeItem[] number = wheelItems.get(i);
                            int select = wheelview.getCurrentItem();
                            result.add(number[select]);
                        }
                        onSelectListener.onClick(result);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    private void applyTextSize(WheelAdapter<TimeItem> adapter) {
        adapter.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.time_picker_time_item_text_size));
    }

    /**
     * Finds the first exact match by compareTo; for items {"A","B","C"}, "B" gives 1, while "Z"
     * ends the loop at 3 and falls back to 0.
     */
    public void selectItem(String item) {
        int index = 0;
        for (index = 0; index < items.length; index++) {
            if (items[index].compareTo(item) == 0) {
                break;
            }
        }
        if (index >=items.length) {
            index = 0;
        }
        // Wheel 0 is the only wheel.
        setCurrentItem(0, new TimeItem(index, items[index]));
    }

    public void setCancelCallback(CancelCallback cancelCallback) {
        this.cancelCallback = cancelCallback;
    }
}
