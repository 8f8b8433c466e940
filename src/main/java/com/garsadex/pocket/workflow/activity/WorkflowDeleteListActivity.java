/*
 * Shows a paged, pull-to-refresh list of deleted workflow items fetched from the server, and lets
 * the user open one or restore it. onCreate wires the views through loadData(), then
 * loadData(LoadType) posts a JSON request. Its callback parses the reply, attaches contacts by pid
 * and hands the rows to onDataLoaded, which merges them into items on the UI thread and updates
 * the empty views and title count. Paging uses lastRequestTime as a cursor: loadMore sets it from
 * the last row and refreshData resets it to 0. Restoring remembers the row in pendingItem and
 * removes it when the restore screen returns RESULT_OK.
 */
package com.garsadex.pocket.workflow.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.garsadex.natgas.R;
import com.garsadex.pocket.expenses.activity.BaseExpensesActivity;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.loader.HttpAsyncThread;
import com.garsadex.pocket.mine.activity.RestoreWorkflowActivity;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.sangforwidget.dialog.MoaSelectDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.PullListView;
import com.garsadex.pocket.workflow.adapter.WorkflowListAdapter;
import com.garsadex.pocket.workflow.activity.approval.NewWorkFlowApprovalActivity;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.parsejson.ContactParser;
import com.uilib.pullrefresh.ui.PullToRefreshBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WorkflowDeleteListActivity extends BaseExpensesActivity implements AdapterView.OnItemClickListener {

    protected TextView emptyTipView;

    protected TextView emptyContentView;

    protected PullListView listView;

    protected WorkflowListAdapter adapter;

    /**
     * The same list instance is handed to the adapter, so it is only changed in place (clear,
     * addAll, remove) and then followed by notifyDataSetChanged; assigning a new list would leave
     * the adapter showing the old one.
     */
    protected List<DeletedWorkflowItem> items = new ArrayList<WorkflowDeleteListActivity.DeletedWorkflowItem>();

    /**
     * Holds the kind of the latest request; onDataLoaded reads it to decide between replacing and
     * appending rows.
     */
    protected LoadType loadMode = LoadType.CREATE;

    protected Handler handler = new Handler();

    /**
     * Server-reported count shown in the title; onResult zeroes this field before parsing each
     * reply.
     */
    protected int total = 0;

    /**
     * Paging cursor: 0 means first page, and reqTime is then left out of the request body.
     */
    protected long lastRequestTime = 0;

    private static final String logTag = WorkflowDeleteListActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workflow_delete_list_activity);
        setupTitle();
        // Order matters: loadData() creates listView and the adapter, which loadData(LoadType)
        // uses right away.
        loadData();
        loadData(LoadType.CREATE);
    }

    @Override
    protected void setupTitle() {
        // Only the left title button is handled; any other id falls to default and does nothing.
        titleBar = TitleBar.createTitleWithListener(this, getTitleTextId(), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.view_title_left:
                        onLeftClick(v);
                        break;
                    default:
                        break;
                }
            }
        }, new Object[]{ImageButton.class, R.drawable.new_back_btn});
    }

    private void updateTitleCount() {
        if (titleBar != null) {
            TextView tv = (TextView) titleBar.getCenterTitleView();
            if (tv != null) {
                // With total 3 the title reads "name(3)"; zero or a negative count after restores
                // shows the plain name.
                if (total > 0) {
                    tv.setText(getString(getTitleTextId()) + '(' + total + ')');
                } else {
                    tv.setText(getString(getTitleTextId()));
                }
            }
        }
    }

    @Override
    protected void loadData() {
        emptyTipView = (TextView) findViewById(R.id.tv_empty_tip);
        emptyContentView = (TextView) findViewById(R.id.tv_empty_content);
        emptyTipView.setText(getEmptyTipText());

        initList();

        // Tap-to-reload target on the empty view; it may be absent from the layout, hence the null
        // check.
        View reLoadLayout = findViewById(R.id.tv_null_refresh);
        if (reLoadLayout != null) {
            reLoadLayout.setOnClickListener(new View.OnClickListener() {
                private long lastClickTime = 0;

                @Override
                public void onClick(View v) {
                    // 忽略300毫秒内的重复点击
                    if (lastClickTime == 0) {
                        lastClickTime = System.currentTimeMillis();
                    } else {
                        if (System.currentTimeMillis() - lastClickTime < 300) {
                            return;
                        }
                        lastClickTime = System.currentTimeMillis();
                    }

                    if (emptyContentView.getVisibility() == View.VISIBLE) {
                        emptyContentView.setVisibility(View.GONE);
                    }

                    hideEmptyView();
                    showLoading("");
                    // Old rows are cleared before the reload so they do not show under the loading
                    // state.
                    if (items != null && adapter != null) {
                        items.clear();
                        adapter.notifyDataSetChanged();
                    }
                    // After a 500 ms delay, refreshData resets the cursor and loads as PULLDOWN,
                    // so the reply replaces the list.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshData();
                        }
                    }, 500);
                }
            });
        }

    }

    protected void initList() {
        listView = (PullListView) findViewById(R.id.list);
        adapter = new WorkflowListAdapter(this, items);
        listView.getRefreshableView().setAdapter(adapter);
        listView.getRefreshableView().setOnItemClickListener(this);
        // Pages only come from the pull-up gesture, which calls loadMore through refreshListener.
        listView.setScrollLoadEnabled(false);
        listView.setPullLoadEnabled(true);
        listView.setPullRefreshEnabled(true);
        listView.setOnRefreshListener(refreshListener);

    }

    /** 标题 */
    protected int getTitleTextId() {
        return R.string.workflow_deleted;
    }

    /** 列出的删除申请的流程类型：21 删除流程 */
    protected int getDeletedProcessTypeId() {
        // Sent as processTypeId in every request; the method is protected so a subclass can list
        // another type.
        return 21;
    }

    /** 恢复一行的界面 */
    protected Class<?> getRestoreActivity() {
        return RestoreWorkflowActivity.class;
    }

    protected String getEmptyTipText() {
        return getString(R.string.workflow_deleted_empty);
    }

    public void refreshData() {
        // Re-enables pull-up, which an empty LOADMORE reply turns off.
        listView.setPullLoadEnabled(true);
        lastRequestTime = 0;
        loadData(LoadType.PULLDOWN);
    }

    public void loadMore() {
        if (items != null && items.size() > 0) {
            // The last row's processLastUpdateDate becomes reqTime, e.g. "123456" gives 123456. If
            // the parse fails, or the list is empty, the previous cursor is kept.
            Object item = items.get(items.size() - 1);
            if (item instanceof DeletedWorkflowItem) {
                try {
                    lastRequestTime = Long.parseLong(((DeletedWorkflowItem) item).processLastUpdateDate);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        loadData(LoadType.LOADMORE);
    }

    protected void loadData(LoadType loadType) {
        this.loadMode = loadType;
        listView.setPullLoadEnabled(true);

        // Only the first load shows the loading dialog; pull gestures show their own indicator.
        if (this.loadMode == LoadType.CREATE) {

            showLoading("");
        }

        String urlStr = WorkflowUrls.appendSessionParams("srv.action?method=getDelProcessList&v=20");

        HttpAsyncThread.Builder builder = new HttpAsyncThread.Builder();
        builder.setUrl(urlStr);

        final JsonObject jobj = new JsonObject();
        // The body is e.g. {"reqTime":123456,"limit":pageSize,"processTypeId":21}, or the same
        // without reqTime on a first page.
        if (lastRequestTime > 0) {
            jobj.addProperty("reqTime", lastRequestTime);
        }
        jobj.addProperty("limit", pageSize);
        jobj.addProperty("processTypeId", getDeletedProcessTypeId());

        builder.setBody(jobj.toString());
        builder.setMethod(HttpAsyncThread.RequestMethod.JSON);
        builder.setCallback(new HttpAsyncThread.Callback() {

            @Override
            public void onResult(String resultData) {
                AppLogger.log(logTag, "del process resultData=" + resultData);

                String msg = "";
                boolean success = false;
                total = 0;
                List<DeletedWorkflowItem> dataList = new ArrayList<DeletedWorkflowItem>();
                if (!TextUtils.isEmpty(resultData)) {

                    try {
                        JsonParser parser = new JsonParser();
                        JsonElement root = parser.parse(resultData);
                        JsonObject jobj = root.getAsJsonObject();
                        // A reply without "success" throws here; the catch below turns that into
                        // the generic failure message.
                        success = jobj.get("success").getAsBoolean();
                        if (jobj.has("msg")) {
                            msg = jobj.get("msg").getAsString();
                        }
                        if (success && jobj.has("data")) {
                            JsonObject jdata = jobj.get("data").getAsJsonObject();
                            if (jdata.has("total")) {
                                total = jdata.get("total").getAsInt();
                            }
                            Gson gson = new Gson();
                            // Gson gives null when delProcessList is missing, which the size check
                            // below handles.
                            ArrayList<DeletedWorkflowItem> infos =
                                    gson.fromJson(jdata.get("delProcessList"),
                                    new TypeToken<ArrayList<DeletedWorkflowItem>>() {
                                    }.getType());

                            if (infos != null && infos.size() > 0) {
                                // 批量获取联系人
                                Set<Long> t = new HashSet<Long>();
                                // The set collapses repeated pids, so each contact is looked up
                                // once.
                                for (DeletedWorkflowItem processInfoDto : infos) {
                                    t.add(processInfoDto.pid);
                                }

                                List<Contact> orgContacts = ContactParser.getContactsByServerIds(t);
                                if (orgContacts != null && orgContacts.size() > 0) {
                                    // Every row is compared with every contact; rows with no
                                    // matching serverId keep contact null.
                                    for (DeletedWorkflowItem processInfoDto : infos) {
                                        for (Contact contact : orgContacts) {
                                            if (processInfoDto.pid == contact.serverId) {
                                                processInfoDto.contact = contact;
                                            }
                                        }
                                    }

                                }
                                dataList.addAll(infos);
                            }
                        }
                    } catch (Exception e) {
                        AppLogger.log(logTag, Log.getStackTraceString(e));
                        msg = getString(R.string.action_fail);
                    }
                } else {
                    msg = getString(R.string.action_fail);
                }
                // Runs on the HTTP callback thread; onDataLoaded moves the view work to the UI
                // thread.
                onDataLoaded(msg, success, dataList, total);
            }

            @Override
            public void onStart() {

            }

        });
        builder.execute();

    }

    protected void onDataLoaded(final String msg, final boolean isSuccess, final List<DeletedWorkflowItem> dataList, final int total) {
        // Stops here once the activity is closing, so no views are touched after that.
        if (WorkflowDeleteListActivity.this.isFinishing() || isActivityDestroyed()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                stopRefreshing();
                if (!isSuccess) {
                    Toast.makeText(WorkflowDeleteListActivity.this,
                            TextUtils.isEmpty(msg) ? getString(R.string.action_fail) : msg,
                            Toast.LENGTH_SHORT).show();
                }
                // A failed CREATE or PULLDOWN keeps the old rows; only a successful one replaces
                // them.
                if (isSuccess && (loadMode == LoadType.CREATE || loadMode == LoadType.PULLDOWN)) {
                    items.clear();
                }

                if (dataList != null && dataList.size() > 0) {
                    items.addAll(dataList);
                } else {
                    // A successful LOADMORE with no rows means the last page was reached, so
                    // pull-up stays off until refreshData or loadData turns it back on.
                    if (isSuccess && loadMode == LoadType.LOADMORE) {
                        listView.setPullLoadEnabled(false);
                    }
                }

                // Offline with no rows shows the full empty view without the tip; online, the tip
                // shows only when the list is empty.
                if ((!NetChangeReciver.isNetworkAvailable()) && items.size() == 0) {
                    // 无网络并且无数据
                    showEmptyView();
                    emptyTipView.setVisibility(View.GONE);
                } else if (items.size() == 0) {
                    emptyTipView.setVisibility(View.VISIBLE);
                } else {
                    emptyTipView.setVisibility(View.GONE);
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                // When exactly one row arrives and the list is longer than 15, it scrolls to the
                // end: 16 rows gives selection 15.
                if (dataList != null && dataList.size() == 1 && items.size() > 15) {
                    listView.getRefreshableView().setSelection(items.size() - 1);
                }

                // On failure the field already holds 0 from onResult, so the title drops its
                // count.
                if (isSuccess) {
                    WorkflowDeleteListActivity.this.total = total;
                }
                updateTitleCount();
            }
        });

    }

    protected void stopRefreshing() {
        // Both completion calls are made because either gesture may have started the request.
        listView.onPullUpRefreshComplete();
        listView.onPullDownRefreshComplete();
        listView.setLastUpdateTime(System.currentTimeMillis());
    }

    protected PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            refreshData();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            loadMore();
        }
    };

    private void showItemMenu(final DeletedWorkflowItem item) {
        MoaSelectDialog dialog =
                new MoaSelectDialog(this, R.string.operation,
                        new int[]{R.string.check_detail,
                                  R.string.restore},
                        new MoaSelectDialog.OnItemSelectListener() {
                            @Override
                            public void onItemSelected(int index, String text) {

                                // Indexes follow the label array: 0 is check detail, 1 is restore.
                                switch (index) {
                                    case 0: {
                                        openApproval(item);
                                    }
                                        break;
                                    case 1: {
                                        restoreItem(item);
                                    }
                                        break;
                                }
                            }
                        });

        dialog.show();
    }

    protected void openApproval(DeletedWorkflowItem item) {
        Intent i = new Intent(this, NewWorkFlowApprovalActivity.class);
        // The extra flags let the approval screen know it was opened from the deleted list.
        i.putExtra("EXTRA_PROCESSINSTID", item.processInstId);
        i.putExtra("extra_from_delete_flag", true);
        i.putExtra("extra_from_delete_list", true);
        this.startActivity(i);
    }

    /**
     * Row being restored, kept until the restore screen reports back.
     */
    private DeletedWorkflowItem pendingItem = null;

    protected void restoreItem(final DeletedWorkflowItem item) {
        try {
            Intent i = new Intent(this, getRestoreActivity());
            // Set before parsing processInstId, so a failed parse (null or non-numeric id) leaves
            // pendingItem set although no screen starts.
            pendingItem = item;
            i.putExtra(RestoreWorkflowActivity.processInstIdExtra, Long.parseLong(item.processInstId));
            this.startActivityForResult(i, REQUEST_CODE_RESTORE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_RESTORE:
                    if (pendingItem != null) {
                        items.remove(pendingItem);
                        adapter.notifyDataSetChanged();
                        // The count is adjusted locally rather than reloaded: total 5 becomes 4
                        // and the title reads "(4)".
                        total--;
                        updateTitleCount();
                    }
                    break;
            }
        }
    }

    /**
     * Request code that matches the restore screen's result in onActivityResult.
     */
    static final int REQUEST_CODE_RESTORE = 100;

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // The click position is used directly as an index into items.
        showItemMenu(items.get(position));
    }

    /**
     * One row of delProcessList as mapped by Gson; contact has no annotated key and is filled from
     * the contact lookup by pid.
     */
    public static class DeletedWorkflowItem {

        @SerializedName("pid")
        public long pid;

        @SerializedName("processInstId")
        public String processInstId;

        @SerializedName("processName")
        public String processName;

        /**
         * The JSON key "delReaon" maps to deleteReason.
         */
        @SerializedName("delReaon")
        public String deleteReason;

        /**
         * Kept as a string, but loadMore parses it as a long to use as the next reqTime.
         */
        @SerializedName("processLastUpdateDate")
        public String processLastUpdateDate;

        public Contact contact;

    }

}
