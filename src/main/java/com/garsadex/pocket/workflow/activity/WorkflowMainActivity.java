/*
 * The main workflow screen is a ListView with two headers above its task rows. The first header
 * holds three entries with counts: to approve, submitted and copied to. The second header lists
 * the apply types the user may start, and the rows below are the tasks of the selected entry.
 * refresh rebuilds counts, tasks and apply types on each resume and each entry tap; the type rows
 * are also rebuilt when the type-table broadcast arrives. Tapping an apply type opens its create
 * screen through two parallel arrays, and tapping a task opens its approval page.
 */
package com.garsadex.pocket.workflow.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.uin.widget.ListSeparator;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.workflow.activity.apply.CreateApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.account.CreateAccountApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.expenses.CreateExpensesApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.goout.CreateGoOutApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.leave.CreateLeaveApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.leave.CreateNewLeaveApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.office.CreateLeaveOfficeApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.office.CreateOfficeArticleApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.office.CreateRegularWorkApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.office.CreateUseCarApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.office.CreateUseSealApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.overtime.CreateNewOverTimeApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.overtime.CreateOverTimeApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.travel.CreateNewTravelApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.travel.CreateTravelApplyActivity;
import com.garsadex.pocket.workflow.adapter.WorkflowMainAdapter;
import com.garsadex.pocket.workflow.base.BaseApplyActivity;
import com.garsadex.pocket.workflow.common.TaskType;
import com.garsadex.pocket.workflow.custom.CustomWorkflowApplyActivity;
import com.garsadex.pocket.workflow.db.WorkflowDbHelper;
import com.garsadex.pocket.workflow.manager.WorkflowTypeDao;
import com.garsadex.pocket.workflow.manager.WorkflowTypeListActivity;
import com.garsadex.pocket.workflow.pojo.WorkflowEntity;
import com.garsadex.pocket.workflow.pojo.WorkflowTypeEntity;
import com.garsadex.pocket.workflow.widget.WorkflowMainHeaderView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 工作流首页：待我审批、我发起的、抄送我的三个入口（带未读数），其下为可发起的流程类型
 * （loadUserPermProcesses，点击打开该类型的申请界面），再下为所选入口的任务，点击打开审批页；
 * 标题栏右侧进入流程管理。
 * <p>
 * Intent：back_to_from（返回时回到来源界面）
 */
public class WorkflowMainActivity extends BaseWorkflowListActivity {
    private static final TaskType[] TYPES = { TaskType.todo, TaskType.submit, TaskType.copyto };
    /** 各 processTypeId 的申请界面（与模板的类型id相同） */
    private static final List<String> APPLY_TYPE_IDS = Arrays.asList("0", "3", "14", "4", "9", "5", "6", "10", "11",
            "12", "15", "16", "17", "18", "19", "99");
    /**
     * Parallel to APPLY_TYPE_IDS, so the screen at index i opens the type id at index i; e.g. "0"
     * opens CreateApplyActivity and "99" opens CustomWorkflowApplyActivity. Both hold 16 entries
     * and must keep the same order.
     */
    private static final Class<?>[] APPLY_SCREENS = { CreateApplyActivity.class, CreateLeaveApplyActivity.class,
            CreateNewLeaveApplyActivity.class, CreateOverTimeApplyActivity.class, CreateNewOverTimeApplyActivity.class,
            CreateAccountApplyActivity.class, CreateTravelApplyActivity.class, CreateNewTravelApplyActivity.class,
            CreateExpensesApplyActivity.class, CreateGoOutApplyActivity.class, CreateOfficeArticleApplyActivity.class,
            CreateUseSealApplyActivity.class, CreateUseCarApplyActivity.class, CreateRegularWorkApplyActivity.class,
            CreateLeaveOfficeApplyActivity.class, CustomWorkflowApplyActivity.class };

    private WorkflowMainHeaderView headerView;
    /** 可发起的流程类型 */
    private LinearLayout applyTypesView;
    private WorkflowMainAdapter adapter;
    /**
     * The selected entry; the screen starts on the to-approve tasks.
     */
    private TaskType current = TaskType.todo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_main);
        TitleBar.createTitleWithListener(this, R.string.workflow_main_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the right side of the title bar reacts, by opening workflow management.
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
                // The header index picks the task type, and refresh then loads its tasks.
                current = TYPES[index];
                refresh();
            }
        });
        listView.addHeaderView(headerView);
        applyTypesView = new LinearLayout(this);
        applyTypesView.setOrientation(LinearLayout.VERTICAL);
        // Added after the entries header, so the apply types sit between the entries and the
        // tasks.
        listView.addHeaderView(applyTypesView);
        adapter = new WorkflowMainAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition counts the headers, and header rows carry no WorkflowEntity,
                // so taps on them are skipped.
                Object item = parent.getItemAtPosition(position);
                if (item instanceof WorkflowEntity) {
                    IntentLauncher.WorkflowNavigator.openWorkflowApproval(WorkflowMainActivity.this,
                            (WorkflowEntity) item, "enter_from_workflow_main");
                }
            }
        });
        // Requests a sync of the workflow type table from the server. The type rows are rebuilt
        // when action_pull_workflow_type_table is received, as well as in refresh.
        WorkflowTypeDao.getInstance().syncFromServer(Integer.MAX_VALUE, true);
    }

    @Override
    public BroadcastReceiver createReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the apply type rows are rebuilt; counts and tasks wait for the next
                // refresh.
                showApplyTypes();
            }
        };
    }

    @Override
    public List<String> getReceiverActions() {
        // The base class reads this during onCreate to register the receiver.
        return Arrays.asList("action_pull_workflow_type_table");
    }

    /** 可发起的流程类型，每种一行 */
    private void showApplyTypes() {
        List<WorkflowTypeEntity> types = new ArrayList<WorkflowTypeEntity>();
        // A failed query leaves the list empty, and an empty list hides the whole section.
        try {
            types = WorkflowTypeDao.getInstance().queryByType(WorkflowTypeDao.TYPE_APPLY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clears rows from earlier calls, since this runs on every refresh and every broadcast.
        applyTypesView.removeAllViews();
        // 内置的申请（修改姓名等）由各自的提示页发起
        for (int i = types.size() - 1; i >= 0; i--) {
            // A type is kept only when a create screen exists for its id, which also keeps the
            // index lookup in openApply from missing.
            if (!APPLY_TYPE_IDS.contains(types.get(i).processTypeId)) {
                types.remove(i);
            }
        }
        if (types.isEmpty()) {
            // No title is added when no type remains.
            return;
        }
        ListSeparator title = new ListSeparator(this);
        title.setText(R.string.apply_workflow);
        applyTypesView.addView(title);
        for (final WorkflowTypeEntity type : types) {
            // Inflated with the container as parent but not attached, so the container's layout
            // params apply; addView below attaches the row.
            View row = getLayoutInflater().inflate(R.layout.item_workflow_main, applyTypesView, false);
            ((ImageView) row.findViewById(R.id.iv_icon)).setImageResource(R.drawable.workflow_main_submit);
            ((TextView) row.findViewById(R.id.tv_name)).setText(type.processName);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openApply(type);
                }
            });
            applyTypesView.addView(row);
        }
    }

    /** 打开该类型的新建申请界面 */
    private void openApply(WorkflowTypeEntity type) {
        // The type id is looked up in APPLY_TYPE_IDS, and the same index picks the screen; e.g. id
        // "4" is at index 3 and opens CreateOverTimeApplyActivity.
        Intent intent = new Intent(this, APPLY_SCREENS[APPLY_TYPE_IDS.indexOf(type.processTypeId)]);
        // processDefineId is passed as a long parsed from its string form.
        intent.putExtra("extra_workflow_type_id", Long.parseLong(type.processDefineId));
        // Opens the screen in create mode, passed as the enum constant's name.
        intent.putExtra("extra_create_or_edit_mode", BaseApplyActivity.ApplyMode.CREATE.name());
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counts, tasks and type rows are reloaded each time the screen comes back to the front.
        refresh();
    }

    /** 更新三个入口的未读数和所选入口的任务 */
    private void refresh() {
        WorkflowDbHelper db = WorkflowDbHelper.getInstance();
        int todo = 0;
        int copyto = 0;
        try {
            // If a count query throws, that count and any count after it stay 0.
            todo = (int) db.countTodo("0");
            copyto = (int) db.countPending("0");
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<WorkflowMainAdapter.WorkflowItemData> items = new ArrayList<WorkflowMainAdapter.WorkflowItemData>();
        items.add(new WorkflowMainAdapter.WorkflowItemData(getString(R.string.workflow_main_todo),
                R.drawable.workflow_main_todo, todo));
        // The submitted entry always shows a count of 0.
        items.add(new WorkflowMainAdapter.WorkflowItemData(getString(R.string.workflow_main_submit),
                R.drawable.workflow_main_submit, 0));
        // The copied-to count comes from countPending.
        items.add(new WorkflowMainAdapter.WorkflowItemData(getString(R.string.workflow_main_copyto),
                R.drawable.workflow_main_copyto, copyto));
        headerView.setData(items);
        // Loads the tasks of the selected entry into the rows below the headers.
        adapter.setItems(db.queryByTaskType(current));
        // Apply types are rebuilt here too, so they appear even before any sync broadcast.
        showApplyTypes();
    }
}
