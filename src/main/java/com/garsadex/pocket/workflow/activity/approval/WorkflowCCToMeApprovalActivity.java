/*
 * Shows an approval that was copied to the user. Before the URL is built, the entity is marked
 * read in memory and in the local database. buildRequestUrl picks an approval page by origin and
 * type id, then rewrites it into a srv.action request with a fresh reqId, isNeedExtInfo=1 and
 * method getApplyMsg. Both the title-bar back button and the system back key return the entity to
 * the caller.
 */
package com.garsadex.pocket.workflow.activity.approval;

import android.content.Intent;
import android.text.TextUtils;

import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.db.WorkflowDbHelper;

import java.sql.SQLException;

/**
 * 抄送给我的审批
 */
public class WorkflowCCToMeApprovalActivity extends NewWorkFlowApprovalActivity {

    @Override
    protected String buildRequestUrl() {

        String url = "";
        if(workflowEntity != null) {

            // readState is set before the database write, so the entity returned by
            // finishWithResult carries the read state even if the update throws.
            workflowEntity.readState = "1";
            try {
                AppLogger.log(TAG, "getPath:"+ workflowEntity);
                WorkflowDbHelper.getInstance().update(workflowEntity);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            if(workflowEntity != null) {
                // For origin "garsadex", typeId "101" opens overtime. Any other all-digit typeId
                // opens leave, and anything else opens the generic instance page.
                if ("garsadex".equals(workflowEntity.taskOrigin)) {
                    // A null typeId fails both digit checks and opens the generic instance page.
                    if(workflowEntity.typeId != null
                            && TextUtils.isDigitsOnly(workflowEntity.typeId)
                            && "101".equals(workflowEntity.typeId)) {
                        url = WorkflowUrls.getOvertimeApproveUrl(workflowEntity.taskInstanceId,workflowEntity.processInstanceId, workflowEntity.taskOrigin, "copyto");
                    } else if (workflowEntity.typeId != null && TextUtils.isDigitsOnly(workflowEntity.typeId)) {
                        url = WorkflowUrls.getLeaveApproveUrl(workflowEntity.taskInstanceId, workflowEntity.processInstanceId, workflowEntity.taskOrigin, "copyto");
                    } else {
                        url = WorkflowUrls.getInstanceUrl(workflowEntity.taskInstanceId, workflowEntity.processInstanceId, workflowEntity.taskOrigin, "copyto");
                    }
                }else{
                    url = WorkflowUrls.getComFlowApproveUrl(workflowEntity.taskInstanceId,workflowEntity.processInstanceId,workflowEntity.taskOrigin, "copyto");
                }
            }
        }

        if(!TextUtils.isEmpty(url)) {
            // 增加 reqId必填的字段 解决 访问 getApplyMsg接口
            String param = url.replace("file:///android_asset/comflow/approve.html?","");
            // The current time in milliseconds, so each call gets a new reqId.
            String reqId = System.currentTimeMillis()+"";
            url = "srv.action?reqId=" + reqId + "&" + param + "&isNeedExtInfo=1&method=getApplyMsg";
        }

        return url;
    }



    @Override
    protected void onClickLeftTitleBtn() {
        finishWithResult();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    protected void finishWithResult() {
        // Returns the possibly updated entity under "dataitem" with RESULT_OK, so the caller sees
        // its new readState.
        Intent intent = new Intent();
        intent.putExtra("dataitem", workflowEntity);
        setResult(RESULT_OK, intent);
        finish();
    }


}
