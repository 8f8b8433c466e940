/*
 * Shows the approval history of one process instance in a list. onCreate builds the title bar,
 * using the process-name extra as the title when it is non-empty, and binds an adapter to this
 * activity's own records list. It then fetches the history once with an HTTP GET. The callback
 * moves to the UI thread and ignores the reply if the activity is finishing. show parses the JSON:
 * on success it refills the shared list and refreshes the adapter, otherwise the tip view shows
 * the server's msg or a generic load-failed text.
 */
package com.garsadex.pocket.workflow.activity.approval;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.loader.HttpAsyncThread;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.workflow.adapter.ApprovalRecordAdapter;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.entity.ApprovalRecordEntity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 流程的审批历史（loadProcessHistory）：每一步的处理人、步骤、意见与理由。
 * Intent：extra_process_instance_id、extra_process_name（标题）。
 */
public class HistoryRecordActivity extends BaseFragmentActivity {

    /**
     * The request asks for records from offset 0 with this size, and no further pages are ever
     * requested.
     */
    private static final int PAGE_SIZE = 50;

    /**
     * The adapter reads this same list instance, so show changes it in place and then notifies.
     * Assigning a new list here would leave the adapter showing the old one.
     */
    private final List<ApprovalRecordEntity> records = new ArrayList<ApprovalRecordEntity>();
    private ApprovalRecordAdapter adapter;
    private TextView tipView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_simple_list);
        TitleBar titleBar = TitleBar.createTitleWithListener(this, R.string.workflow_history_record, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.view_title_left) {
                    finish();
                }
            }
        }, ImageButton.class, R.drawable.new_back_btn);
        String name = getIntent().getStringExtra("extra_process_name");
        if (!TextUtils.isEmpty(name)) {
            titleBar.setCenterTitle(name);
        }
        tipView = (TextView) findViewById(R.id.tv_workflow_list_tip);
        ListView listView = (ListView) findViewById(R.id.lv_workflow_simple_list);
        adapter = new ApprovalRecordAdapter(this, records);
        listView.setAdapter(adapter);
        // The id goes to the URL builder as read, so it is null when the extra is absent.
        load(getIntent().getStringExtra("extra_process_instance_id"));
    }

    private void load(String processInstId) {
        HttpAsyncThread.Builder builder = new HttpAsyncThread.Builder();
        builder.setUrl(WorkflowUrls.getProcessHistoryUrl(processInstId, 0, PAGE_SIZE, null));
        builder.setMethod(HttpAsyncThread.RequestMethod.GET);
        builder.setCallback(new HttpAsyncThread.Callback() {
            @Override
            public void onStart() {
                showLoading(R.string.loading);
            }

            @Override
            public void onResult(final String result) {
                // Dialog and view work is posted to the UI thread, and skipped by the isFinishing
                // check once the user has left the screen.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            dismissLoadingDialog();
                            show(result);
                        }
                    }
                });
            }
        });
        builder.execute();
    }

    /** 回复为 {"success":true,"data":[记录...]}，失败时显示 msg */
    private void show(String result) {
        // This default text stays in place when the reply is not JSON, has no true success flag,
        // or carries no msg.
        String error = getString(R.string.load_failed);
        try {
            JsonObject json = JsonParser.parseString(result).getAsJsonObject();
            // A missing success field counts as failure, the same as "success":false; both fall
            // through to the msg check.
            if (json.has("success") && json.get("success").getAsBoolean()) {
                List<ApprovalRecordEntity> list = new Gson().fromJson(json.get("data"),
                        new TypeToken<List<ApprovalRecordEntity>>() {
                        }.getType());
                records.clear();
                // Gson gives null for a missing or JSON-null data element. That still counts as
                // success, leaving an empty list with the tip hidden.
                if (list != null) {
                    records.addAll(list);
                }
                adapter.notifyDataSetChanged();
                tipView.setVisibility(View.GONE);
                return;
            }
            if (json.has("msg")) {
                error = json.get("msg").getAsString();
            }
        } catch (RuntimeException e) {
            // 回复为空或不是json
        }
        // Reached on every failure path, including a parse exception. The exception is swallowed,
        // so the screen shows the text instead of crashing.
        tipView.setText(error);
        tipView.setVisibility(View.VISIBLE);
    }
}
