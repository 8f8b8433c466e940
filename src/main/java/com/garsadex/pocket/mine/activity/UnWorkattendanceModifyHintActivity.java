/*
 * Hint page with one action button; intent extras may replace its default title, message and
 * button text. onCreate disables the button and shows an approving label when a stored workflow of
 * type "7" exists, then asks WorkflowTypeDao to sync workflow types. A click looks up the apply
 * entries of type "7" and opens the attendance apply flow with the first entry's processDefineId,
 * then closes the page. If no entry is found, it only logs.
 */
package com.garsadex.pocket.mine.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher.WorkflowNavigator;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.OrangeClassifyTitle;
import com.garsadex.pocket.workflow.db.WorkflowDbHelper;
import com.garsadex.pocket.workflow.manager.WorkflowTypeDao;
import com.garsadex.pocket.workflow.pojo.WorkflowTypeEntity;

import java.sql.SQLException;
import java.util.List;

/**
 * 考勤查看权限提示页：显示 key_title、key_content、key_btn，按钮发起考勤申请流程（类型 "7"），
 * 已有待审的同类流程时按钮不可用。
 */
public class UnWorkattendanceModifyHintActivity extends Activity implements View.OnClickListener {
    /**
     * A single WorkflowTypeDao instance serves both the sync in onCreate and the lookup on click.
     */
    private WorkflowTypeDao workflowManager = WorkflowTypeDao.getInstance();
    private TitleBar titleBar;
    private Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nopermission_unmodify);
        titleBar = TitleBar.createTitleWithListener(this, R.string.apply_no_workattendance_look_record_title, this, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker);
        OrangeClassifyTitle titleView = (OrangeClassifyTitle) findViewById(R.id.oct_hint_txt);
        submitButton = (Button) findViewById(R.id.take_msg);
        submitButton.setOnClickListener(this);

        String title = getIntent().getStringExtra("key_title");
        String content = getIntent().getStringExtra("key_content");
        String btnText = getIntent().getStringExtra("key_btn");
        // Each extra replaces its default only when it is non-empty; a missing or empty extra
        // keeps the layout or title-bar text.
        if (!TextUtils.isEmpty(title)) {
            ((TextView) titleBar.getCenterView()).setText(title);
        }
        if (!TextUtils.isEmpty(content)) {
            titleView.setText(content);
        }
        if (!TextUtils.isEmpty(btnText)) {
            submitButton.setText(btnText);
        }
        try {
            // A stored type "7" workflow disables the button and overrides any key_btn text. A
            // database error leaves the button enabled.
            if (WorkflowDbHelper.getInstance().queryWorkflowByType("7") != null) {
                submitButton.setEnabled(false);
                submitButton.setText(R.string.approve_now);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // 按钮查找的流程类型由此同步，与其他提示页相同
        workflowManager.syncFromServer(Integer.MAX_VALUE, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_left:
                finish();
                break;
            case R.id.take_msg:
                try {
                    List<WorkflowTypeEntity> workflowTypes = workflowManager.queryWorkflowTypes("7", "apply");
                    // A null or empty result only logs, and the page stays open so the button can
                    // be pressed again.
                    if (workflowTypes != null && workflowTypes.size() > 0) {
                        // Only the first matching type is used, and the page closes after the flow
                        // is launched.
                        WorkflowNavigator.openWorkattendResultApply(this, workflowTypes.get(0).processDefineId, "enter_from_modify_depart_and_pos");
                        finish();
                    } else {
                        AppLogger.log("tag_view", "Not find workflowtype of processDefineId");
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
