/*
 * Reloads the workflow approval page when the page sends "refresh", rebuilding the approval URL
 * from the host's workflow data where possible. The page may pass "taskInstID" to override the
 * task instance. Without enough ids the web view is simply reloaded, and nothing is sent back.
 */
package com.garsadex.pocket.utils.jscall;

import android.content.Context;
import android.text.TextUtils;

import com.garsadex.pocket.workflow.activity.approval.WorkFlowWebViewActivity;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.pojo.WorkflowEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 刷新审批页面
 */
public class RefreshCall extends JsCall implements JsAction {

    public RefreshCall(Context context, JSONObject params, CallHost host) {
        super(context, params, host);
    }

    @Override
    public void execute() {
        if(!params.has("action"))
            return;

        String action = null;
        String taskInstID = null;
        try {
            // action is read before taskInstID, so a call without "taskInstID" keeps its action.
            // The throw is caught and taskInstID stays null, which selects the host's task id
            // below.
            action = params.getString("action");
            taskInstID = params.getString("taskInstID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(action) || !"refresh".equals(action)) {
            return;
        }

        if(host instanceof WorkFlowWebViewActivity){
            WorkFlowWebViewActivity activity = (WorkFlowWebViewActivity)host;
            WorkflowEntity entity = activity.getWorkflowEntity();
            String pid = activity.getProcessInstanceId();
            String to = activity.getTaskOrigin();
            // An entity whose taskOrigin is "all" wins over the activity's own ids. For example,
            // with no taskInstID the URL uses entity.taskInstanceId, entity.processInstanceId and
            // "all".
            boolean isApp = entity != null && "all".equals(entity.taskOrigin);
            // 任务来源为 all
			if(isApp) {

				String url = WorkflowUrls.getComFlowApproveUrl(TextUtils.isEmpty(taskInstID) ? entity.taskInstanceId : taskInstID,
						entity.processInstanceId, entity.taskOrigin);
				activity.loadPage(url);

			} else if (!TextUtils.isEmpty(pid) && !TextUtils.isEmpty(to)){
                String url = WorkflowUrls.getComFlowApproveUrl(TextUtils.isEmpty(taskInstID) ? activity.getTaskInstanceId() : taskInstID, pid, to);
                activity.loadPage(url);
            } else {
                activity.reloadWebView();
            }

        }
    }
    @Override
    protected String toResult(Object result) {
        return null;
    }

    @Override
    protected String getCallbackId() {
        return null;
    }

    @Override
    public void notifyResult(Object result) {
    }

}
