package com.garsadex.pocket.workflow.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.workflow.adapter.WorkflowMainAdapter;
import com.garsadex.pocket.workflow.common.TaskType;
import com.garsadex.pocket.workflow.db.WorkflowDbHelper;
import com.garsadex.pocket.workflow.manager.WorkflowTypeListActivity;
import com.garsadex.pocket.workflow.pojo.WorkflowEntity;
import com.garsadex.pocket.workflow.widget.WorkflowMainHeaderView;

import java.util.ArrayList;
import java.util.List;

/**
 * 工作流首页：待我审批、我发起的、抄送我的三个入口（带未读数），下方为所选入口的任务，
 * 点击打开审批页；标题栏右侧进入流程管理。
 * <p>
 * Intent：back_to_from（返回时回到来源界面）
 */
public class WorkflowMainActivity extends BaseFragmentActivity {
    private static final TaskType[] TYPES = { TaskType.todo, TaskType.submit, TaskType.copyto };

    private WorkflowMainHeaderView headerView;
    private WorkflowMainAdapter adapter;
    private TaskType current = TaskType.todo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_main);
        TitleBar.createTitleWithListener(this, R.string.workflow_main_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.view_title_right) {
                    startActivity(new Intent(WorkflowMainActivity.this, WorkflowTypeListActivity.class));
                }
            }
        }, TitleBar.separatorMarker, TextView.class, R.string.manager_workflow);

        ListView listView = (ListView) findViewById(R.id.lv_workflow_task);
        headerView = new WorkflowMainHeaderView(this);
        headerView.setOnItemClickListener(new WorkflowMainHeaderView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int index, long id) {
                current = TYPES[index];
                refresh();
            }
        });
        listView.addHeaderView(headerView);
        adapter = new WorkflowMainAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item instanceof WorkflowEntity) {
                    IntentLauncher.WorkflowNavigator.openWorkflowApproval(WorkflowMainActivity.this,
                            (WorkflowEntity) item, "enter_from_workflow_main");
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    /** 更新三个入口的未读数和所选入口的任务 */
    private void refresh() {
        WorkflowDbHelper db = WorkflowDbHelper.getInstance();
        int todo = 0;
        int copyto = 0;
        try {
            todo = (int) db.countTodo("0");
            copyto = (int) db.countPending("0");
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<WorkflowMainAdapter.WorkflowItemData> items = new ArrayList<WorkflowMainAdapter.WorkflowItemData>();
        items.add(new WorkflowMainAdapter.WorkflowItemData(getString(R.string.workflow_main_todo),
                R.drawable.workflow_main_todo, todo));
        items.add(new WorkflowMainAdapter.WorkflowItemData(getString(R.string.workflow_main_submit),
                R.drawable.workflow_main_submit, 0));
        items.add(new WorkflowMainAdapter.WorkflowItemData(getString(R.string.workflow_main_copyto),
                R.drawable.workflow_main_copyto, copyto));
        headerView.setData(items);
        adapter.setItems(db.queryByTaskType(current));
    }
}
