/*
 * Opens an existing workflow application in a native editor when the page asks to edit it. The
 * "data" object supplies a process id, a task instance id and a processTypeId string. The type id
 * picks the editor activity, and the two ids go along as extras for that screen. Most editors also
 * get the edit mode, and some shared screens get a PermissionType that separates the kinds of
 * record they handle. Nothing is returned to the page.
 */
package com.garsadex.pocket.utils.jscall;

import android.content.Context;
import android.content.Intent;

import com.garsadex.pocket.legwork.pojo.LegWorkPermission.PermissionType;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.workflow.activity.apply.EditApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.account.CreateAccountApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.ApplyChangeNameActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.ApplyModifyDepartPosActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.ApplyNotifyPrivilegeActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.CreateOutattendResultApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.CreateWorkattendResultApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.NewNotifyPrivilegeActivity;
import com.garsadex.pocket.workflow.activity.apply.expenses.CreateExpensesApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.goout.CreateGoOutApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.leave.CreateLeaveApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.leave.CreateNewLeaveApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.overtime.CreateNewOverTimeApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.overtime.CreateOverTimeApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.travel.CreateNewTravelApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.travel.CreateTravelApplyActivity;
import com.garsadex.pocket.workflow.activity.approval.WorkFlowWebViewActivity;
import com.garsadex.pocket.workflow.base.BaseApplyActivity.ApplyMode;

import org.json.JSONObject;

/**
 * 打开审批页面
 */
public class OpenApplyPageCall extends JsCall {

    public OpenApplyPageCall(Context context, JSONObject params, CallHost host) {
        super(context, params, host);
    }

    @Override
    public void execute() {
        // The whole body sits in one catch of Exception. A malformed payload, such as a missing
        // "data" object or a non-numeric processId, is printed and nothing opens.
        try {
            if (params == null) {
                return;
            }
            JSONObject data = params.getJSONObject("data");
            // 加上processTypeId: 0 自定义 1 修改单位岗位 2 开通权限 "taskInstanceId": "",
            Long pid = data.has("processId") ? data.getLong("processId") : null;
            String tid = data.has("taskInstId") ? data.getString("taskInstId") : null;
            // getString also turns a JSON integer into text, so processTypeId 14 and "14" both
            // match the string checks below.
            String ptId = data.has("processTypeId") ? data.getString("processTypeId") : null;
            // Only the workflow web view host can start these screens; with any other host the ids
            // are read and nothing happens.
            if (host instanceof WorkFlowWebViewActivity) {
                WorkFlowWebViewActivity activity = (WorkFlowWebViewActivity) host;
                // 自定义编辑
                if ("0".equals(ptId)) {
                    Intent intent = new Intent(activity, EditApplyActivity.class);
                    intent.putExtra("extra_workflow_task_id", tid);
                    intent.putExtra("extra_workflow_process_id", pid);
                    // startActivity, not startActivityForResult, so no editor result comes back to
                    // the web view through this path.
                    activity.startActivity(intent);
                }
                // 开通权限
                else if ("2".equals(ptId)) {
                    Intent intent = new Intent(activity, ApplyNotifyPrivilegeActivity.class);
                    intent.putExtra("extra_workflow_task_id", tid);
                    intent.putExtra("extra_workflow_process_id", pid);
                    activity.startActivity(intent);
                }
                // 修改单位岗位
                else if ("1".equals(ptId)) {
                    Intent intent = new Intent(activity, ApplyModifyDepartPosActivity.class);
                    intent.putExtra("extra_workflow_task_id", tid);
                    intent.putExtra("extra_workflow_process_id", pid);
                    activity.startActivity(intent);
                }
                // 修改姓名
                else if ("13".equals(ptId)) {
                    Intent intent = new Intent(activity, ApplyChangeNameActivity.class);
                    intent.putExtra("extra_workflow_task_id", tid);
                    intent.putExtra("extra_workflow_process_id", pid);
                    activity.startActivity(intent);
                }
                // 新版请假
                else if ("14".equals(ptId)) {
                    // From here on most branches also add extra_create_or_edit_mode, set to the
                    // name of ApplyMode.EDIT as a string. Types 14 and 3 open two separate leave
                    // editors this way.
                    Intent intent = new Intent(activity, CreateNewLeaveApplyActivity.class);
                    intent.putExtra("extra_workflow_task_id", tid);
                    intent.putExtra("extra_workflow_process_id", pid);
                    intent.putExtra("extra_create_or_edit_mode", ApplyMode.EDIT.name());
                    activity.startActivity(intent);
                }
                // 请假
                else if ("3".equals(ptId)) {
                    Intent intent = new Intent(activity, CreateLeaveApplyActivity.class);
                    intent.putExtra("extra_workflow_task_id", tid);
                    intent.putExtra("extra_workflow_process_id", pid);
                    intent.putExtra("extra_create_or_edit_mode", ApplyMode.EDIT.name());
                    activity.startActivity(intent);
                }
                // 加班
                else if ("4".equals(ptId)) {
                    // Type 4 opens the older overtime editor; type 9 further down opens the newer
                    // one.
                    Intent intent = new Intent(activity, CreateOverTimeApplyActivity.class);
                    intent.putExtra("extra_workflow_task_id", tid);
                    intent.putExtra("extra_workflow_process_id", pid);
                    intent.putExtra("extra_create_or_edit_mode", ApplyMode.EDIT.name());
                    activity.startActivity(intent);
                }
                // 修改账号
                else if ("5".equals(ptId)) {
                    Intent intent = new Intent(activity, CreateAccountApplyActivity.class);
                    intent.putExtra("extra_workflow_task_id", tid);
                    intent.putExtra("extra_workflow_process_id", pid);
                    intent.putExtra("extra_create_or_edit_mode", ApplyMode.EDIT.name());
                    activity.startActivity(intent);
                }
                // 出差
                else if ("6".equals(ptId)) {
                    // Type 6 and type 10 open two different travel editors in the same way.
                    Intent intent = new Intent(activity, CreateTravelApplyActivity.class);
                    intent.putExtra("extra_workflow_task_id", tid);
                    intent.putExtra("extra_workflow_process_id", pid);
                    intent.putExtra("extra_create_or_edit_mode", ApplyMode.EDIT.name());
                    activity.startActivity(intent);
                }
                // 上下班考勤结果修正 processTypeId: 7; 出外勤考勤结果修正 processTypeId: 8; 新版出外勤结果修正
                // -24:客户拜访 -25: 业务变更
                else if ("7".equals(ptId)) {
                    Intent intent = new Intent(activity, CreateWorkattendResultApplyActivity.class);
                    intent.putExtra("extra_workflow_task_id", tid);
                    intent.putExtra("extra_workflow_process_id", pid);
                    intent.putExtra("extra_create_or_edit_mode", ApplyMode.EDIT.name());
                    activity.startActivity(intent);

                }
                // 出外勤考勤结果修正
                else if ("8".equals(ptId) || "-24".equals(ptId) || "-25".equals(ptId)
                        || "-26".equals(ptId)) {
                    // Starting from PERMISSION_CUSTOMER means type 8, which no inner branch
                    // matches, still sends a PermissionType.
                    PermissionType pt = PermissionType.PERMISSION_CUSTOMER;
                    if ("-24".equals(ptId)) {
                        pt = PermissionType.PERMISSION_CUSTOMER;
                    } else if ("-25".equals(ptId)) {
                        pt = PermissionType.PERMISSION_SALES_CHANGE;
                    } else if ("-26".equals(ptId)) {
                        pt = PermissionType.PERMISSION_LEG_WRK;
                    }

                    Intent intent = new Intent(activity, CreateOutattendResultApplyActivity.class);
                    intent.putExtra("extra_workflow_task_id", tid);
                    intent.putExtra("extra_workflow_process_id", pid);
                    intent.putExtra("extra_create_or_edit_mode", ApplyMode.EDIT.name());
                    // The chosen enum goes into the intent under the key "data", separate from the
                    // two id extras.
                    intent.putExtra("data", pt);
                    activity.startActivity(intent);
                }
                else if ("-23".equals(ptId)) {
                	// Type -23 reuses the same correction screen with PERMISSION_WRK_REPORT and
                	// edit mode.
                	PermissionType pt = PermissionType.PERMISSION_WRK_REPORT;
                    Intent intent = new Intent(activity, CreateOutattendResultApplyActivity.class);
                    intent.putExtra("extra_workflow_task_id", tid);
                    intent.putExtra("extra_workflow_process_id", pid);
                    intent.putExtra("extra_create_or_edit_mode", ApplyMode.EDIT.name());
                    intent.putExtra("data", pt);
                    activity.startActivity(intent);
                }
                // 新版加班
                else if ("9".equals(ptId)) {
                    Intent intent = new Intent(activity, CreateNewOverTimeApplyActivity.class);
                    intent.putExtra("extra_workflow_task_id", tid);
                    intent.putExtra("extra_workflow_process_id", pid);
                    intent.putExtra("extra_create_or_edit_mode", ApplyMode.EDIT.name());
                    activity.startActivity(intent);
                }
                // 新版出差
                else if ("10".equals(ptId)) {
                    Intent intent = new Intent(activity, CreateNewTravelApplyActivity.class);
                    intent.putExtra("extra_workflow_task_id", tid);
                    intent.putExtra("extra_workflow_process_id", pid);
                    intent.putExtra("extra_create_or_edit_mode", ApplyMode.EDIT.name());
                    activity.startActivity(intent);
                }
                // 开启通知 开通权限 类型
                else if ("22".equals(ptId)) {
                    Intent intent = new Intent(activity, NewNotifyPrivilegeActivity.class);
                    intent.putExtra("extra_workflow_task_id", tid);
                    intent.putExtra("extra_workflow_process_id", pid);
                    intent.putExtra("data", PermissionType.PERMISSION_NOTIFY);
                    activity.startActivity(intent);
                }
                // 新版报销
                else if ("11".equals(ptId)) {
                    // Type 11 opens the expenses editor in edit mode.
                    Intent intent = new Intent(activity, CreateExpensesApplyActivity.class);
                    intent.putExtra("extra_workflow_task_id", tid);
                    intent.putExtra("extra_workflow_process_id", pid);
                    intent.putExtra("extra_create_or_edit_mode", ApplyMode.EDIT.name());
                    activity.startActivity(intent);
                }
                // 云盘权限开通
                else if ("-27".equals(ptId)) {
                    Intent intent = new Intent(activity, NewNotifyPrivilegeActivity.class);
                    intent.putExtra("extra_workflow_task_id", tid);
                    intent.putExtra("extra_workflow_process_id", pid);
                    intent.putExtra("data", PermissionType.PERMISSION_CLOUD_DISK);
                    activity.startActivity(intent);
                }
                // 新版Gowork
                else if ("12".equals(ptId)) {
                    // Type 12 opens the go-out editor in edit mode.
                    Intent intent = new Intent(activity, CreateGoOutApplyActivity.class);
                    intent.putExtra("extra_workflow_task_id", tid);
                    intent.putExtra("extra_workflow_process_id", pid);
                    intent.putExtra("extra_create_or_edit_mode", ApplyMode.EDIT.name());
                    activity.startActivity(intent);
                }
                // 其他
                else {
                    // A missing or unknown processTypeId, for example "15" or null, only writes a
                    // log line and opens nothing.
                    AppLogger.log("tag_view", "undefined processTypeId");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both result hooks give null, so the page is not called back after the editor opens.
     */
    @Override
    protected String toResult(Object result) {
        return null;
    }

    @Override
    protected String getCallbackId() {
        return null;
    }
}
