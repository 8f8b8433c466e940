package com.garsadex.pocket.workflow.activity.apply.office;

import com.garsadex.pocket.workflow.custom.CustomWorkflowApplyActivity;

/**
 * 印章使用申请（新建与编辑）：表单按服务器返回的流程视图（view 字段）显示和提交，与自定义流程相同。
 */
public class CreateUseSealApplyActivity extends CustomWorkflowApplyActivity {
}
