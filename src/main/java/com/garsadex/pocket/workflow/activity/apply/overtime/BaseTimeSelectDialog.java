/*
 * Bottom-anchored, full-width dialog whose wheels are built by subclasses, and whose OK button
 * reports the current item of every wheel in order. init clears the container and both lists, then
 * calls addWheels and fillWheels. wheelItems and wheelViews must keep the same order and length so
 * that selection lookups line up. Cancel always dismisses the dialog; OK dismisses it only when no
 * listener is set.
 */
package com.garsadex.pocket.workflow.activity.apply.overtime;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.sangforwidget.datetime.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部滚轮选择框的基类：子类在 addWheels 中加入滚轮、在 fillWheels 中填入每个滚轮的选项
 * （wheelItems 与 wheelViews 一一对应），确定时把每个滚轮当前的选项按顺序交给 OnButttonListener，
 * 接受所选的监听自己关闭本框。
 */
public abstract class BaseTimeSelectDialog extends Dialog implements View.OnClickListener {

    /** 滚轮的容器 */
    protected LinearLayout wheelContainer;
    /** 标题 */
    protected TextView titleView;
    /** 各个滚轮 */
    protected List<WheelView> wheelViews = new ArrayList<WheelView>();
    /** 各个滚轮的选项 */
    protected List<TimeItem[]> wheelItems = new ArrayList<TimeItem[]>();
    /** 确定按钮的监听 */
    protected OnButttonListener onSelectListener;

    public BaseTimeSelectDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_base_time_select);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        wheelContainer = (LinearLayout) findViewById(R.id.wheel_container);
        titleView = (TextView) findViewById(R.id.txt_title);
        findViewById(R.id.txt_cancel).setOnClickListener(this);
        findViewById(R.id.txt_ok).setOnClickListener(this);
        // init runs inside this constructor, before any subclass field initializers. For that
        // reason, a subclass that needs its own data first overrides init and calls super.init()
        // once the data is ready.
        init();
    }

    /** 建立并填充滚轮；子类需先准备数据时可覆盖为空，准备好后再调用 super.init() */
    public void init() {
        // Clearing all three makes init safe to call again to rebuild the wheels.
        wheelContainer.removeAllViews();
        wheelViews.clear();
        wheelItems.clear();
        addWheels();
        fillWheels();
    }

    protected abstract void addWheels();

    protected abstract void fillWheels();

    protected WheelView createWheelView() {
        return new WheelView(getContext());
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        // A null or empty title hides the title view instead of showing a blank line.
        titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void setTitleText(int resId) {
        setTitle(getContext().getString(resId));
    }

    public void setOnButtonListener(OnButttonListener listener) {
        this.onSelectListener = listener;
    }

    /**
     * 让第 wheelIndex 个滚轮停在 index 与 item 相同的选项上；没有这样的选项时不动
     */
    public void setCurrentItem(int wheelIndex, TimeItem item) {
        if (item == null || wheelIndex < 0 || wheelIndex >= wheelItems.size() || wheelIndex >= wheelViews.size()) {
            return;
        }
        TimeItem[] items = wheelItems.get(wheelIndex);
        for (int i = 0; i < items.length; i++) {
            // Matching is by the index field, not by object identity or array position, so an item
            // rebuilt with the same index still matches. For example, an item with index 5 at
            // array position 2 moves the wheel to 2.
            if (items[i] != null && items[i].index == item.index) {
                wheelViews.get(wheelIndex).setCurrentItem(i);
                return;
            }
        }
    }

    /** 每个滚轮当前的选项 */
    protected List<TimeItem> getSelectedItems() {
        List<TimeItem> result = new ArrayList<TimeItem>();
        for (int i = 0; i < wheelItems.size() && i < wheelViews.size(); i++) {
            // The wheel's current position indexes its items array. Entries past the end of the
            // shorter list are skipped.
            result.add(wheelItems.get(i)[wheelViews.get(i).getCurrentItem()]);
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.txt_cancel) {
            dismiss();
        } else if (id == R.id.txt_ok) {
            if (onSelectListener != null) {
                // When a listener is set the dialog stays open, and closing it is left to the
                // listener.
                onSelectListener.onClick(getSelectedItems());
            } else {
                dismiss();
            }
        }
    }

    /**
     * 滚轮上的一项：index 为序号，value 为显示的值
     */
    public static class TimeItem<T> {
        public int index;
        public T value;

        public TimeItem(int index, T value) {
            this.index = index;
            this.value = value;
        }

        @Override
        public String toString() {
            // String.valueOf gives "null" for a null value instead of throwing.
            return String.valueOf(value);
        }
    }

    /**
     * 确定按钮的监听，按滚轮顺序给出各滚轮的选项
     */
    public interface OnButttonListener {
        void onClick(List<TimeItem> items);
    }
}
