/*
 * Supplies the settings of the shared deleted-workflow list for expenses by overriding the base
 * list's hooks. These give the title, the process type whose deleted items are listed, the screen
 * used to restore an item, and the text shown when nothing is found.
 */
package com.garsadex.pocket.expenses.activity;

import com.garsadex.natgas.R;
import com.garsadex.pocket.mine.activity.RestoreExpenseActivity;
import com.garsadex.pocket.workflow.activity.WorkflowDeleteListActivity;

/**
 * 已删除的报销：删除报销的申请（流程类型 23）通过后被删的报销，可查看，同已删除的流程列表；恢复在恢复报销界面。
 */
public class ExpenseDeleteListActivity extends WorkflowDeleteListActivity {

    @Override
    protected int getTitleTextId() {
        return R.string.mine_expenses_deleted;
    }

    @Override
    protected int getDeletedProcessTypeId() {
        return 23;
    }

    @Override
    protected Class<?> getRestoreActivity() {
        return RestoreExpenseActivity.class;
    }

    @Override
    protected String getEmptyTipText() {
        return getString(R.string.expenses_deleted_empty);
    }
}
