/*
 * Shows a workflow process inside a delete request as four stacked text rows: name, initiator,
 * first approver and last update time. The constructor builds the rows in that order with 12dp
 * padding, and setData fills each row through a format string resource, turning null fields into
 * empty text. formatTime is package-visible so DeleteExpensesInfoView can render its millisecond
 * times the same way.
 */
package com.garsadex.pocket.workflow.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.workflow.entity.ProcessShortInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 删除流程申请里展示要删除的流程：名称、发起人、第一个审批人、最后更新时间
 */
public class DeleteApplayInfoView extends LinearLayout {
    private final TextView nameText;
    private final TextView initiatorText;
    private final TextView approverText;
    private final TextView timeText;

    public DeleteApplayInfoView(Context context) {
        this(context, null);
    }

    public DeleteApplayInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 12dp converted to pixels and truncated by the int cast; at a density of 2.0 this gives
        // 24 px on every side.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        nameText = add(context);
        initiatorText = add(context);
        approverText = add(context);
        timeText = add(context);
    }

    private TextView add(Context context) {
        TextView tv = new TextView(context);
        addView(tv);
        return tv;
    }

    public void setData(ProcessShortInfo info) {
        if (info == null) {
            return;
        }
        Context c = getContext();
        // An empty processName falls back to workflowName, and a null workflowName shows as empty
        // text.
        nameText.setText(c.getString(R.string.workflow_delete_info_name,
                TextUtils.isEmpty(info.processName) ? (info.workflowName == null ? "" : info.workflowName) : info.processName));
        initiatorText.setText(c.getString(R.string.workflow_delete_info_initiator,
                info.initiator == null || info.initiator.name == null ? "" : info.initiator.name));
        approverText.setText(c.getString(R.string.workflow_delete_info_approver,
                info.approver == null || info.approver.name == null ? "" : info.approver.name));
        timeText.setText(c.getString(R.string.workflow_delete_info_time, formatTime(info.lastUpdateDate)));
    }

    /** 毫秒数的文字显示为 yyyy-MM-dd HH:mm，不是数字时原样显示 */
    static String formatTime(String millis) {
        // Null or empty input returns empty text before any parsing is tried.
        if (TextUtils.isEmpty(millis)) {
            return "";
        }
        try {
            // A new formatter is built on each call, so callers share no formatter state; the
            // CHINA locale fixes the date symbols, but the time zone is still the device default.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(Long.parseLong(millis)));
        } catch (NumberFormatException e) {
            // Text that is not a whole number, such as an already formatted date, is returned
            // unchanged.
            return millis;
        }
    }
}
