/*
 * Builds and submits a leave application form from a process definition fetched over HTTP.
 * onCreateLoader issues a GET with the process ids, and handleLoadResult parses the JSON into
 * processData on the UI thread and takes the first entry of "actExts" as the start step.
 * applyLoadedData then either prepares an empty form in create mode or refills it from the "data"
 * map. The "view" list in processData decides which fields collectParams checks, and it fills
 * processParams and submitParams keyed by each entry's itemId. submit and chooseApprover both run
 * collectParams first and go on only when it returns true.
 */
package com.garsadex.pocket.workflow.activity.apply.leave;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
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
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.json.JsonMapParser;
import com.garsadex.pocket.utils.filenet.model.FileInfo;
import com.garsadex.pocket.utils.filenet.service.FileNetService;
import com.garsadex.pocket.workflow.activity.apply.ApplyChooseApprovalerActivity;
import com.garsadex.pocket.workflow.activity.apply.WorkflowApplyShowDescActivity;
import com.garsadex.pocket.workflow.activity.apply.WorkflowApplyStepListActivity;
import com.garsadex.pocket.workflow.activity.apply.WorkflowLeaveTypeListActivity;
import com.garsadex.pocket.workflow.activity.apply.WorkflowLeaveTypeListActivity.ItemEntity;
import com.garsadex.pocket.workflow.base.BaseApplyActivity;
import com.garsadex.pocket.workflow.common.helper.JsonArrayHelper;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.entity.request.WorkflowFormData;
import com.garsadex.pocket.workflow.http.MyHttpAsyncLoader;
import com.garsadex.pocket.workflow.manager.edit.EditWorkflowTypeActivity;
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
 * 请假申请 - 新增界面
 * */
public class CreateNewLeaveApplyActivity extends BaseApplyActivity {
    // =================================
    // 常量&变量
    // =================================
    public static final String TAG = CreateNewLeaveApplyActivity.class.getSimpleName();

    /**
     * 选中的启动步骤
     */
    protected Map<String, Object> startStepData;

    /**
     * rootview（所有控件）
     */
    protected RelativeLayout mainLayout;

    /**
     * 空显示界面
     */
    protected TextView emptyTipView;

    /**
     * 流程步骤显示
     */
    protected TextView stepTv;
    /**
     * 流程步骤选择布局
     */
    protected LinearLayout approvalStepLayout;
    /**
     * 审批原因输入表单
     */
    protected EditText reasonEdit;
    /**
     * 选择流程描述按钮
     */
    protected TextView workflowDescTv;
    /**
     * 证明上传
     */
    protected ImageGridView proveImageGrid;

    /**
     * The tag holds the chosen ItemEntity and the text holds its label; setLeaveType writes both,
     * and getSelectedLeaveType and collectParams read the tag.
     */
    protected TextFieldView leaveTypeField;
    /**
     * 请假/调休 天数
     */
    protected EditFieldView totalDayField;
    /**
     * 添加请假或调休时间
     */
    protected TextView addLeaveTimeTv;
    /**
     * 请假或调休时间布局
     */
    protected LinearLayout travelLayout;
    /**
     * 添加请假或调休选择器
     */
    protected LeaveTimeSelector leaveTimeSelector;

    /**
     * Kept so onDestroy can dismiss the cancel-confirmation dialog if it is still showing.
     */
    protected MoaAlertDialog alertDialog;
    /**
     * 流程相关参数
     */
    protected Map<String, Object> processParams = new HashMap<String, Object>();
    /**
     * 提交参数
     */
    protected Map<String, Object> submitParams = new HashMap<String, Object>();

    /**
     * 判断读取页面详情是否失败的标识
     */
    protected boolean loadFailed = false;
    /**
     * 请求标识（提交时作为reqId）
     */
    protected long requestTime = System.currentTimeMillis();
    
    /**
     * Normalizes the day count through formatTotalDay when the day field loses focus.
     */
    private OnFocusChangeListener focusListener=new View.OnFocusChangeListener() {
        
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Runs only when focus is lost, so the text is not rewritten while the user is typing.
            if (!hasFocus) {
                formatTotalDay();
            }
        }
    };

    @Override
    public void onLoadFinished(Loader<String> loader, final String result) {
        // handleLoadResult does the UI-thread switch and the loader teardown itself.
        handleLoadResult(loader, result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_new_leave_apply);
        super.initLayout();
        // The same status value, -10000, is written into WorkflowFormData.status by submit and
        // fillSubmitData.
        registerApplyStatus(-10000);
        handler.postDelayed(new Runnable() {
            public void run() {
            }
        }, 200);
    }

    /**
     * With a non-empty step array, switches the screen to the detail display: it hides the step
     * chooser, description and empty tip, shows the reason box, sets the action as subtitle,
     * relabels the left title item "close", shows the leave-type field only if a step has id
     * "leavetype", and adds one blank leave-time row. A null or empty array changes no view, but
     * detailArray is still overwritten.
     */
    @Override
    protected void showProcessDetail(JsonArray steps, String action) {
        // onBackPressed reads detailArray to decide whether to ask before closing.
        this.detailArray = steps;
        if (steps != null && steps.size() > 0) {
            if (mainLayout != null) {
                mainLayout.setVisibility(View.VISIBLE);
            }
            if (approvalStepLayout != null) {
                approvalStepLayout.setVisibility(View.GONE);
            }
            if (descLayout != null) {
                descLayout.setVisibility(View.GONE);
            }
            if (emptyTipView != null) {
                emptyTipView.setVisibility(View.GONE);
            }
            if (titleBar != null && !TextUtils.isEmpty(action)) {
                titleBar.setSubTitle(action);
            }
            if (titleBar != null) {
                ((TextView) titleBar.getLeftView(0)).setText(R.string.close);
            }

            reasonEdit.setVisibility(View.VISIBLE);
            try {
                // Gson turns each step into a map; a JsonSyntaxException is only printed, which
                // leaves the visibility changes above in place and adds no leave-time row.
                ArrayList<Map<String, Object>> temRelist = (ArrayList<Map<String, Object>>) gson.fromJson(steps,
                        new TypeToken<ArrayList<Map<String, Object>>>() {}.getType());

                if (temRelist != null && temRelist.size() > 0) {
                    String hasLeaveTypeKey = null;
                    int circleCount = temRelist.size();
                    for (int i = 0; i < circleCount; i++) {
                        // Once any entry matches, the marker stays "has" for the rest of the loop.
                        // For example, ids [reason, leavetype, photo] set it at i = 1, and it is
                        // still set after i = 2.
                        hasLeaveTypeKey = ("leavetype".equals(temRelist.get(i).get("id"))) ? "has" : hasLeaveTypeKey;
                    }
                    if (TextUtils.isEmpty(hasLeaveTypeKey)) {
                        leaveTypeField.setVisibility(View.GONE);
                    } else {
                        leaveTypeField.setVisibility(View.VISIBLE);
                    }
                    // Adds a blank leave-time row with false as the flag; enableLeaveTime passes
                    // true instead.
                    leaveTimeSelector.addEmptyItem(false);
                }
            } catch (JsonSyntaxException e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    protected void initViews() {
        // Kept hidden until a successful load reaches applyLoadedData or showProcessDetail.
        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        mainLayout.setVisibility(View.GONE);
        leaveTypeField = (TextFieldView) findViewById(R.id.tfv_leavetype);
        approvalStepLayout = (LinearLayout) findViewById(R.id.tv_approval_step_layout);
        // handleLoadResult later replaces or removes this listener, depending on the step count
        // and allowSkip.
        approvalStepLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStartStep(v);
            }
        });
        reasonEdit = (EditText) findViewById(R.id.et_workflow_reason);
        stepTv = (TextView) findViewById(R.id.tv_approval_step);
        stepTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        workflowDescTv = (TextView) findViewById(R.id.tv_workflow_desc);
        descLayout = (LinearLayout) findViewById(R.id.ll_workflow_desc);
        workflowDescTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickQueryAllDescTv(v);
            }
        });
        emptyTipView = (TextView) findViewById(R.id.empty_bg_tip);
        emptyTipView.setVisibility(View.GONE);
        workflowDescTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickQueryAllDescTv(v);
            }
        });
        proveImageGrid = (ImageGridView) findViewById(R.id.pfi_prove_image);
        leaveTypeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current value goes to the picker, and its choice comes back in
                // onActivityResult under request code 10000.
                Intent intent = new Intent(CreateNewLeaveApplyActivity.this, WorkflowLeaveTypeListActivity.class);
                ItemEntity entity = getSelectedLeaveType();
                if (entity != null) {
                    intent.putExtra("extra_leavetype_entity_value", entity.value);
                }
                startActivityForResult(intent, 10000);
            }
        });
        
        totalDayField = (EditFieldView) findViewById(R.id.efv_totalday);
        // Day input is capped at 10 characters, and DecimalInputFilter is applied as well.
        totalDayField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10), new DecimalInputFilter() });
        totalDayField.setOnFocusChangeListener(focusListener);
        // Brings up a numeric keyboard that allows a decimal point.
        totalDayField.setFieldValueInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        addLeaveTimeTv = (TextView) findViewById(R.id.tv_add_leave_time);
        addLeaveTimeTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onLeaveTimeClick(v);
            }
        });
        travelLayout = (LinearLayout) findViewById(R.id.ll_travel_layout);
        // The selector creates and owns the leave-time rows inside travelLayout.
        leaveTimeSelector = new LeaveTimeSelector(this, travelLayout);
        // The check is strict, so the add/remove animation is set only on API levels above
        // HONEYCOMB.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            LayoutTransition mTransition = new LayoutTransition();
            travelLayout.setLayoutTransition(mTransition);
        }
    }

    /**
     * 格式化请假天数
     */
    private void formatTotalDay() {
        // Uses the default-locale DecimalFormat, so separators follow the device locale.
        DecimalFormat df = new DecimalFormat();
        // 解析结果需为BigDecimal
        df.setParseBigDecimal(true);
        String oldText=totalDayField.getTextItemValue().toString().trim();
        try {
            if (!TextUtils.isEmpty(oldText)) {
                // With setParseBigDecimal(true), parse returns a BigDecimal for ordinary numbers,
                // which the cast relies on. Leading zeros are dropped, so "007" becomes "7".
                // Parsing stops at the first character it cannot read, so "2abc" becomes "2".
                String number= ((BigDecimal)df.parse(oldText)).toString();
                totalDayField.setTextItemValue(number);
            }
        } catch (Exception e) {
            // Text with no leading number throws ParseException, which is caught here, so the
            // field keeps what the user typed.
            e.printStackTrace();
        }
    }

    private void onLeaveTimeClick(View view) {
        // Each tap adds one more blank row. Existing rows are kept.
        leaveTimeSelector.addEmptyItem(false);
    }

    /**
     * 获取选中的请假类型
     * 
     * @return
     */
    private ItemEntity getSelectedLeaveType() {
        // Returns null when nothing has been picked or when the tag holds another type; instanceof
        // is also false for null.
        ItemEntity entity = null;
        Object tagObj = leaveTypeField.getTag();
        if (tagObj != null && tagObj instanceof ItemEntity) {
            entity = (ItemEntity) tagObj;
        }
        return entity;
    }

    /**
     * 设置选中的请假类型
     * 
     * @param entity
     */
    public void setLeaveType(ItemEntity entity) {
        // A null entity leaves the current selection as it is.
        if (entity == null) {
            return;
        }
        // The tag carries the value that collectParams submits; only the label is shown.
        leaveTypeField.setTag(entity);
        String name=entity.label;
        leaveTypeField.setTextItemValue(name);
    }

    @Override
    public void onClickTitleLeftTv(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // After showProcessDetail has shown steps, the screen closes at once; otherwise
        // showCancelDialog decides whether to ask first.
        if (detailArray != null && detailArray.size() > 0) {
            finish();
        } else {
            showCancelDialog();
        }
    }

    private void showCancelDialog() {
        // Only create mode checks for unsaved input; every other mode closes at once.
        if (applyMode == ApplyMode.CREATE) {
            String reason = reasonEdit.getText().toString().trim();
            String leaveType = leaveTypeField.getTextItemValue().toString().trim();
            String totalDay = totalDayField.getTextItemValue().toString().trim();

            // Closes without asking only when the reason, images, leave type and day count are all
            // empty and the selector reports no input. Any one filled field brings up the yes/no
            // confirmation.
            if (TextUtils.isEmpty(reason) && proveImageGrid.getImageCount() <= 0 && TextUtils.isEmpty("") && TextUtils.isEmpty(leaveType) && TextUtils.isEmpty(totalDay) && !leaveTimeSelector.hasInput()) {
                finish();
            } else {
                final MoaAlertDialog.Builder builder = new MoaAlertDialog.Builder(this);
                builder.setMessage(getString(R.string.cancel_apply));
                builder.setPositiveText(getString(R.string.yes));
                builder.setNegativeText(getString(R.string.no));
                builder.setPositiveListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The Yes button closes the activity and dismisses the dialog; the No
                        // button dismisses only.
                        finish();
                        builder.dismiss();
                    }
                });
                builder.setNegativeListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builder.dismiss();
                    }
                });
                // The created dialog is kept in alertDialog for onDestroy.
                alertDialog = builder.create();
                builder.show();
            }
        } else {
            finish();
        }
    }

    /**
     * 
     * @param view
     */
    public void onClickQueryAllDescTv(View view) {
        Intent intent = new Intent(this, WorkflowApplyShowDescActivity.class);
        // Passes the process "remark" text to the description screen.
        intent.putExtra("extra_workflow_desc", getStringValue(processData, "remark"));
        startActivity(intent);
        AndroidUtils.applyEnterAnimation(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause are forwarded so the image grid follows the activity lifecycle.
        proveImageGrid.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the resume call in onResume.
        proveImageGrid.pause();
    }

    @Override
    protected boolean validateInput() {
        return false;
    }

    @Override
    protected void fillParams() {}

    /**
     * 收集表单控件信息
     * 
     * @return 提交的条件是否达成
     */
    private boolean collectParams() {
        // 获取流程相关参数
        if (getIntent().hasExtra("extra_workflow_type_id")) {
            // These are added only when the launching intent carried the matching extra; the
            // values come from fields this class inherits.
            processParams.put("processDefineId", processDefineId);
        }
        if (getIntent().hasExtra("extra_workflow_process_id")) {
            processParams.put("processId", processId);
        }
        // requestTime is fixed when the activity is created, so repeated submits from one screen
        // send the same reqId.
        processParams.put("reqId", requestTime);
        // taskInstId is sent only when it is non-empty.
        if (!TextUtils.isEmpty(taskInstId)) {
            processParams.put("taskInstId", taskInstId);
        }

        // 流程相关参数
        if (processData != null) {
            // When processData has an "isNeedAssignNext" map, the next task id and the start
            // step's assignee and task id are added to submitParams.
            Map<String, Object> isNextStepAssignUserStepMap = getMapValue(processData, "isNeedAssignNext");
            if (isNextStepAssignUserStepMap != null) { // 当前步骤需要分配人员
                String nextTaskId = getStringValue(isNextStepAssignUserStepMap, "nextTaskID");
                // startStepData is normally set by applyStepData; if it was never set, the step is
                // looked up by nextTaskID.
                if (startStepData == null) {// 如果没有获取到
                    startStepData = findStepByTaskId(nextTaskId);
                }
                submitParams.put("nextTaskID", getStringValue(isNextStepAssignUserStepMap, "nextTaskID"));

                // The start step's whole assignUser map is sent as assignUserID.
                Map userIdMap = getMapValue(startStepData, "assignUser");
                submitParams.put("assignUserID", userIdMap);
                AppLogger.info(TAG, "assignUserId is " + userIdMap);
                submitParams.put("assignTaskID", getStringValue(startStepData, "taskID"));
                String reason = reasonEdit.getText().toString().trim();
                submitParams.put("reason", reason);
            }
        }

        // The "view" entries are checked in list order, and the method returns false at the first
        // failing entry, so that entry's toast is the one shown. Neither parameter map is cleared
        // here, so keys from an earlier call remain.
        ArrayList<Map<String, Object>> formDatas = getListValue(processData, "view");
        if (formDatas != null) {
            int count = formDatas.size();// 表单条目总数
            for (int i = 0; i < count; i++) {
                Map<String, Object> map = formDatas.get(i);

                // 审批原因
                if ("reason".equals(map.get("id"))) {
                    String reason = reasonEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(reason)) {
                        showToastRes(R.string.input_apply_reason);
                        return false;
                    }
                    // 直接将审批原因加入提交参数
                    submitParams.put(String.valueOf(map == null ? "" : map.get("itemId")), reason);
                }

                // 审批图片
                if ("photo".equals(map.get("id"))) {
                    // A missing allowBlank counts as false, so a photo is required unless the form
                    // explicitly allows a blank.
                    boolean allowBlank = map.get("allowBlank") == null ? false : (Boolean) map.get("allowBlank");
                    int imageCount = proveImageGrid.getImageCount();
                    if (!allowBlank && imageCount <= 0) {
                        showToastRes(R.string.prove_not_allow_empty);
                        return false;
                    }
                    // Images are submitted as the grid's list of hash keys.
                    submitParams.put(String.valueOf(map == null ? "" : map.get("itemId")), proveImageGrid.getImageHashKeyList());
                }

                // 请假类型
                if ("leavetype".equals(map.get("id"))) {

                    // An empty label fails the check. The submitted value is the tag entity's
                    // value, not the label, and nothing is put when the tag holds no entity.
                    String leaveType = leaveTypeField.getTextItemValue().toString().trim();
                    if (TextUtils.isEmpty(leaveType)) {
                        showToastRes(R.string.input_apply_leavetype);
                        return false;
                    }
                    ItemEntity leaveTypeEntity = (ItemEntity) leaveTypeField.getTag();
                    if (leaveTypeEntity != null) {
                        submitParams.put(String.valueOf(map == null ? "" : map.get("itemId")), leaveTypeEntity.value);
                    }
                }
                // This is computed on every pass but used only for the "leavetime" entry.
                String leaveTimeValue = leaveTimeSelector.getLeaveTimeValue();

                if ("leavetime".equals(map.get("id"))) {
                    // Returns false when the selector rejects its rows, and nothing is added for
                    // leave time.
                    if (!leaveTimeSelector.validate()) {
                        return false;
                    }
                    // The leave time is put only when the entry has a non-empty itemId.
                    String leaveTimeItemId = getStringValue(map, "itemId");
                    if (!TextUtils.isEmpty(leaveTimeItemId)) {
                        submitParams.put(leaveTimeItemId, leaveTimeValue);
                    }
                }

                if ("totalday".equals(map.get("id"))) {
                    // Uses the raw text without trimming; formatTotalDay normally cleans it up
                    // when focus leaves the field.
                    String totalDay = String.valueOf(totalDayField.getTextItemValue());
                    if (TextUtils.isEmpty(totalDay)) {
                        showToastRes(R.string.input_apply_totalday);
                        return false;
                    }
                    // The text is parsed only to check that it is positive. "0.5" passes. "0" and
                    // "-1" fail with input_apply_totalday2, and "abc" throws ParseException, which
                    // shows the same toast.
                    DecimalFormat df = new DecimalFormat();
                    try {
                        if (!TextUtils.isEmpty(totalDay)) {
                            Number number = df.parse(totalDay);
                            if (number==null||number.floatValue() <= 0) {
                                showToastRes(R.string.input_apply_totalday2);
                                return false;
                            }
                        }
                        
                        
                    } catch (Exception  | Error e) {
						e.printStackTrace();
						showToastRes(R.string.input_apply_totalday2);
						return false;
					}

                    String totalDayItemId = getStringValue(map, "itemId");
                    if (!TextUtils.isEmpty(totalDayItemId)) {
                        // The text string is submitted as typed, not the parsed number.
                        submitParams.put(totalDayItemId, totalDay);
                    }
                }

            }
        }
        return true;
    }

    @Override
    public void submit() {
        if (collectParams()) {
            // Network state is checked only after input validation passes, so input errors are
            // shown first.
            if (!NetChangeReciver.isNetworkAvailable()) {
                showToastRes(R.string.workflow_network_failed_msg);
            } else {
                showLoading(R.string.commiting);
                LinkedHashSet<FileInfo> uploadInfo = new LinkedHashSet<FileInfo>();
                ArrayList<TransTypeJsonParser.TransTypePicture> transTypePictureArrayList = new ArrayList<TransTypeJsonParser.TransTypePicture>();
                // collectImages fills the upload set and the picture list from the proof image
                // grid.
                collectImages(proveImageGrid, uploadInfo, transTypePictureArrayList);
                // 添加通过提交请求的参数
                WorkflowFormData paramsData = new WorkflowFormData();
                paramsData.formValues = processParams;
                paramsData.extraValues = submitParams;
                paramsData.status = -10000;
                paramsData.pictures = transTypePictureArrayList;
                // The form data and image files are handed over together in one upload call.
                FileNetService.getInstance().upload(uploadInfo, paramsData);
            }
        }
    }

    /**
     * 加载申请下一步所需参数
     */
    private void fillSubmitData(WorkflowFormData paramsData, HashSet<FileInfo> uploadInfo) {
        // Packs the params into the given objects the same way submit does, but leaves the upload
        // to the approver screen.
        if (paramsData != null || uploadInfo != null) {
            // 添加通过提交请求的参数
            ArrayList<TransTypeJsonParser.TransTypePicture> transTypePictureArrayList = new ArrayList<TransTypeJsonParser.TransTypePicture>();
            collectImages(proveImageGrid, uploadInfo, transTypePictureArrayList);
            paramsData.formValues = processParams;
            paramsData.extraValues = submitParams;
            paramsData.status = -10000;
            paramsData.pictures = transTypePictureArrayList;
        }
    }

    @Override
    public void chooseApprover() {
        // Only valid input reaches the approver screen, which gets the packed form data, the
        // upload set and the current step name as its tip text.
        if (collectParams()) {
            LinkedHashSet<FileInfo> uploadInfo = new LinkedHashSet<FileInfo>();
            WorkflowFormData paramsData = new WorkflowFormData();
            fillSubmitData(paramsData, uploadInfo);
            Intent intent = new Intent(this, ApplyChooseApprovalerActivity.class);
            intent.putExtra("extra_title", getString(R.string.select_approval_person));
            intent.putExtra("extra_tipBar_text", stepTv.getText().toString().trim());
            intent.putExtra("extra_submit_params_data", paramsData);
            intent.putExtra("extra_submit_params_uploadInfo", uploadInfo);
            startActivity(intent);
        }
    }

    /**
     * 打开选择启动步骤的界面
     * 
     * @param view
     */
    public void selectStartStep(View view) {
        // Opens only after a load that reported success, passing the "actExts" step list. The
        // result returns under request code 1.
        if (getBooleanValue(processData, "success")) {
            Intent intent = new Intent(this, WorkflowApplyStepListActivity.class);
            intent.putExtra("extra_workflow_step_list", getListValue(processData, "actExts"));
            startActivityForResult(intent, 1);
            overridePendingTransition(R.anim.activity_open_down_up, R.anim.alpha_no_changed);
        }
    }

    /**
     * 初始化开始节点显示
     */
    protected void applyStepData(Map<String, Object> currentStep) {
        // The right title item becomes "finish" with tag 1111 when the step already has a
        // non-empty assignUser value, and "next step" with tag 2222 otherwise.
        if (currentStep != null) {
            stepTv.setText((String) currentStep.get("taskName"));
            Map<String, Object> assignuser = (Map<String, Object>) currentStep.get("assignUser");
            AppLogger.info(TAG, "initStartActivity: assignUser = " + assignuser);
            if (assignuser != null && !TextUtils.isEmpty((String) assignuser.get("value"))) {
                titleBar.setRightTextResource(0, R.string.finish);
                ((TextView) titleBar.getRightItem(0)).setTag(1111);
            } else {
                titleBar.setRightTextResource(0, R.string.next_step);
                ((TextView) titleBar.getRightItem(0)).setTag(2222);
            }
            // collectParams reads this stored step to fill assignUserID and assignTaskID.
            startStepData = currentStep;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 carries a chosen step, codes 123, 456 and 789 go to the image grid's pick
        // handler, and code 10000 carries a chosen leave type.
        switch (requestCode) {
        case 1:
            if (resultCode == Activity.RESULT_OK && data != null) {
                Map<String, Object> currentStep = (Map<String, Object>) data.getSerializableExtra("extra_workflow_step");
                if (currentStep != null) {
                    // 更新选中的步骤
                    applyStepData(currentStep);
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
        // A null parcelable is ignored by setLeaveType.
        case 10000:// 请假类型
            if (resultCode == Activity.RESULT_OK && data != null) {
                ItemEntity leaveTypeEntity = data.getParcelableExtra("extra_leavetype_entity");
                setLeaveType(leaveTypeEntity);
            }
            break;
        default:
            // Any other request code is only logged.
            AppLogger.info(TAG, "illegal argument requestCode");
            break;
        }
    }

    /**
     * 打开选择步骤的界面
     * 
     * @param view
     */
    public void selectStep(View view) {
        // Uses request code 1 as well, so its result also goes through applyStepData.
        Intent intent = new Intent(this, WorkflowApplyStepListActivity.class);
        intent.putExtra("extra_edit_type", EditWorkflowTypeActivity.EditType.EDIT_STEP.toString());
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 如果对话框存在，则关闭
        if (alertDialog != null && alertDialog.isShowing()) {
            // Dismissing here keeps a showing dialog from outliving its activity's window.
            alertDialog.dismiss();
        }
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        // The loader id and args are ignored; the GET always uses the three values from
        // loadParams.
        MyHttpAsyncLoader.LoaderBuilder builder = new MyHttpAsyncLoader.LoaderBuilder(this);
        builder.setUrl(WorkflowUrls.getProcessViewUrl());
        builder.addParam("processDefineId", loadParams.processDefineId);
        builder.addParam("processId", loadParams.processId);
        builder.addParam("isNeedExtInfo", loadParams.needExtInfo);
        builder.setMethod(MyHttpAsyncLoader.LoaderHttpMethod.GET);
        return builder.build();
    }

    @Override
    public void handleLoadResult(final Loader<String> loader, final String result) {
        // Does nothing once the activity is finishing or destroyed. The parsing is posted to the
        // UI thread, and loader 0 is destroyed right after posting, so a later load creates a new
        // one.
        if (!isFinishing() && !isActivityDestroyed()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty response sets the failed state: loadFailed is true, the empty tip
                    // is visible and loading is dismissed.
                    if (TextUtils.isEmpty(result)) {
                        loadFailed = true;
                        emptyTipView.setVisibility(View.VISIBLE);
                        dismissLoadingDialog();
                    } else {
                        try {
                            // 将查询出来的数据收入processData
                            Map<String, Object> data = JsonMapParser.toMap(new JSONObject(result));
                            if (data != null) {
                                // The response counts as successful only if "success" is present
                                // and true; only then is processData replaced.
                                if (data.containsKey("success") && (Boolean) data.get("success")) {
                                    // 更新数据
                                    processData = data;
                                    titleBar.setCenterLabel((String) data.get("processName"));
                                    updateProcessDesc();
                                    try {
                                        // A missing or non-Integer allowSkip throws, and the
                                        // exception is caught here, so allowSkip keeps its
                                        // previous value.
                                        allowSkip = (Integer) data.get("allowSkip");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    List<Map<String, Object>> steps = (List<Map<String, Object>>) data.get("actExts");
                                    int stepsSize = steps == null ? 0 : steps.size();
                                    if (steps != null && stepsSize > 0) {
                                        // 默认采用第一个为启动步骤
                                        applyStepData(steps.get(0));// 默认起始步骤
                                        // The step chooser stays active only with more than one
                                        // step and a nonzero allowSkip. With 3 steps and allowSkip
                                        // 1, the arrow and click listener are set; with 1 step, or
                                        // with allowSkip 0, both are removed.
                                        if (stepsSize > 1 && allowSkip != 0) {
                                            stepTv.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.contents_arrow), null);
                                            approvalStepLayout.setOnClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View arg0) {
                                                    selectStartStep(arg0);
                                                }
                                            });
                                        } else {
                                            stepTv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                            approvalStepLayout.setOnClickListener(null);
                                        }
                                    }
                                    // Runs after the start step is applied, then clears the failed
                                    // state.
                                    applyLoadedData(loader, result);
                                    dismissLoadingDialog();
                                    loadFailed = false;
                                    emptyTipView.setVisibility(View.GONE);
                                } else {
                                    // 流程信息获取失败，则提示用户
                                    showErrorTip((String) data.get("msg"));
                                    // A response with success false shows the server's "msg" and
                                    // sets the failed state.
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
                            // Unparseable JSON shows load_failed and sets the failed state.
                            e.printStackTrace();
                            showErrorTip(R.string.load_failed);
                            dismissLoadingDialog();
                            loadFailed = true;
                            emptyTipView.setVisibility(View.VISIBLE);
                        }
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                            }
                        }, 200);
                    }
                }
            });

            // Destroying loader 0 prevents the finished result from being delivered again.
            this.getSupportLoaderManager().destroyLoader(0);
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {

    }

    /**
     * In create mode, shows the leave-type field when "view" has a leavetype entry and adds a
     * blank leave-time row with true as the flag; otherwise it restores saved values. Either way
     * it then shows the form and the first right title item.
     */
    public void applyLoadedData(Loader<String> loader, String result) {
        // 判断是否为可修改状态
        if (applyMode == ApplyMode.CREATE) {
            // 判断是否有请假类型
            ArrayList<Map<String, Object>> formDatas = getListValue(processData, "view");
            if (formDatas != null && formDatas.size() > 0) {
                int length = formDatas.size();
                for (int i = 0; i < length; i++) {
                    if ("leavetype".equals(formDatas.get(i).get("id"))) {
                        leaveTypeField.setVisibility(View.VISIBLE);
                    }
                }
            }
            // 加载请假或调休时间选择区域并允许用户添加
            enableLeaveTime();

        } else {
            // 如果需要加载还原数据
            restoreEditData();
        }
        mainLayout.setVisibility(View.VISIBLE);
        titleBar.showRightItem(0);
    }

    /**
     * 加载请假或调休时间选择区域并允许用户添加
     */
    private void enableLeaveTime() {
        leaveTimeSelector.addEmptyItem(true);
    }

    /**
     * 还原编辑内容
     */
    private void restoreEditData() {
        // Nothing is restored in read-only mode. Otherwise the itemId of each known field id is
        // found in "view", then its value is read from the "data" map under that id; if an id
        // repeats, the last entry wins.
        if (!readOnly) {
            String reasonItemId = null;// 审批原因item
            String leavetimeItemId = null;// 请假时间item
            String proveItemId = null;// 上传证明图片item
            String totalDayItemId = null;
            String leaveTypeItemId = null;// 请假类型item
            ArrayList<Map<String, Object>> formDatas = getListValue(processData, "view");
            if (formDatas != null && formDatas.size() > 0) {
                int length = formDatas.size();
                for (int i = 0; i < length; i++) {
                    Map<String, Object> entity = formDatas.get(i);
                    // 审批原因
                    if ("reason".equals(entity.get("id"))) {
                        reasonItemId = getStringValue(entity, "itemId");
                    }
                    // 审批照片
                    if ("photo".equals(entity.get("id"))) {
                        proveItemId = getStringValue(entity, "itemId");
                    }
                    // 请假时间
                    if ("leavetime".equals(entity.get("id"))) {
                        leavetimeItemId = getStringValue(entity, "itemId");
                    }
                    // 天数
                    if ("totalday".equals(entity.get("id"))) {
                        totalDayItemId = getStringValue(entity, "itemId");
                    }
                    // 请假类型
                    if ("leavetype".equals(entity.get("id"))) {
                        leaveTypeItemId = getStringValue(entity, "itemId");
                    }
                }
            }
            Map<String, Object> dataMap = getMapValue(processData, "data");
            // 审批原因
            reasonEdit.setText(getStringValue(dataMap, reasonItemId));
            showImages(getStringListValue(dataMap, proveItemId), proveImageGrid);

            // 加载时间区
            String leaveTime = getStringValue(dataMap, leavetimeItemId);
            if (!TextUtils.isEmpty(leaveTime)) {
                // Each comma-separated piece becomes one row. "a,b" gives two rows, and because
                // split drops trailing empty strings, "a," gives one.
                String[] leaveTimeArr = leaveTime.split(",");
                if (leaveTimeArr != null) {
                    int arrCount = leaveTimeArr.length;
                    for (int i = 0; i < arrCount; i++) {
                        leaveTimeSelector.addItem(leaveTimeArr[i], true);
                    }
                }
            }
            String totaldayNumber = getStringValue(dataMap, totalDayItemId);
            // The stored day count is shown as saved, without formatTotalDay.
            totalDayField.setTextItemValue(totaldayNumber);

            String leaveTypeValue = getStringValue(dataMap, leaveTypeItemId);
            // The leave-type field is shown only when a stored value exists; the entity is looked
            // up by that value.
            if (!TextUtils.isEmpty(leaveTypeValue)) {
                leaveTypeField.setVisibility(View.VISIBLE);
                setLeaveType(WorkflowLeaveTypeListActivity.findItemEntity(this, leaveTypeValue));
            }
        }
    }
    
    /**
     * 更新流程描述
     */
    private void updateProcessDesc(){
        if(processData!=null){
            String processName=String.valueOf(processData.get("processName"));
            // The label text is fixed; only its visibility depends on the remark.
            workflowDescTv.setText(getString(R.string.apply_desc2));
            // A missing remark counts as empty, so the description row is then hidden.
            if(processData.get("remark") == null || TextUtils.isEmpty(String.valueOf(processData.get("remark")))){
                descLayout.setVisibility(View.GONE);
                workflowDescTv.setVisibility(View.GONE);
            }else{
                descLayout.setVisibility(View.VISIBLE);
                workflowDescTv.setVisibility(View.VISIBLE);
            }
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // After a failed load, a finger lift hides the keyboard 100 ms later and clears
        // loadFailed. The method returns true, so every touch counts as handled.
        if (event.getAction() == MotionEvent.ACTION_UP && loadFailed) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideKeyboard(getWindow().getDecorView().getWindowToken());
                    // 重置错误标识
                    loadFailed = false;
                }
            }, 100);
        }
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the same three keys that onSaveInstanceState writes: reason text, image labels
        // and step name.
        reasonEdit.setText(savedInstanceState.getCharSequence("reason"));
        proveImageGrid.restoreImageLabels(savedInstanceState.getStringArrayList("imageHashKey"));
        stepTv.setText(savedInstanceState.getCharSequence("nextTask"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the reason, image labels and step text are saved; the leave type, day count and
        // leave-time rows are not.
        outState.putCharSequence("reason", reasonEdit.getText());
        outState.putStringArrayList("imageHashKey", (ArrayList<String>) proveImageGrid.getImageLabelList());
        outState.putCharSequence("nextTask", stepTv.getText());
    }

}
