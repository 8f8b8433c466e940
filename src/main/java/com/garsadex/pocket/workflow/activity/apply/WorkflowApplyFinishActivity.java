/*
 * Confirmation screen shown after an application is submitted. onCreate keeps the process
 * instance, task instance and task origin ids from the Intent. The detail button passes them to
 * openApprovalFull with the entry source enter_from_apply_finish and then closes this screen.
 */
package com.garsadex.pocket.workflow.activity.apply;

import android.os.Bundle;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.ui.common.TitleBar;

/**
 * 申请提交成功：可查看刚提交的流程
 * <p>
 * Intent：EXTRA_PROCESSINSTID、EXTRA_TASKINSTID、EXTRA_TASKORIGIN
 */
public class WorkflowApplyFinishActivity extends BaseFragmentActivity {
    private String processInstId;
    private String taskInstId;
    private String taskOrigin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_apply_finish);
        processInstId = getIntent().getStringExtra("EXTRA_PROCESSINSTID");
        taskInstId = getIntent().getStringExtra("EXTRA_TASKINSTID");
        taskOrigin = getIntent().getStringExtra("EXTRA_TASKORIGIN");
        // No click listener is given to the title bar here.
        TitleBar.createTitleWithListener(this, R.string.workflow_apply_finish_title, null);
        findViewById(R.id.btn_check_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentLauncher.WorkflowNavigator.openApprovalFull(WorkflowApplyFinishActivity.this, processInstId,
                        taskInstId, taskOrigin, true, "enter_from_apply_finish");
                // Finishing after the launch means going back from the detail page does not return
                // to this confirmation.
                finish();
            }
        });
    }
}
