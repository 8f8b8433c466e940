/*
 * Drives a form for applying for overtime inside a workflow: it loads the process view from the
 * server, builds the form from it, and submits it either directly or through an approver-choosing
 * screen. After a successful load, handleLoadResult stores the response map in processData.
 * showProcessInfo, showStartSteps, showPayFieldIfNeeded and afterLoad then read processData to set
 * up the screen. User choices are kept in selectedDays, payType and reasonEdit and checked by
 * validateInput. fillParams then copies them, with the intent ids, into requestParams and
 * formValues, which become the formValues and extraValues of a WorkflowFormData. A failed load
 * sets loadFailed, and the next tap on the screen triggers reload.
 */
package com.garsadex.pocket.workflow.activity.apply.overtime;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.garsadex.natgas.R;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.notepad.activity.TransTypeJsonParser;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.sangforwidget.dialog.MoaSelectDialog;
import com.garsadex.pocket.ui.widget.CalendarView;
import com.garsadex.pocket.ui.widget.CalendarViewDialog;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.json.JsonMapParser;
import com.garsadex.pocket.utils.filenet.model.FileInfo;
import com.garsadex.pocket.utils.filenet.service.FileNetService;
import com.garsadex.pocket.workflow.activity.apply.ApplyChooseApprovalerActivity;
import com.garsadex.pocket.workflow.activity.apply.WorkflowApplyShowDescActivity;
import com.garsadex.pocket.workflow.activity.apply.WorkflowApplyStepListActivity;
import com.garsadex.pocket.workflow.base.BaseApplyActivity;
import com.garsadex.pocket.workflow.common.helper.JsonArrayHelper;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.entity.request.WorkflowFormData;
import com.garsadex.pocket.workflow.http.MyHttpAsyncLoader;
import com.garsadex.pocket.workflow.manager.edit.EditWorkflowTypeActivity;
import com.garsadex.pocket.workflow.widget.TextFieldView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateOverTimeApplyActivity extends BaseApplyActivity {
  public static final String TAG = CreateOverTimeApplyActivity.class.getSimpleName();
  protected RelativeLayout mainLayout;
  /**
   * Both fields only show text; the chosen values live in selectedDays and payType.
   */
  protected TextFieldView dayField, payField;
  /**
   * Chosen first step of the process, one map from the "actExts" list; set by showStartStep and
   * read by fillAssignParams for the assignee and task id.
   */
  protected Map<String, Object> startStep;
  protected TextFieldView stepField;
  /**
   * Form item values keyed by the server's field itemId, plus the assign-next keys; sent as the
   * form data's extraValues.
   */
  protected Map<String, Object> formValues = new HashMap<String, Object>();
  protected TextView descView;
  protected CalendarViewDialog calendarDialog;
  protected MoaAlertDialog alertDialog;
  /**
   * Either "DaysOff" or "Overtime" when chosen in selectOverTimePay, or whatever the server's data
   * held in edit mode; empty blocks validation only when the view has a "compensate" field.
   */
  protected String payType;
  protected TextView emptyTipView;
  protected EditText reasonEdit;
  /**
   * True after any failed load; while true, the next touch-up on the activity starts a reload.
   */
  protected boolean loadFailed = false;

  /**
   * Loader callback; all parsing and view setup happens in handleLoadResult.
   */
  @Override
  public void onLoadFinished(Loader<String> loader, String data) {
    handleLoadResult(loader, data);
  }

  /**
   * The status value registered here is the same one written into every WorkflowFormData built by
   * submit and fillSubmitParams.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_workflow_overtime_apply);
    //填写流程信息
    super.initLayout();

    registerApplyStatus(-20000);

    // Focus moves to stepField after 200 ms through the base handler; stepField is assigned in
    // initViews.
    handler.postDelayed(new Runnable() {
      public void run() {
        stepField.requestFocus();
      }
    }, 200);
  }

  /**
   * Every extra is optional: the two long ids default to 0 when read, and a mode string that
   * matches no ApplyMode constant makes valueOf throw IllegalArgumentException. Nothing is read
   * when the intent is null, and needExtInfo is then left unset.
   */
  @Override
  protected void parseIntentExtras() {
    //获取传递过来的数据
    Intent intent = getIntent();
    //获取传递过来的数据
    if (intent != null) {
      if (intent.hasExtra("extra_workflow_type_id")) {
        //跟据流程的类型ID创建走流程请求参数
        workflowTypeId = intent.getLongExtra("extra_workflow_type_id", 0l);
        loadParams.processDefineId = workflowTypeId;
      }
      if (intent.hasExtra("extra_workflow_process_id")) {
        //当流程不是走新流程时,获取流程实例ID
        processId = intent.getLongExtra("extra_workflow_process_id", 0l);
        loadParams.processId = processId;
      }

      if (intent.hasExtra("extra_workflow_task_id")) {
        taskInstId = intent.getStringExtra("extra_workflow_task_id");
      }

      if (intent.hasExtra("extra_create_or_edit_mode")) {
        applyMode = ApplyMode.valueOf(intent.getStringExtra("extra_create_or_edit_mode"));
      }

      // Sent as isNeedExtInfo by onCreateLoader.
      loadParams.needExtInfo = 1;
    }
  }

  @Override
  protected void showProcessDetail(JsonArray data, String stepId) {
  }

  /**
   * The main layout and the empty tip start hidden; afterLoad shows the layout on success and
   * handleLoadResult shows the tip on failure.
   */
  @Override
  protected void initViews() {
    mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
    mainLayout.setVisibility(View.GONE);

    dayField = (TextFieldView) findViewById(R.id.tfv_over_time_day);
    payField = (TextFieldView) findViewById(R.id.tfv_over_time_pay);
    reasonEdit = (EditText) findViewById(R.id.et_workflow_reason);

    stepField = (TextFieldView) findViewById(R.id.tfv_over_time_step);
    descView = (TextView) findViewById(R.id.tv_workflow_desc);
    descLayout = (LinearLayout) findViewById(R.id.ll_workflow_desc);
    descView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        onClickQueryAllDescTv(v);
      }
    });

    emptyTipView = (TextView) findViewById(R.id.empty_bg_tip);
    emptyTipView.setVisibility(View.GONE);
  }

  @Override
  public void onClickTitleLeftTv(View v) {
    confirmExit();
  }

  @Override
  public void onBackPressed() {
    confirmExit();
  }

  /**
   * Only in create mode, and only when the trimmed reason text is non-empty, does leaving ask for
   * confirmation; chosen days or pay type alone do not trigger the prompt. In edit mode the
   * activity always finishes at once.
   */
  private void confirmExit() {
    if (applyMode == ApplyMode.CREATE) {
      //确保退出界面时未保存数据
      String text = reasonEdit.getText().toString().trim();

      if (TextUtils.isEmpty(text)) {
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
        // Kept in a field so onDestroy can dismiss the dialog if it is still showing.
        alertDialog = builder.create();
        builder.show();
      }
    } else {//如果是编辑模式
      finish();
    }
  }

  /**
   * 新建工作流时出现阐述不全，点击跳转到描述查看详情
   */
  public void onClickQueryAllDescTv(View v) {
    // Passes the full "remark" text of the loaded process, so this needs processData to be loaded
    // first.
    Intent intent = new Intent(CreateOverTimeApplyActivity.this, WorkflowApplyShowDescActivity.class);
    intent.putExtra("extra_workflow_desc", getStringValue(processData, "remark"));
    startActivity(intent);
    AndroidUtils.applyEnterAnimation(CreateOverTimeApplyActivity.this);
  }

  /**
   * The dialog opens with the current selectedDays already marked. On confirm, the selection
   * replaces selectedDays only when the dialog returns a non-null list.
   */
  public void selectOverTime(View v) {
    calendarDialog = new CalendarViewDialog(this);
    calendarDialog.setSelectedDays(selectedDays);
    calendarDialog.setOnConfirmClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        List<CalendarView.DayItem> days = calendarDialog.getSelectedDays();
        if (days != null) {
          selectedDays.clear();
          selectedDays.addAll(days);
        }

        // The count is shown with at most one fractional digit in the default locale: 1.5 shows as
        // "1.5" and 2.0 as "2", each followed by the day unit. A count of 0 clears the field.
        float count = calendarDialog.getSelectedDayCount();
        if (count > 0) {
          NumberFormat nf = NumberFormat.getNumberInstance();
          nf.setMaximumFractionDigits(1);
          dayField.setTextItemValue(nf.format(count) + CreateOverTimeApplyActivity.this.getString(R.string.day_unit));
        } else {
          dayField.setTextItemValue("");
        }

        calendarDialog.dismiss();
      }
    });
    calendarDialog.show();
  }

  /**
   * List position maps to the stored code: 0 becomes "DaysOff" and 1 becomes "Overtime".
   * restoreEditData maps these same codes back to the two labels.
   */
  public void selectOverTimePay(View v) {
    int[] nameResIds = new int[]{
        R.string.tiaoxiu,
        R.string.jiabanfei};
    MoaSelectDialog dialog = new MoaSelectDialog(this, R.string.overtime_pay, nameResIds, new MoaSelectDialog.OnItemSelectListener() {
      @Override
      public void onItemSelected(int position, String value) {
        switch (position) {
          case 0:
            payType = "DaysOff";
            payField.setTextItemValue(value);
            break;
          case 1:
            payType = "Overtime";
            payField.setTextItemValue(value);
            break;
          default:
            break;
        }
      }
    });

    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
  }

  /**
   * Each check applies only if the server's "view" list contains that field id, so a view without
   * "compensate" never requires a pay type. The checks run in order reason, overtime days, pay
   * type, and only the first failure shows a toast.
   */
  @Override
  protected boolean validateInput() {
    //新建流程时校验提交的数据
    boolean valid = false;

    ArrayList<Map<String, Object>> fields = getListValue(processData,
        "view");

    if (JsonArrayHelper.findField(fields,
        "reason") != null && TextUtils.isEmpty(reasonEdit.getText().toString().trim())) {
      showToastRes(R.string.please_input_apply_reason);
    } else if (JsonArrayHelper.findField(fields,
        "overtime") != null && (TextUtils.isEmpty(JsonArrayHelper.daysToString(selectedDays)))) {
      showToastRes(R.string.select_over_time_day);
    } else if (JsonArrayHelper.findField(fields,
        "compensate") != null && TextUtils.isEmpty(this.payType)) {
      showToastRes(R.string.select_over_time_pay);
    } else {
      valid = true;
    }

    return valid;
  }

  /**
   * Runs only when processData has an "isNeedAssignNext" map. If no start step was chosen, it
   * looks the step up by nextTaskID. It then writes nextTaskID, the step's whole assignUser map as
   * assignUserID, its taskID, and the trimmed reason into formValues.
   */
  @SuppressWarnings("unchecked")
  private void fillAssignParams() {
    if (processData != null) {
      //指定下一步审批人的参数
      Map<String, Object> assignNext = getMapValue(processData, "isNeedAssignNext");
      if (assignNext != null) {
        //填写指定下一个任务执行人参数
        String nextTaskId = getStringValue(assignNext, "nextTaskID");
        if (startStep == null) {
          startStep = findStepByTaskId(nextTaskId);
        }

        formValues.put("nextTaskID", getStringValue(assignNext, "nextTaskID"));
        Map<String, Object> user = getMapValue(startStep, "assignUser");
        formValues.put("assignUserID", user);
        formValues.put("assignTaskID", getStringValue(startStep, "taskID"));
        String comment = reasonEdit.getText().toString().trim();
        formValues.put("reason", comment);
      }
    }
  }

  /**
   * For each view field whose id is reason, overtime or compensate, this stores the matching value
   * under that field's itemId. Fields with an empty itemId are skipped.
   */
  @SuppressWarnings("unchecked")
  private void fillFormValues() {
    ArrayList<Map<String, Object>> fields = getListValue(processData,
        "view");
    if (fields != null) {
      final int N = fields.size();
      for (int i = 0; i < N; i++) {
        Map<String, Object> field = fields.get(i);
        if ("reason".equals(field.get("id"))) {
          String reason = reasonEdit.getText().toString().trim();
          String itemId = getStringValue(field, "itemId");
          if (!TextUtils.isEmpty(itemId)) {
            formValues.put(itemId, reason);
          }
        }

        String selectOverTimeStr = JsonArrayHelper.daysToString(selectedDays);
        if ("overtime".equals(field.get("id"))) {
          String itemId = getStringValue(field, "itemId");
          if (!TextUtils.isEmpty(itemId)) {
            formValues.put(itemId, selectOverTimeStr);
          }
        }

        if ("compensate".equals(field.get("id"))) {
          String itemId = getStringValue(field, "itemId");
          if (!TextUtils.isEmpty(itemId)) {
            formValues.put(itemId, payType);
          }
        }
      }
    }
  }

  @Override
  protected void fillParams() {
    fillRequestParams();

    fillAssignParams();

    fillFormValues();
  }

  /**
   * processDefineId and processId are added only if the launching intent carried them. taskInstId
   * is added only when non-empty. reqId is always added.
   */
  private void fillRequestParams() {
    if (getIntent().hasExtra("extra_workflow_type_id")) {
      requestParams.put("processDefineId", workflowTypeId);
    }
    if (getIntent().hasExtra("extra_workflow_process_id")) {
      requestParams.put("processId", processId);
    }
    requestParams.put("reqId", requestId);
    if (!TextUtils.isEmpty(taskInstId)) {
      requestParams.put("taskInstId", taskInstId);
    }
  }

  /**
   * requestParams becomes the form data's formValues. requestId is fixed when the activity
   * instance is created, so every submit from the same screen sends the same reqId.
   */
  protected Map<String, Object> requestParams = new HashMap<String, Object>();

  //流程的请求ID
  protected long requestId = System.currentTimeMillis();

  /**
   * Fills the form data the same way submit does, with an empty picture list; the file set passed
   * in is not changed.
   */
  private void fillSubmitParams(WorkflowFormData data, HashSet<FileInfo> infos) {
    if (data == null && infos == null) {
      return;
    }

    ArrayList<TransTypeJsonParser.TransTypePicture> pictures = new ArrayList<TransTypeJsonParser.TransTypePicture>();
    data.formValues = requestParams;
    data.extraValues = formValues;
    data.status = -20000;
    data.pictures = pictures;
    return;
  }

  /**
   * Unlike chooseApprover, this also checks the network before filling params. The file set passed
   * to FileNetService is always empty here, and the request is handed over together with the
   * filled form data.
   */
  @Override
  public void submit() {
    //新建流程
    if (validateInput()) {
      if (!NetChangeReciver.isNetworkAvailable()) {
        showToastRes(R.string.workflow_network_failed_msg);
        return;
      }

      fillParams();

      showLoading(R.string.commiting);

      LinkedHashSet<FileInfo> infos = new LinkedHashSet<FileInfo>();
      ArrayList<TransTypeJsonParser.TransTypePicture> pictures = new ArrayList<TransTypeJsonParser.TransTypePicture>();
      WorkflowFormData formData = new WorkflowFormData();

      formData.formValues = requestParams;
      formData.extraValues = formValues;
      formData.status = -20000;
      formData.pictures = pictures;

      FileNetService.getInstance().upload(infos, formData);
    }
  }

  /**
   * Validates and fills the same data as submit, but does not check the network. It then passes
   * the form data, the empty file set and the current step name to the approver-choosing screen.
   */
  @Override
  public void chooseApprover() {
    //转交
    if (validateInput()) {
      fillParams();

      LinkedHashSet<FileInfo> infos = new LinkedHashSet<FileInfo>();
      WorkflowFormData formData = new WorkflowFormData();
      fillSubmitParams(formData, infos);

      //获取新建工作流
      Intent intent = new Intent(this, ApplyChooseApprovalerActivity.class);
      //传递创建流程表单
      intent.putExtra("extra_title", getString(R.string.select_approval_person));
      intent.putExtra("extra_tipBar_text", stepField.getTextItemValue().toString().trim());
      intent.putExtra("extra_submit_params_data", formData);
      intent.putExtra("extra_submit_params_uploadInfo", infos);
      startActivity(intent);
    }
  }

  /**
   * Opens step selection only when the loaded process reported success, sending the "actExts" step
   * list. The result returns through onActivityResult with request code 1.
   */
  public void selectStartStep(View v) {
    if (getBooleanValue(processData, "success")) {
      Intent intent = new Intent(CreateOverTimeApplyActivity.this, WorkflowApplyStepListActivity.class);
      intent.putExtra("extra_workflow_step_list", getListValue(processData, "actExts"));
      //以可返回数据的方式跳转
      startActivityForResult(intent, 1);
      overridePendingTransition(R.anim.activity_open_down_up, R.anim.alpha_no_changed);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    //可以根据多个请求代码来作相应的操作
    switch (requestCode) {
      case 1:
        if (resultCode == RESULT_OK && intent != null) {
          @SuppressWarnings("unchecked")
          Map<String, Object> step = (Map<String, Object>) intent.getSerializableExtra("extra_workflow_step");
          if (step != null) {
            showStartStep(step);
          }
        }
        break;
      default:
        AppLogger.log(TAG, "illegal argument requestCode");
    }
  }

  /**
   * Unlike selectStartStep, this sends no step list, only an edit-type extra.
   */
  public void selectStep(View v) {
    //流程步骤跳转以便选择
    Intent intent = new Intent(this, WorkflowApplyStepListActivity.class);
    intent.putExtra("extra_edit_type", EditWorkflowTypeActivity.EditType.EDIT_STEP.toString());
    startActivityForResult(intent, 1);
  }

  /**
   * Dismisses any dialog still showing so no dialog window outlives the activity.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (alertDialog != null && alertDialog.isShowing()) {
      alertDialog.dismiss();
    }
    if (calendarDialog != null && calendarDialog.isShowing()) {
      calendarDialog.dismiss();
    }
  }

  /**
   * A GET to the process view URL with the ids and flag that parseIntentExtras put into
   * loadParams.
   */
  @Override
  public Loader<String> onCreateLoader(int id, Bundle args) {
    //加载流程视图数据
    MyHttpAsyncLoader.LoaderBuilder builder = new MyHttpAsyncLoader.LoaderBuilder(this);
    builder.setUrl(WorkflowUrls.getProcessViewUrl());
    builder.addParam("processDefineId", loadParams.processDefineId);
    builder.addParam("processId", loadParams.processId);
    builder.addParam("isNeedExtInfo", loadParams.needExtInfo);
    builder.setMethod(MyHttpAsyncLoader.LoaderHttpMethod.GET);
    return builder.build();
  }

  //处理返回的数据
  @SuppressWarnings("unchecked")
  @Override
  public void handleLoadResult(final Loader<String> loader, final String response) {
    if (isFinishing() || isActivityDestroyed()) {
      return;
    }

    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        // An empty response, a success flag that is false or missing, a null parse result and a
        // JSONException all end the same way. Each sets loadFailed, shows the empty tip and
        // dismisses the loading dialog. Only the false-flag case shows the server's "msg", and
        // only the JSON error shows load_failed.
        if (TextUtils.isEmpty(response)) {
          loadFailed = true;
          emptyTipView.setVisibility(View.VISIBLE);
          dismissLoadingDialog();
        } else {
          try {
            JSONObject jobj = new JSONObject(response);
            Map<String, Object> resultMap = JsonMapParser.toMap(jobj);
            if (resultMap != null) {//解析json成功
              if (resultMap.containsKey("success")
                  && getBooleanValue(resultMap,
                  "success")) {
                // Must be set before the calls below, since each of them reads processData.
                processData = resultMap;

                titleBar.setCenterLabel(getStringValue(resultMap, "processName"));
                // If "allowSkip" is missing or not an Integer, the exception is caught and
                // allowSkip keeps its previous value.
                try {
                  allowSkip = (Integer) resultMap.get("allowSkip");
                } catch (Exception e) {
                  e.printStackTrace();
                }
                //调用子类流程信息填写方法
                showProcessInfo();

                ArrayList<Map<String, Object>> steps = getListValue(resultMap,
                    "actExts");

                showStartSteps(steps);

                showPayFieldIfNeeded(getListValue(processData, "view"));

                afterLoad(loader, response);

                dismissLoadingDialog();

                loadFailed = false;
                emptyTipView.setVisibility(View.GONE);
              } else {//返回失败的信息
                showToast((String) resultMap.get("msg"));
                dismissLoadingDialog();
                loadFailed = true;
                emptyTipView.setVisibility(View.VISIBLE);
              }
            } else {//解析json失败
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
          // Focus returns to stepField after any non-empty response, whether or not it parsed.
          handler.postDelayed(new Runnable() {
            public void run() {
              stepField.requestFocus();
            }
          }, 200);
        }
      }
    });

    getSupportLoaderManager().destroyLoader(0);
  }

  @Override
  public void onLoaderReset(Loader<String> loader) {
  }

  /**
   * 数据加载完成调用.
   */
  public void afterLoad(Loader<String> loader, String response) {
    if (applyMode == ApplyMode.CREATE) {
      //初始化Activity
      prepareCreate();
    } else {
      restoreEditData();
    }

    mainLayout.setVisibility(View.VISIBLE);
    titleBar.showRightItem(0);
  }

  /**
   * The first step is shown by default. The step field becomes clickable, with an arrow, only when
   * there is more than one step and allowSkip is non-zero: 3 steps with allowSkip 1 is clickable,
   * while 1 step, or any count with allowSkip 0, is not. An empty or null list leaves the field as
   * it was.
   */
  protected void showStartSteps(List<Map<String, Object>> steps) {
    //获取下一步任务
    if (steps != null) {
      final int N = steps.size();
      if (N > 0) {
        //初始化下一步
        showStartStep(steps.get(0));

        if (N > 1 && allowSkip != 0) {
          stepField.setValueDrawables(0, 0, R.drawable.contents_arrow, 0);
          stepField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              selectStartStep(v);
            }
          });
        } else {
          stepField.setValueDrawables(0, 0, 0, 0);
          stepField.setOnClickListener(null);
        }
      }
    }
  }

  /**
   * The right title item's label and tag depend on whether the step has an assignUser with a
   * non-empty "value". Without one it gets next_step and tag 2222; with one it gets finish and tag
   * 1111. A null step changes nothing.
   */
  protected void showStartStep(Map<String, Object> step) {
    if (step != null) {
      stepField
          .setTextItemValue(getStringValue(step, "taskName"));
      //获取待审批人信息
      Map<String, Object> assignUser = getMapValue(step,
          "assignUser");
      AppLogger.log(TAG, "initStartActivity: assignUser = " + assignUser);
      if (assignUser == null || TextUtils
          .isEmpty(getStringValue(assignUser, "value"))) {
        titleBar.setRightTextResource(0, R.string.next_step);
        ((TextView) titleBar.getRightItem(0)).setTag(2222);
      } else {
        titleBar.setRightTextResource(0, R.string.finish);
        ((TextView) titleBar.getRightItem(0)).setTag(1111);
      }

      startStep = step;
    }
  }

  /**
   * Only a "compensate" field affects visibility here, and it can only show payField, never hide
   * it, so otherwise payField keeps the visibility set by the layout.
   */
  protected void showPayFieldIfNeeded(List<Map<String, Object>> fieldList) {
    if (fieldList != null) {
      for (Map<String, Object> field : fieldList) {
        if (field == null) {
          continue;
        }
        if ("reason".equals(getStringValue(field, "id"))) {
          continue;
        }

        if ("overtime".equals(getStringValue(field, "id"))) {
          continue;
        }

        if ("compensate".equals(getStringValue(field, "id"))) {
          payField.setVisibility(View.VISIBLE);
          continue;
        }
      }
    }
  }

  /**
   * The description text is always the same string. It and its layout are shown only when the
   * process "remark" is non-empty, and onClickQueryAllDescTv then opens the full remark.
   */
  protected void showProcessInfo() {
    if (processData != null) {
      //流程名称
      getStringValue(processData,
          "processName");
      descView.setText(getString(R.string.apply_desc2));
      if (TextUtils
          .isEmpty(getStringValue(processData,
              "remark"))) {
        descLayout.setVisibility(View.GONE);
        descView.setVisibility(View.GONE);
      } else {
        descLayout.setVisibility(View.VISIBLE);
        descView.setVisibility(View.VISIBLE);
      }
    }
  }

  private void prepareCreate() {

  }

  /**
   * Finds the itemIds of the reason, overtime and compensate fields in "view", then reads each
   * saved value from processData's "data" map under that itemId.
   */
  private void restoreEditData() {
    String reasonItemId = null, overtimeItemId = null, payTypeItemId = null;

    ArrayList<Map<String, Object>> fields = getListValue(processData,
        "view");
    if (fields != null && fields.size() > 0) {
      final int N = fields.size();
      for (int i = 0; i < N; i++) {
        Map<String, Object> field = fields.get(i);
        if ("reason".equals(field.get("id"))) {
          reasonItemId = getStringValue(field, "itemId");
        }

        if ("overtime".equals(field.get("id"))) {
          overtimeItemId = getStringValue(field, "itemId");
        }

        if ("compensate".equals(field.get("id"))) {
          payTypeItemId = getStringValue(field, "itemId");
        }
      }
    }

    Map<String, Object> data = getMapValue(processData,
        "data");

    String reason = getStringValue(data, reasonItemId);
    reasonEdit.setText(reason);

    String overtimeStr = getStringValue(data, overtimeItemId);
    // Saved days replace selectedDays and are counted with the same one-digit formatting as
    // selectOverTime. If the string is empty, or parses to null, the days field stays unchanged.
    if (!TextUtils.isEmpty(overtimeStr)) {
      List<CalendarView.DayItem> days = JsonArrayHelper.parseDayVoList(overtimeStr);
      if (days != null) {
        selectedDays.clear();
        selectedDays.addAll(days);
        float count = JsonArrayHelper.countDays(days);
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(1);
        dayField.setTextItemValue(nf.format(count) + getString(R.string.day_unit));
      }
    }

    // payType keeps the saved value in every case, but only "DaysOff" and "Overtime" update the
    // pay field label.
    payType = getStringValue(data, payTypeItemId);
    if ("DaysOff".equals(payType)) {
      payField.setTextItemValue(R.string.tiaoxiu);
    } else if ("Overtime".equals(payType)) {
      payField.setTextItemValue(R.string.jiabanfei);
    }
  }

  /**
   * Shared by the calendar dialog, validateInput, fillFormValues and restoreEditData.
   */
  protected List<CalendarView.DayItem> selectedDays = new ArrayList<CalendarView.DayItem>();

  /**
   * Every touch reaching the activity is consumed. On touch-up after a failed load, the flag is
   * cleared at once so further taps do not queue more reloads, and reload runs 100 ms later.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    //当点击了重新加载时,重新加载界面
    if (event.getAction() == MotionEvent.ACTION_UP && loadFailed) {
      loadFailed = false;
      handler.postDelayed(new Runnable() {

        @Override
        public void run() {
          reload();
          loadFailed = false;
        }
      }, 100);
    }
    return true;
  }
}
