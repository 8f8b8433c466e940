package com.garsadex.pocket.workflow.activity.approval;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bricolsoftconsulting.webview.WebViewEx;
import com.garsadex.natgas.R;
import com.garsadex.pocket.loader.HttpAsyncThread;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.jscall.JsAction;
import com.garsadex.pocket.utils.jscall.JsCall;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.entity.response.BaseWorkflowResp;
import com.google.gson.Gson;

/**
 * H5 审批页：在网页 comflow/approve.html 中显示并审批一条流程。网页经 moa://{json} 调用客户端
 * （JsCallFactory），结果交回网页里的 JS 函数；网页提交的意见（appmask）由 submitFormData 发往
 * submitOpinion，成功后重新载入网页。
 * <p>
 * Intent：dataitem（WorkflowEntity），或 EXTRA_PROCESSINSTID、EXTRA_TASKINSTID、EXTRA_TASKORIGIN
 */
public class WorkflowWebApprovalActivity extends WorkFlowWebViewActivity implements JsCall.CallHost {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_web_approval);
        titleBar = TitleBar.createTitleWithListener(this, R.string.workflow_approval_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, ImageButton.class, R.drawable.new_back_btn);
        tipBar = (TextView) findViewById(R.id.tv_web_tip_bar);
        // The parcelable entity wins. The three string extras are read only when it is absent, so
        // the two sources are never mixed.
        workflowEntity = getIntent().getParcelableExtra("dataitem");
        if (workflowEntity != null) {
            processInstanceId = workflowEntity.processInstanceId;
            taskInstanceId = workflowEntity.taskInstanceId;
            taskOrigin = workflowEntity.taskOrigin;
        } else {
            processInstanceId = getIntent().getStringExtra("EXTRA_PROCESSINSTID");
            taskInstanceId = getIntent().getStringExtra("EXTRA_TASKINSTID");
            taskOrigin = getIntent().getStringExtra("EXTRA_TASKORIGIN");
        }
        webView = (WebViewEx) findViewById(R.id.wv_workflow_approval);
        // JavaScript has to be enabled for the page's scripts to run at all.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith("moa://")) {
                    handleJsCall(url);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setCurrentUrl(url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                setPageTitle(title);
            }
        });
        // The page URL is built from the three ids and kept in initialUrl as well as loaded.
        initialUrl = WorkflowUrls.getComFlowApproveUrl(taskInstanceId, processInstanceId, taskOrigin);
        webView.loadUrl(initialUrl);
    }

    /** 执行网页的一次 moa:// 调用；认不出的调用忽略 */
    protected void handleJsCall(String url) {
        // JsCall.run returns an action for a call it recognises, or null. Only a non-null action
        // replaces jsBridge, so an unrecognised call leaves the previous bridge in place.
        JsAction action = JsCall.run(this, url, this);
        if (action != null) {
            jsBridge = action;
        }
    }

    @Override
    public void onCallResult(String callbackId, String result) {
        // The callbackId names which page-side function receives this result.
        JsCall.deliver(this, webView, callbackId, result);
    }

    /** 网页的审批意见（{"opinion":"pass"|"reject","reason":...}）：提交到当前任务，成功后重新载入网页 */
    @Override
    public void submitFormData(String data) {
        // The submit address is derived from the same ids as the page URL. If the builder gives a
        // null or empty string, nothing is sent and no dialog appears.
        String path = WorkflowUrls.getComFlowApproveUrl(taskInstanceId, processInstanceId, taskOrigin);
        if (TextUtils.isEmpty(path)) {
            return;
        }
        showProgressDialogRes(null, R.string.workflow_submiting_msg);
        HttpAsyncThread.Builder builder = new HttpAsyncThread.Builder();
        builder.setUrl(path.replace("file:///android_asset/comflow/approve.html?",
                "srv.action?reqId=" + System.currentTimeMillis() + "&") + "&method=submitOpinion");
        // The page's JSON string is sent unchanged as the request body.
        builder.setBody(data);
        builder.setMethod(HttpAsyncThread.RequestMethod.JSON);
        builder.setCallback(new HttpAsyncThread.Callback() {
            // onStart is left empty because the progress dialog is already shown before execute.
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(final String result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onSubmitted(result);
                    }
                });
            }
        });
        builder.execute();
    }

    private void onSubmitted(String result) {
        // A reply arriving after the user left is dropped, including the dialog dismissal.
        if (isFinishing()) {
            return;
        }
        dismissProgressDialog();
        BaseWorkflowResp resp = null;
        try {
            // An empty reply or malformed JSON leaves resp null, which the next branch reports as
            // failure; parse errors are only printed.
            resp = TextUtils.isEmpty(result) ? null : new Gson().fromJson(result, BaseWorkflowResp.class);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (resp != null && resp.success) {
            reloadHome();
        } else {
            // The server's msg is preferred; the generic action_fail text is used when there is no
            // response or the msg is empty.
            showToast(resp == null || TextUtils.isEmpty(resp.msg) ? getString(R.string.action_fail) : resp.msg);
        }
    }
}
