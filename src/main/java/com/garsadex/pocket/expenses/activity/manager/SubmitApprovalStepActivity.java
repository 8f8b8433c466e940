/*
 * Screen that submits an expense approval step (approvers, cashier, claimant) to a workflow
 * service. Tapping the view's button shows a progress dialog and calls loadProcessData, which GETs
 * the process view JSON. On success that JSON is stored in formData and submit runs. submit uses
 * buildRequestParams to fill requestParams2 and submitParams from formData, startRequest and
 * approvalStep, then posts them, and submitCallback2 handles the reply. A background task looks up
 * an administrator contact to refresh the hint text. readIntentExtras must run before initViews,
 * because initViews reads adminName.
 */
package com.garsadex.pocket.expenses.activity.manager;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.acl.service.PrivilegeChecker;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.expenses.data.ExpenseDataManager;
import com.garsadex.pocket.expenses.vo.ApprovalStepVo;
import com.garsadex.pocket.expenses.wedgit.PublicUnModifyPermissionView;
import com.garsadex.pocket.loader.HttpAsyncThread;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.roster.db.ContactDao;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.BackgroundTask;
import com.garsadex.pocket.workflow.activity.apply.builtin.BuiltinBaseActivity;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.entity.request.TaskActionRequest;
import com.garsadex.pocket.workflow.entity.response.StartProcessResp;
import com.garsadex.pocket.workflow.http.WorkflowRequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.ParseException;

public class SubmitApprovalStepActivity extends BuiltinBaseActivity implements View.OnClickListener{

    private static final String TAG = SubmitApprovalStepActivity.class.getSimpleName();

    /**
     * Read from the "data" extra and may be null; buildRequestParams checks it again for each form
     * entry before using its approvers, cashier and member.
     */
    protected ApprovalStepVo approvalStep; // 传递的审批环节参数

    /**
     * Fields live as long as the activity, so a second submit rewrites the same keys. Gson's
     * addProperty replaces an existing key rather than adding a duplicate.
     */
    protected JsonObject requestParams2 = new JsonObject();//请求参数
    /**
     * Receives the next-assignee fields and one flow entry per form item, keyed by that item's
     * itemId.
     */
    protected JsonObject submitParams = new JsonObject();//提交的参数

    //公共权限视图
    protected PublicUnModifyPermissionView permissionView;
    //管理员 名字
    private String adminName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expenses_submit_approval_step_activity);
        // The resource default is only a starting value: readIntentExtras overwrites it, and a
        // successful contact lookup in initViews replaces it again.
        adminName = getString(R.string.admin);
        initTitleBar();
        readIntentExtras();
        initViews();

    }

    @Override
    protected void readIntentExtras() {
        Intent intent = getIntent();
        if (null != intent) {
            // Both ids are fixed at -20. nodeId is later sent as processDefineId, both when
            // loading the view and when submitting.
            startRequest.nodeId = Long.parseLong("-20");
            startRequest.processId = Long.parseLong("-20");
            // Without this extra taskInstId keeps its inherited value, and buildRequestParams then
            // omits it if empty.
            if (intent.hasExtra("extra_workflow_task_id")) {
                String taskId = intent.getStringExtra("extra_workflow_task_id");
                startRequest.taskInstId = taskId;
            }
            approvalStep = (ApprovalStepVo) intent.getParcelableExtra("data");
            // actionType 1 is what loadProcessData sends as isNeedExtInfo.
            startRequest.actionType = 1;
            // If the extra is absent, getStringExtra returns null. TextUtils.isEmpty treats that
            // as empty, so initViews sets no hint and starts no admin lookup.
            adminName = intent.getStringExtra("data_admin_name");
        }
    }

    protected void initViews() {
        permissionView = (PublicUnModifyPermissionView) findViewById(R.id.public_ll);
        permissionView.setBtnTextRes(R.string.submit_approval_step_btn);
        permissionView.setBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays up through loadProcessData. Every outcome after this point must
                // dismiss it: onError here, and submit or submitCallback2 on success.
                showProgressDialogRes(null, R.string.commiting);
                loadProcessData(SubmitApprovalStepActivity.this, startRequest, new StoreCallback<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject data) {
                        // Must be assigned before submit, because buildRequestParams reads
                        // isNeedAssignNext and view from it.
                        formData = data;
                        submit();
                    }

                    @Override
                    public void onError(int errCode, String errDesc) {
                        dismissProgressDialog();
                        showToastRes(R.string.action_fail);
                    }

                });
            }
        });
        if (!TextUtils.isEmpty(adminName)) {
            permissionView.setHintText(getString(R.string.setting_approval_hint_desc, adminName));
            // The contact lookup runs off the UI thread. onPostExecute then hands the result to
            // showAdmin.
            new BackgroundTask() {

                @Override
                protected Object doInBackground(Object[] objects) {
                    return queryAdmin(objects);
                }

                // Tries the expense privilege manager first and falls back to the admin contact
                // from ContactDao. Any exception yields null, which leaves the hint built from the
                // intent's name unchanged.
                protected Contact queryAdmin(Object... objects) {
                    Contact admin = null;
                    try {
                        admin = PrivilegeChecker.getPrivilegeManager(PrivilegeType.PRVLG_MNG_EXPENSE);
                        AppLogger.info(TAG, "MpService.getVerifier----->mAdmin=" + admin);
                        if (admin == null) {
                            admin = new ContactDao().getAdminContact();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        admin = null;
                    }
                    return admin;
                }

                @Override
                protected void onPostExecute(Object o) {
                    showAdmin((Contact) o);
                }

                protected void showAdmin(Contact contact) {
                    // The lookup can finish after the screen has closed; touching permissionView
                    // then would update a dead activity.
                    if (isFinishing() || isActivityDestroyed()) {
                        return;
                    }
                    if (null == contact) {
                        return;
                    } else {
                        adminName = contact.getName();
                        permissionView.setHintText(getString(R.string.setting_approval_hint_desc, adminName));
                    }
                }
            }.start();
        }

    }

    protected void initTitleBar() {
        // The left item closes the screen and the right item calls submit directly. The button
        // path instead loads formData first.
        titleBar = TitleBar.createTitleWithListener(this, R.string.submit_approval_step_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.view_title_left: finish(); break;
                    case R.id.view_title_right: submit(); break;
                    default:
                        break;
                }
            }
        }, TextView.class, R.string.up_step, TitleBar.separatorMarker,  TextView.class, R.string.finish);
        titleBar.hideRightItem(0);
    }

    // 下载确定当前环节的 formData
    public void loadProcessData(final BaseFragmentActivity activity, TaskActionRequest actionRequest, final StoreCallback callback) {
        // Sends a GET request with processDefineId = nodeId (-20), isNeedExtInfo = actionType (1)
        // and permType "20".
        HttpAsyncThread.Builder builder = new HttpAsyncThread.Builder();
        builder.setUrl(WorkflowUrls.getProcessViewUrl());
        builder.addParam("processDefineId", actionRequest.nodeId);
        builder.addParam("isNeedExtInfo", Integer.valueOf(actionRequest.actionType));
        builder.addParam("permType", (Object) "20");
        builder.setMethod(HttpAsyncThread.RequestMethod.GET);
        builder.setCallback(new HttpAsyncThread.Callback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(final String data) {
                AppLogger.info(getClass().getSimpleName(), "load process data, data is\n" + data);
                // If the activity is gone, the result is dropped and the callback is never
                // invoked.
                if (null == activity || activity.isFinishing() || activity.isActivityDestroyed()) {
                    return;
                }
                if (TextUtils.isEmpty(data)) {
                    // The empty-response error is reported straight from the HTTP callback, before
                    // any switch to the UI thread.
                    callback.onError(-1, "");
                    return;
                }
                // Parsing and the success callback run on the UI thread, so the callback may touch
                // views.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(data)) {
                            try {
                                JsonObject jsonData = new JsonParser().parse(data).getAsJsonObject();
                                // A body without "success" makes get return null. The resulting
                                // exception is caught below and reported as onError(-1, "").
                                boolean isSuccess = jsonData.get("success").getAsBoolean();
                                if (isSuccess) {
                                    callback.onSuccess(jsonData);
                                } else {
                                    // The server's msg becomes errDesc. The caller in initViews
                                    // ignores it and shows a generic failure toast.
                                    callback.onError(-1, jsonData.get("msg").getAsString());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                callback.onError(-1, "");
                            }
                        }
                    }
                });
            }
        });
        builder.execute();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    // 提交表单
    protected void submit() {
        // A false build means a toast (if any) was already shown, so only the dialog is closed
        // here.
        boolean buildResult = buildRequestParams();
        if(buildResult){
            if(!NetChangeReciver.isNetworkAvailable()){
                dismissProgressDialog();
                showToastRes(R.string.workflow_network_failed_msg);
            }else{
                // The reply is handled by submitCallback2, which also shows the dialog again in
                // onStart.
                WorkflowRequestManager.getInstance().startProcessJson(requestParams2,submitParams,submitCallback2);
            }
        }else{
            dismissProgressDialog();
        }
    }

    // 初始化请求参数
    private boolean buildRequestParams() {
        if(getIntent() == null) {
            return false;
        }
        requestParams2.addProperty("processDefineId",startRequest.nodeId);
        // reqId is the inherited startTime.
        requestParams2.addProperty("reqId",startTime);
        // 传递任务id
        if (!TextUtils.isEmpty(startRequest.taskInstId)) {
            requestParams2.addProperty("taskInstId",startRequest.taskInstId);
        }
        // isNeedAssignNext is optional. When present, nextTaskID is written twice, as nextTaskID
        // and assignTaskID. The executor becomes assignUserID {text: name, value: id}. For
        // example, nextExecutorName "Li" with nextExecutorID "42" gives
        // {"text":"Li","value":"42"}.
        if(formData != null) {
            JsonObject isNeedAssignNext = formData.getAsJsonObject("isNeedAssignNext");
            if(isNeedAssignNext != null) {
                String nextTaskId = isNeedAssignNext.get("nextTaskID").getAsString();
                submitParams.addProperty("nextTaskID",nextTaskId);

                String nextExecutorName = isNeedAssignNext.get("nextExecutorName").getAsString();
                String nextExecutorID = isNeedAssignNext.get("nextExecutorID").getAsString();

                JsonObject assignUserID = new JsonObject();
                assignUserID.addProperty("text",nextExecutorName);
                assignUserID.addProperty("value",nextExecutorID);
                submitParams.add("assignUserID",assignUserID);

                submitParams.addProperty("assignTaskID",nextTaskId);
            }
        }

        // 各种控件收集一下
        JsonArray bodyComFormDatas = formData.get("view").getAsJsonArray();
        if(bodyComFormDatas != null) {
            for (int i = 0,count = bodyComFormDatas.size(); i < count;i++) {
                JsonObject bodyComFormData = bodyComFormDatas.get(i).getAsJsonObject();
                String type = bodyComFormData.get("id").getAsString();
                // 只支持报销控件
                if(!"reimburse".equals(type)) {
                    showToastRes(R.string.action_fail);
                    return false;
                }
                // The checks run in this order, so a step with no approvers and no cashier shows
                // the add-approver toast, not the cashier one.
                if(approvalStep == null) {
                    showToastRes(R.string.action_fail);
                    return false;
                }
                if(approvalStep.approvers == null || approvalStep.approvers.size() == 0) {
                    showToastRes(R.string.pl_add_approval);
                    return false;
                }
                if(approvalStep.cashier == null) {
                    showToastRes(R.string.pl_select_cashier);
                    return false;
                }

                // This becomes the submitParams key. A primitive itemId gives its string. A
                // missing itemId leaves null, which String.valueOf turns into "null". An object or
                // array gives its JSON text.
                Object isInStepValue = "";
                if(bodyComFormData != null) {
                    JsonElement itemId = bodyComFormData.get("itemId");
                    isInStepValue = (itemId != null && itemId.isJsonPrimitive()) ? itemId.getAsString() : itemId;
                }
                // The claimant defaults to the logged-in user unless the step names a member.
                long isInStepIdValue = MoaApplication.getInstance().getCurrentUserId();
                if(approvalStep.member != null) {
                    isInStepIdValue = approvalStep.member.serverId;
                }
                long submit = approvalStep.cashier.serverId;
                ArrayList<Long> approve = new ArrayList<Long>();
                Gson gson = new Gson();
                for (int approverIndex = 0, approverCount = approvalStep.approvers.size(); approverIndex < approverCount; approverIndex++) {
                    approve.add(approvalStep.approvers.get(approverIndex).serverId);
                }
                // Example: member 7, approvers 3 and 5, cashier 9 store
                // {"reimPid":7,"approve":[3,5],"cashier":9} as a JSON string value under the item
                // key. HashMap does not fix the key order.
                Map<String, Object> flow = new HashMap<String, Object>();
                flow.put("reimPid", isInStepIdValue);
                flow.put("approve", approve);
                flow.put("cashier", submit);
                submitParams.addProperty(String.valueOf(isInStepValue),gson.toJson(flow));
            }
        }
        // Also true when the view array is empty, in which case only the fixed and assignment
        // fields are sent.
        return true;
    }


    // 提交回调
    protected HttpAsyncThread.Callback submitCallback2 = new HttpAsyncThread.Callback() {
        @Override
        public void onStart() {
            // Callbacks may arrive off the UI thread, so dialog work is posted to it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgressDialogRes(null, R.string.commiting);
                }
            });
        }

        @Override
        public void onResult(final String data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!TextUtils.isEmpty(data)) {
                        try {
                            // Gson maps the body onto StartProcessResp. A body that does not match
                            // that shape throws and is handled below.
                            StartProcessResp resp = new Gson().fromJson(data, StartProcessResp.class);
                            // Only on success is the expense list told to refresh and the finish
                            // screen opened; that screen and finish() also
                            // require formData.
                            if (resp != null && resp.success) {
                                dismissProgressDialog();
                                ExpenseDataManager.notifyDataChanged();
                                if (formData != null) {
                                    // A missing defineOrgin throws after notifyDataChanged has
                                    // already run. The catch then shows the failure toast and the
                                    // screen stays open.
                                    String defineOrgin = formData.get("defineOrgin").getAsString() + "";
                                    IntentLauncher.WorkflowNavigator.openApplyFinish(SubmitApprovalStepActivity.this, resp.data.taskInstID, resp.data.processInstID,defineOrgin);
                                    finish();
                                }
                            } else if(resp != null && !resp.success) {
                                // The server's msg is shown as given.
                                dismissProgressDialog();
                                showToast(resp.msg);
                            } else {
                                dismissProgressDialog();
                                showToastRes(R.string.action_fail);
                            }
                        } catch (Exception e) {
                            // Any parse or field-access failure in the block ends here with the
                            // generic failure toast.
                            e.printStackTrace();
                            dismissProgressDialog();
                            showToastRes(R.string.action_fail);
                        }
                    } else {
                        // An empty or null body is treated as failure.
                        dismissProgressDialog();
                        showToastRes(R.string.action_fail);
                    }
                }
            });
        }
    };
}
