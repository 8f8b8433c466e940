/*
 * Edits the attendance times for one weekday and returns the edited items marked with which ones
 * changed. It reads original items from "base_pos", the editable TwiceData from "work_time_item"
 * and a mode flag from "is_one" (default true), then adds one DefineTimeItem row for each non-null
 * item. Tapping a row opens a time picker, or in the multi-time mode a menu to cancel attendance
 * or change the time. A new time is accepted only if it falls after every earlier attended time
 * and before every later one. Leaving through the system back key or the title button compares the
 * items and sets the result.
 */
package com.garsadex.pocket.workattendance.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.sangforwidget.dialog.MoaSelectDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workattendance.util.AttendanceTimeUtils;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.DefineTimeItem;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.RepeatTimeItem;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.SelectTimeDialog;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.TwiceData;
import com.garsadex.pocket.workflow.activity.apply.overtime.BaseTimeSelectDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 自定义考勤项时间
 */
public class WorkAttendanceCustomTimeActivity extends BaseFragmentActivity implements View.OnClickListener, DefineTimeItem.ClickListener {
    private TitleBar titleBar;
    private LinearLayout container;
    /**
     * Holds the editable items and the weekday index; it is sent back whole in the result.
     */
    private TwiceData timeData;
    /**
     * The items as first received, used only to work out which items were changed.
     */
    private List<RepeatTimeItem> originalTimes;
    private boolean isOneTime;
    /**
     * Rows in the same order as the sorted timeData.timeItems; click positions index both lists.
     */
    private List<DefineTimeItem> itemViews = new ArrayList<DefineTimeItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_time);
        initViews();
        loadIntentData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 系统返回键回调方法
     */
    @Override
    public void onBackPressed() {
        finishWithChangedTimes();
    }

    /**
     * 判断哪些设置的时间被改变
     */
    private void finishWithChangedTimes() {
        // If the originals are missing or the counts differ, the screen closes without calling
        // setResult.
        if (originalTimes == null || originalTimes.size() != timeData.timeItems.size()) {
            finish();
            return;
        }
        //都排序下，比较其中的异同
        Collections.sort(originalTimes);
        Collections.sort(timeData.timeItems);

        for (int i = 0; i < originalTimes.size(); i++) {
            //修改过的设置时间
            if (timeData.timeItems.get(i).equals(originalTimes.get(i))) {
                timeData.timeItems.get(i).changeFlag = 0;
            } else {
                timeData.timeItems.get(i).changeFlag = 1;
            }
        }
        Intent intent = new Intent();
        intent.putExtra("work_time_item", timeData);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void initViews() {
        titleBar = TitleBar.createTitleWithListener(this, R.string.attendance_deviation, this,
                ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker);
        container = (LinearLayout) findViewById(R.id.container);
    }

    private void loadIntentData() {
        originalTimes = getIntent().getParcelableArrayListExtra("base_pos");
        timeData = getIntent().getParcelableExtra("work_time_item");
        // A missing extra counts as the one-time mode.
        isOneTime = getIntent().getBooleanExtra("is_one", true);
        if (timeData != null && originalTimes != null) {
            // Sorting here gives the same order that finishWithChangedTimes later compares in.
            Collections.sort(originalTimes);
            Collections.sort(timeData.timeItems);
            // i counts the rows actually shown, so the divider is dropped from the first visible
            // row rather than from the first item.
            int i = 0;
            for (RepeatTimeItem repeatTimeItem : timeData.timeItems) {
                if (repeatTimeItem != null) {
                    DefineTimeItem timeItem = new DefineTimeItem(isOneTime);
                    timeItem.setClickListener(this);
                    View view = timeItem.createView(this, repeatTimeItem);
                    // 第一个显示的项不显示横线
                    if (i == 0) {
                        timeItem.showDivider(false);
                    }
                    // In one-time mode, items with attendState 0 are hidden and do not advance i.
                    // For example, with states 0 and 1, the first row is hidden and the second row
                    // also loses its divider.
                    if (isOneTime && repeatTimeItem.attendState == 0) {
                        timeItem.getContentView().setVisibility(View.GONE);
                    } else {
                        i++;
                    }
                    itemViews.add(timeItem);
                    container.addView(view, container.getChildCount());
                }
            }
            // The weekday value indexes the day-name string array to set the title.
            this.titleBar.setCenterLabel(getResources().getStringArray(R.array.work_day_time_arrrays)[timeData.weekday]);
        } else {
            // Without both extras there is nothing to edit, so the screen shows an error and
            // closes.
            Toast.makeText(this, R.string.data_error, Toast.LENGTH_SHORT).show();
            finish();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_left:
                finishWithChangedTimes();
                break;
            default:
                break;
        }
    }

    @Override
    public void clickCallback(View view, final int position) {
        if (CollectionUtils.isValidIndex(itemViews, position) && CollectionUtils.isValidIndex(timeData.timeItems, position)) {
            // One-time mode always opens the picker. Otherwise, an INVISIBLE time marks an item
            // with no attendance, which opens the picker at once, while a visible time opens the
            // cancel-or-modify menu.
            if (isOneTime) {
                showTimeDialog(position);
            } else {
                if (itemViews.get(position).getTimeView().getVisibility() == View.INVISIBLE) {
                    showTimeDialog(position);
                } else {
                    showModifyMenu(position);
                }
            }
        }
    }

    /**
     * 点击设置时间
     */
    private void showTimeDialog(final int position) {
        final SelectTimeDialog selectDialog = new SelectTimeDialog(this);
        // The dialog title label comes from a string array indexed by row position, so positions
        // past the end of that array open no dialog.
        String[] attendanceTypeName = getResources().getStringArray(isOneTime ? R.array.one_attendance : R.array.attendance_name);
        if (position < 0 || position >= attendanceTypeName.length) {
            return;
        }
        selectDialog.setTitle((CharSequence) getString(R.string.set_time,
                attendanceTypeName[position]));
        selectDialog.setTime(itemViews.get(position).getTimeView().getText().toString());
        selectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                selectDialog.dismiss();
            }
        });

        selectDialog.setDismissCallback(new SelectTimeDialog.DialogDismissCallback() {
            @Override
            public void onDismiss() {
                selectDialog.dismiss();
            }
        });
        selectDialog.setOnButtonListener(new BaseTimeSelectDialog.OnButttonListener() {

            @Override
            public void onClick(List<BaseTimeSelectDialog.TimeItem> list) {
                // The time is built from the first two picker values, for example "08" and "30"
                // giving "08:30". A single value gives just the hour, and no values give an empty
                // string, which checkTimeOrder rejects.
                final int size = list.size();
                String time = "";
                if (size >= 1) {
                    time += list.get(0).value;
                }
                if (size >= 2) {
                    time += ":" + list.get(1).value;
                }
                // When the order check fails, the dialog stays open and nothing changes.
                if (checkTimeOrder(position, time)) {
                    RepeatTimeItem timeItem = AttendanceTimeUtils.getItemAt(timeData.timeItems, position);
                    if (timeItem != null) {
                        // Picking a time also marks the item as attended, which makes it count in
                        // later order checks.
                        timeItem.attendState = 1;
                        timeItem.time = new String(time);
                    }
                    itemViews.get(position).getTimeView().setText(time);
                    itemViews.get(position).getTimeView().setVisibility(View.VISIBLE);
                    selectDialog.dismiss();
                }
            }
        });
        selectDialog.show();
    }

    /**
     * 显示修改时间弹出菜单
     */
    private void showModifyMenu(final int position) {
        ArrayList<String> list = new ArrayList<String>();
        list.add(getString(R.string.cancel_attend));
        list.add(getString(R.string.modify_time));
        MoaSelectDialog dialog = new MoaSelectDialog(this, R.string.modify, list, new MoaSelectDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(int position_, String itemTxt) {
                switch (position_) {
                    case 0:
                        // 不考勤项目
                        itemViews.get(position).getTimeView().setVisibility(View.INVISIBLE);
                        timeData.timeItems.get(position).attendState = 0;
                        break;
                    case 1://修改时间
                        showTimeDialog(position);
                        break;
                    default:
                        break;
                }
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * 检测时间的先后顺序
     */
    private boolean checkTimeOrder(int position, String time) {
        // Returns true only when the new time is later than every earlier attended item and
        // earlier than every later attended item. Items with attendState 0 are skipped, and times
        // are read from the row views, not from timeData.
        if (!CollectionUtils.isValidIndex(itemViews, position)) {
            return false;
        }
        if (TextUtils.isEmpty(time)) {
            return false;
        }
        //确定比之早以及比之晚的考勤项
        for (int i = position - 1; i >= 0; i--) {
            if (timeData.timeItems.get(i).attendState == 1
                    && DateUtils.compareTime(time, itemViews.get(i).getTimeView().getText().toString()) <= 0) {
                // Only positions 1 to 3 get a toast; any other position is still rejected, just
                // without a message.
                switch (position) {
                    case 1:
                        showCenterToast(isOneTime ? getString(R.string.off_on_time) : getString(R.string.cur_time_early) + getResources().getStringArray(R.array.attendance_name)[i]);
                        break;
                    case 2:
                        showCenterToast(getString(R.string.cur_time_early)
                                + getResources().getStringArray(R.array.attendance_name)[i]);
                        break;
                    case 3:
                        showCenterToast(getString(R.string.cur_time_early)
                                + getResources().getStringArray(R.array.attendance_name)[i]);
                        break;
                    default:
                        break;
                }
                return false;
            }
        }
        // The mirror check against later items: a later attended time that compareTime ranks at or
        // before the new time rejects it.
        for (int i = position + 1; i < itemViews.size(); i++) {
            if (timeData.timeItems.get(i).attendState == 1
                    && DateUtils.compareTime(itemViews.get(i).getTimeView().getText().toString(), time) <= 0) {
                // Only positions 0 to 2 get a toast here; other positions are rejected silently.
                switch (position) {
                    case 0:
                        showCenterToast(isOneTime ? getString(R.string.morning_on_time) : getString(R.string.cur_time_later) + getResources().getStringArray(R.array.attendance_name)[i]);
                        break;
                    case 1:
                        showCenterToast(getString(R.string.cur_time_later)
                                + getResources().getStringArray(R.array.attendance_name)[i]);
                        break;
                    case 2:
                        showCenterToast(getString(R.string.cur_time_later)
                                + getResources().getStringArray(R.array.attendance_name)[i]);
                        break;
                    default:
                        break;
                }
                return false;
            }
        }
        return true;
    }
}
