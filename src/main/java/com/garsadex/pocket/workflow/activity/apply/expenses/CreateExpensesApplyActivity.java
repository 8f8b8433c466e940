/*
 * Drives an expense application form in a workflow: it requests a process definition over HTTP
 * through a loader, shows the process name, description and default approval step, and reveals the
 * reason, amount and proof-image fields. handleLoadResult stores the response in processData, and
 * the other methods read it later to pick steps, prefill values and check input.
 * validateAndCollectParams must run before a submission is built, because it fills processParams,
 * submitVariables and startStep, which fillSubmitParams and submit then hand on. A successful
 * check then either opens the approver chooser with the packed form or uploads the images and form
 * through FileNetService.
 */
package com.garsadex.pocket.workflow.activity.apply.expenses;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.garsadex.natgas.R;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.notepad.activity.TransTypeJsonParser;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.json.JsonMapParser;
import com.garsadex.pocket.utils.filenet.model.FileInfo;
import com.garsadex.pocket.utils.filenet.service.FileNetService;
import com.garsadex.pocket.workflow.activity.apply.ApplyChooseApprovalerActivity;
import com.garsadex.pocket.workflow.activity.apply.WorkflowApplyShowDescActivity;
import com.garsadex.pocket.workflow.activity.apply.WorkflowApplyStepListActivity;
import com.garsadex.pocket.workflow.base.BaseApplyActivity;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.common.helper.JsonArrayHelper;
import com.garsadex.pocket.workflow.entity.request.WorkflowFormData;
import com.garsadex.pocket.workflow.http.MyHttpAsyncLoader;
import com.garsadex.pocket.workflow.widget.EditFieldView;
import com.garsadex.pocket.workflow.widget.TextFieldView;
import com.garsadex.pocket.workreport.wedgit.ImageGridView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建报销的申请页面
 */
public class CreateExpensesApplyActivity extends BaseApplyActivity {
    /**
     * Log tag passed to AppLogger in the step and assign-user messages below.
     */
    private static final String TAG = CreateExpensesApplyActivity.class.getSimpleName();
    //描述文字
    protected TextView descText;
    // 描述区的后面部分
    protected LinearLayout descLayout;
    //审批步骤
    protected TextFieldView approvalStepField;
    //申请原因
    protected EditText reasonEdit;
    //总金额
    protected EditFieldView amountField;
    //证明图片
    protected ImageGridView proveImageGrid;
    //整个页面的容器
    protected RelativeLayout mainLayout;
    //空内容提示
    protected TextView emptyTipView;

    /**
     * Matched against the "id" of each entry in the process "view" list to find the amount item,
     * and also used as the saved-state key for the amount text.
     */
    private static final String AMOUNT = "amount";//总金额
    /**
     * Matched against view entry ids to find the reason item, and used as the saved-state key for
     * the reason text.
     */
    private static final String REASON = "reason";//审批原因

    //流程是否加载失败
    protected boolean loadFailed = false;
    /**
     * Set once when the activity object is built and sent as "reqId" on every validation, so
     * repeated submissions from one instance carry the same value.
     */
    protected long requestTime = System.currentTimeMillis();
    /**
     * Form values sent as WorkflowFormData.formValues; filled only in validateAndCollectParams and
     * never cleared in this class, so entries from an earlier attempt remain.
     */
    protected Map<String, Object> processParams = new HashMap<String, Object>();
    /**
     * Extra values sent as WorkflowFormData.extraValues, keyed by fixed names and by the
     * server-supplied itemIds of the view entries; like processParams it is never cleared here.
     */
    protected Map<String, Object> submitVariables = new HashMap<String, Object>();
    /**
     * Kept so onDestroy can dismiss the cancel confirmation if it is still showing.
     */
    protected MoaAlertDialog cancelDialog;
    //当前选中的开始步骤
    protected Map<String, Object> startStep;

    @Override
    public void onLoadFinished(Loader<String> loader, String data) {
        // Every finished load goes through handleLoadResult.
        handleLoadResult(loader, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_expenses_apply);
        super.initLayout();
        // The same status value is written into WorkflowFormData.status when the form is packed
        // for submission.
        registerApplyStatus(-40000);
        // After 300 ms the keyboard is hidden and the reason field loses focus, and 100 ms later
        // the approval step takes focus, so the form does not open with the reason editor focused.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideKeyboard(reasonEdit.getWindowToken());
                reasonEdit.clearFocus();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        approvalStepField.requestFocus();
                    }
                }, 100);
            }
        }, 300);
    }

    /**
     * Normalizes the amount text by parsing it with a DecimalFormat in BigDecimal mode under the
     * default locale and writing back BigDecimal.toString(). For example, with a comma grouping
     * separator "1,234.50" becomes "1234.50" and "007.5" becomes "7.5". Parsing stops at the first
     * character it cannot use, so "12.3x" becomes "12.3". Empty text is left alone, and a parse
     * error is only printed, so the field keeps its text.
     */
    private void formatAmount() {
        DecimalFormat df = new DecimalFormat();
        df.setParseBigDecimal(true);
        String amount = amountField.getTextItemValue().toString().trim();
        try {
            if (!TextUtils.isEmpty(amount)) {
                BigDecimal fmAmount = (BigDecimal) df.parse(amount);
                String fmAmountText = fmAmount.toString();
                amountField.setTextItemValue(fmAmountText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setupTitleBar() {
        // Both title buttons normalize the amount first, so the following handlers read the
        // formatted value.
        titleBar = TitleBar.createTitleWithListener(this, R.string.apply_workflow, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.view_title_left:
                        formatAmount();
                        onClickTitleLeftTv(v);
                        break;
                    case R.id.view_title_right:
                        formatAmount();
                        onClickTitleRightTv(v);
                }

            }
        }, TextView.class, R.string.cancel, TitleBar.separatorMarker, TextView.class, R.string.next_step);
        // The right button stays hidden until onFormDataLoaded shows it after a successful load.
        titleBar.hideRightItem(0);
    }


    @Override
    protected void showProcessDetail(JsonArray jaDetail, String processNo) {
        // detailArray is also what onBackPressed checks: a non-empty array means the activity
        // shows an existing process and can close directly.
        detailArray = jaDetail;
        // With a non-empty detail array the page switches to display mode: the step, description
        // and empty-tip views are hidden, the title becomes the process number, and the left
        // button reads "close".
        if (jaDetail != null && jaDetail.size() > 0) {
            //流程获取成功
            if (approvalStepField != null) {
                approvalStepField.setVisibility(View.GONE);
            }
            if (descLayout != null) {
                descLayout.setVisibility(View.GONE);
            }
            if (emptyTipView != null) {
                emptyTipView.setVisibility(View.GONE);
            }
            //设置标题为流程审批码
            if (titleBar != null && !TextUtils.isEmpty(processNo)) {
                titleBar.setCenterLabel(processNo);
            }
            if (titleBar != null) {
                // 设置标题左侧显示"关闭"
                ((TextView) titleBar.getLeftView(0)).setText(R.string.close);
            }
            // Only a JsonSyntaxException from the Gson conversion is caught; any other failure
            // propagates.
            try {
                final ArrayList<Map<String, Object>> viewList = gson.fromJson(jaDetail, new TypeToken<ArrayList<Map<String, Object>>>() {
                }.getType());
                if (viewList != null && viewList.size() > 0) {
                    int vSize = viewList.size();
                    for (int i = 0; i < vSize; i++) {
                        Map<String, Object> vItem = viewList.get(i);
                        if (AMOUNT.equals(vItem.get("id"))) {
                        }
                    }
                }
                // The reason editor is forced visible in display mode, whatever the process
                // configuration says.
                if (reasonEdit.getVisibility() == View.GONE) {
                    reasonEdit.setVisibility(View.VISIBLE);
                }
                // Two chained 200 ms delays first clear focus from the reason editor and reveal
                // the main layout, then move focus to the content container if the layout has one.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reasonEdit.clearFocus();
                        if (mainLayout != null) {
                            mainLayout.setVisibility(View.VISIBLE);
                        }
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (findViewById(R.id.ll_content_layout) != null) {
                                    findViewById(R.id.ll_content_layout).requestFocus();
                                }
                            }
                        }, 200);
                    }
                }, 200);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initViews() {
        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        // The whole form stays hidden until a load succeeds (onFormDataLoaded) or a detail is
        // shown.
        mainLayout.setVisibility(View.GONE);
        // 申请原因
        reasonEdit = (EditText) findViewById(R.id.et_workflow_reason);
        // 下一审批步骤
        approvalStepField = (TextFieldView) findViewById(R.id.tv_approval_step);
        // Initial listener; setupApprovalStep later replaces it with one that also formats the
        // amount, or removes it when only one step is possible.
        approvalStepField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStartActivity(v);
            }
        });
        descText = (TextView) findViewById(R.id.tv_workflow_desc);
        descLayout = (LinearLayout) findViewById(R.id.ll_workflow_desc);
        descText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickQueryAllDescTv(v);
            }
        });

        emptyTipView = (TextView) findViewById(R.id.empty_bg_tip);
        emptyTipView.setVisibility(View.GONE);

        proveImageGrid = (ImageGridView) findViewById(R.id.pfi_prove_image);
        amountField = (EditFieldView) findViewById(R.id.efv_amount);
        // Filters run in array order: the 14-character length limit is applied before
        // DecimalInputFilter.
        amountField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14),new DecimalInputFilter()});
        // focusListener is a field initializer, so it is already set when initViews runs even
        // though it is declared further down.
        amountField.setOnFocusChangeListener(focusListener);
        amountField.setFieldValueInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    @Override
    protected boolean validateInput() {
        return false;
    }

    /**
     * Formats the amount each time the amount field loses focus, so typed text is normalized
     * before other actions read it.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                formatAmount();
            }
        }
    };

    @Override
    protected void fillParams() {

    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        // Builds a GET request to the process view URL, passing the define id, process id and
        // extra-info flag from loadParams.
        MyHttpAsyncLoader.LoaderBuilder builder = new MyHttpAsyncLoader.LoaderBuilder(this);
        builder.setUrl(WorkflowUrls.getProcessViewUrl());
        builder.addParam("processDefineId", loadParams.processDefineId);
        builder.addParam("processId", loadParams.processId);
        builder.addParam("isNeedExtInfo", loadParams.needExtInfo);
        builder.setMethod(MyHttpAsyncLoader.LoaderHttpMethod.GET);
        return builder.build();
    }

    @Override
    public void handleLoadResult(Loader<String> loader, String data) {
        // Empty or null data counts as a failed load: the empty tip is shown, and loadFailed lets
        // the next touch trigger a reload.
        if (TextUtils.isEmpty(data)) {
            loadFailed = true;
            emptyTipView.setVisibility(View.VISIBLE);
            dismissLoadingDialog();
        } else {
            try {
                // The response must be a JSON object; a "success" key that is absent leaves
                // success false and takes the error branch.
                Map<String, Object> map = JsonMapParser.toMap(new JSONObject(data));
                if (map != null) {
                    boolean success = false;
                    if (map.containsKey("success")) {
                        success = getBooleanValue(map, "success");
                    }
                    if (success) {
                        processData = map;
                        //1. show title
                        String processName = getStringValue(processData, "processName");
                        titleBar.setCenterLabel(processName);
                        //2. show description
                        showProcessInfo();
                        try {
                            // A value that is missing or not an Integer throws here, the exception
                            // is only printed, and allowSkip keeps its previous value.
                            allowSkip = (Integer) map.get("allowSkip");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        //3. deal with actExts
                        setupApprovalStep(getListValue(processData, "actExts"));
                        //4. show app view
                        List<Map<String, Object>> viewList = getListValue(processData, "view");
                        // 4.1 根据配置显示申请原因
                        updateReasonVisibility(viewList);
                        // 通知子类完成数据的显示
                        onFormDataLoaded(loader, data);
                        dismissLoadingDialog();
                        loadFailed = false;
                        emptyTipView.setVisibility(View.GONE);
                    } else {
                        String errorMsg = (String) map.get("msg");
                        showErrorTip(errorMsg);
                        dismissLoadingDialog();
                        loadFailed = true;
                        emptyTipView.setVisibility(View.VISIBLE);
                    }
                } else {
                    dismissLoadingDialog();
                    loadFailed = true;
                    emptyTipView.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showToastRes(R.string.load_failed);
                dismissLoadingDialog();
                loadFailed = true;
                emptyTipView.setVisibility(View.VISIBLE);
            }
            // Runs for every non-empty response, whether it succeeded or not: focus returns to the
            // approval step after 500 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    approvalStepField.requestFocus();
                }
            }, 500);
            // Destroying loader 0 means a later init with that id starts a new request instead of
            // redelivering this result; the empty-data path above skips this.
            getSupportLoaderManager().destroyLoader(0);
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {

    }

    /**
     * 表单数据加载完成
     */
    public void onFormDataLoaded(Loader<String> loader, String data) {
        // 初始化表单数据
        if (applyMode != ApplyMode.CREATE) {
            // Prefilling from the stored "data" node happens only when not creating a new
            // application.
            fillFormValues();
        }
        mainLayout.setVisibility(View.VISIBLE);
        // Showing the right button here means the next/finish action is only reachable after a
        // successful load.
        titleBar.showRightItem(0);
    }

    /**
     * 根据当前流程的配置更新审批原因是否展现
     */
    protected void updateReasonVisibility(List<Map<String, Object>> viewList) {
        // Can only turn the reason editor visible, never hide it; it shows when any non-null view
        // entry has the id "reason".
        if (viewList != null) {
            for (Map<String, Object> item : viewList) {
                if (item != null && REASON.equals(getStringValue(item, "id")) && reasonEdit.getVisibility() == View.GONE) {
                    // 取消审批原因的隐藏
                    reasonEdit.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * 配置审批步骤
     */
    protected void setupApprovalStep(List<Map<String, Object>> actExts) {
        // The first step is always applied as the default. The picker is enabled only with more
        // than one step and a non-zero allowSkip. For example, three steps with allowSkip 1 show
        // an arrow and open the list, while a single step shows no arrow and ignores clicks.
        if (actExts != null) {
            final int stepSize = actExts.size();
            if (stepSize > 0) {
                // 初始化开始步骤
                initStartStep(actExts.get(0));
                if (stepSize > 1 && allowSkip != 0) {
                    // 显示审批步骤选择界面
                    approvalStepField.setValueDrawables(0, 0, R.drawable.contents_arrow, 0);
                    approvalStepField.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            formatAmount();
                            selectStartActivity(v);
                        }
                    });
                } else {
                    // 不允许选择审批流程
                    approvalStepField.setValueDrawables(0, 0, 0, 0);
                    approvalStepField.setOnClickListener(null);
                }
            }
        }
    }

    /**
     * 选择审批流程
     *
     * @param v
     */
    public void selectStartActivity(View v) {
        // The step list opens only when the loaded response reported success; request code 1
        // brings the chosen step back through onActivityResult.
        boolean success = getBooleanValue(processData, "success");
        if (success) {
            Intent intent = new Intent(this, WorkflowApplyStepListActivity.class);
            intent.putExtra("extra_workflow_step_list", getListValue(processData, "actExts"));
            startActivityForResult(intent, 1);
            overridePendingTransition(R.anim.activity_open_down_up, R.anim.alpha_no_changed);
        }
    }

    /**
     * 初始化开始步骤
     *
     * @param step
     */
    protected void initStartStep(Map<String, Object> step) {
        // A non-null step sets the step label and the right button. If the step's assignUser map
        // has a non-empty "value", the button reads "finish" and is tagged 1111; otherwise it
        // reads "next step" and is tagged 2222. The step then becomes startStep.
        if (step != null) {
            //设置默认的下一步骤的名字
            approvalStepField.setTextItemValue(getStringValue(step, "taskName"));
            Map<String, Object> assignUser = getMapValue(step, "assignUser");
            AppLogger.log(TAG, "initStartActivity: assignUser = " + assignUser);
            if (assignUser != null && !TextUtils.isEmpty(getStringValue(assignUser, "value"))) {
                titleBar.setRightTextResource(0, R.string.finish);
                ((TextView) titleBar.getRightItem(0)).setTag(1111);
            } else {
                titleBar.setRightTextResource(0, R.string.next_step);
                ((TextView) titleBar.getRightItem(0)).setTag(2222);
            }
            startStep = step;
        }
    }

    /**
     * 填充表单值
     */
    private void fillFormValues() {
        // Each view entry's "id" maps a field to the "itemId" under which its value is stored in
        // the response's "data" node; the three lookups below read reason, photo list and amount
        // by those itemIds.
        String reason_viewId = null;
        String photo_viewId = null;
        String amount_viewId = null;
        if (!readOnly) {
            //非内容只读
            List<Map<String, Object>> viewList = getListValue(processData, "view");
            if (viewList != null && viewList.size() > 0) {
                int vSize = viewList.size();
                for (int v = 0; v < vSize; v++) {
                    Map<String, Object> vItem = viewList.get(v);
                    if (REASON.equals(vItem.get("id"))) {
                        reason_viewId = getStringValue(vItem, "itemId");
                    }
                    if ("photo".equals(vItem.get("id"))) {
                        photo_viewId = getStringValue(vItem, "itemId");
                    }
                    if (AMOUNT.equals(vItem.get("id"))) {
                        amount_viewId = getStringValue(vItem, "itemId");
                    }
                }
            }
            // 根据 itemId从 data节点下取值
            Map<String, Object> dataMap = getMapValue(processData, "data");
            //申请原因
            reasonEdit.setText(getStringValue(dataMap, reason_viewId));
            //图片数据源 字符串数组
            List<String> photoViews = getStringListValue(dataMap, photo_viewId);
            //填写图片
            showImages(photoViews, proveImageGrid);
            //填写总金额
            String amount = getStringValue(dataMap, amount_viewId);
            // An empty stored amount leaves the field's current text unchanged.
            if (!TextUtils.isEmpty(amount)) {
                amountField.setTextItemValue(amount);
            }

        }
    }

    @Override
    public void onClickTitleLeftTv(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // In display mode (non-empty detail array) back closes directly; otherwise the user may be
        // asked to confirm discarding input.
        if (detailArray != null && detailArray.size() > 0) {
            finish();
        } else {
            confirmCancelApply();
        }
    }

    /**
     * 弹出提示对话框确认取消申请
     */
    private void confirmCancelApply() {
        // In create mode, the activity closes silently when the reason, amount and image grid are
        // all empty; any input triggers a yes/no dialog. Other modes close without asking.
        if (applyMode == ApplyMode.CREATE) {
            String amount = amountField.getTextItemValue().toString().trim();
            if (TextUtils.isEmpty(reasonEdit.getText().toString().trim()) && proveImageGrid.getImageCount() <= 0 && TextUtils.isEmpty(amount)) {
                finish();
            } else {
                final MoaAlertDialog.Builder builder = new MoaAlertDialog.Builder(this);
                builder.setMessage(getString(R.string.cancel_apply));
                builder.setPositiveText(getString(R.string.yes));
                builder.setNegativeText(getString(R.string.no));
                builder.setPositiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        builder.dismiss();
                    }
                });
                builder.setNegativeListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builder.dismiss();
                    }
                });
                // The created dialog is stored for onDestroy, while showing goes through the
                // builder.
                cancelDialog = builder.create();
                builder.show();
            }
        } else {
            finish();
        }
    }

    @Override
    public void chooseApprover() {
        // Validation fills the parameter maps first; the packed form, image upload set and the
        // current step name then go to the approver chooser, which continues from there.
        if (validateAndCollectParams()) {
            LinkedHashSet<FileInfo> uploadInfo = new LinkedHashSet<FileInfo>();
            WorkflowFormData data = new WorkflowFormData();
            fillSubmitParams(data, uploadInfo);
            // 启动选择审批人页面
            Intent intent = new Intent(this, ApplyChooseApprovalerActivity.class);
            intent.putExtra("extra_title", getString(R.string.select_approval_person));
            intent.putExtra("extra_tipBar_text", approvalStepField.getTextItemValue().toString().trim());
            intent.putExtra("extra_submit_params_data", data);
            intent.putExtra("extra_submit_params_uploadInfo", uploadInfo);
            startActivity(intent);
        }
    }

    @Override
    public void submit() {
        // The network is checked only after validation, so the parameter maps are already filled
        // even when the upload is not started.
        if (validateAndCollectParams()) {
            if (!NetChangeReciver.isNetworkAvailable()) {
                showToastRes(R.string.workflow_network_failed_msg);
            } else {
                showLoading(R.string.commiting);
                final LinkedHashSet<FileInfo> uploadInfo = new LinkedHashSet<FileInfo>();
                ArrayList<TransTypeJsonParser.TransTypePicture> keys = new ArrayList<TransTypeJsonParser.TransTypePicture>();
                // collectImages fills uploadInfo with the files to send and keys with picture
                // entries, and both go to FileNetService together with the form.
                collectImages(proveImageGrid, uploadInfo, keys);
                final WorkflowFormData data = new WorkflowFormData();
                data.formValues = processParams;
                data.extraValues = submitVariables;
                data.status = -40000;
                data.pictures = keys;
                FileNetService.getInstance().upload(uploadInfo, data);
            }
        }
    }

    /**
     * 验证输入合法性
     *
     * @return 合法性检查结果
     */
    private boolean validateAndCollectParams() {
        // Collects request parameters and checks each configured field. The ids are added only
        // when the launching intent carried the matching extras. Any check that fails returns
        // false after a toast, but values put into the maps before that point stay there.
        if (getIntent().hasExtra("extra_workflow_type_id")) {
            processParams.put("processDefineId", processDefineId);
        }
        if (getIntent().hasExtra("extra_workflow_process_id")) {
            processParams.put("processId", processId);
        }
        processParams.put("reqId", requestTime);
        if (!TextUtils.isEmpty(taskInstId)) {
            processParams.put("taskInstId", taskInstId);
        }
        if (processData != null) {
            // When the response has "isNeedAssignNext", its nextTaskID and the current start
            // step's assignUser and taskID go into submitVariables; if no step was chosen yet, the
            // step is looked up by that nextTaskID.
            Map<String, Object> isNeedAssignNext = getMapValue(processData, "isNeedAssignNext");
            if (isNeedAssignNext != null) {
                String nextTask = getStringValue(isNeedAssignNext, "nextTaskID");
                if (startStep == null) {
                    startStep = findStepByTaskId(nextTask);
                }
                submitVariables.put("nextTaskID", getStringValue(isNeedAssignNext, "nextTaskID"));
                Map<String, Object> assignUser = getMapValue(startStep, "assignUser");
                submitVariables.put("assignUserID", assignUser);
                AppLogger.log(TAG, "assignUserId is " + assignUser);
                submitVariables.put("assignTaskID", getStringValue(startStep, "taskID"));
                String reason = reasonEdit.getText().toString().trim();
                submitVariables.put("reason", reason);
            }
        }
        ArrayList<Map<String, Object>> viewList = getListValue(processData, "view");
        if (viewList != null) {
            int vSize = viewList.size();
            for (int v = 0; v < vSize; v++) {
                Map<String, Object> vItem = viewList.get(v);
                // The reason is required whenever a reason entry is configured; unlike the photo
                // entry, no allowBlank flag is read for it.
                if (REASON.equals(vItem.get("id"))) {
                    String reason = reasonEdit.getText().toString().trim();
                    //原因
                    if (TextUtils.isEmpty(reason)) {
                        showToastRes(R.string.please_input_apply_reason);
                        return false;
                    }
                    String itemId = getStringValue(vItem, "itemId");
                    if (!TextUtils.isEmpty(itemId)) {
                        submitVariables.put(itemId, reason);
                    }
                } else if ("photo".equals(vItem.get("id"))) {
                    // 判断是否是必填项
                    boolean allowBlank = getBooleanValue(vItem, "allowBlank");
                    int count = proveImageGrid.getImageCount();
                    if (!allowBlank && count <= 0) {
                        showToastRes(R.string.prove_not_allow_empty);
                        return false;
                    }
                    String photo_viewId = getStringValue(vItem, "itemId");
                    if (!TextUtils.isEmpty(photo_viewId)) {
                        submitVariables.put(photo_viewId, proveImageGrid.getImageHashKeyList());
                    }
                } else if (AMOUNT.equals(vItem.get("id"))) {
                    Map<String, Object> attrs = getMapValue(vItem, "atts");
                    // The limit comes from atts.max, read as a long or parsed from a string. If it
                    // is missing, unparsable or negative, there is no limit. For example, with max
                    // "5000", "5000.01" fails the limit check and "5000" passes.
                    Long maxLimit = getLongValue(attrs, "max");
                    if (maxLimit == null) {
                        String maxLimitStr = getStringValue(attrs, "max");
                        try {
                            maxLimit = Long.parseLong(maxLimitStr);
                        } catch (Exception e) {
                        }
                    }
                    if (maxLimit == null || maxLimit < 0) {
                        maxLimit = Long.MAX_VALUE;
                    }
                    String amount = amountField.getTextItemValue().toString().trim();
                    // A parse failure only prints the error and leaves amountDigit at 0 for the
                    // limit comparison.
                    double amountDigit = 0d;
                    try {
                        amountDigit = Double.parseDouble(amount);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    if (TextUtils.isEmpty(amount)) {
                        showToastRes(R.string.input_apply_amount);
                        return false;
                    } else if (amount.matches("(0*)(\\.0{0,2})?")) {
                        showToastRes(R.string.input_positive_num_tip);
                        return false;
                    } else if (amountDigit > maxLimit) {
                        showErrorTip(getString(R.string.apply_amount_more_than_limit, maxLimit));
                        return false;
                    }
                    String amount_viewId = getStringValue(vItem, "itemId");
                    if (!TextUtils.isEmpty(amount_viewId)) {
                        submitVariables.put(amount_viewId, amount);
                    }
                }
            }
        }
        return true;
    }

    /**
     * 填入提交的参数
     *
     * @param data       表单
     * @param uploadInfo 上传文件信息
     */
    private void fillSubmitParams(WorkflowFormData data, HashSet<FileInfo> uploadInfo) {
        // Packs the same form as submit does, collecting proof images into uploadInfo and a new
        // picture list, and reusing the maps that validateAndCollectParams filled.
        if (data != null || uploadInfo != null) {
            ArrayList<TransTypeJsonParser.TransTypePicture> pictures = new ArrayList<TransTypeJsonParser.TransTypePicture>();
            collectImages(proveImageGrid, uploadInfo, pictures);
            data.formValues = processParams;
            data.extraValues = submitVariables;
            data.status = -40000;
            data.pictures = pictures;
        }
    }

    public void onClickQueryAllDescTv(View view) {
        // The amount is normalized before leaving the page; the full "remark" text is shown in a
        // separate activity.
        formatAmount();
        Intent intent = new Intent(this, WorkflowApplyShowDescActivity.class);
        intent.putExtra("extra_workflow_desc", getStringValue(processData, "remark"));
        startActivity(intent);
        AndroidUtils.applyEnterAnimation(this);
    }

    /**
     * 显示流程说明和描述
     */
    protected void showProcessInfo() {
        // 1. 配置基本信息可见
        if (processData != null) {
            String processName = getStringValue(processData, "processName");
            // The description view always shows a fixed prompt; the remark itself only decides
            // whether the description row is shown.
            descText.setText(getString(R.string.apply_desc2));
            //2. 配置描述
            String bsDesc = getStringValue(processData, "remark");
            if (TextUtils.isEmpty(bsDesc)) {
                descText.setVisibility(View.GONE);
            } else {
                descText.setVisibility(View.VISIBLE);
            }
            // With an empty remark both the row and its text are hidden; otherwise both are shown.
            if (TextUtils.isEmpty(bsDesc)) {
                descLayout.setVisibility(View.GONE);
                descText.setVisibility(View.GONE);
            } else {
                descLayout.setVisibility(View.VISIBLE);
                descText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 应用选中的开始步骤
     *
     * @param startStep
     */
    protected void applyStartStep(Map<String, Object> startStep) {
        // Applies a step returned by the step list the same way initStartStep applies the default,
        // but reads the map entries by direct casts; it updates both the label and the right
        // button.
        if (startStep != null) {
            approvalStepField.setTextItemValue((String) startStep.get("taskName"));
            Map<String, Object> assignUser = (Map<String, Object>) startStep.get("assignUser");
            AppLogger.log(TAG, "initStartActivity: assignUser = " + assignUser);
            if (assignUser != null && !TextUtils.isEmpty((String) assignUser.get("value"))) {
                titleBar.setRightTextResource(0, R.string.finish);
                ((TextView) titleBar.getRightItem(0)).setTag(1111);
            } else {
                titleBar.setRightTextResource(0, R.string.next_step);
                ((TextView) titleBar.getRightItem(0)).setTag(2222);
            }
            this.startStep = startStep;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // After a failed load, releasing a touch schedules a reload after 100 ms. The flag is
        // cleared at once, so more taps before the reload runs do not queue extra reloads.
        // Returning true consumes every touch the activity receives.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (loadFailed) {
                loadFailed = false;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reload();
                        loadFailed = false;
                    }
                }, 100);
            }
        }
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 returns the chosen start step from the step list; codes 123, 456 and 789 are
        // passed unchanged to the image grid.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        Map<String, Object> startStep = (Map<String, Object>) data.getSerializableExtra("extra_workflow_step");
                        if (startStep != null) {
                            applyStartStep(startStep);
                        }
                    }
                }
                break;
            case 123:
                proveImageGrid.onPickResult(requestCode, resultCode, data);
                break;
            case 456:
                proveImageGrid.onPickResult(requestCode, resultCode, data);
                break;
            case 789:
                proveImageGrid.onPickResult(requestCode, resultCode, data);
                break;
            default:
                AppLogger.log("tag_view", "illegal argument requestCode");
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the reason, image labels, amount and step label saved by onSaveInstanceState,
        // using the same keys.
        reasonEdit.setText(savedInstanceState.getCharSequence(REASON));
        proveImageGrid.restoreImageLabels(savedInstanceState.getStringArrayList("imageHashKey"));
        amountField.setTextItemValue(savedInstanceState.getString(AMOUNT));
        approvalStepField.setTextItemValue(savedInstanceState.getString("nextTask"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence(REASON, reasonEdit.getText());
        // The cast requires getImageLabelList to return an ArrayList; any other list type throws
        // here.
        outState.putStringArrayList("imageHashKey", (ArrayList<String>) proveImageGrid.getImageLabelList());
        outState.putString(AMOUNT, amountField.getTextItemValue().toString());
        outState.putString("nextTask", approvalStepField.getTextItemValue().toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing a dialog that is still showing before the activity goes away avoids Android's
        // leaked-window error.
        if (cancelDialog != null && cancelDialog.isShowing()) {
            cancelDialog.dismiss();
        }
    }
}
