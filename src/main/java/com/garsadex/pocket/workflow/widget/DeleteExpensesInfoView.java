/*
 * Shows an expense claim inside a delete request as four stacked rows: claim number, applicant,
 * amount and last update time. The rows are built once in the constructor with 12dp padding, the
 * same way DeleteApplayInfoView builds its rows, and setData fills them through format string
 * resources, showing null text fields as empty text.
 */
package com.garsadex.pocket.workflow.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.expenses.ExpenseUtils.MoneyFormatter;
import com.garsadex.pocket.expenses.vo.ExpenseShortInfo;

/**
 * 删除报销单申请里展示要删除的报销单：单号、报销人、金额、最后更新时间
 */
public class DeleteExpensesInfoView extends LinearLayout {
    private final TextView numberText;
    private final TextView applicantText;
    private final TextView amountText;
    private final TextView timeText;

    public DeleteExpensesInfoView(Context context) {
        this(context, null);
    }

    public DeleteExpensesInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        numberText = add(context);
        applicantText = add(context);
        amountText = add(context);
        timeText = add(context);
    }

    private TextView add(Context context) {
        TextView tv = new TextView(context);
        addView(tv);
        return tv;
    }

    public void setData(ExpenseShortInfo info) {
        if (info == null) {
            return;
        }
        Context c = getContext();
        numberText.setText(c.getString(R.string.expenses_delete_info_number, info.reimbNumber == null ? "" : info.reimbNumber));
        // The applicant row reuses the workflow initiator string resource.
        applicantText.setText(c.getString(R.string.workflow_delete_info_initiator,
                info.contact == null || info.contact.name == null ? "" : info.contact.name));
        // The amount text is whatever MoneyFormatter.formatMoney returns for totalAmount.
        amountText.setText(c.getString(R.string.expenses_delete_info_amount, MoneyFormatter.formatMoney(info.totalAmount)));
        // The time goes through DeleteApplayInfoView.formatTime, so an empty value shows blank and
        // non-numeric text shows unchanged.
        timeText.setText(c.getString(R.string.workflow_delete_info_time,
                DeleteApplayInfoView.formatTime(info.processLastUpdateDate)));
    }
}
