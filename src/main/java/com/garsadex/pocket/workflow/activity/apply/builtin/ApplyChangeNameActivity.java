/*
 * Drives a name-change application form. On create it copies the node, process and task ids from
 * the launching intent into a TaskActionRequest, fetches the process view definition over HTTP,
 * and, if the JSON parses and reports success, fills the approval step, reason and new-name fields
 * and reveals the form. The parsed definition stays in processDefine and is read again on submit,
 * where its view entries decide which fields may be blank and under which keys the values go into
 * submitParams. Submission goes through WorkflowRequestManager with the shared callback, which
 * opens the finish screen on success or shows a toast otherwise.
 */
package com.garsadex.pocket.workflow.activity.apply.builtin;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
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
import com.garsadex.pocket.loader.HttpAsyncThread;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextEditableForm;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.InputHelper;
import com.garsadex.pocket.utils.KeyboardUtils;
import com.garsadex.pocket.workflow.base.BaseWorkflowActivity;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.entity.request.TaskActionRequest;
import com.garsadex.pocket.workflow.entity.response.StartProcessResp;
import com.garsadex.pocket.workflow.http.WorkflowRequestManager;

/**
 * 改名申请
 */
public class ApplyChangeNameActivity extends BaseWorkflowActivity implements OnClickListener {

    public static final String TAG = ApplyChangeNameActivity.class.getSimpleName();

    protected TitleBar titleBar;

    protected TextImageNormalForm approvalStepForm;     // 审批步骤的form
    /**
     * Parsed response of the view request. It is set whenever the response parses as a JSON
     * object, even when its success flag is false, and is read by fillForm, buildSubmitParams and
     * the submit callback.
     */
    protected JsonObject processDefine;
    protected TextEditableForm nameForm;
    protected EditText reasonEdit;                  // 申请原因

    protected LinearLayout mainLayout;
    protected TextView emptyTip;

    protected MoaAlertDialog exitDialog;

    /**
     * nodeId is sent as processDefineId, processId as processId, and opinion carries the task id
     * string that is later sent as taskInstId.
     */
    protected TaskActionRequest workflowRequest = new TaskActionRequest();

    /**
     * Fixed when the activity is constructed, so every submit from this screen instance sends the
     * same reqId.
     */
    protected long requestId = System.currentTimeMillis();

    /**
     * Filled by buildSubmitParams on each submit; addProperty replaces an existing key, so a
     * second submit overwrites earlier values instead of adding duplicates.
     */
    protected JsonObject requestParams = new JsonObject();
    protected JsonObject submitParams = new JsonObject();
    private String cachedText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the keyboard hidden on entry and resizes the window when it opens, so the fields
        // stay above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setContentView(R.layout.activity_apply_change_name);

        // Views must exist before any load callback touches them, and readIntent must run before
        // loadProcessDefine because the request parameters are read from workflowRequest.
        initTitleBar();
        initViews();
        readIntent();

        // This dialog is dismissed inside the load callback, on the UI thread.
        showProgressDialog(null, "");
        loadProcessDefine();
    }

    protected void initTitleBar() {

        titleBar = TitleBar.createTitleWithListener(this, R.string.modify_name,
                new OnClickListener() {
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

        // The finish item stays hidden until fillForm shows it, so submit cannot be tapped before
        // processDefine has been loaded.
        titleBar.hideRightItem(0);
    }

    protected void initViews() {

        approvalStepForm = (TextImageNormalForm) findViewById(R.id.tfv_approval_step);

        nameForm = (TextEditableForm) findViewById(R.id.efv_change_name);
        InputHelper.setupInput(nameForm.getEditText());

        reasonEdit = (EditText) findViewById(R.id.et_workflow_reason);

        // 初始隐藏
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        // Stays invisible until fillForm runs; the empty tip is shown instead when loading fails.
        mainLayout.setVisibility(View.INVISIBLE);

        emptyTip = (TextView) findViewById(R.id.empty_bg_tip);
        emptyTip.setVisibility(View.INVISIBLE);
        // Tapping the tip retries: it hides itself, shows progress and reloads after 100 ms.
        emptyTip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                emptyTip.setVisibility(View.INVISIBLE);
                showProgressDialog(null, "");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadProcessDefine();
                    }
                }, 100);
            }
        });
    }

    protected void readIntent() {

        Intent intent = getIntent();
        if (intent != null) {
            // Each id is copied only when its extra exists, so an absent extra leaves the
            // TaskActionRequest default in place.
            if (intent.hasExtra("extra_workflow_type_id")) {
                long nodeId = intent.getLongExtra("extra_workflow_type_id", 0);
                workflowRequest.nodeId = nodeId;
            }
            if (intent.hasExtra("extra_workflow_process_id")) {
                long processId = intent.getLongExtra("extra_workflow_process_id", 0);
                workflowRequest.processId = processId;
            }
            if (intent.hasExtra("extra_workflow_task_id")) {
                String taskId = intent.getStringExtra("extra_workflow_task_id");
                // The task id is kept in the opinion field and is later sent as taskInstId only
                // when it is non-empty.
                workflowRequest.opinion = taskId;
            }

            // Sent as isNeedExtInfo by loadProcessDefine.
            workflowRequest.actionType = 1;
        }
    }

    /**
     * 加载定义信息
     */
    protected void loadProcessDefine() {

        HttpAsyncThread.Builder builder = new HttpAsyncThread.Builder();

        builder.setUrl(WorkflowUrls.getProcessViewUrl());

        builder.addParam("processDefineId", workflowRequest.nodeId);
        builder.addParam("processId", workflowRequest.processId);
        builder.addParam("isNeedExtInfo", workflowRequest.actionType);
        builder.addParam("permType", (Object) "13");
        builder.setMethod(HttpAsyncThread.RequestMethod.GET);
        builder.setCallback(new HttpAsyncThread.Callback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onResult(final String result) {

                // The response can arrive after the user has left, so views are not touched once
                // the activity is finishing or destroyed.
                if (isFinishing() || isActivityDestroyed()) {
                    return;
                }

                // UI updates are posted to the main thread because the callback may run on a
                // worker thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dismissProgressDialog();

                        if (TextUtils.isEmpty(result)) {
                            emptyTip.setVisibility(View.VISIBLE);
                        } else {
                            if (!TextUtils.isEmpty(result)) {
                                try {
                                    JsonParser jsonParser = new JsonParser();
                                    JsonElement jsonElement = jsonParser.parse(result);
                                    // getAsJsonObject throws IllegalStateException if the body is
                                    // not an object, and a missing success key gives a
                                    // NullPointerException; both fall into the catch and show the
                                    // retry tip.
                                    processDefine = jsonElement.getAsJsonObject();

                                    boolean suc = processDefine.get("success").getAsBoolean();
                                    if (suc) {
                                        fillForm();
                                    } else {
                                        emptyTip.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    // 解析异常 处理下。。
                                    e.printStackTrace();
                                    emptyTip.setVisibility(View.VISIBLE);
                                }
                            } else {
                                emptyTip.setVisibility(View.VISIBLE);
                            }

                            // Runs after both successful and failed parsing: at 100 ms it moves
                            // focus off the reason field to the approval step form and hides the
                            // keyboard. At 500 ms it requests focus on the step form again.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    reasonEdit.clearFocus();
                                    approvalStepForm.requestFocus();
                                    KeyboardUtils.hideKeyboard(ApplyChangeNameActivity.this);
                                }
                            }, 100);

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    approvalStepForm.requestFocus();
                                }
                            }, 500);
                        }
                    }
                });
            }

        });

        builder.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Fills the step name, reason and new name from processDefine, then shows the form and the
     * finish item.
     */
    protected void fillForm() {
        if (processDefine != null) {
            JsonObject isNeedAssignNext = null;
            JsonArray view = null;
            JsonObject data = null;
            // All three reads share one try, so a failure leaves the later ones null. For example,
            // a missing data key leaves data and isNeedAssignNext null; no fields are filled, but
            // the form is still shown.
            try {
                view = processDefine.get("view").getAsJsonArray();
                data = processDefine.get("data").getAsJsonObject();
                isNeedAssignNext = processDefine.get("isNeedAssignNext").getAsJsonObject();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // first 审批步骤
            if (isNeedAssignNext != null) {
                try {
                    String nextTaskName = isNeedAssignNext.get("nextTaskName").getAsString();

                    //如果admin的审核，就变成主管的审批
                    if (getString(R.string.admin_audit_title).equals(nextTaskName)) {
                        approvalStepForm.setValue(getString(R.string.principal_audit_title));
                    } else {
                        approvalStepForm.setValue(nextTaskName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Each view entry is matched by its id, and its value is looked up in data under its
            // item id.
            if (view != null && data != null) {
                int size = view.size();

                for (int i = 0; i < size; i++) {
                    try {
                        JsonObject infoDefineJO = view.get(i).getAsJsonObject();

                        // A non-object entry throws in getAsJsonObject and is skipped by the
                        // per-entry catch, so one bad entry does not stop the others.
                        if (infoDefineJO == null) {
                            continue;
                        }

                        //赋值申请原因
                        if ("reason".equals(infoDefineJO.get("id").getAsString())) {
                            // The key is the text of the itemId element, so a numeric itemId of 5
                            // and a string itemId "5" both give "5". A missing itemId gives an
                            // empty key.
                            String itemId = itemIdOf(infoDefineJO);

                            String firstValue = null;
                            // An absent key gives null and the field is left untouched; a JSON
                            // null value throws in getAsString and that entry is skipped.
                            if (data.get(itemId) != null) {
                                firstValue = data.get(itemId).getAsString();
                                int selectIndex = 0;
                                if (firstValue != null) {
                                    // Puts the cursor at the end of the text; for example, "Wang
                                    // Li" has length 7, so setSelection(7).
                                    selectIndex = firstValue.length();
                                }

                                reasonEdit.setText(firstValue);
                                reasonEdit.setSelection(selectIndex);
                            }
                        }

                        if ("modifyName".equals(infoDefineJO.get("id").getAsString())) {
                            String itemId = itemIdOf(infoDefineJO);

                            String firstValue = null;
                            if (data.get(itemId) != null) {
                                firstValue = data.get(itemId).getAsString();
                                int selectIndex = 0;
                                if (firstValue != null) {
                                    selectIndex = firstValue.length();
                                }

                                nameForm.setValue(firstValue);
                                nameForm.getEditText().setSelection(selectIndex);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Shown whenever processDefine is non-null, regardless of which parts parsed.
            mainLayout.setVisibility(View.VISIBLE);

            titleBar.showRightItem(0);
        }
    }

    @Override
    public void onClick(View v) {
    }

    // 点击标题左边按钮，取消
    public void onClickTitleLeftTv(View view) {
        confirmExit();
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Leaves at once when both trimmed fields are empty (text of only spaces counts as empty);
     * otherwise it asks for confirmation first.
     */
    private void confirmExit() {
        String reason = reasonEdit.getText().toString().trim();
        String name = nameForm.getValueTrim();

        if (TextUtils.isEmpty(reason) && TextUtils.isEmpty(name)) {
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
            exitDialog = builder.create();
            builder.show();
        }
    }

    protected void submit() {
        // Hides the keyboard before validation, so validation toasts are not covered.
        KeyboardUtils.hideKeyboard(this);

        // On a validation failure buildSubmitParams has already shown its own toast, and no
        // network check or request follows.
        boolean success = buildSubmitParams();
        if (success) {
            if (!NetChangeReciver.isNetworkAvailable()) {
                showToastRes(R.string.workflow_network_failed_msg);
            } else {
                // requestParams carries the ids, submitParams carries the form values, and
                // callback handles the reply.
                WorkflowRequestManager.getInstance().startProcessJson(requestParams, submitParams, callback);
            }
        }
    }

    /**
     * Fills the ids first, then the next-assignee data, then validates each view entry. It returns
     * false at the first entry that fails, leaving values written by earlier steps in
     * submitParams.
     */
    private boolean buildSubmitParams() {

        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }

        // Keys are added only for extras that readIntent also copied.
        if (intent.hasExtra("extra_workflow_type_id")) {
            requestParams.addProperty("processDefineId", workflowRequest.nodeId);
        }
        if (intent.hasExtra("extra_workflow_process_id")) {
            requestParams.addProperty("processId", workflowRequest.processId);
        }

        requestParams.addProperty("reqId", requestId);
        if (!TextUtils.isEmpty(workflowRequest.opinion)) {
            requestParams.addProperty("taskInstId", workflowRequest.opinion);
        }

        // second 下一步责任人

        if (processDefine != null) {
            // getAsJsonObject returns null when the key is absent, in which case no assignee or
            // fixed-key form values are added.
            JsonObject isNeedAssignNext = processDefine.getAsJsonObject("isNeedAssignNext");
            if (isNeedAssignNext != null) {
                String nextTaskID = isNeedAssignNext.get("nextTaskID").getAsString();
                submitParams.addProperty("nextTaskID", nextTaskID);

                // 参数1. 下一步责任人 3. 任务id
                String nextExecutorName = isNeedAssignNext.get("nextExecutorName").getAsString();
                String nextExecutorID = isNeedAssignNext.get("nextExecutorID").getAsString();
                JsonObject assignUserID = new JsonObject();
                assignUserID.addProperty("text", nextExecutorName);
                assignUserID.addProperty("value", nextExecutorID);
                // The assignee is sent as a text/value pair: the display name and the executor id.
                submitParams.add("assignUserID", assignUserID);

                // The same nextTaskID is sent under both nextTaskID and assignTaskID.
                submitParams.addProperty("assignTaskID", nextTaskID);

                String reason = reasonEdit.getText().toString().trim();
                // Reason and new name are sent here under fixed keys, and again below under the
                // item ids from the view.
                submitParams.addProperty("reason", reason);

                String modifyNameInfo = nameForm.getValueTrim();
                submitParams.addProperty("modifyName", modifyNameInfo);
            }
        }

        JsonArray view = processDefine.get("view").getAsJsonArray();
        if (view != null) {
            int size = view.size();
            for (int i = 0; i < size; i++) {
                JsonObject infoDefineJO = view.get(i).getAsJsonObject();

                if ("reason".equals(infoDefineJO.get("id").getAsString())) {
                    // 参数2. 申请原因
                    String causeReason = reasonEdit.getText().toString().trim();

                    // A missing allowBlank flag means the field is required. For example, a reason
                    // of "  " trims to empty, shows please_input_apply_reason, and returns false.
                    boolean allowBlank = false;
                    if (infoDefineJO.get("allowBlank") != null) {
                        allowBlank = infoDefineJO.get("allowBlank").getAsBoolean();
                    }

                    if (!allowBlank && TextUtils.isEmpty(causeReason)) {
                        showToastRes(R.string.please_input_apply_reason);
                        return false;
                    } else {
                        String itemId = "";
                        if (infoDefineJO != null) {
                            itemId = itemIdOf(infoDefineJO);
                        }
                        submitParams.addProperty(itemId, causeReason);
                    }
                }

                if ("modifyName".equals(infoDefineJO.get("id").getAsString())) {
                    // 参数2. 申请名字
                    String modifyName = nameForm.getValueTrim();

                    boolean allowBlank = false;
                    if (infoDefineJO.get("allowBlank") != null) {
                        allowBlank = infoDefineJO.get("allowBlank").getAsBoolean();
                    }

                    if (!allowBlank && TextUtils.isEmpty(modifyName)) {
                        showToastRes(R.string.input_change_name);
                        return false;
                    } else if (!TextUtils.isEmpty(modifyName) && modifyName.length() < 2) {
                        showToastRes(R.string.input_change_name2);
                        return false;
                    } else {
                        String itemId = "";
                        if (infoDefineJO != null) {
                            itemId = itemIdOf(infoDefineJO);
                        }
                        submitParams.addProperty(itemId, modifyName);
                    }
                }
            }
        }

        return true;
    }

    protected HttpAsyncThread.Callback callback = new HttpAsyncThread.Callback() {

        @Override
        public void onStart() {
            // Shown when the request starts; onResult dismisses it before handling the reply.
            showProgressDialogRes(null, R.string.commiting);
        }

        @Override
        public void onResult(String content) {

            // Same guard as the load callback: no toasts or navigation once the activity is
            // finishing or destroyed.
            if (isFinishing() || isActivityDestroyed()) {
                return;
            }

            dismissProgressDialog();

            if (!TextUtils.isEmpty(content)) {
                try {
                    Gson gson = new Gson();
                    StartProcessResp startProcessResp = gson.fromJson(content, StartProcessResp.class);
                    // Navigation needs both a successful response and a loaded processDefine; the
                    // finish screen receives the task and process instance ids from the response
                    // and the defineOrgin value as a string.
                    if (startProcessResp != null && startProcessResp.success) {
                        dismissProgressDialog();

                        if (processDefine != null) {
                            String defineOrgin = processDefine.get("defineOrgin").getAsString() + "";

                            IntentLauncher.WorkflowNavigator.openApplyFinish(ApplyChangeNameActivity.this,
                                    startProcessResp.data.taskInstID, startProcessResp.data.processInstID,
                                    defineOrgin);

                            // 关闭当前界面
                            finish();
                        }
                    } else if (startProcessResp != null && !startProcessResp.success) {
                        // 业务错误
                        if (!TextUtils.isEmpty(startProcessResp.msg)) {
                            showToast(startProcessResp.msg);
                        } else {
                            showToastRes(R.string.action_fail);
                        }
                    } else {
                        showToastRes(R.string.action_fail);
                    }
                } catch (JsonParseException e) {
                    e.printStackTrace();
                    showToastRes(R.string.action_fail);
                }
            } else {

                // An empty reply counts as a failure.
                showToastRes(R.string.action_fail);
            }

        }
    };
}
