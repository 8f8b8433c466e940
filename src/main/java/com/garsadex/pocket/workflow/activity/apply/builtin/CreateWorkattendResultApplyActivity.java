/*
 * Reuses the department and position change form and its submission, and overrides only the screen
 * title.
 */
package com.garsadex.pocket.workflow.activity.apply.builtin;

import com.garsadex.natgas.R;

/**
 * 补签到申请（流程类型 7）：与修改部门岗位申请相同的表单界面和提交流程，只是标题不同。
 */
public class CreateWorkattendResultApplyActivity extends ApplyModifyDepartPosActivity {

    @Override
    protected int getTitleRes() {
        return R.string.workattend_result_apply;
    }
}
