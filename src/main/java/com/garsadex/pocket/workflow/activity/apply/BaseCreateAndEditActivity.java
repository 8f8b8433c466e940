/*
 * Shared base for the create and edit screens of a general application. onCreate inflates the
 * layout, binds the title, description, step, reason and photo views, and wires two taps: the
 * see-all link goes to onClickQueryAllDescTv, and the load-failure tip goes to reload. Subclasses
 * load the process view, place it in processData and call updateViews. updateViews shows the
 * remark and shows the photo grid only when the view list has a photofield item.
 * handleSelectedStep keeps the chosen start step in actExt and shows its taskName.
 */
package com.garsadex.pocket.workflow.activity.apply;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.workflow.base.BaseApplyActivity;
import com.garsadex.pocket.workreport.wedgit.ImageGridView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通用申请（流程类型 0）新建和编辑界面的基类：标题栏（取消/完成）、流程说明、审批步骤、申请事由和
 * 证明图片。子类加载流程视图（loader 0），结果放在 processData 后调用 updateViews。
 */
public abstract class BaseCreateAndEditActivity extends BaseApplyActivity {

    /** 申请事由 */
    protected EditText reasonEdit;
    /** 所选审批步骤的名称 */
    protected TextView stepFieldView;
    /** 审批步骤一栏（点击选步骤） */
    protected View stepClickView;
    /** 加载失败的提示 */
    protected View overTimePayFieldView;
    /** 表单内容（加载成功后显示） */
    protected View addOverTimeTv;
    /** 证明图片 */
    protected ImageGridView photoField;
    /** 说明文字 */
    protected TextView descView;
    /** 所选的开始步骤 */
    protected Map<String, Object> actExt;
    /** 提交时跟着地址走的参数 */
    protected Map<String, Object> baseParams = new HashMap<String, Object>();
    /** 提交的表单值 */
    protected Map<String, Object> formValues = new HashMap<String, Object>();
    /** 请求id（进入界面的时间） */
    protected long processParams = System.currentTimeMillis();
    /** 为 true 时不用流程数据填写表单 */
    protected boolean LoadingIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_create_edit_apply);
        setupTitleBar();
        // 新建与编辑都以 status 1000 提交（fillSubmitParams）
        registerApplyStatus(1000);

        reasonEdit = (EditText) findViewById(R.id.et_workflow_reason);
        stepFieldView = (TextView) findViewById(R.id.tv_approval_step);
        stepClickView = findViewById(R.id.ll_approval_step);
        overTimePayFieldView = findViewById(R.id.empty_bg_tip);
        addOverTimeTv = findViewById(R.id.sv_workflow_content);
        photoField = (ImageGridView) findViewById(R.id.igv_workflow_photo);
        descLayout = (LinearLayout) findViewById(R.id.ll_workflow_desc);
        descView = (TextView) findViewById(R.id.tv_workflow_desc);
        findViewById(R.id.tv_workflow_desc_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickQueryAllDescTv(v);
            }
        });
        overTimePayFieldView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tip hides itself before reload starts, so it is not left on screen while the
                // new load runs.
                overTimePayFieldView.setVisibility(View.GONE);
                reload();
            }
        });
    }

    /** 日志标签 */
    public String getPageTag() {
        // Uses the runtime class, so each subclass logs under its own simple name rather than this
        // base class name.
        return getClass().getSimpleName();
    }

    /** 点“查看全部说明” */
    public void onClickQueryAllDescTv(View view) {
    }

    /** 加载结束：收起加载提示（表单内容由 showContent 显示） */
    protected void hideContent() {
        dismissLoadingDialog();
    }

    /** 按 processData 显示说明，没有图片字段时隐藏图片栏 */
    protected void updateViews() {
        // A missing or empty remark hides the whole description block rather than showing a blank
        // one.
        String remark = getStringValue(processData, "remark");
        if (TextUtils.isEmpty(remark)) {
            descLayout.setVisibility(View.GONE);
        } else {
            descView.setText(remark);
            descLayout.setVisibility(View.VISIBLE);
        }
        // hasPhoto becomes true if any view item has xtype photofield. Further matches change
        // nothing.
        boolean hasPhoto = false;
        // A missing view list leaves hasPhoto false, so the photo grid is hidden.
        List<Map<String, Object>> views = getListValue(processData, "view");
        if (views != null) {
            for (Map<String, Object> item : views) {
                if ("photofield".equals(getStringValue(item, "xtype"))) {
                    hasPhoto = true;
                }
            }
        }
        photoField.setVisibility(hasPhoto ? View.VISIBLE : View.GONE);
    }

    /** 选定开始步骤 */
    protected void handleSelectedStep(Map<String, Object> step) {
        // The whole step map is kept in actExt, while only its taskName is shown.
        actExt = step;
        stepFieldView.setText(getStringValue(step, "taskName"));
    }
}
