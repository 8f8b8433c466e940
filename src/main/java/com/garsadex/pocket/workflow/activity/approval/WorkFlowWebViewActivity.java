/*
 * Hosts an HTML workflow page in a WebViewEx and hands results from chooser screens back to that
 * page through the JsAction bridge. Subclasses supply submitFormData and fill the workflow ids,
 * the entity and initialUrl. Results arrive two ways: onNewIntent passes the contact chooser's
 * intent to handleChooseResult, and onActivityResult switches on the request code. Every forwarded
 * result ends in jsBridge.notifyResult. Both contact paths read the app-wide contact selection,
 * then reset it to multi-choice and clear it. Page loads always run on the main thread, posting to
 * it when called from another thread.
 */
package com.garsadex.pocket.workflow.activity.approval;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bricolsoftconsulting.webview.WebViewEx;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.roster.activity.chooser.option.ChoiceMode;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.jscall.JsAction;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.pojo.WorkflowEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * h5流程显示页
 */
public abstract class WorkFlowWebViewActivity extends BaseFragmentActivity {
    /**
     * 标题栏
     */
    protected TitleBar titleBar;
    /**
     * 网页
     */
    protected WebViewEx webView;

    /**
     * Page that reloadHome returns to. Nothing in this class assigns it, so a subclass must set it
     * before reloadHome runs.
     */
    protected String initialUrl;

    /**
     * Receives every chooser result. handleChooseResult and onActivityResult call it without a
     * null check, so it must be set before any result arrives.
     */
    protected JsAction jsBridge;

    /**
     * When its taskOrigin is "all", request code 7 builds the next approval URL from this entity
     * instead of from the separate id fields below.
     */
    protected WorkflowEntity workflowEntity;
    protected String taskInstanceId;
    protected String processInstanceId;
    protected String taskOrigin;
    protected String pageTitle;
    protected String currentUrl;
    /**
     * Set to true only when request code 4 returns "pre_update". This class never reads it.
     */
    protected boolean needRefresh = false;

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }


    /**
     * Empty hook. reloadAndPrepare calls it after dismissing the progress dialog.
     */
    public void onPrepare() {

    }

    public void refreshPage() {
        dismissProgressDialog();
    }

    public void reloadAndPrepare() {
        dismissProgressDialog();
        onPrepare();
    }

    public void reloadWebView(){
        webView.reload();
    }

    /**
     * WebView calls must run on the main thread, so a call from any other thread is posted with
     * runOnUiThread. Loading about:blank first clears the old page before the new URL loads.
     */
    public void loadPage(final String url) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.loadUrl("about:blank");
            webView.loadUrl(url);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("about:blank");
                    webView.loadUrl(url);
                }
            });
        }
    }

    public WorkflowEntity getWorkflowEntity(){
        return workflowEntity;
    }
    public String getTaskInstanceId(){
        return taskInstanceId;
    }
    public String getProcessInstanceId(){
        return processInstanceId;
    }
    public String getTaskOrigin(){
        return taskOrigin;
    }
    public TitleBar getTitleBar(){
        return titleBar;
    }

    /** 网页上方的提示栏（子类的布局里有时才设） */
    protected TextView tipBar;

    public boolean isTipBarShown(){
        // Returns false when the subclass layout has no tip bar.
        return tipBar != null && tipBar.getVisibility() == View.VISIBLE;
    }

    /** 提示栏显示 content */
    public void showTipBar(String content){
        // Without a tip bar this does nothing; showTipText is the toast alternative.
        if (tipBar != null) {
            tipBar.setText(content);
            tipBar.setVisibility(View.VISIBLE);
        }
    }

    /** 没有提示栏时以短提示显示 content */
    public void showTipText(String content){
        showToast(content);
    }

    /** 流程名称（网页设置的页面标题） */
    public String getProcessName(){
        return pageTitle;
    }

    /** 网页表单（WorkflowDataCall 的 data）交给本页提交 */
    public abstract void submitFormData(String data);

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected void reloadHome() {
        // Uses the same main-thread check as loadPage, but clears the view and goes back to
        // initialUrl instead of to a given URL.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.clearView();
            webView.loadUrl(initialUrl);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.clearView();
                    webView.loadUrl(initialUrl);
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to this activity is treated as a possible chooser result.
        handleChooseResult(intent);
    }

    public void handleChooseResult(Intent intent) {
        // A missing has_choose_type reads as 0, so the intent is ignored; only type 1 (contact) is
        // handled.
        int choiceType = intent.getIntExtra("has_choose_type", 0);
        if (choiceType == 1) {
            List<Contact> contactsResult = MoaApplication.getInstance().getContactSelection().getSelectedContacts();

            // An empty or null selection returns early, so the shared selection is left without
            // the reset below.
            if (contactsResult == null || contactsResult.size() == 0) return;


            // Only the first selected contact reaches the page.
            jsBridge.notifyResult(contactsResult.get(0));

            // Resets the shared selection so the next chooser starts in multi-choice mode with
            // nothing selected.
            MoaApplication.getInstance().getContactSelection().setChoiceMode(ChoiceMode.MUTI_CHOICE);
            MoaApplication.getInstance().getContactSelection().clear();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled results are dropped entirely, including the selection reset done by code 3.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Every case that returns skips the step-map forwarding at the end; only codes 4 and 5
        // break out and reach it.
        switch (requestCode) {

            case 2:
                ArrayList<Integer> rets = data.getIntegerArrayListExtra("resultKey");
                jsBridge.notifyResult(rets);
                return;
            case 3:
                // Unlike handleChooseResult, this clears the selection even when it was empty.
                List<Contact> contactsResult = MoaApplication.getInstance().getContactSelection().getSelectedContacts();
                if (contactsResult != null && !contactsResult.isEmpty()) {
                    jsBridge.notifyResult(contactsResult.get(0));
                }

                MoaApplication.getInstance().getContactSelection().setChoiceMode(ChoiceMode.MUTI_CHOICE);
                MoaApplication.getInstance().getContactSelection().clear();
                return;
            case 4:
                // Only a "pre_update" reply reloads the home page and sets needRefresh; the step
                // map is forwarded either way.
                if (data != null && data.getStringExtra("data").equals("pre_update")) {
                    reloadHome();
                    needRefresh = true;
                }
                break;
            case 5:
                break;
            case 6:

                if (data != null) {
                    // A missing extra gives a null contact, which is still passed to the bridge.
                    Contact contact = data.getParcelableExtra("extra_result_contact");

                    jsBridge.notifyResult(contact);
                }
                return;
            case 7:
                // Example: entity origin "all" and returned task id T loads the approval URL for T
                // with the entity's process id and origin. Otherwise the three id fields must all
                // be non-empty. Failing both, the current page simply reloads.
                if (workflowEntity != null
                        && "all".equals(workflowEntity.taskOrigin) && data != null) {
                    loadPage(WorkflowUrls.getComFlowApproveUrl(data.getStringExtra("extra_workflow_task_id"), workflowEntity.processInstanceId, workflowEntity.taskOrigin));
                } else if(!TextUtils.isEmpty(taskInstanceId) && !TextUtils.isEmpty(processInstanceId) && !TextUtils.isEmpty(taskOrigin) && data != null) {
                    loadPage(WorkflowUrls.getComFlowApproveUrl(data.getStringExtra("extra_workflow_task_id"), processInstanceId, taskOrigin));
                } else {
                    reloadWebView();
                }
                return;
            default:
                return;
        }

        // 请求码 4 和 5 都会把返回的步骤信息交给网页
        if (data != null) {
            // The step info under extra_workflow_step is cast to a HashMap and handed to the page
            // unchanged.
            HashMap<String, Object> map = (HashMap<String, Object>) data.getSerializableExtra("extra_workflow_step");
            jsBridge.notifyResult(map);
        }

    }
}
