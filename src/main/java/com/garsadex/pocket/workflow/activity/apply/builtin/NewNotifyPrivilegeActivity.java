/*
 * Drives a privilege-request form in a workflow. onCreate reads the definition id, process id,
 * task id and permission type from the launching intent into the shared request object, then
 * fetches the process view over HTTP. A successful response is kept in processData, which
 * fillFormData uses to show the next approval step, prefill the reason and, when editing, restore
 * the permission type; only after that are the form and the title bar's submit item shown.
 * Submitting rebuilds requestParams and formParams from the intent, processData and the reason
 * field, checks the reason against the view's allowBlank flag, and posts both objects through
 * WorkflowRequestManager, whose callback opens the finish screen on success.
 */
package com.garsadex.pocket.workflow.activity.apply.builtin;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.draft.service.DraftUtils;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission;
import com.garsadex.pocket.loader.HttpAsyncThread;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.sangforwidget.toast.CustomToast;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.workflow.base.BaseWorkflowActivity;
import com.garsadex.pocket.workflow.common.PermissionTypeCode;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.entity.request.TaskActionRequest;
import com.garsadex.pocket.workflow.entity.response.StartProcessResp;
import com.garsadex.pocket.workflow.http.WorkflowRequestManager;

public class NewNotifyPrivilegeActivity extends BaseWorkflowActivity implements OnClickListener {
    public static final String TAG = NewNotifyPrivilegeActivity.class.getSimpleName();
    protected TitleBar titleBar;
    protected MoaAlertDialog dialog;
    /** 加载流程信息的返回 */
    protected JsonObject processData;
    /** 开始流程的请求参数信息 */
    protected JsonObject requestParams = new JsonObject();
    /** 开始流程的表单参数信息 */
    protected JsonObject formParams = new JsonObject();
    /**
     * Filled by readIntent: nodeId holds the process definition id, processId the instance id,
     * opinion the task instance id, and actionType is fixed at 1. actionType is sent as
     * isNeedExtInfo when the view is loaded.
     */
    protected TaskActionRequest request = new TaskActionRequest();
    protected DraftUtils.DraftEntity draft;
    /**
     * Set once, when the screen is constructed, from the clock and sent as reqId on every submit,
     * so repeated submits from this screen carry the same value.
     */
    protected long requestId = System.currentTimeMillis();
    /**
     * Comes from the intent's "data" extra and may be replaced by fillFormData. It picks the type
     * label and the code sent in the permType form item.
     */
    protected LegWorkPermission.PermissionType permissionType;

    //form rows
    private TextImageNormalForm typeForm;
    protected TextImageNormalForm approvalStepForm;
    protected EditText reasonEdit;

    //layouts
    protected LinearLayout mainLayout;
    protected TextView emptyTipView;


    /**
     * Shared by every submit. onStart shows the committing dialog. On a parsed success it opens
     * the apply-finish screen with the new task and process instance ids and the defineOrgin value
     * from the loaded process view, then closes this screen.
     */
    protected HttpAsyncThread.Callback submitCallback = new HttpAsyncThread.Callback() {

        @Override
        public void onStart() {
            // 显示loading
            showLoading(R.string.commiting);
        }

        @Override
        public void onResult(String data) {
            //result
            dismissLoadingDialog();
            if (!TextUtils.isEmpty(data)) {
                try {
                    Gson gson = new Gson();
                    StartProcessResp resp = gson.fromJson(data, StartProcessResp.class);
                    if (resp != null && resp.success) {
                        dismissLoadingDialog();
                        // processData is only set by loadProcessData; if it is null the success is
                        // dropped without navigating.
                        if (processData == null) return;
                        String orgin = processData.get("defineOrgin").getAsString() + "";
                        // 返回成功
                        IntentLauncher.WorkflowNavigator.openApplyFinish(NewNotifyPrivilegeActivity.this, resp.data.taskInstID, resp.data.processInstID, orgin);
                        finish();
                    } else if (resp != null && !resp.success) {
                        showToast(resp.msg);
                    } else {
                        showToastRes(R.string.action_fail);
                    }
                } catch (JsonParseException ex) {
                    ex.printStackTrace();
                    showToastRes(R.string.action_fail);
                }
            } else {
                showToastRes(R.string.action_fail);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_privilege_new);
        initTitleBar();
        // readIntent must run before initViews, which picks the type label from permissionType,
        // and before loadProcessData, which sends the ids it stores.
        readIntent();
        initViews();
        //load process data
        loadProcessData();
    }

    protected void initTitleBar() {
        // The left item goes through confirmExit, the same path as the back key; the right item
        // submits.
        titleBar = TitleBar.createTitleWithListener(NewNotifyPrivilegeActivity.this, R.string.privilege_apply, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.view_title_left:
                        onClickTitleLeftTv(v);
                        break;
                    case R.id.view_title_right:
                        submit();
                        break;
                }
            }
        }, TextView.class, R.string.cancel, TitleBar.separatorMarker, TextView.class, R.string.finish);
        // The submit item stays hidden until showContent runs after a successful load, so nothing
        // can be submitted before processData exists.
        titleBar.hideRightItem(0);
    }

    protected void initViews() {
        typeForm = (TextImageNormalForm) findViewById(R.id.type);
        approvalStepForm = (TextImageNormalForm) findViewById(R.id.tfv_approval_step);
        reasonEdit = (EditText) findViewById(R.id.et_workflow_reason);

        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        // Hidden until a successful load; the empty tip, also hidden at first, doubles as a retry
        // button that reloads the process view.
        mainLayout.setVisibility(View.INVISIBLE);

        emptyTipView = (TextView) findViewById(R.id.empty_bg_tip);
        emptyTipView.setVisibility(View.INVISIBLE);
        emptyTipView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                emptyTipView.setVisibility(View.INVISIBLE);
                loadProcessData();
            }
        });

        // 云盘提权
        if (permissionType == LegWorkPermission.PermissionType.PERMISSION_CLOUD_DISK) {
            typeForm.setValue(R.string.apply_file_operator);
        } else {
            // 其他权限: 按权限码取名称
            typeForm.setValue(getResources().getStringArray(R.array.apply_privilege_types)[PermissionTypeCode.toPermissionCode(permissionType)]);
        }
    }

    protected void readIntent() {
        Intent intent = getIntent();
        // Without an intent nothing is read, and actionType keeps whatever value the request
        // already had.
        if (intent == null) {
            return;
        }
        //define id
        if (intent.hasExtra("extra_workflow_type_id")) {
            long typeId = intent.getLongExtra("extra_workflow_type_id", 0);
            request.nodeId = typeId;
        }
        //instance id
        if (intent.hasExtra("extra_workflow_process_id")) {
            long processId = intent.getLongExtra("extra_workflow_process_id", 0);
            request.processId = processId;
        }

        if (intent.hasExtra("extra_workflow_task_id")) {
            String taskId = intent.getStringExtra("extra_workflow_task_id");
            // The task id string is kept in request.opinion; collectFormData later sends it as
            // taskInstId when it is not empty.
            request.opinion = taskId;
        }

        // 申请类型
        if (intent.hasExtra("data")) {
            permissionType = (LegWorkPermission.PermissionType) intent.getSerializableExtra("data");
        }

        request.actionType = 1;
    }

    public void onClickTitleLeftTv(View view) {
        confirmExit();
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    private void confirmExit() {
        // An empty or whitespace-only reason exits at once; any typed reason brings up a yes/no
        // dialog first.
        if (TextUtils.isEmpty(reasonEdit.getText().toString().trim())) {
            // 直接退出
            finish();
        } else {
            final MoaAlertDialog.Builder builder = new MoaAlertDialog.Builder(this);
            builder.setMessage(getString(R.string.cancel_apply));
            builder.setPositiveText(getString(R.string.yes));
            builder.setNegativeText(getString(R.string.no));
            builder.setPositiveListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    builder.dismiss();
                }
            });
            builder.setNegativeListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    builder.dismiss();
                }
            });
            // The created dialog is kept in the field while the builder itself is shown and later
            // dismissed.
            dialog = builder.create();
            builder.show();
        }

    }

    /**
     * 获取流程视图数据
     */
    protected void loadProcessData() {
        HttpAsyncThread.Builder builder = new HttpAsyncThread.Builder();
        // The ids from readIntent are sent as query parameters, along with actionType as
        // isNeedExtInfo and a fixed permType.
        builder.setUrl(WorkflowUrls.getProcessViewUrl());
        builder.addParam("processDefineId", request.nodeId);
        builder.addParam("processId", request.processId);
        builder.addParam("isNeedExtInfo", request.actionType);
        builder.addParam("permType", (Object) "2");
        builder.setMethod(HttpAsyncThread.RequestMethod.GET);
        builder.setCallback(new HttpAsyncThread.Callback() {

            @Override
            public void onStart() {
                showLoading("");
            }

            @Override
            public void onResult(final String data) {
                // The reply can arrive after the screen has closed; in that case it is ignored
                // before any view is touched.
                if (isFinishing() || isActivityDestroyed()) {
                    return;
                }
                // The callback may not run on the main thread, so every view change is posted to
                // the UI thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        AppLogger.log(TAG, "load process data, data is\n" + data);
                        dismissLoadingDialog();
                        if (TextUtils.isEmpty(data)) {
                            emptyTipView.setVisibility(View.VISIBLE);
                        } else {

                            if (!TextUtils.isEmpty(data)) {
                                try {
                                    JsonParser parser = new JsonParser();
                                    JsonElement rootElement = parser.parse(data);
                                    // processData holds any parsed object, even a failed one; a
                                    // reply that is not a JSON object throws here and shows the
                                    // retry tip.
                                    processData = rootElement.getAsJsonObject();
                                    // 成功
                                    if (processData.get("success").getAsBoolean()) {
                                        fillFormData();
                                        showContent();
                                    } else { // 失败
                                        String errorMsg = processData.get("msg").getAsString();
                                        CustomToast.makeText(NewNotifyPrivilegeActivity.this, errorMsg).show();
                                        emptyTipView.setVisibility(View.VISIBLE);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    emptyTipView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                emptyTipView.setVisibility(View.VISIBLE);
                            }
                            // Runs for every non-empty reply, success or not, and moves focus to
                            // the approval step row after 200 ms.
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    approvalStepForm.requestFocus();
                                }
                            }, 200);
                        }
                    }
                });

            }
        });
        builder.execute();
    }

    /**
     * 填充流程表单数据
     */
    protected void fillFormData() {
        if (processData == null) {
            return;
        }
        JsonArray viewArray = null;
        JsonObject dataObject = null;
        JsonObject nextTaskJson = null;

        // All three lookups share one try block, so a missing "view" key also leaves dataObject
        // and nextTaskJson null.
        try {
            viewArray = processData.get("view").getAsJsonArray();
            dataObject = processData.get("data").getAsJsonObject();
            nextTaskJson = processData.get("isNeedAssignNext").getAsJsonObject();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        //审批人
        if (nextTaskJson != null) {
            String approvalName = null;
            try {
                approvalName = nextTaskJson.get("nextTaskName").getAsString();
                // When the next task's name equals the admin audit title, the principal audit
                // title is shown in its place; any other name is shown unchanged.
                if (getString(R.string.admin_audit_title).equals(approvalName)) {
                    approvalStepForm.setValue("" + getString(R.string.principal_audit_title));
                } else {
                    approvalStepForm.setValue(approvalName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //requirement
        if (viewArray == null || dataObject == null) {
            return;
        }
        int viewSize = viewArray.size();

        for (int i = 0; i < viewSize; i++) {
            // Each view item has its own try block, so one malformed item is skipped without
            // stopping the rest.
            try {
                JsonObject alowsBlankItem = viewArray.get(i).getAsJsonObject();
                if (alowsBlankItem != null) {
                    String label = alowsBlankItem.get("label").getAsString();
                    // For the item whose label matches this literal, the data object is read under
                    // the item's id key and shown as the reason.
                    if ("\u7406\u7531".equals(label)) {
                        Object itemId = itemIdOf(alowsBlankItem);
                        String reasonValue = dataObject.get((itemId == null ? "" : String.valueOf(itemId))).getAsString();
                        reasonEdit.setText(reasonValue);
                    }
                    // 修改时按原申请的权限 {"type": code} 带回权限类型, 提交也按它
                    String typeKey = itemIdOf(alowsBlankItem);
                    if ("permType".equals(alowsBlankItem.get("id").getAsString()) && dataObject.has(typeKey)) {
                        int code = dataObject.getAsJsonObject(typeKey).get("type").getAsInt();
                        // Every enum value whose code equals the stored code replaces
                        // permissionType, so the last match wins; with no match the value from the
                        // intent stays.
                        for (LegWorkPermission.PermissionType type : LegWorkPermission.PermissionType.values()) {
                            permissionType = PermissionTypeCode.toPermissionCode(type) == code ? type : permissionType;
                        }
                        typeForm.setValue(getResources().getStringArray(R.array.apply_privilege_types)[code]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showContent() {
        //draft
        if (draft != null) {
            // A present draft's reason overrides whatever fillFormData put into the field.
            reasonEdit.setText(draft.reason);
        }

        mainLayout.setVisibility(View.VISIBLE);
        titleBar.showRightItem(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    /**
     * 提交
     */
    protected void submit() {
        // 没其他问题，提交数据
        if (collectFormData()) {
            if (!NetChangeReciver.isNetworkAvailable()) {
                showToastRes(R.string.workflow_network_failed_msg);
            } else {
                WorkflowRequestManager.getInstance().startProcessJson(requestParams, formParams, submitCallback);
            }
        }
    }

    /**
     * 信息检测
     */
    private boolean collectFormData() {
        Intent intent = getIntent();
        if (intent == null) {
            // 此处应该不会出现异常状态
            return false;
        }
        // Ids go into requestParams only when the intent carried them, matching what readIntent
        // stored.
        if (intent.hasExtra("extra_workflow_type_id")) {
            requestParams.addProperty("processDefineId", request.nodeId);
        }

        if (intent.hasExtra("extra_workflow_process_id")) {
            requestParams.addProperty("processId", request.processId);
        }
        requestParams.addProperty("reqId", requestId);
        if (!TextUtils.isEmpty(request.opinion)) {
            requestParams.addProperty("taskInstId", request.opinion);
        }

        // When the process view names a next task, its id goes in as both nextTaskID and
        // assignTaskID, its executor as a {"text", "value"} object under assignUserID, and the
        // trimmed reason under "reason".
        if (processData != null) {
            JsonObject nextTaskObject = processData.getAsJsonObject("isNeedAssignNext");
            if (nextTaskObject != null) {
                String id = nextTaskObject.get("nextTaskID").getAsString();
                //nextTaskID	String	下一个任务定义的ID
                formParams.addProperty("nextTaskID", id);

                String name = nextTaskObject.get("nextExecutorName").getAsString();
                String nextId = nextTaskObject.get("nextExecutorID").getAsString();
                JsonObject nextTaskJson = new JsonObject();
                // 下一任务指定的处理人
                nextTaskJson.addProperty("text", name);
                nextTaskJson.addProperty("value", nextId);
                formParams.add("assignUserID", nextTaskJson);

                formParams.addProperty("assignTaskID", id);

                String reason = reasonEdit.getText().toString().trim();
                formParams.addProperty("reason", reason);

            }
        }

        //form params
        JsonArray viewArray = processData.get("view").getAsJsonArray();
        if (viewArray != null) {
            int viewSize = viewArray.size();
            // Each view item is read for two things: the reason item, which is validated and
            // copied under its id key, and the item with id "permType", which gets the type code.
            for (int i = 0; i < viewSize; i++) {
                JsonObject alowsBlankItem = viewArray.get(i).getAsJsonObject();
                // 判断是否需要非空，需要的话需要加以验证 及判null无效
                if ("\u7406\u7531".equals(alowsBlankItem.get("label").getAsString())) {
                    String reason = reasonEdit.getText().toString().trim();
                    JsonElement allowBlank = alowsBlankItem.get("allowBlank");
                    boolean rasonCheckOk = false;

                    // allowBlank decides whether the reason may be empty: a number 1 or boolean
                    // true allows a blank reason, while any other number, false, a missing key or
                    // any other type requires one. For example, allowBlank 0 with an empty reason
                    // shows the prompt toast and stops the submit.
                    if (allowBlank != null && allowBlank.isJsonPrimitive() && allowBlank.getAsJsonPrimitive().isNumber()) {
                        if (allowBlank.getAsInt() == 1) {
                            // 不需要验证非空
                            rasonCheckOk = true;
                        } else {
                            // 需要验证非空
                            rasonCheckOk = false;
                        }
                    } else if (allowBlank != null && allowBlank.isJsonPrimitive() && allowBlank.getAsJsonPrimitive().isBoolean()) {
                        if (allowBlank == null) {
                            // 默认false
                            rasonCheckOk = false;
                        } else if (!alowsBlankItem.get("allowBlank").getAsBoolean()) {
                            // 不允许为空,需要验证
                            rasonCheckOk = false;
                        } else {
                            // 允许为空,直接返回
                            rasonCheckOk = true;
                        }
                    }

                    if (!rasonCheckOk && TextUtils.isEmpty(reason)) {
                        showToastRes(R.string.please_input_apply_reason);
                        return false;
                    }

                    String itemId = alowsBlankItem == null ? "" : itemIdOf(alowsBlankItem);
                    // The reason is sent twice: under the item's id here, and under "reason" when
                    // a next task was given.
                    formParams.addProperty(itemId, reason);
                }
                // The permission item gets {"type": code}, with the code taken from the
                // permissionType read from the intent, or from the old form when editing.
                if ("permType".equals(alowsBlankItem.get("id").getAsString())) {
                    String itemId = alowsBlankItem == null ? "" : itemIdOf(alowsBlankItem);
                    JsonObject json = new JsonObject();
                    int typeCode = PermissionTypeCode.toPermissionCode(permissionType);
                    json.addProperty("type", typeCode);
                    formParams.add(itemId, json);
                }
            }
        }
        // Reaching this point means every check passed; both parameter objects are now ready for
        // startProcessJson.
        return true;
    }
}
