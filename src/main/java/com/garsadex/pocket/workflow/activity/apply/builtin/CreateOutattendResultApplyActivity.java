package com.garsadex.pocket.workflow.activity.apply.builtin;

/**
 * 外勤结果查看权限的申请：与提权申请相同的界面和流程，申请的权限类型由 Intent 的 "data"
 * （LegWorkPermission.PermissionType）给出。
 */
public class CreateOutattendResultApplyActivity extends NewNotifyPrivilegeActivity {
}
