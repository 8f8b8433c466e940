/*
 * Opens the approval-history screen from a workflow web page: execute acts only when the call's
 * context is a WorkFlowWebViewActivity, and builds an intent carrying the process instance id and
 * process name taken from that activity.
 */
package com.garsadex.pocket.utils.jscall;

import android.content.Context;
import android.content.Intent;

import com.garsadex.pocket.workflow.activity.approval.HistoryRecordActivity;
import com.garsadex.pocket.workflow.activity.approval.WorkFlowWebViewActivity;
import com.garsadex.pocket.workflow.pojo.WorkflowEntity;

import org.json.JSONObject;

/**
 * 查看审批历史
 */
public class HistoryRecordCall extends JsCall {
    public HistoryRecordCall(Context context, JSONObject data, CallHost callHost) {
        super(context, data, callHost);
    }

    @Override
    protected String toResult(Object resultTYpe) {
        return null;
    }

    @Override
    protected String getCallbackId() {
        return null;
    }

    @Override
    public void execute() {
        if(context instanceof WorkFlowWebViewActivity){
            WorkFlowWebViewActivity webViewActivity= (WorkFlowWebViewActivity) context;
            Intent intent=new Intent(context,HistoryRecordActivity.class);
            // The id comes from the activity's WorkflowEntity when one is set, and otherwise from
            // the activity's own process instance id; both go under the same extra key.
            WorkflowEntity en=webViewActivity.getWorkflowEntity();
            if(en!=null){
                intent.putExtra("extra_process_instance_id",en.processInstanceId);
            }else{
                intent.putExtra("extra_process_instance_id",webViewActivity.getProcessInstanceId());
            }
            intent.putExtra("extra_process_name",webViewActivity.getProcessName());
            webViewActivity.startActivity(intent);
        }
    }
}
