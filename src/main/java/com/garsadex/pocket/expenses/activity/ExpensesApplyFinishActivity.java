/*
 * Shown after an expense is submitted. It reads the expense id from the launching intent and keeps
 * it current through onNewIntent. The back button closes the screen, and the detail button opens
 * the expense for editing.
 */
package com.garsadex.pocket.expenses.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.ui.common.TitleBar;

/**
 * 报销单提交成功；“查看详情”打开该报销单（可修改）。Intent：extra_expense_serverid（long）
 */
public class ExpensesApplyFinishActivity extends BaseFragmentActivity {
    private long serverId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_apply_finish);
        // Falls back to 0 when the extra is absent.
        serverId = getIntent().getLongExtra("extra_expense_serverid", 0);
        TitleBar.createTitleWithListener(this, R.string.expenses_apply_finish_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.view_title_left) {
                    finish();
                }
            }
        }, ImageButton.class, R.drawable.new_back_btn);
        findViewById(R.id.btn_check_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ExpensesApplyFinishActivity.this, EditExpensesActivity.class);
                // The edit screen receives the id as decimal text under the same key, for example
                // 1024 is sent as "1024".
                intent.putExtra("extra_expense_serverid", String.valueOf(serverId));
                startActivity(intent);
                // Closing here means going back from the edit screen skips this confirmation page.
                finish();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // setIntent makes later getIntent calls see the newest intent. An intent without the extra
        // keeps the id already held instead of resetting it to 0.
        serverId = intent.getLongExtra("extra_expense_serverid", serverId);
    }
}
