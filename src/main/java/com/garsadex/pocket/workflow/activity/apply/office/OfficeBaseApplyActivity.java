/*
 * Drives a server-defined application form from loading through to submission. The loader GETs the
 * process view using the ids in loadParams. handleLoadResult parses the reply and stops if parsing
 * fails or success is false; otherwise it stores the reply as both processData and nextStepInfo
 * and passes the raw text to the subclass's onLoadResult. For both submit and approver choice,
 * prepare clears params and extraParams, lets the subclass refill them through buildSubmitParams,
 * collects images and packs everything into a WorkflowFormData. submit then sends this through
 * FileNetService, while chooseApprover hands it to the approver screen.
 */
package com.garsadex.pocket.workflow.activity.apply.office;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.notepad.activity.TransTypeJsonParser;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.filenet.model.FileInfo;
import com.garsadex.pocket.utils.filenet.service.FileNetService;
import com.garsadex.pocket.utils.json.JsonMapParser;
import com.garsadex.pocket.workflow.activity.apply.ApplyChooseApprovalerActivity;
import com.garsadex.pocket.workflow.base.BaseApplyActivity;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.entity.AttachmentEntity;
import com.garsadex.pocket.workflow.entity.request.WorkflowFormData;
import com.garsadex.pocket.workflow.http.MyHttpAsyncLoader;
import com.garsadex.pocket.workreport.wedgit.ImageGridView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * 按服务器表单（loadProcessView 的 view 字段）填写的申请界面的基类：标题栏（取消/完成）、
 * 加载流程视图、下一步审批人、收集提交参数并提交（startProcess）。
 * 子类在 setContentView 后调用 initLayout，在 onLoadResult 里绑定表单，在 buildSubmitParams 里填写参数。
 */
public abstract class OfficeBaseApplyActivity extends BaseApplyActivity {

    private static final String TAG = "OfficeBaseApplyActivity";

    /** 提交时的 status */
    protected int submitParams;
    /** 表单id（流程定义id） */
    protected String formId;
    /** 提交的表单描述 {"status":..,"formId":..} */
    protected String formJson;
    /** 跟着地址走的参数（processDefineId、processId、reqId、taskInstId） */
    protected Map<String, Object> params = new HashMap<String, Object>();
    /** 表单值与下一步信息 */
    protected Map<String, Object> extraParams = new HashMap<String, Object>();
    /** 请求id（进入界面的时间） */
    protected long processParams = System.currentTimeMillis();
    /** loadProcessView 返回的数据（含 isNeedAssignNext） */
    protected Map<String, Object> nextStepInfo;
    /** 下一步（所选步骤，含 taskID 与 assignUser） */
    protected Map<String, Object> assignInfo;
    /** 证明图片（表单绑定后才有） */
    protected ImageGridView imageGridView;
    /** 已有的附件 */
    protected List<AttachmentEntity> attachments = new ArrayList<AttachmentEntity>();
    protected Dialog alertDialog;
    /** 表单内容（加载成功后显示） */
    protected View contentView;
    protected ApplyTitle titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate has run; formId is workflowTypeId as text.
        formId = String.valueOf(workflowTypeId);
    }

    @Override
    protected void setupTitleBar() {
        titleBar = TitleBar.createTitleInContainer(this, R.id.title_container, R.string.apply_workflow, titleListener(),
                TextView.class, R.string.cancel, TitleBar.separatorMarker, TextView.class, R.string.finish);
        titleView = new ApplyTitle(titleBar);
        // Status 1 hides the finish item until a status of 0 is set.
        titleView.setStatus(1);
    }

    @Override
    protected void initViews() {
        contentView = findViewById(R.id.custom_form_layout);
        if (contentView != null) {
            // The form stays hidden after loading until a subclass shows it. If the layout has no
            // custom_form_layout, contentView stays null.
            contentView.setVisibility(View.GONE);
        }
    }

    /** 流程视图加载成功后（界面线程之外也可能调用）绑定表单 */
    public abstract void onLoadResult(Loader<String> loader, String data);

    /** 填写 params 与 extraParams，输入不完整时为 false */
    protected abstract boolean buildSubmitParams();

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        MyHttpAsyncLoader.LoaderBuilder builder = new MyHttpAsyncLoader.LoaderBuilder(this);
        builder.setUrl(WorkflowUrls.getProcessViewUrl());
        builder.addParam("processDefineId", loadParams.processDefineId);
        builder.addParam("processId", loadParams.processId);
        builder.addParam("isNeedExtInfo", Integer.valueOf(loadParams.needExtInfo));
        builder.setMethod(MyHttpAsyncLoader.LoaderHttpMethod.GET);
        return builder.build();
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String data) {
        handleLoadResult(loader, data);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleLoadResult(Loader<String> loader, String data) {
        dismissLoadingDialog();
        // The loading dialog is dismissed first, so it never outlives a failed or ignored load. If
        // the screen is finishing, the result is dropped.
        if (isFinishing()) {
            return;
        }
        Map<String, Object> response = null;
        // Empty data and unparsable JSON both leave response null and end in the generic
        // load_failed tip.
        if (!TextUtils.isEmpty(data)) {
            try {
                response = JsonMapParser.toMap(new JSONObject(data));
            } catch (JSONException e) {
                AppLogger.error(TAG, "handleLoadResult " + e);
            }
        }
        if (response == null) {
            showErrorTip(R.string.load_failed);
            return;
        }
        if (!getBooleanValue(response, "success")) {
            showErrorTip(getStringValue(response, "msg"));
            return;
        }
        processData = response;
        // The same map serves as processData, which findAssignInfo searches, and as nextStepInfo.
        nextStepInfo = response;
        Long skip = getLongValue(response, "allowSkip");
        // allowSkip keeps its earlier value when the reply has no allowSkip entry.
        if (skip != null) {
            allowSkip = skip.intValue();
        }
        // Reached only after a successful parse with success true, and passes the raw text rather
        // than the parsed map.
        onLoadResult(loader, data);
    }

    /** processData 里 taskID 为 nextTaskId 的步骤 */
    protected Map<String, Object> findAssignInfo(String nextTaskId) {
        return findStepByTaskId(nextTaskId);
    }

    /** 选定下一步 */
    protected void handleStep(Map<String, Object> step) {
        assignInfo = step;
    }

    private boolean prepare(WorkflowFormData formData, LinkedHashSet<FileInfo> uploads) {
        // Clearing first makes each attempt start empty, so a value set on an earlier try is not
        // sent again unless buildSubmitParams sets it anew.
        params.clear();
        extraParams.clear();
        // If buildSubmitParams returns false, preparation ends here, before any image is collected
        // or formData is filled.
        if (!buildSubmitParams()) {
            return false;
        }
        ArrayList<TransTypeJsonParser.TransTypePicture> pictures = new ArrayList<TransTypeJsonParser.TransTypePicture>();
        // collectImages fills uploads and pictures from imageGridView, which is set only once a
        // form is bound.
        collectImages(imageGridView, uploads, pictures);
        formData.formValues = params;
        formData.extraValues = extraParams;
        formData.status = submitParams;
        formData.pictures = pictures;
        return true;
    }

    @Override
    public void submit() {
        LinkedHashSet<FileInfo> uploads = new LinkedHashSet<FileInfo>();
        WorkflowFormData formData = new WorkflowFormData();
        if (!prepare(formData, uploads)) {
            return;
        }
        // Input is checked before the network, so an incomplete form stops submission before any
        // connectivity check.
        if (!NetChangeReciver.isNetworkAvailable()) {
            showToastRes(R.string.workflow_network_failed_msg);
            return;
        }
        // The submit status is registered before the upload starts, and the loading dialog covers
        // the upload.
        registerApplyStatus(submitParams);
        showLoading(R.string.commiting);
        FileNetService.getInstance().upload(uploads, formData);
    }

    @Override
    public void chooseApprover() {
        LinkedHashSet<FileInfo> uploads = new LinkedHashSet<FileInfo>();
        WorkflowFormData formData = new WorkflowFormData();
        if (!prepare(formData, uploads)) {
            return;
        }
        Intent intent = new Intent(this, ApplyChooseApprovalerActivity.class);
        intent.putExtra("extra_title", getString(R.string.select_approval_person));
        // The tip bar shows the taskName of the step chosen through handleStep.
        intent.putExtra("extra_tipBar_text", getStringValue(assignInfo, "taskName"));
        intent.putExtra("extra_submit_params_data", formData);
        // Nothing is uploaded here; the upload set and form data go to the approver screen along
        // with the chosen step.
        intent.putExtra("extra_submit_params_uploadInfo", uploads);
        startActivity(intent);
    }

    /** 申请界面的标题：状态 0 为已加载（显示完成键），其他为加载中 */
    public static class ApplyTitle {
        private final TitleBar titleBar;

        public ApplyTitle(TitleBar titleBar) {
            this.titleBar = titleBar;
        }

        public void setStatus(int status) {
            if (titleBar == null) {
                return;
            }
            // Only status 0 shows the first right item, the finish button; any other value hides
            // it.
            if (status == 0) {
                titleBar.showRightItem(0);
            } else {
                titleBar.hideRightItem(0);
            }
        }

        public void setTitleText(String title) {
            // An empty title is ignored, so the current title stays.
            if (titleBar != null && !TextUtils.isEmpty(title)) {
                titleBar.setCenterTitle(title);
            }
        }
    }
}
