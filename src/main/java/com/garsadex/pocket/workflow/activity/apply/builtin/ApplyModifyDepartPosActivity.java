/*
 * Builds and submits a department or position change form driven by the server's process view.
 * onCreate sets up the title bar, calls readIntentExtras, binds the views and calls
 * loadProcessData, whose response reaches onProcessLoaded on the UI thread. A successful response
 * is kept in formData. bindForm turns each view item into an edit box and shows the next task
 * name, and then the finish item is revealed. On finish, submit runs buildSubmitParams, which
 * checks the fields and fills the two JSON objects, and then calls startProcessJson with the
 * inherited submitCallback.
 */
package com.garsadex.pocket.workflow.activity.apply.builtin;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.loader.HttpAsyncThread;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.http.WorkflowRequestManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 修改部门岗位的申请（流程类型 1）：按 loadProcessView 返回的 view 逐项显示输入框
 * （id 为 reason 的一项用申请理由框），提交时以 itemId 为 key 调 startProcess。
 * 新建时 extra "extra_workflow_type_id" 给流程定义，编辑时 "extra_workflow_process_id" 和
 * "extra_workflow_task_id" 给流程与任务。
 */
public class ApplyModifyDepartPosActivity extends BuiltinBaseActivity {

    protected LinearLayout mainLayout;
    protected LinearLayout fieldsLayout;
    protected EditText reasonEdit;
    protected TextView emptyTip;
    /** itemId -> 输入框，按 view 的顺序 */
    protected final Map<String, EditText> fieldEdits = new LinkedHashMap<String, EditText>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_modify_depart_pos);
        initTitleBar();
        readIntentExtras();
        initViews();
        loadProcessData();
    }

    /** 标题文字 */
    protected int getTitleRes() {
        return R.string.modify_depart_pos_apply;
    }

    protected void initTitleBar() {
        // The title bar is kept in the inherited progressDialog field. Its right finish item
        // starts hidden and is only shown after a successful load.
        progressDialog = TitleBar.createTitleWithListener(this, getTitleRes(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any click that is not on the right item, including the cancel text, goes to
                // onClickTitleLeftTv.
                if (v.getId() == R.id.view_title_right) {
                    submit();
                } else {
                    onClickTitleLeftTv(v);
                }
            }
        }, TextView.class, R.string.cancel, TitleBar.separatorMarker, TextView.class, R.string.finish);
        progressDialog.hideRightItem(0);
    }

    protected void initViews() {
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        fieldsLayout = (LinearLayout) findViewById(R.id.ll_form_fields);
        contentForm = (com.garsadex.pocket.uin.widget.TextImageNormalForm) findViewById(R.id.tfv_approval_step);
        reasonEdit = (EditText) findViewById(R.id.et_workflow_reason);
        emptyTip = (TextView) findViewById(R.id.empty_bg_tip);
        // INVISIBLE rather than GONE keeps the form laid out but hidden until data arrives.
        mainLayout.setVisibility(View.INVISIBLE);
        emptyTip.setVisibility(View.GONE);
        emptyTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the error tip hides it and requests the view again. onProcessLoaded
                // shows the tip again if that request fails.
                emptyTip.setVisibility(View.GONE);
                loadProcessData();
            }
        });
    }

    protected void loadProcessData() {
        HttpAsyncThread.Builder build = new HttpAsyncThread.Builder();
        build.setUrl(WorkflowUrls.getProcessViewUrl());
        build.addParam("processDefineId", startRequest.nodeId);
        build.addParam("processId", startRequest.processId);
        build.addParam("isNeedExtInfo", Integer.valueOf(startRequest.actionType));
        build.setMethod(HttpAsyncThread.RequestMethod.GET);
        build.setCallback(new HttpAsyncThread.Callback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(final String result) {
                // A response that arrives while the screen is closing or destroyed is dropped
                // before any view is touched.
                if (isFinishing() || isActivityDestroyed()) {
                    return;
                }
                // Parsing and view updates are posted with runOnUiThread rather than run on the
                // callback's thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppLogger.d(getClass().getSimpleName(), "load process data: " + result);
                        onProcessLoaded(result);
                    }
                });
            }
        });
        build.execute();
    }

    protected void onProcessLoaded(String result) {
        // formData is cleared first, so an empty result or a failed parse leaves it null rather
        // than holding an older response.
        formData = null;
        try {
            if (!TextUtils.isEmpty(result)) {
                // A body that is not a JSON object makes getAsJsonObject throw. The catch sends
                // that case down the same null path as an empty result.
                JsonElement element = new JsonParser().parse(result);
                formData = element.getAsJsonObject();
            }
        } catch (Exception e) {
            AppLogger.error(getClass().getSimpleName(), e);
        }
        if (formData == null) {
            emptyTip.setVisibility(View.VISIBLE);
            return;
        }
        // A missing or false success flag counts as failure. The msg, when present, is shown as a
        // toast before the retry tip appears.
        if (!formData.has("success") || !formData.get("success").getAsBoolean()) {
            if (formData.has("msg")) {
                showToast(formData.get("msg").getAsString());
            }
            emptyTip.setVisibility(View.VISIBLE);
            return;
        }
        bindForm();
        mainLayout.setVisibility(View.VISIBLE);
        // The finish item appears only here, after bindForm has filled fieldEdits.
        progressDialog.showRightItem(0);
    }

    /** 下一步骤名和各输入项；编辑时填入 data 里已有的值 */
    protected void bindForm() {
        JsonObject nextTask = optObject(formData, "isNeedAssignNext");
        if (nextTask != null && nextTask.has("nextTaskName")) {
            String nextTaskName = nextTask.get("nextTaskName").getAsString();
            // A next task name equal to admin_audit_title is shown as principal_audit_title; any
            // other name is shown as it is.
            if (getString(R.string.admin_audit_title).equals(nextTaskName)) {
                contentForm.setValue(getString(R.string.principal_audit_title));
            } else {
                contentForm.setValue(nextTaskName);
            }
        }
        JsonObject data = optObject(formData, "data");
        // Clearing both the layout and fieldEdits keeps a reload from adding a second set of
        // boxes.
        fieldsLayout.removeAllViews();
        fieldEdits.clear();
        JsonArray view = formData.has("view") && formData.get("view").isJsonArray()
                ? formData.getAsJsonArray("view") : new JsonArray();
        for (JsonElement element : view) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject item = element.getAsJsonObject();
            String itemId = optString(item, "itemId");
            // Without a data object every box starts empty. Otherwise the value stored under the
            // item's itemId is filled in.
            String value = data != null ? optString(data, itemId) : "";
            // The item whose id is reason fills the fixed reason box and gets no generated box.
            if ("reason".equals(optString(item, "id"))) {
                reasonEdit.setText(value);
                continue;
            }
            EditText edit = new EditText(this);
            edit.setHint(optString(item, "label"));
            edit.setText(value);
            fieldsLayout.addView(edit, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // If two items share an itemId, only the later box stays in the map, though both boxes
            // remain on screen.
            fieldEdits.put(itemId, edit);
        }
    }

    protected void submit() {
        JsonObject baseParams = new JsonObject();
        JsonObject formParams = new JsonObject();
        if (!buildSubmitParams(baseParams, formParams)) {
            return;
        }
        // Validation runs before the network check, so missing fields are reported even when
        // offline.
        if (!NetChangeReciver.isNetworkAvailable()) {
            showToastRes(R.string.workflow_network_failed_msg);
            return;
        }
        WorkflowRequestManager.getInstance().startProcessJson(baseParams, formParams, submitCallback);
    }

    /** 必填项为空时提示并返回 false */
    protected boolean buildSubmitParams(JsonObject baseParams, JsonObject formParams) {
        if (formData == null) {
            return false;
        }
        if (getIntent().hasExtra("extra_workflow_type_id")) {
            baseParams.addProperty("processDefineId", startRequest.nodeId);
        }
        if (getIntent().hasExtra("extra_workflow_process_id")) {
            baseParams.addProperty("processId", startRequest.processId);
        }
        baseParams.addProperty("reqId", Long.valueOf(startTime));
        if (!TextUtils.isEmpty(startRequest.opinion)) {
            baseParams.addProperty("taskInstId", startRequest.opinion);
        }

        // The reason is trimmed, so text made only of spaces counts as empty.
        String reason = reasonEdit.getText().toString().trim();
        JsonArray view = formData.has("view") && formData.get("view").isJsonArray()
                ? formData.getAsJsonArray("view") : new JsonArray();
        for (JsonElement element : view) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject item = element.getAsJsonObject();
            String itemId = optString(item, "itemId");
            // allowBlank accepts either a JSON boolean or the string 1. For example, true, 1 or
            // "1" allow a blank value, while false, "0", a missing key or JSON null make the field
            // required.
            boolean allowBlank = item.has("allowBlank") && item.get("allowBlank").isJsonPrimitive()
                    && (item.get("allowBlank").getAsJsonPrimitive().isBoolean()
                    ? item.get("allowBlank").getAsBoolean() : "1".equals(item.get("allowBlank").getAsString()));
            // The reason item is required whatever its allowBlank says, and its value comes from
            // reasonEdit rather than from fieldEdits.
            if ("reason".equals(optString(item, "id"))) {
                if (TextUtils.isEmpty(reason)) {
                    showToastRes(R.string.please_input_apply_reason);
                    return false;
                }
                formParams.addProperty(itemId, reason);
                continue;
            }
            EditText edit = fieldEdits.get(itemId);
            // An item with no box in fieldEdits counts as empty, so it fails unless allowBlank is
            // set.
            String value = edit == null ? "" : edit.getText().toString().trim();
            if (!allowBlank && TextUtils.isEmpty(value)) {
                // The first empty required field stops the loop, so only one toast is shown. The
                // partly filled objects are dropped by the caller.
                showToast(getString(R.string.please_input_field, optString(item, "label")));
                return false;
            }
            formParams.addProperty(itemId, value);
        }

        JsonObject nextTask = optObject(formData, "isNeedAssignNext");
        // Without isNeedAssignNext no assignment keys are added. With it, nextTaskID is sent
        // twice, once under assignTaskID, and the assignee goes as a text/value pair built from
        // nextExecutorName and nextExecutorID.
        if (nextTask != null) {
            String nextTaskId = optString(nextTask, "nextTaskID");
            formParams.addProperty("nextTaskID", nextTaskId);
            JsonObject assignUser = new JsonObject();
            assignUser.addProperty("text", optString(nextTask, "nextExecutorName"));
            assignUser.addProperty("value", optString(nextTask, "nextExecutorID"));
            formParams.add("assignUserID", assignUser);
            formParams.addProperty("assignTaskID", nextTaskId);
            formParams.addProperty("reason", reason);
        }
        return true;
    }

    private static JsonObject optObject(JsonObject obj, String key) {
        // Returns null instead of throwing when the object is null, the key is missing or the key
        // holds a non-object, so callers must check for null.
        if (obj == null || !obj.has(key) || !obj.get(key).isJsonObject()) {
            return null;
        }
        return obj.getAsJsonObject(key);
    }

    private static String optString(JsonObject obj, String key) {
        // A null object, a null key, a missing key and JSON null all read as an empty string. A
        // nested object or array comes back as its JSON text, e.g. {"a":1}.
        if (obj == null || key == null || !obj.has(key) || obj.get(key).isJsonNull()) {
            return "";
        }
        JsonElement e = obj.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}
