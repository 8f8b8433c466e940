/*
 * Lets the user load a workflow process, enter a reason and start the process with it, using the
 * ids and state its base activity holds. onCreate reads the intent extras, opens the loading
 * dialog and calls loadProcess. A successful response fills the approval step and the reason, then
 * shows the form and the submit button. Submit runs prepareSubmit, which always requires a reason
 * and adds a fixed type object for the permType form item, then sends requestParams3 and
 * extraParams through WorkflowRequestManager to submitCallback. Form items are found by their id
 * field, and their values are keyed by itemIdOf.
 */
package com.garsadex.pocket.workflow.activity.apply.builtin;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garsadex.natgas.R;
import com.garsadex.pocket.draft.service.DraftUtils;
import com.garsadex.pocket.loader.HttpAsyncThread;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.sangforwidget.toast.CustomToast;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.http.WorkflowRequestManager;

/**
 * Screen for applying for a store privilege. processInfo, startRequest, startTime, titleBar,
 * approvalStepForm and handler are not declared here and come from BuiltinBaseActivity or its
 * ancestors.
 */
public class ApplyStorePrivilegeActivity extends BuiltinBaseActivity implements View.OnClickListener {
    private TextImageNormalForm typeForm;
    
    protected EditText reasonText;
    
    protected LinearLayout mainLayout;
    protected TextView emptyTip;
    protected DraftUtils.DraftEntity draft;
    protected MoaAlertDialog alertDialog;
    
    
    /**
     * Sent as the main request parameters. Reused across submits, so addProperty overwrites a
     * retry's keys.
     */
    protected JsonObject requestParams3 = new JsonObject();
    /**
     * Carries the assignment fields and the form values keyed by item id. It is reused across
     * submits like requestParams3.
     */
    protected JsonObject extraParams = new JsonObject();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_bulk_store);

        initTitleBar();
        readIntentExtras();
        initViews();
        // The loading dialog is opened here because loadProcess's onStart does nothing. The first
        // branch of its UI-thread block closes it.
        showLoading("");
        
        loadProcess();
    }
    
    protected void initViews() {
        typeForm=(TextImageNormalForm) findViewById(R.id.type);
        approvalStepForm = (TextImageNormalForm) findViewById(R.id.tfv_approval_step);
        reasonText = (EditText) findViewById(R.id.et_workflow_reason);
        
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        // Stays invisible until showContent, and the empty tip likewise until a load fails.
        mainLayout.setVisibility(View.INVISIBLE);
        
        emptyTip = (TextView) findViewById(R.id.empty_bg_tip);
        emptyTip.setVisibility(View.INVISIBLE);
        // Tapping the empty tip hides it and reloads after a 100 ms delay. It is the retry path
        // for every failed load.
        emptyTip.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                emptyTip.setVisibility(View.INVISIBLE);
                handler.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        loadProcess();
                    }
                }, 100);
            }
        });
        
    }
  
    protected void initTitleBar() {
        titleBar = TitleBar.createTitleWithListener(this, R.string.privilege_apply, new View.OnClickListener() {
            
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
        
        // A reason that is empty or only whitespace closes the screen at once. Any other text asks
        // for confirmation first.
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
        // The ids and actionType come from startRequest. permType is fixed to "-29" on this
        // screen.
        builder.addParam("processDefineId", startRequest.nodeId);
        builder.addParam("processId", startRequest.processId);
        builder.addParam("isNeedExtInfo", startRequest.actionType);
        builder.addParam("permType", (Object) "-29");
        
        builder.setMethod(HttpAsyncThread.RequestMethod.GET);
        builder.setCallback(new HttpAsyncThread.Callback() {
            @Override
            public void onStart() {
            }
            
            @Override
            public void onResult(final String result) {
                // Returns early if the activity is finishing or destroyed, so nothing touches its
                // views after the user has left.
                if (isFinishing() || isActivityDestroyed()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        // Logs the full raw response before it is parsed.
                        AppLogger.info(this.getClass().getSimpleName(),"load process data, data is\n"+result);
                        
                        // Closes the dialog that onCreate opened, on every outcome, because
                        // onStart opens nothing.
                        dismissLoadingDialog();
                        if (TextUtils.isEmpty(result)) {
                            emptyTip.setVisibility(View.VISIBLE);
                        } else {
                            if (!TextUtils.isEmpty(result)) {
                                try {
                                    // Text that is not JSON, JSON that is not an object, or a
                                    // missing "success" key all throw into the catch below, which
                                    // shows the retry tip.
                                    JsonElement jsonElement = new JsonParser().parse(result);
                                    processInfo = jsonElement.getAsJsonObject();
                                    boolean success = processInfo.get("success").getAsBoolean();
                                    if (success) {
                                        // fillFormData runs before showContent, so a draft reason
                                        // applied in showContent wins over the server's reason.
                                        fillFormData();
                                        showContent();
                                    } else {
                                        CustomToast.makeText(ApplyStorePrivilegeActivity.this, processInfo.get("msg").getAsString()).show();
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
            // The three lookups share one try, so a missing "view" also leaves dataObj and
            // nextTaskObj null.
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
                    // The next task name is shown exactly as received.
                    approvalStepForm.setValue(nextTaskStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            if (viewElement != null && dataObj != null) {
                int length = viewElement.size();
                for (int i = 0; i < length; i++) {
                    try {
                        JsonObject object = viewElement.get(i).getAsJsonObject();
                        // The reason item is found by its id, "reason". If several items match,
                        // the last one's value ends up in reasonText.
                        if ((object != null) && "reason".equals(object.get("id").getAsString())) {
                            Object itemIdObj = itemIdOf(object);
                            // An item with no id is looked up under the empty key.
                            if (itemIdObj == null) {
                                itemIdObj = "";
                            }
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
            // A draft, when set, replaces the reason loaded from the server.
            reasonText.setText(draft.reason);
        }
        mainLayout.setVisibility(View.VISIBLE);
        // Submit becomes reachable only from here.
        titleBar.showRightItem(0);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        default:
            break;
        }
        
    }

    
    
    /**
     * Validation runs before the network check, so a missing reason is reported even offline.
     */
    protected void submit() {
        if(prepareSubmit()){
            // 判断网络状态
            if(!NetChangeReciver.isNetworkAvailable()) {
                showToastRes(R.string.workflow_network_failed_msg);
                return;
            }
            // The result arrives asynchronously in submitCallback.
            WorkflowRequestManager.getInstance().startProcessJson(requestParams3, extraParams, submitCallback);
        }
    }
    
    private boolean prepareSubmit() {
        Intent intent = getIntent();
        // Without an intent the submit stops quietly, with no toast.
        if(intent==null){
            return false;
        }
        if(intent.hasExtra("extra_workflow_type_id")) {
            requestParams3.addProperty("processDefineId", startRequest.nodeId);
        }
        if(intent.hasExtra("extra_workflow_process_id")) {
            requestParams3.addProperty("processId", startRequest.processId);
        }
        // reqId comes from startTime rather than a timestamp taken at submit.
        requestParams3.addProperty("reqId", startTime);
        if(!TextUtils.isEmpty(startRequest.opinion)) {
            requestParams3.addProperty("taskInstId", startRequest.opinion);
        }
        
        if(processInfo != null) {
            // Returns null when the key is absent, and then the assignment fields and the
            // top-level reason are left out.
            JsonObject isNeedAssignObj = processInfo.getAsJsonObject("isNeedAssignNext");
            if(isNeedAssignObj != null) {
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
                extraParams.addProperty("reason", value);
            }
        }
     
      
            // processInfo is set by the time this runs, because submit only appears after a
            // successful load.
            JsonArray viewArray = processInfo.get("view").getAsJsonArray();
            if (viewArray != null) {
                int length = viewArray.size();
                for (int i = 0; i < length; i++) {
                    JsonObject object = viewArray.get(i).getAsJsonObject();
                    if ("reason".equals(object.get("id").getAsString())) {
                        // Unlike an allowBlank check, a blank reason here is always rejected.
                        String reason = reasonText.getText().toString().trim();
                        // 判断申请理由为空的情况
                        if (TextUtils.isEmpty(reason)) {
                            showToastRes(R.string.please_input_apply_reason);
                            return false;
                        }
                        // The reason is sent a second time, under the item id that itemIdOf
                        // returns.
                        String reasonItemPath = object == null ? "" : itemIdOf(object);
                        extraParams.addProperty(reasonItemPath, reason);
                    }
                    // The permType item takes no user input: the same fixed object with type 8 is
                    // added under its item id on every submit.
                    if ("permType".equals(object.get("id").getAsString())) {
                        String permsType = object == null ? "" : itemIdOf(object);
                        JsonObject obj = new JsonObject();
                        obj.addProperty("type",8);
                        extraParams.add(permsType,obj);
                    }
                }
            }
   
        // Reached once every reason item in the view is non-empty.
        return true;
    }
}
