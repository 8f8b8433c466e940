/*
 * Lets the user load a workflow process, fill in a reason and start the process from that form.
 * onCreate sets up the title bar and views, copies intent extras into request, then calls
 * loadProcess. A response that parses as a JSON object is kept in processInfo, which fillFormData,
 * prepareSubmit and the submit callback all read. The submit button stays hidden until showContent
 * runs after a successful load, so submit only becomes reachable once processInfo holds the form
 * description. prepareSubmit fills requestParams and extraParams, and submit hands both to
 * WorkflowRequestManager, whose response goes to callback.
 */
package com.garsadex.pocket.workflow.activity.apply.builtin;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
import com.garsadex.pocket.loader.HttpAsyncThread;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.sangforwidget.toast.CustomToast;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.workflow.base.BaseWorkflowActivity;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.entity.request.TaskActionRequest;
import com.garsadex.pocket.workflow.entity.response.StartProcessResp;
import com.garsadex.pocket.workflow.http.WorkflowRequestManager;

import org.apache.http.ParseException;

public class ApplyNotifyPrivilegeActivity extends BaseWorkflowActivity implements View.OnClickListener {
    
    public static final String TAG = ApplyNotifyPrivilegeActivity.class.getSimpleName();
    
    protected TitleBar titleBar;
    protected TextImageNormalForm approvalStepForm;
    /**
     * Set whenever the load response parses as a JSON object, even when its success flag is false.
     * fillFormData, prepareSubmit and the submit callback all read it.
     */
    protected JsonObject processInfo;
    protected EditText reasonText;
    
    protected LinearLayout mainLayout;
    protected TextView emptyTip;
    protected DraftUtils.DraftEntity draft;
    protected MoaAlertDialog alertDialog;
    
    /**
     * Filled by parseIntent. Its opinion field carries the task instance id, which prepareSubmit
     * later sends as taskInstId.
     */
    protected TaskActionRequest request = new TaskActionRequest();
    
    /**
     * Fixed when the activity is created, so every submit from one screen instance sends the same
     * reqId.
     */
    protected long createTime = System.currentTimeMillis();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_notify_privilege);

        // parseIntent must run before loadProcess, because loadProcess sends the ids held in
        // request.
        initTitleBar();
        initViews();
        parseIntent();
        loadProcess();
    }
    
    protected void initTitleBar() {
        titleBar = TitleBar.createTitleWithListener(this, R.string.send_notify_privilege, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.view_title_left:
                    onClickTitleLeftTv(v);
                    break;
                case R.id.view_title_right:
                    submit();
                    break;
                default:
                    break;
                
                }
            }
            
        }, TextView.class, Integer.valueOf(R.string.cancel), TitleBar.separatorMarker, TextView.class,
                Integer.valueOf(R.string.finish));
        
        // Submit stays hidden until showContent reveals it after a successful load.
        titleBar.hideRightItem(0);
    }
    
    protected void initViews() {
        approvalStepForm = (TextImageNormalForm) findViewById(R.id.tfv_approval_step);
        reasonText = (EditText) findViewById(R.id.et_workflow_reason);
        
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        // Both the form and the empty tip start invisible. The load result decides which one
        // becomes visible.
        mainLayout.setVisibility(View.INVISIBLE);
        
        emptyTip = (TextView) findViewById(R.id.empty_bg_tip);
        emptyTip.setVisibility(View.INVISIBLE);
        // Tapping the empty tip hides it and runs the whole load again. This is the retry path for
        // every failed load.
        emptyTip.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                emptyTip.setVisibility(View.INVISIBLE);
                loadProcess();
            }
        });
        
        
    }
    
    /**
     * 读出intent中的参数
     */
    protected void parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // Each id is copied only when its extra is present. A missing extra leaves request's
            // field as it was, and prepareSubmit then leaves the matching parameter out as well.
            if (intent.hasExtra("extra_workflow_type_id")) {
                Long nodeId = intent.getLongExtra("extra_workflow_type_id", 0L);
                request.nodeId = nodeId;
            }
            if (intent.hasExtra("extra_workflow_process_id")) {
                Long processId = intent.getLongExtra("extra_workflow_process_id", 0L);
                request.processId = processId;
            }
            if (intent.hasExtra("extra_workflow_task_id")) {
                String taskId = intent.getStringExtra("extra_workflow_task_id");
                request.opinion = taskId;
            }
            // Sent as isNeedExtInfo by loadProcess.
            request.actionType = 1;
        }
    }
    
    public void onClickTitleLeftTv(View view) {
        confirmExit();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        confirmExit();
    }
    
    // 已填写理由时提示是否放弃申请
    private void confirmExit() {
        
        // A reason that is empty or only whitespace closes the screen without asking. Any other
        // text asks first.
        if (TextUtils.isEmpty(reasonText.getText().toString().trim())) {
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
    
    //获取流程的信息
    protected void loadProcess() {
        HttpAsyncThread.Builder builder = new HttpAsyncThread.Builder();
        builder.setUrl(WorkflowUrls.getProcessViewUrl());
        // The process ids and actionType travel as query parameters. permType is fixed to "2" on
        // this screen.
        builder.addParam("processDefineId", request.nodeId);
        builder.addParam("processId", request.processId);
        builder.addParam("isNeedExtInfo", request.actionType);
        builder.addParam("permType", (Object) "2");
        
        builder.setMethod(HttpAsyncThread.RequestMethod.GET);
        builder.setCallback(new HttpAsyncThread.Callback() {
            
            @Override
            public void onStart() {
                // The loading dialog opened here is closed at the start of the UI-thread block in
                // onResult, whatever the outcome.
                showLoading("");
            }
            
            @Override
            public void onResult(final String result) {
                // Returns early if the activity is finishing or destroyed, so nothing touches its
                // views after the user has left.
                if (isFinishing() || isActivityDestroyed()) {
                    return;
                }
                // The view updates are posted to the UI thread, whichever thread delivers
                // onResult.
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        if (TextUtils.isEmpty(result)) {
                            emptyTip.setVisibility(View.VISIBLE);
                        } else {
                            if (!TextUtils.isEmpty(result)) {
                                try {
                                    // Text that is not JSON, JSON that is not an object, or an
                                    // object with no "success" key all throw into the catch below.
                                    // Each of these shows the retry tip.
                                    JsonElement jsonElement = new JsonParser().parse(result);
                                    processInfo = jsonElement.getAsJsonObject();
                                    boolean success = processInfo.get("success").getAsBoolean();
                                    if (success) {
                                        // fillFormData runs before showContent, so a draft reason
                                        // applied in showContent replaces the reason the server
                                        // returned.
                                        fillFormData();
                                        showContent();
                                    } else {
                                        CustomToast.makeText(ApplyNotifyPrivilegeActivity.this, processInfo.get("msg").getAsString()).show();
                                        emptyTip.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    emptyTip.setVisibility(View.VISIBLE);
                                }
                            } else {
                                emptyTip.setVisibility(View.VISIBLE);
                            }
                            // Runs after any non-empty response, whether it succeeded or failed.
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
    
    //填充数据
    protected void fillFormData() {
        if (processInfo != null) {
            JsonArray viewElement = null;
            JsonObject dataObj = null;
            JsonObject nextTaskObj = null;
            // The three lookups share one try, so the first failure skips the rest. For example,
            // with no "data" key, viewElement is set but dataObj and nextTaskObj stay null, and
            // neither the step name nor the reason is filled.
            try {
                // 获得所有表单项的描述信息
                viewElement = processInfo.get("view").getAsJsonArray();
                // 获得表单项填写的真正数据
                dataObj = processInfo.get("data").getAsJsonObject();
                // 获得下一个任务项
                nextTaskObj = processInfo.get("isNeedAssignNext").getAsJsonObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            if (nextTaskObj != null) {
                try {
                    //获取下一步的任务名称，并且显示
                    String nextTaskStr = nextTaskObj.get("nextTaskName").getAsString();
                    // When the next task name equals the admin audit title, the principal audit
                    // title is shown instead. Any other name is shown as received.
                    if (getString(R.string.admin_audit_title).equals(nextTaskStr)) {
                        approvalStepForm.setValue(getString(R.string.principal_audit_title));
                    } else {
                        approvalStepForm.setValue(nextTaskStr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            // The reason can only be filled when both the form description and its data loaded.
            if (viewElement != null && dataObj != null) {
                int length = viewElement.size();
                for (int i = 0; i < length; i++) {
                    try {
                        JsonObject object = viewElement.get(i).getAsJsonObject();
                        // Picks the form item whose label equals the fixed label string. If
                        // several items match, each one overwrites reasonText, so the last one
                        // wins.
                        if ((object != null) && "\u7406\u7531".equals(object.get("label").getAsString())) {
                            Object itemIdObj = itemIdOf(object);
                            // An item with no id is looked up under the empty key.
                            if (itemIdObj == null) {
                                itemIdObj = "";
                            }
                            // The key is the itemId's text: numeric itemId 5 and string itemId
                            // "5" both give key "5". A missing key throws here, but the per-item
                            // catch lets the loop go on.
                            String title = dataObj.get(String.valueOf(itemIdObj)).getAsString();
                            reasonText.setText(title);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            
        }
        
    }
    
    public void showContent() {
        if (draft != null) {
            // A draft, when set, replaces the reason that fillFormData put in.
            reasonText.setText(draft.reason);
        }
        mainLayout.setVisibility(View.VISIBLE);
        // Submit becomes reachable only from here, after a successful load.
        titleBar.showRightItem(0);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // No view id is handled, so every click falls through to default.
        switch (v.getId()) {
        default:
            break;
        }
        
    }
    
    /**
     * Handles the start-process response. A success opens the finish screen and closes this one. A
     * refusal shows the server's message, and anything else shows a generic failure toast.
     */
    protected HttpAsyncThread.Callback callback = new HttpAsyncThread.Callback() {
        
        @Override
        public void onStart() {
            // Shows a "committing" dialog while the request runs. Each branch below dismisses it.
            showLoading(R.string.commiting);
        }
        
        @Override
        public void onResult(final String result) {
            if (isFinishing() || isActivityDestroyed()) {
                return;
            }
            
            if (!TextUtils.isEmpty(result)) {
                try {
                    StartProcessResp resp = new Gson().fromJson(result,
                            StartProcessResp.class);
                    // Success needs a non-null response with success set. The task and process
                    // instance ids come from resp.data.
                    if (resp != null && resp.success) {
                        dismissLoadingDialog();
                        // Without processInfo the dialog closes but the screen stays open.
                        if (processInfo != null) {
                            String defineOrgin = "" + processInfo.get("defineOrgin").getAsString();
                            IntentLauncher.WorkflowNavigator.openApplyFinish(ApplyNotifyPrivilegeActivity.this, resp.data.taskInstID, resp.data.processInstID, defineOrgin);
                            finish();
                        }
                    } else if (resp != null && !resp.success) {
                        dismissLoadingDialog();
                        showToast(resp.msg);
                    } else {
                        dismissLoadingDialog();
                        showToastRes(R.string.action_fail);
                    }
                } catch (ParseException e1) {
                    e1.printStackTrace();
                    dismissLoadingDialog();
                    showToastRes(R.string.action_fail);
                } catch (JsonParseException e2) {
                    e2.printStackTrace();
                    dismissLoadingDialog();
                    showToastRes(R.string.action_fail);
                }
            } else {
                dismissLoadingDialog();
                showToastRes(R.string.action_fail);
            }
            
        }
    };
    
    /**
     * Reused across submits. addProperty replaces a key that is already there, so a retry
     * overwrites the values from the earlier attempt.
     */
    protected JsonObject requestParams = new JsonObject();
    
    protected JsonObject extraParams = new JsonObject();
    /**
     * Validation runs before the network check, so a missing reason is reported even when offline.
     */
    protected void submit() {
        // 首先检查提交时的数据
        if (prepareSubmit()) {
            // 判断网络状态
            if (!NetChangeReciver.isNetworkAvailable()) {
                showToastRes(R.string.workflow_network_failed_msg);
                return;
            }
            // Asynchronous. The result arrives in callback.
            WorkflowRequestManager.getInstance().startProcessJson(requestParams, extraParams, callback);
        }
    }
    
    /**
     * 准备要提交给服务器的json
     */
    private boolean prepareSubmit() {
        // Without an intent the submit stops quietly, with no toast.
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        if (intent.hasExtra("extra_workflow_type_id")) {
            // Each id is sent only if its extra came in with the intent, matching parseIntent.
            requestParams.addProperty("processDefineId", request.nodeId);
        }
        if (intent.hasExtra("extra_workflow_process_id")) {
            requestParams.addProperty("processId", request.processId);
        }
        requestParams.addProperty("reqId", createTime);
        if (!TextUtils.isEmpty(request.opinion)) {
            // The task instance id is added only when it is non-empty.
            requestParams.addProperty("taskInstId", request.opinion);
        }
        
        if (processInfo != null) {
            // Returns null when the key is absent, and then no assignment fields or top-level
            // reason are sent.
            JsonObject isNeedAssignObj = processInfo.getAsJsonObject("isNeedAssignNext");
            if (isNeedAssignObj != null) {
                String nextTaskID = isNeedAssignObj.get("nextTaskID").getAsString();
                extraParams.addProperty("nextTaskID", nextTaskID);
                String nextExecutorName = isNeedAssignObj.get("nextExecutorName").getAsString();
                String nextExecutorID = isNeedAssignObj.get("nextExecutorID").getAsString();
                JsonObject assignObj = new JsonObject();
                assignObj.addProperty("text", nextExecutorName);
                assignObj.addProperty("value", nextExecutorID);
                // The next executor is sent as an object holding text (the name) and value (the
                // id).
                extraParams.add("assignUserID", assignObj);
                
                extraParams.addProperty("assignTaskID", nextTaskID);

                String value = reasonText.getText().toString().trim();
                // The trimmed reason goes under "reason" here, and again below under the reason
                // item's id.
                extraParams.addProperty("reason", value);
            }
        }
        
        // processInfo is not null-checked here. It is set once submit is reachable, because submit
        // only appears after a successful load.
        JsonArray viewArray = processInfo.get("view").getAsJsonArray();
        if (viewArray != null) {
            int length = viewArray.size();
            for (int i = 0; i < length; i++) {
                JsonObject object = viewArray.get(i).getAsJsonObject();
                if ("\u7406\u7531".equals(object.get("label").getAsString())) {
                    String reason = reasonText.getText().toString().trim();
                    // 判断申请理由为空的情况
                    JsonElement allowBlankJson = object.get("allowBlank");
                    Object allowBlankValue = null;
                    // allowBlank is reduced to a Boolean or an Integer. A string, object or
                    // missing value stays null.
                    if (allowBlankJson != null && allowBlankJson.isJsonPrimitive()) {
                        if (allowBlankJson.getAsJsonPrimitive().isBoolean()) {
                            allowBlankValue = Boolean.valueOf(allowBlankJson.getAsBoolean());
                        } else if (allowBlankJson.getAsJsonPrimitive().isNumber()) {
                            allowBlankValue = Integer.valueOf(allowBlankJson.getAsInt());
                        }
                    }
                    boolean notAllowBlank;
                    // Worked cases: 1 makes the reason optional, while 0 or 2 make it required.
                    // true makes it optional and false makes it required. A missing or string
                    // value makes it required.
                    if (allowBlankValue != null && allowBlankValue instanceof Integer) {
                        notAllowBlank = ((Integer) allowBlankValue).intValue() != 1;
                    } else if (allowBlankValue instanceof Boolean) {
                        notAllowBlank = allowBlankJson == null ? true : !object.get("allowBlank").getAsBoolean();
                    } else {
                        notAllowBlank = true;
                    }
                    // A required reason that is empty stops the submit with a toast. Properties
                    // already added stay in extraParams until the next attempt replaces them.
                    if (notAllowBlank && TextUtils.isEmpty(reason)) {
                        showToastRes(R.string.please_input_apply_reason);
                        return false;
                    }
                    // The key is the itemId's text, matching the lookup in fillFormData.
                    String reasonItemPath = object == null ? "" : itemIdOf(object);
                    extraParams.addProperty(reasonItemPath, reason);
                }
            }
        }
        

        // Reached once every matching reason item has passed the blank check.
        return true;
    }
}
