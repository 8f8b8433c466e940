/*
 * Shows a workflow type's description by reusing the simple list layout. The tip text view carries
 * the description, or a default no-description string when the extra is missing or empty. The list
 * itself is hidden.
 */
package com.garsadex.pocket.workflow.activity.apply;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.workflow.base.BaseWorkflowActivity;

/**
 * 显示审批类型的说明（extra_workflow_desc）
 */
public class WorkflowApplyShowDescActivity extends BaseWorkflowActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_simple_list);
        titleBar = TitleBar.createTitleWithListener(this, R.string.apply_desc2, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.view_title_left) {
                    finish();
                }
            }
        }, ImageButton.class, R.drawable.new_back_btn);
        String desc = getIntent().getStringExtra("extra_workflow_desc");
        TextView descView = (TextView) findViewById(R.id.tv_workflow_list_tip);
        // TextUtils.isEmpty covers both a null extra and an empty string, so either case shows
        // workflow_no_desc instead of a blank view.
        descView.setText(TextUtils.isEmpty(desc) ? getString(R.string.workflow_no_desc) : desc);
        descView.setVisibility(View.VISIBLE);
        ((ListView) findViewById(R.id.lv_workflow_simple_list)).setVisibility(View.GONE);
    }
}
