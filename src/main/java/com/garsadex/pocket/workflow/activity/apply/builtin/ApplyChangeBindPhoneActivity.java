/*
 * Builds and submits a workflow application to change the device bound to an account, driven by a
 * form template fetched from the workflow server. On create, the activity reads the workflow ids
 * and device JSON from the launching intent into workflowRequest, then requests the process view;
 * the reply is kept in processData and drives fillFormFromData. processData, deviceInfoJson,
 * requestBody and submitBody are shared between loading, filling and submitting. The title bar's
 * finish item stays hidden and the form invisible until a successful load fills the form, so
 * submit only runs after processData is set. submit validates and builds both JSON bodies, then
 * hands them to WorkflowRequestManager with submitCallback.
 */
package com.garsadex.pocket.workflow.activity.apply.builtin;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
import com.google.gson.annotations.SerializedName;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.loader.HttpAsyncThread;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.KeyboardUtils;
import com.garsadex.pocket.workflow.base.BaseWorkflowActivity;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.entity.request.TaskActionRequest;
import com.garsadex.pocket.workflow.entity.response.StartProcessResp;
import com.garsadex.pocket.workflow.http.WorkflowRequestManager;

import org.apache.http.ParseException;

public class ApplyChangeBindPhoneActivity extends BaseWorkflowActivity {

    public static final String TAG = ApplyChangeNameActivity.class.getSimpleName();

    protected TitleBar titleBar;
    protected TextImageNormalForm approvalStepView;
    protected TextImageNormalForm oldPhoneView;
    protected TextImageNormalForm newPhoneView;
    protected LinearLayout mainLayout;
    protected EditText reasonEdit;
    protected MoaAlertDialog alertDialog;
    protected TextView emptyTipView;
    /**
     * Parsed reply of the process view request; null until a load succeeds in parsing, and read
     * again at submit time for the next-task assignment and the view items.
     */
    protected JsonObject processData;

    //传递的参数
    protected TaskActionRequest workflowRequest = new TaskActionRequest();
    //请求时间
    protected long requestTime = System.currentTimeMillis();
    //请求参数
    protected JsonObject requestBody = new JsonObject();

    /**
     * Device description as a JSON string with "name" and "uuid" fields; it starts from the intent
     * and can be replaced by the form data. It is what gets submitted for the new-phone item,
     * while the view only shows a formatted version of it.
     */
    private String deviceInfoJson;

    /**
     * 提交的json解析
     */
    protected JsonObject submitBody = new JsonObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resizes the window for the keyboard and keeps the keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.setContentView(R.layout.activity_apply_change_bindphone);
        initTitleBar();
        initViews();
        // readIntent must run before loadProcessDefine, because the request parameters are read
        // from workflowRequest, which readIntent fills.
        readIntent();
        showLoading("");
        loadProcessDefine();
    }

    protected void initTitleBar() {
        titleBar = TitleBar.createTitleWithListener(this, R.string.change_bind_phone_title, new View.OnClickListener() {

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

        // The finish button stays hidden until fillFormFromData has shown the form, so submit
        // cannot run before a load succeeds.
        titleBar.hideRightItem(0);
    }

    public void onClickTitleLeftTv(View v) {
        showExitConfirm();
    }

    /**
     * Leaves at once when both the reason and the new-phone field are blank; otherwise asks for
     * confirmation. A new-phone value filled in from the intent's device info counts as input, so
     * that case always shows the dialog.
     */
    private void showExitConfirm() {
        if (TextUtils.isEmpty(reasonEdit.getText().toString().trim()) && TextUtils.isEmpty(newPhoneView.getValueTrim())) {
            finish();
        } else {
            final MoaAlertDialog.Builder builder = new MoaAlertDialog.Builder(this);
            builder.setMessage(getString(R.string.cancel_apply));
            builder.setPositiveText(getString(R.string.yes));
            builder.setNegativeText(getString(R.string.no));

            builder.setPositiveListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                    builder.dismiss();
                }
            });
            builder.setNegativeListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    builder.dismiss();
                }
            });
            alertDialog = builder.create();
            builder.show();
        }
    }

    protected void initViews() {
        approvalStepView = (TextImageNormalForm) this.findViewById(R.id.tfv_approval_step);
        oldPhoneView = (TextImageNormalForm) this.findViewById(R.id.tfv_old_phone);
        newPhoneView = (TextImageNormalForm) this.findViewById(R.id.tfv_new_phone);
        reasonEdit = (EditText) this.findViewById(R.id.et_workflow_reason);
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        //工作流数据未加载完成前不让滑动
        mainLayout.setVisibility(View.INVISIBLE);

        //加载数据
        emptyTipView = (TextView) findViewById(R.id.empty_bg_tip);
        emptyTipView.setVisibility(View.INVISIBLE);
        // Tapping the empty tip retries the load; the 100 ms delay lets the tip hide and the
        // loading indicator show before the request starts.
        emptyTipView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                emptyTipView.setVisibility(View.INVISIBLE);
                showLoading("");
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        loadProcessDefine();
                    }
                }, 100);
            }
        });

    }

    /**
     * 读取intent传过来的参数
     */
    protected void readIntent() {
        // Each id is copied only when its extra is present, so an absent extra keeps the field's
        // default instead of becoming 0. The task id is stored in opinion and sent later as
        // taskInstId.
        Intent intent = ApplyChangeBindPhoneActivity.this.getIntent();
        if (intent != null) {
            if (intent.hasExtra("extra_workflow_type_id")) {
                Long nodeId = intent.getLongExtra("extra_workflow_type_id", 0);
                workflowRequest.nodeId = nodeId;
            }
            if (intent.hasExtra("extra_workflow_process_id")) {
                Long processId = intent.getLongExtra("extra_workflow_process_id", 0);
                workflowRequest.processId = processId;
            }
            if (intent.hasExtra("extra_workflow_task_id")) {
                String taskId = intent.getStringExtra("extra_workflow_task_id");
                workflowRequest.opinion = taskId;
            }
            deviceInfoJson = intent.getStringExtra("extra_device_info");
            // actionType 1 is sent as the isNeedExtInfo parameter of the view request.
            workflowRequest.actionType = 1;
        }
        if (TextUtils.isEmpty(deviceInfoJson) && intent.hasExtra("extra_device_info")) {
            finish();
        }
    }


    /**
     * 获取流程审批预览模板信息
     */
    protected void loadProcessDefine() {
        // GET request for the process template and its data, keyed by the define id and process id
        // from the intent.
        HttpAsyncThread.Builder builder = new HttpAsyncThread.Builder();
        builder.setUrl(WorkflowUrls.getProcessViewUrl());
        builder.addParam("processDefineId", workflowRequest.nodeId);
        builder.addParam("processId", workflowRequest.processId);
        builder.addParam("isNeedExtInfo", workflowRequest.actionType);
        builder.addParam("permType", (Object) "24");
        builder.setMethod(HttpAsyncThread.RequestMethod.GET);
        builder.setCallback(new HttpAsyncThread.Callback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(final String result) {
                // Replies that arrive after the activity is finishing or destroyed are dropped
                // before any view is touched.
                if (isFinishing() || isActivityDestroyed()) {
                    return;
                }
                AppLogger.log(TAG, "resultData=" + result);
                ApplyChangeBindPhoneActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        if (TextUtils.isEmpty(result)) {
                            emptyTipView.setVisibility(View.VISIBLE);
                        } else {
                            if (!TextUtils.isEmpty(result)) {
                                try {
                                    JsonParser jsonParser = new JsonParser();
                                    JsonElement jsonElement = jsonParser.parse(result);
                                    processData = jsonElement.getAsJsonObject();
                                    // A missing "success" field or a reply that is not a JSON
                                    // object throws, and the catch shows the retry tip like any
                                    // other failure.
                                    if (processData.get("success").getAsBoolean()) {
                                        fillFormFromData();
                                    } else {
                                        emptyTipView.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    emptyTipView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                emptyTipView.setVisibility(View.VISIBLE);
                            }
                            // After 100 ms focus moves off the reason field onto the approval step
                            // and the keyboard is hidden; at 500 ms the approval step asks for
                            // focus again. Both run on every non-empty reply, whether the parse
                            // succeeded or not.
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    reasonEdit.clearFocus();
                                    approvalStepView.requestFocus();
                                    KeyboardUtils.hideKeyboard(ApplyChangeBindPhoneActivity.this);
                                }
                            }, 100);
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    approvalStepView.requestFocus();
                                }
                            }, 500);
                        }
                    }
                });
            }
        });
        builder.execute();
    }

    /**
     * Fills the form from processData in three steps: the approval step name, then the reason and
     * new-phone values matched through the view items, then the formatted device label. Each step
     * catches its own exceptions, so a malformed part leaves its field as it was and the later
     * steps still run.
     */
    protected void fillFormFromData() {
        if (processData == null) {
            return;
        }
        // Each of view, data and isNeedAssignNext is read in turn; an exception on one leaves it
        // and any later ones null, and the null checks below skip those sections.
        JsonArray view = null;
        JsonObject formData = null;
        JsonObject fillStepData = null;
        try {
            view = processData.get("view").getAsJsonArray();
            formData = processData.get("data").getAsJsonObject();
            fillStepData = processData.get("isNeedAssignNext").getAsJsonObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The approval step field is set to the admin audit title whenever nextTaskName can be
        // read as a string.
        if (fillStepData != null) {
            try {
                String stepName = fillStepData.get("nextTaskName").getAsString();
                if (getString(R.string.admin_audit_title).equals(stepName)) {
                    approvalStepView.setValue(getString(R.string.admin_audit_title));
                } else {
                    approvalStepView.setValue(getString(R.string.admin_audit_title));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //填充求情表格的内容
        if (view != null && formData != null) {
            int length = view.size();
            for (int i = 0; i < length; i++) {
                try {
                    JsonObject itemObj = view.get(i).getAsJsonObject();
                    if (itemObj != null) {
                        //理由字段
                        if ("reason".equals(itemObj.get("id").getAsString())) {
                            // The key is the text of the itemId element, so a numeric itemId 3 or
                            // a string itemId "3" looks up "3" in the data object.
                            String id = itemIdOf(itemObj);
                            if (formData.get(id) != null) {
                                String text = formData.get(id).getAsString();
                                int selectEnd = text == null ? 0 : text.length();
                                reasonEdit.setText(text);
                                reasonEdit.setSelection(selectEnd);
                            }
                        }
                        //设备id
                        if ("newPhone".equals(itemObj.get("id").getAsString())) {
                            String id = itemIdOf(itemObj);
                            if (formData.get(id) != null) {
                                String text = formData.get(id).getAsString();
                                // A non-empty server value replaces the intent's device JSON, so a
                                // saved draft wins; the raw text is shown first and replaced by
                                // the formatted label below when it parses.
                                if (!TextUtils.isEmpty(text)) deviceInfoJson = text;
                                newPhoneView.setValue(text);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        //加载填充数据
        try {
            // Example: name "Pad" and uuid "ABCDEFGH" give "Pad(" + the workflow_device string +
            // "ABCD*****)". A uuid shorter than four characters makes substring throw; the inner
            // catch then leaves the label as the name alone.
            if (!TextUtils.isEmpty(deviceInfoJson)) {
                Gson gson = new Gson();
                DeviceInfo info = gson.fromJson(deviceInfoJson, DeviceInfo.class);
                String deviceId = info.deviceName;
                if (!TextUtils.isEmpty(info.deviceUuid)) {
                    try {
                        deviceId = deviceId + "(" + getString(R.string.workflow_device) + info.deviceUuid.substring(0, 4) + "*****" + ")";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                newPhoneView.setValue(deviceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.log(TAG, e.toString());
        }
        //将表单打开
        mainLayout.setVisibility(View.VISIBLE);
        titleBar.showRightItem(0);
    }

    /**
     * Gson target for deviceInfoJson, mapping the JSON keys "name" and "uuid" onto these fields.
     */
    public static class DeviceInfo {
        @SerializedName("name")
        public String deviceName;
        @SerializedName("uuid")
        public String deviceUuid;
    }

    /**
     * The network check happens only after validation passes, so a blank required field is
     * reported even when offline.
     */
    protected void submit() {
        KeyboardUtils.hideKeyboard(this);
        if (checkAndFillSubmitParams()) {
            if (!NetChangeReciver.isNetworkAvailable()) {
                showToastRes(R.string.workflow_network_failed_msg);
            } else {
                WorkflowRequestManager.getInstance().startProcessJson(requestBody, submitBody, submitCallback);
            }
        }
    }

    /**
     * 校验就提交的信息
     */
    private boolean checkAndFillSubmitParams() {
        // requestBody carries the routing ids and submitBody the form values. Both are fields
        // reused across attempts, and addProperty replaces keys of the same name, so a second
        // submit overwrites the first one's values rather than adding to them.
        Intent intent = getIntent();
        if (intent == null) return false;
        if (intent.hasExtra("extra_workflow_type_id")) {
            requestBody.addProperty("processDefineId", workflowRequest.nodeId);
        }
        if (intent.hasExtra("extra_workflow_process_id")) {
            requestBody.addProperty("processId", workflowRequest.processId);
        }

        // requestTime is fixed when the activity is created, so every submit from this screen
        // sends the same reqId.
        requestBody.addProperty("reqId", requestTime);
        if (!TextUtils.isEmpty(workflowRequest.opinion)) {
            requestBody.addProperty("taskInstId", workflowRequest.opinion);
        }

        //下一步审批部门人员
        if (processData != null) {
            // The next-task id goes in as both nextTaskID and assignTaskID, and the next executor
            // is sent as a {text, value} object under assignUserID. A missing field inside
            // isNeedAssignNext throws out of this method to submit's caller.
            JsonObject nextTask = processData.getAsJsonObject("isNeedAssignNext");
            if (nextTask != null) {
                String nextTaskId = nextTask.get("nextTaskID").getAsString();
                submitBody.addProperty("nextTaskID", nextTaskId);

                String nextExecutorName = nextTask.get("nextExecutorName").getAsString();
                String nextExecutorId = nextTask.get("nextExecutorID").getAsString();
                JsonObject nextExecutorObj = new JsonObject();
                nextExecutorObj.addProperty("text", nextExecutorName);
                nextExecutorObj.addProperty("value", nextExecutorId);
                submitBody.add("assignUserID", nextExecutorObj);

                submitBody.addProperty("assignTaskID", nextTaskId);


                //理由字段
                String reason = reasonEdit.getText().toString().trim();
                submitBody.addProperty("reason", reason);

                String changeName = reasonEdit.getText().toString().trim();
                submitBody.addProperty("modifyName", changeName);

            }
        }

        // Walks the template items again: items whose id is "reason" or "newPhone" are validated
        // and their values written into submitBody under each item's own key.
        JsonArray view = processData.get("view").getAsJsonArray();
        if (view != null) {
            int length = view.size();
            for (int i = 0; i < length; i++) {
                JsonObject itemObj = view.get(i).getAsJsonObject();
                //理由字段
                if ("reason".equals(itemObj.get("id").getAsString())) {
                    String reason = reasonEdit.getText().toString().trim();
                    // Submission stops on an empty value only when the item's allowBlank is false.
                    // A missing flag skips the check.
                    boolean allowBlank = itemObj.get("allowBlank") == null ? false : itemObj.get("allowBlank").getAsBoolean();
                    if (itemObj.get("allowBlank") != null && !allowBlank && TextUtils.isEmpty(reason)) {
                        showToastRes(R.string.input_edit_reason1);
                        return false;
                    }
                    // The key is the text of itemId, the same as when the form was filled.
                    String id = itemObj == null ? "" : itemIdOf(itemObj);
                    // The trimmed reason is sent even when empty, as long as the item allows
                    // blanks or carries no allowBlank flag.
                    submitBody.addProperty(id, reason);
                }
                //新手机
                if ("newPhone".equals(itemObj.get("id").getAsString())) {
                    String newPhone = newPhoneView.getValueTrim();
                    boolean allowBlank = itemObj.get("allowBlank") == null ? false : itemObj.get("allowBlank").getAsBoolean();
                    if (itemObj.get("allowBlank") != null && !allowBlank && TextUtils.isEmpty(newPhone)) {
                        return false;
                    }
                    String id = itemObj == null ? "" : itemIdOf(itemObj);
                    // The value sent is the device JSON, not the label shown in newPhoneView; a
                    // blank required new phone stops submission without a toast.
                    submitBody.addProperty(id, deviceInfoJson);
                }
            }
        }
        return true;
    }

    /**
     * Handles the start-process reply: shows a committing indicator on start, then on the UI
     * thread either opens the finish screen or reports the failure by toast.
     */
    protected HttpAsyncThread.Callback submitCallback = new HttpAsyncThread.Callback() {
        @Override
        public void onStart() {
            showLoading(R.string.commiting);
        }

        @Override
        public void onResult(final String result) {
            // Like the load callback, a reply for a finishing or destroyed activity is ignored, so
            // no dialog or toast is shown on a closing screen.
            if (isFinishing() || isActivityDestroyed()) {
                return;
            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                Gson gson = new Gson();
                                StartProcessResp resp = gson.fromJson(result, StartProcessResp.class);
                                // On success with processData present, the finish screen gets the
                                // new task and process instance ids plus the defineOrgin value as
                                // text, and this screen closes; with processData null nothing
                                // happens after the loading dialog closes.
                                if (resp != null && resp.success) {
                                    dismissLoadingDialog();
                                    if (processData != null) {
                                        String statusStr = "" + processData.get("defineOrgin").getAsString();
                                        IntentLauncher.WorkflowNavigator.openApplyFinish(ApplyChangeBindPhoneActivity.this, resp.data.taskInstID, resp.data.processInstID, statusStr);
                                        finish();
                                    }

                                } else if (resp != null && !resp.success) {
                                    if (!TextUtils.isEmpty(resp.msg)) {
                                        showToast(resp.msg);
                                    } else {
                                        showToastRes(R.string.action_fail);
                                    }
                                } else {
                                    showToastRes(R.string.action_fail);
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                                showToastRes(R.string.action_fail);
                            } catch (JsonParseException e) {
                                e.printStackTrace();
                                showToastRes(R.string.action_fail);
                            }
                        } else {
                            showToastRes(R.string.action_fail);
                        }
                    }
                });
            }
        }
    };


}
