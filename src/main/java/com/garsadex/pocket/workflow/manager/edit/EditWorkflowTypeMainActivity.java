/*
 * Screen that loads one process definition from the server into a JsonObject, shows it as five
 * list rows, and lets an administrator edit it. Tapping a row opens an editor with the row index
 * as the request code. onActivityResult writes the returned value into the held definition and
 * saves the whole definition back, after which the local workflow-type table is re-synced.
 * Deleting calls the server and closes the screen. Server calls run through CallTask off the main
 * thread and report back through onResult on it.
 */
package com.garsadex.pocket.workflow.manager.edit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.protobuf.PB_WorkflowProxyReq;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.BackgroundTask;
import com.garsadex.pocket.workflow.base.BaseWorkflowActivity;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.common.helper.JsonArrayHelper;
import com.garsadex.pocket.workflow.http.WorkflowCallback;
import com.garsadex.pocket.workflow.manager.WorkflowTypeDao;
import com.garsadex.pocket.workflow.manager.param.IDName;
import com.garsadex.pocket.workflow.manager.param.WorkflowStep;
import com.garsadex.pocket.workflow.proxy.ProxyRequestClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理一个审批类型（extra_workflow_type_id 为流程定义id）：查看并修改名称、描述、审批步骤（经
 * EditWorkflowTypeActivity）、抄送人（经 ShowCopytoActivity），修改后保存到服务端（saveOrEditProcDefForPhone），或删除该类型。
 */
public class EditWorkflowTypeMainActivity extends BaseWorkflowActivity {
    /**
     * Row indexes must match the order in which showRows adds rows, and they double as the request
     * codes that onActivityResult switches on.
     */
    private static final int ROW_NAME = 0;
    private static final int ROW_DESC = 1;
    private static final int ROW_STEP = 2;
    private static final int ROW_COPYTO = 3;
    private static final int ROW_DELETE = 4;

    private String processDefineId;
    /** 服务端的流程定义 */
    private JsonObject definition;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_simple_list);
        // processDefineId is appended unencoded to the load and delete URLs and set as id when
        // saving.
        processDefineId = getIntent().getStringExtra("extra_workflow_type_id");
        titleBar = TitleBar.createTitleWithListener(this, R.string.workflow_edit_type_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.view_title_left) {
                    finish();
                }
            }
        }, ImageButton.class, R.drawable.new_back_btn);
        listView = (ListView) findViewById(R.id.lv_workflow_simple_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onRowClick(position);
            }
        });
        load();
    }

    /** 在后台请求 method（GET，或有 body 时 POST），返回 {"success":...} 的对象；失败为 null */
    static JsonObject call(String url, String body) {
        // Removes the base URL for the proxy and passes body, possibly null, as post_body; the
        // reply is read from callback.result once send returns.
        PB_WorkflowProxyReq req = new PB_WorkflowProxyReq();
        req.url_param = url.replace(JsonArrayHelper.getBaseUrl(), "");
        req.post_body = body;
        WorkflowCallback callback = new WorkflowCallback();
        new ProxyRequestClient().send(req, callback);
        try {
            // A null reply, malformed JSON or a non-object root all come back as null, so callers
            // only need isSuccess.
            return callback.result == null ? null : new JsonParser().parse(callback.result).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A reply counts as successful only if success is present and true; a null reply is not.
     */
    static boolean isSuccess(JsonObject r) {
        return r != null && r.has("success") && r.get("success").getAsBoolean();
    }

    /** 在后台请求 url（body 见 call）；回到主线程时界面未关闭则关掉加载框，交给 onResult */
    private abstract class CallTask extends BackgroundTask<Object, Object, JsonObject> {
        private final String url;
        private final String body;

        CallTask(String url, String body) {
            this.url = url;
            this.body = body;
        }

        @Override
        protected JsonObject doInBackground(Object... params) {
            return call(url, body);
        }

        @Override
        protected void onPostExecute(JsonObject r) {
            // If the screen is closing, the result is dropped and onResult never runs.
            if (isFinishing()) {
                return;
            }
            dismissLoadingDialog();
            onResult(r);
        }

        abstract void onResult(JsonObject r);
    }

    private void load() {
        showLoading(R.string.loading);
        new CallTask(WorkflowUrls.getProcessDefUrl() + "&processDefineId=" + processDefineId, null) {
            @Override
            void onResult(JsonObject r) {
                // Keeps the data object as the definition only when the call succeeded; otherwise
                // definition stays as before and the rows are not redrawn.
                if (isSuccess(r) && r.get("data").isJsonObject()) {
                    definition = r.getAsJsonObject("data");
                    showRows();
                } else {
                    showCenterToastRes(R.string.action_fail);
                }
            }
        }.start();
    }

    /**
     * Returns an empty string for a missing definition, a missing key or JSON null, so row text
     * and editor extras never get null.
     */
    private String str(String key) {
        JsonElement e = definition == null ? null : definition.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /**
     * Parses a fresh list from activities on each call, so edits to the returned list do not
     * change the definition; missing or non-array activities give an empty list.
     */
    private ArrayList<WorkflowStep> steps() {
        JsonElement a = definition == null ? null : definition.get("activities");
        if (a == null || !a.isJsonArray()) {
            return new ArrayList<WorkflowStep>();
        }
        return gson.fromJson(a, new TypeToken<ArrayList<WorkflowStep>>() {
        }.getType());
    }

    /** 定义的抄送人（copyto：id、realname），本地通讯录有的用通讯录里的联系人 */
    private ArrayList<Contact> copyTo() {
        ArrayList<Contact> members = new ArrayList<Contact>();
        JsonElement a = definition == null ? null : definition.get("copyto");
        if (a != null && a.isJsonArray()) {
            for (IDName m : gson.<List<IDName>> fromJson(a, new TypeToken<List<IDName>>() {
            }.getType())) {
                // Each id is parsed as a number and looked up in local contacts; an id not found
                // there becomes a new Contact with only serverId and name taken from the
                // definition.
                Contact c = ContactService.getContact(Long.parseLong(m.id));
                if (c == null) {
                    c = new Contact();
                    c.serverId = Long.parseLong(m.id);
                    c.name = m.realname;
                }
                if (c.nameAcronym == null) {
                    // 没有首字母的人排在“#”下
                    c.nameAcronym = "#";
                }
                members.add(c);
            }
        }
        return members;
    }

    /**
     * For copy-to names A and B the row text gets A, then the xudunhao separator string, then B;
     * the separator is only added before the second and later names.
     */
    private void showRows() {
        List<String> rows = new ArrayList<String>();
        rows.add(getString(R.string.workflow_type_row_name, str("name")));
        rows.add(getString(R.string.workflow_type_row_desc, str("desc")));
        rows.add(getString(R.string.workflow_type_row_steps, steps().size()));
        StringBuilder names = new StringBuilder();
        for (Contact c : copyTo()) {
            names.append(names.length() == 0 ? "" : getString(R.string.xudunhao)).append(c.name);
        }
        rows.add(getString(R.string.workflow_copyto_names, names));
        rows.add(getString(R.string.workflow_type_row_delete));
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }

    /**
     * Clicks before the definition has loaded are ignored.
     */
    private void onRowClick(int row) {
        if (definition == null) {
            return;
        }
        Intent intent = new Intent(this, EditWorkflowTypeActivity.class);
        if (row == ROW_NAME) {
            intent.putExtra("extra_edit_type", EditWorkflowTypeActivity.EditType.EDIT_NAME.name());
            intent.putExtra(EditWorkflowTypeActivity.EditType.EDIT_NAME.toString(), str("name"));
        } else if (row == ROW_DESC) {
            intent.putExtra("extra_edit_type", EditWorkflowTypeActivity.EditType.EDIT_DESC.name());
            intent.putExtra(EditWorkflowTypeActivity.EditType.EDIT_DESC.toString(), str("desc"));
        } else if (row == ROW_STEP) {
            intent.putExtra("extra_edit_type", EditWorkflowTypeActivity.EditType.EDIT_STEP.name());
            intent.putParcelableArrayListExtra(EditWorkflowTypeActivity.EditType.EDIT_STEP.toString(), steps());
        } else if (row == ROW_COPYTO) {
            // The copy-to row replaces the editor intent with one for ShowCopytoActivity.
            intent = new Intent(this, ShowCopytoActivity.class);
            intent.putParcelableArrayListExtra("extra_copyto_member", copyTo());
        } else if (row == ROW_DELETE) {
            // Delete runs right away and returns, so no activity is started for this row.
            delete();
            return;
        }
        startActivityForResult(intent, row);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, missing data, or a definition not yet loaded end here with no save.
        if (resultCode != RESULT_OK || data == null || definition == null) {
            return;
        }
        if (requestCode == ROW_NAME) {
            definition.addProperty("name", data.getStringExtra(EditWorkflowTypeActivity.EditType.EDIT_NAME.toString()));
        } else if (requestCode == ROW_DESC) {
            definition.addProperty("desc", data.getStringExtra(EditWorkflowTypeActivity.EditType.EDIT_DESC.toString()));
        } else if (requestCode == ROW_STEP) {
            // A missing step list is stored as an empty activities array.
            ArrayList<WorkflowStep> steps = data.getParcelableArrayListExtra(EditWorkflowTypeActivity.EditType.EDIT_STEP.toString());
            definition.add("activities", gson.toJsonTree(steps == null ? new ArrayList<WorkflowStep>() : steps));
        } else if (requestCode == ROW_COPYTO) {
            List<Contact> members = data.getParcelableArrayListExtra("extra_copyto_member");
            JsonArray copyTo = new JsonArray();
            // Each contact is stored back with id from serverId and realname from name, the same
            // shape copyTo reads.
            for (Contact c : members == null ? new ArrayList<Contact>() : members) {
                IDName m = new IDName();
                m.id = String.valueOf(c.serverId);
                m.realname = c.name;
                copyTo.add(gson.toJsonTree(m));
            }
            definition.add("copyto", copyTo);
        } else {
            // Unknown request codes return before save, so only the four edit rows trigger a save.
            return;
        }
        save();
    }

    private void save() {
        final JsonObject body = new JsonObject();
        // Works on a deep copy so the id and default perm-departments added here do not end up in
        // the held definition.
        JsonObject def = definition.deepCopy();
        def.addProperty("id", processDefineId);
        // An absent perm-departments is sent as an empty array; an existing one is kept.
        if (!def.has("perm-departments")) {
            def.add("perm-departments", new JsonArray());
        }
        body.add("data", def);
        showLoading(R.string.commiting);
        // The request body wraps the copied definition as {"data": ...}.
        new CallTask(WorkflowUrls.getSaveProcDefUrl(), body.toString()) {
            @Override
            void onResult(JsonObject r) {
                if (isSuccess(r)) {
                    // On success the rows redraw from the locally edited definition and the whole
                    // type table is re-synced from the server with no record limit, broadcasting
                    // when done.
                    showRows();
                    WorkflowTypeDao.getInstance().syncFromServer(Integer.MAX_VALUE, true);
                } else {
                    showCenterToastRes(R.string.action_fail);
                    // On failure the definition is reloaded from the server, discarding the local
                    // edit that failed to save.
                    load();
                }
            }
        }.start();
    }

    private void delete() {
        showLoading(R.string.commiting);
        new CallTask(WorkflowUrls.getDeleteProcessUrl() + "&processDefineId=" + processDefineId, null) {
            @Override
            void onResult(JsonObject r) {
                if (isSuccess(r)) {
                    // After a successful delete the type table is re-synced before the screen
                    // closes; on failure the screen stays open.
                    WorkflowTypeDao.getInstance().syncFromServer(Integer.MAX_VALUE, true);
                    finish();
                } else {
                    showCenterToastRes(R.string.action_fail);
                }
            }
        }.start();
    }
}
