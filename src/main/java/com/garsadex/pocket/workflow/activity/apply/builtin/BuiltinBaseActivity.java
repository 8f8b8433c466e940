/*
 * Base screen for starting a workflow application: readIntentExtras fills startRequest from the
 * launching intent, and submitCallback handles the server reply to a submission. On success it
 * opens the finish screen with the new task and process instance ids and closes itself. On failure
 * it shows the server message or a generic error. All progress and toast work runs on the UI
 * thread.
 */
package com.garsadex.pocket.workflow.activity.apply.builtin;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.loader.HttpAsyncThread;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.workflow.base.BaseWorkflowActivity;
import com.garsadex.pocket.workflow.entity.request.TaskActionRequest;
import com.garsadex.pocket.workflow.entity.response.StartProcessResp;

import com.google.gson.JsonParseException;

public abstract class BuiltinBaseActivity extends BaseWorkflowActivity {


    protected TitleBar progressDialog;
    protected JsonObject formData;
    protected TaskActionRequest startRequest = new TaskActionRequest();
    protected TextImageNormalForm contentForm;
    /**
     * Set when the activity instance is constructed, before onCreate runs.
     */
    protected long startTime = System.currentTimeMillis();
    protected JsonObject requestParams = new JsonObject();
    protected JsonObject formExtras = new JsonObject();

    /**
     * 读取来自其他Activity的启动参数
     */
    protected void readIntentExtras() {
        // With no intent, startRequest keeps its defaults and actionType is not set.
        Intent it = getIntent();
        if (it != null) {
            // Each value is copied only when its extra is present, so the 0L defaults are never
            // stored and absent ids leave the field untouched.
            if (it.hasExtra("extra_workflow_type_id")) {
                Long workflowTypeId = it.getLongExtra("extra_workflow_type_id", 0L);
                startRequest.nodeId = workflowTypeId;
            }
            if (it.hasExtra("extra_workflow_process_id")) {
                Long extra = it.getLongExtra("extra_workflow_process_id", 0L);
                startRequest.processId = extra;
            }
            if (it.hasExtra("extra_workflow_task_id")) {
                // The task id extra is a String and is stored in the request's opinion field.
                String extra = it.getStringExtra("extra_workflow_task_id");
                startRequest.opinion = extra;
            }
            startRequest.actionType = 1;
        }
    }

    /**
     * Both callbacks post to the UI thread because showing or dismissing dialogs and toasts must
     * happen there.
     */
    protected HttpAsyncThread.Callback submitCallback = new HttpAsyncThread.Callback() {
        @Override
        public void onStart() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgressDialogRes(null, R.string.commiting);
                }
            });
        }

        @Override
        public void onResult(final String json) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null or empty reply counts as a failure and shows the generic action_fail
                    // message.
                    if (!TextUtils.isEmpty(json)) {
                        try {
                            Gson g = new Gson();
                            final StartProcessResp resp = g.fromJson(json, StartProcessResp.class);
                            if (resp != null && resp.success) {
                                dismissProgressDialog();
                                // The loaded form is formData, or processInfo in the screens that
                                // keep it there. Without one, the dialog is dismissed but nothing
                                // opens and the activity stays open.
                                JsonObject form = formData != null ? formData : processInfo;
                                if (form != null) {
                                    // The concatenation with "" turns the defineOrgin value into
                                    // the form number passed to the finish screen.
                                    String formNumber = "" + form.get("defineOrgin").getAsString();
                                    IntentLauncher.WorkflowNavigator.openApplyFinish(BuiltinBaseActivity.this, resp.data.taskInstID, resp.data.processInstID, formNumber);
                                    // Finishing here means pressing back on the finish screen does
                                    // not return to the submitted form.
                                    finish();
                                }
                            } else if (resp != null && !resp.success) {
                                dismissProgressDialog();
                                showToast(resp.msg);
                            } else {
                                dismissProgressDialog();
                                showToastRes(R.string.action_fail);
                            }
                        } catch (JsonParseException e1) {
                            e1.printStackTrace();
                            dismissProgressDialog();
                            showToastRes(R.string.action_fail);
                        }

                    } else {
                        dismissProgressDialog();
                        showToastRes(R.string.action_fail);
                    }

                }
            });
        }
    };

    /**
     * The title bar's left text acts like the system back key.
     */
    public void onClickTitleLeftTv(View v) {
        onBackPressed();
    }
}
