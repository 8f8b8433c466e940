/*
 * Builds the expense-claim form header in code and keeps its own copy of the chosen purchase
 * lines. fill loads the text fields and the lines and writes a summary of count and total. Tapping
 * that summary only forwards to the registered OnChangeRecordListener, and the summary changes
 * only when fill is called again. Before saving, callers check isValid, then read getTitle,
 * getSubsidy and getRemark.
 */
package com.garsadex.pocket.expenses.wedgit;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.expenses.ExpenseUtils.MoneyFormatter;
import com.garsadex.pocket.expenses.vo.PurchaseLineVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 新建/编辑报销单的表头：标题、补助、备注，所选消费记录的条数与合计（点击可重新选择）
 */
public class CreateExpensesHeaderView extends LinearLayout {

    public interface OnChangeRecordListener {
        void onChangeRecord();
    }

    private final EditText titleEdit;
    private final EditText subsidyEdit;
    private final EditText remarkEdit;
    private final TextView linesText;
    /**
     * Own copy of the lines passed to fill; getTotalMoney and isValid read from it, so changes to
     * the caller's list after fill are not seen.
     */
    private final List<PurchaseLineVo> lines = new ArrayList<PurchaseLineVo>();
    private OnChangeRecordListener changeRecordListener;

    public CreateExpensesHeaderView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        titleEdit = edit(context, R.string.expenses_title_hint, InputType.TYPE_CLASS_TEXT);
        subsidyEdit = edit(context, R.string.expenses_subsidy_hint,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        remarkEdit = edit(context, R.string.expenses_remark_hint, InputType.TYPE_CLASS_TEXT);
        linesText = new TextView(context);
        // 12dp converted to pixels for the summary's padding, for example 36px at density 3.0.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        linesText.setPadding(pad, pad, pad, pad);
        linesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps on the summary do nothing.
                if (changeRecordListener != null) {
                    changeRecordListener.onChangeRecord();
                }
            }
        });
        // The order of addView sets the on-screen order: title, line summary, subsidy, remark.
        addView(titleEdit);
        addView(linesText);
        addView(subsidyEdit);
        addView(remarkEdit);
    }

    private EditText edit(Context context, int hint, int inputType) {
        EditText e = new EditText(context);
        e.setHint(hint);
        e.setInputType(inputType);
        e.setSingleLine();
        return e;
    }

    public void setOnChangeRecordListener(OnChangeRecordListener listener) {
        this.changeRecordListener = listener;
    }

    /** 填入表头与所选消费记录 */
    public void fill(String title, String subsidy, String remark, List<PurchaseLineVo> selected) {
        titleEdit.setText(title);
        subsidyEdit.setText(subsidy);
        remarkEdit.setText(remark);
        // Clears before copying, so a null selected empties the lines and the summary shows a
        // count of zero.
        lines.clear();
        if (selected != null) {
            lines.addAll(selected);
        }
        // Example: three lines of 10.5, 20 and 4.5 give a count of 3 and a total of 35.0 passed to
        // MoneyFormatter; the change-record text follows after two spaces.
        linesText.setText(getContext().getString(R.string.expenses_lines_summary, lines.size(),
                MoneyFormatter.formatMoney(getTotalMoney())) + "  " + getContext().getString(R.string.expenses_change_record));
    }

    public String getTitle() {
        return titleEdit.getText().toString().trim();
    }

    public String getRemark() {
        return remarkEdit.getText().toString().trim();
    }

    /** 补助的原文，空为 "0" */
    public String getSubsidy() {
        String s = subsidyEdit.getText().toString().trim();
        return s.length() == 0 ? "0" : s;
    }

    /** 所选消费记录的合计（不含补助） */
    public double getTotalMoney() {
        double sum = 0;
        for (PurchaseLineVo line : lines) {
            sum += line.money;
        }
        return sum;
    }

    /** 标题不能为空、至少一条消费记录、补助须为不小于0的数；不满足时提示 */
    public boolean isValid() {
        // 0 means no error; each check runs only if the earlier ones passed, so at most one
        // message is shown.
        int error = 0;
        if (TextUtils.isEmpty(getTitle())) {
            error = R.string.expenses_title_empty;
        } else if (lines.isEmpty()) {
            error = R.string.expenses_lines_empty;
        } else {
            try {
                // An empty subsidy reads as "0" and passes; "-1" fails here, and text such as
                // "abc" fails through the exception below.
                if (Double.parseDouble(getSubsidy()) < 0) {
                    error = R.string.expenses_subsidy_invalid;
                }
            } catch (NumberFormatException e) {
                error = R.string.expenses_subsidy_invalid;
            }
        }
        if (error != 0) {
            Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
