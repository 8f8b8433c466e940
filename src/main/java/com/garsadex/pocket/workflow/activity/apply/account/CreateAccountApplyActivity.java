/*
 * Builds and submits an account-type workflow application with a reason text, proof images and an
 * amount. A loader GETs the process view; handleLoadResult stores the parsed map in processData,
 * binds the start step, shows the reason field and then reveals the form through showForm. On
 * submit or chooseApprover, validateAndCollectParams checks the fields listed under processData
 * "view" and fills requestParams and assignParams. submit then uploads the images with a
 * WorkflowFormData, and chooseApprover hands the same data to the approver picker. selectedStep
 * holds the chosen start step, set by bindStartStep, applyStartStep or the step-list result, and
 * is read when the parameters are collected.
 */
package com.garsadex.pocket.workflow.activity.apply.account;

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
 * 账目类申请的创建页面
 * 
 */
public class CreateAccountApplyActivity extends BaseApplyActivity {
	private static final String TAG = CreateAccountApplyActivity.class.getSimpleName();
	protected EditText reasonEdit;
	protected ImageGridView imageGrid;
	protected EditFieldView amountField;
	protected TextFieldView approvalStepField;
	protected TextView descView;
	protected RelativeLayout mainLayout;
	protected TextView emptyTipView;
	protected MoaAlertDialog alertDialog;

	/**
	 * Start step whose "taskID" and "assignUser" go into assignParams; null until a step is bound
	 * or picked.
	 */
	protected Map<String, Object> selectedStep;
	/**
	 * These two maps are fields and are never cleared, so a second validation overwrites the same
	 * keys rather than starting empty.
	 */
	protected Map<String, Object> requestParams = new HashMap<String, Object>();
	protected Map<String, Object> assignParams = new HashMap<String, Object>();

	protected boolean loadFailed = false; // 数据请求是否失败
	/**
	 * Fixed when the activity object is created and sent as "reqId", so every submit from this
	 * instance carries the same value.
	 */
	protected long requestTime = System.currentTimeMillis();

	@Override
	public void onLoadFinished(Loader<String> loader, String data) {
		handleLoadResult(loader, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workflow_account_apply);

		super.initLayout();

		// The same status value, -30000, is put into request.status in submit and fillRequest, so
		// changing it means changing all three places.
		registerApplyStatus(-30000);

		// After 300 ms the keyboard is hidden and focus is taken from the reason field; 100 ms
		// later focus moves to the step field, so the form does not open with the keyboard up.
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

	@Override
	protected void setupTitleBar() {
		titleBar =
				TitleBar.createTitleWithListener(this, R.string.apply_workflow, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// formatAmountInput runs first because the focus listener only normalises
						// the amount when the field loses focus, and a title tap may not take
						// focus from it.
						switch(v.getId()) {
						case R.id.view_title_left:
							formatAmountInput();
							onClickTitleLeftTv(v);
							break;
						case R.id.view_title_right:
							formatAmountInput();
							onClickTitleRightTv(v);
							break;
						}
					}
				}, TextView.class, R.string.cancel, TitleBar.separatorMarker, TextView.class, R.string.next_step);

		// The right "next step" item stays hidden until showForm shows it after a successful load.
		titleBar.hideRightItemByIndex(0);
	}

	@Override
	protected void showProcessDetail(JsonArray data, String approvalType) {
		this.detailArray = data;
		if (data != null && data.size() > 0) {
			if (approvalStepField != null) {
				approvalStepField.setVisibility(View.GONE);
			}
			if (descLayout != null) {
				descLayout.setVisibility(View.GONE);
			}
			if (emptyTipView != null) {
				emptyTipView.setVisibility(View.GONE);
			}
			if (titleBar != null && !TextUtils.isEmpty(approvalType)) {
				titleBar.setCenterTitle(approvalType);
			}

			if (titleBar != null) {
				((TextView) titleBar.getLeftView(0)).setText(R.string.close);
			}
			try {
				ArrayList<Map<String, Object>> resultList =
						gson.fromJson(data, new TypeToken<ArrayList<Map<String, Object>>>() {
						}.getType());
				if (resultList != null && resultList.size() > 0) {

				}
				if (reasonEdit.getVisibility() == View.GONE) {
					reasonEdit.setVisibility(View.VISIBLE);
				}
				// Two chained 200 ms delays: clear the reason focus and show the main layout, then
				// move focus to the content layout.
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
		// Stays hidden until showForm or showProcessDetail makes it visible.
		mainLayout.setVisibility(View.GONE);
		reasonEdit = ((EditText) findViewById(R.id.et_workflow_reason));
		approvalStepField = ((TextFieldView) findViewById(R.id.tv_approval_step));
		descView = ((TextView) findViewById(R.id.tv_workflow_desc));
		descLayout = ((LinearLayout) findViewById(R.id.ll_workflow_desc));
		descView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickQueryAllDescTv(v);
			}
		});
		emptyTipView = (TextView) findViewById(R.id.empty_bg_tip);
		emptyTipView.setVisibility(View.GONE);

		imageGrid = (ImageGridView) findViewById(R.id.pfi_prove_image);
		amountField = (EditFieldView) findViewById(R.id.efv_amount);
		// At most 14 characters, with DecimalInputFilter also applied to each edit.
		amountField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(14),
				new DecimalInputFilter() });
		amountField.setOnFocusChangeListener(focusListener);
		amountField.setFieldValueInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	}

	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				formatAmountInput();
			}
		}
	};

	/**
	 * Any parse failure is only logged, and the field keeps the text as typed.
	 */
	private void formatAmountInput() {
		// The no-argument DecimalFormat uses the default locale's symbols, and setParseBigDecimal
		// makes parse return a BigDecimal without rounding through double.
		DecimalFormat df = new DecimalFormat();
		df.setParseBigDecimal(true);
		// 取出面板中的金额
		String amountStr = amountField.getTextItemValue().toString().trim();
		try {
			// 去前置0或.再存回
			if (!TextUtils.isEmpty(amountStr)) {
				// Leading zeros are dropped but trailing ones kept, e.g. "007.50" parses to 7.50
				// and is written back as "7.50", and ".5" becomes "0.5". Parsing stops at the
				// first character it cannot use, and a string that cannot start a number throws.
				BigDecimal bigDecimal = (BigDecimal) df.parse(amountStr);
				amountStr = bigDecimal.toString();
				amountField.setTextItemValue(amountStr);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClickTitleLeftTv(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// A non-empty detailArray means the detail view is shown, so there is no draft to lose.
		if (detailArray != null && detailArray.size() > 0) {// 非第一次弹出
			finish();
		} else {// 第一次弹出
			handleLeaveRequest();
		}
	}

	private void handleLeaveRequest() {
		// Outside CREATE mode the page always closes directly.
		if (applyMode == ApplyMode.CREATE) {
			// 提示是否返回
			String amountStr = amountField.getTextItemValue().toString().trim();

			// Closes silently only when reason, images and amount are all empty; any one of them
			// filled brings up the confirm dialog.
			if (TextUtils.isEmpty(reasonEdit.getText().toString().trim()) && imageGrid.getImageCount() <= 0 && TextUtils.isEmpty(amountStr)) {
				finish();
			} else {
				final MoaAlertDialog.Builder builder = new MoaAlertDialog.Builder(this);
				builder.setMessage(getString(R.string.cancel_apply));
				builder.setPositiveText(getString(R.string.yes));
				builder.setNegativeText(getString(R.string.no));

				builder.setPositiveListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
						builder.dismiss();
					}
				});
				builder.setNegativeListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						builder.dismiss();
					}
				});

				// Kept in a field so onDestroy can dismiss it if it is still showing.
				alertDialog = builder.create();
				builder.show();
			}
		} else {
			finish();
		}
	}

	public void onClickQueryAllDescTv(View v) {
		formatAmountInput();
		Intent intent = new Intent(this, WorkflowApplyShowDescActivity.class);
		// Passes the process "remark" from the loaded data, so this only has content after a
		// successful load.
		intent.putExtra("extra_workflow_desc", getStringValue(processData, "remark"));
		startActivity(intent);
		AndroidUtils.applyEnterAnimation(this);
	}

	@Override
	protected void fillParams() {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected boolean validateInput() {
		return false;
	}

	/**
	 * 验证输入并收集请求参数<br>
	 * return true 为字段全部添加进请求参数列表里， false 为必填字段未填或输入不合法，中断提交
	 */
	private boolean validateAndCollectParams() {
		// The ids are added only when the launching intent carried the matching extra.
		if (getIntent().hasExtra("extra_workflow_type_id")) {
			requestParams.put("processDefineId", processDefineId);
		}
		if (getIntent().hasExtra("extra_workflow_process_id")) {
			requestParams.put("processId", processId);
		}
		requestParams.put("reqId", requestTime);
		if (!TextUtils.isEmpty(taskInstId)) {
			requestParams.put("taskInstId", taskInstId);
		}

		// 获取下一节下一步等相关信息
		if (processData != null) {
			Map<String, Object> next = getMapValue(processData, "isNeedAssignNext");
			if (next != null) {
				String nextTaskId = getStringValue(next, "nextTaskID");
				// A step chosen by the user is kept; only when none was chosen is the step
				// matching "nextTaskID" looked up.
				if (selectedStep == null)
					selectedStep = findStepByTaskId(nextTaskId);

				assignParams.put("nextTaskID", getStringValue(next, "nextTaskID"));

				Object assignUserId = getMapValue(selectedStep, "assignUser");

				assignParams.put("assignUserID", assignUserId);
				AppLogger.log(TAG, "assignUserId is " + assignUserId);

				assignParams.put("assignTaskID", getStringValue(selectedStep, "taskID"));
				// 加上理由
				String reason = reasonEdit.getText().toString().trim();
				assignParams.put("reason", reason);
			}
		}
		// 其他的field字段
		ArrayList<Map<String, Object>> fields = getListValue(processData, "view");
		if (fields != null) {
			int size = fields.size();
			for (int i = 0; i < size; i++) {
				Map<String, Object> field = fields.get(i);
				// The reason is always required here, whatever the field's settings, and is stored
				// under the field's "itemId" when one is given.
				if ("reason".equals(field.get("id"))) {
					String reason = reasonEdit.getText().toString().trim();
					if (TextUtils.isEmpty(reason)) {// 填空必填
						showToastRes(R.string.please_input_apply_reason);
						return false;
					}
					String fieldLabel = getStringValue(field, "itemId");
					if (!TextUtils.isEmpty(fieldLabel)) {
						assignParams.put(fieldLabel, reason);
					}
				} else if ("photo".equals(field.get("id"))) {
					// 证明照片
					boolean isAllowNull = getBooleanValue(field, "allowBlank");
					int imgCount = imageGrid.getImageCount();
					if (!isAllowNull && imgCount <= 0) {// 填空必填
						showToastRes(R.string.prove_not_allow_empty);
						return false;
					}
					String fieldLabel = getStringValue(field, "itemId");
					if (!TextUtils.isEmpty(fieldLabel)) {
						assignParams.put(fieldLabel, imageGrid.getImageHashKeyList());
					}
				} else if ("amount".equals(field.get("id"))) {
					// 获取金额
					Map<String, Object> atts = getMapValue(field, "atts");

					// The limit comes from atts "max", read as a long or else parsed from its
					// string form; if it is absent, unparsable or negative, Long.MAX_VALUE is
					// used, so there is no effective limit.
					Long max = getLongValue(atts, "max");
					if (max == null) {
						String maxStr = getStringValue(atts, "max");
						try {
							max = Long.parseLong(maxStr);
						} catch (Exception e) {
						}
					}
					if (max == null || max < 0)
						max = Long.MAX_VALUE;

					String amountStr = amountField.getTextItemValue().toString().trim();
					// A text that does not parse leaves amount at 0; the empty and zero checks
					// below then decide.
					double amount = 0;
					try {
						amount = Double.parseDouble(amountStr);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

					if (TextUtils.isEmpty(amountStr)) {// 填空必填
						showToastRes(R.string.input_amount);
						return false;
					}

					// Rejects empty, all-zero and zero-with-up-to-two-zero-decimals text, e.g.
					// "0", "000", "0.", "0.0" and "0.00"; "0.001" does not match and gets through.
					if (amountStr.matches("(0*)(\\.0{0,2})?")) {
						showToastRes(R.string.input_positive_num_tip);
						return false;
					}

					// With max 5000, "5000" passes and "5000.01" is rejected with the limit shown
					// in the tip.
					if (amount > max) {
						showErrorTip(getString(R.string.amount_more_than_limit, max));
						return false;
					}

					String fieldLabel = getStringValue(field, "itemId");
					if (!TextUtils.isEmpty(fieldLabel)) {
						// The trimmed text as typed is sent, not the parsed number.
						assignParams.put(fieldLabel, amountStr);
					}
				}
			}
		}

		return true;
	}

	@Override
	public void submit() {
		if (validateAndCollectParams()) {
			// The network is checked only after the input has passed validation, so field errors
			// are reported first.
			if (!NetChangeReciver.isNetworkAvailable()) {
				showToastRes(R.string.workflow_network_failed_msg);
			} else {
				showLoading(R.string.commiting);
				LinkedHashSet<FileInfo> uploadTasks = new LinkedHashSet<FileInfo>();
				ArrayList<TransTypeJsonParser.TransTypePicture> queryParams = new ArrayList<TransTypeJsonParser.TransTypePicture>();

				// Fills uploadTasks with the files to send and queryParams with the picture
				// entries recorded in the request.
				collectImages(imageGrid, uploadTasks, queryParams);

				WorkflowFormData request = new WorkflowFormData();
				request.formValues = requestParams;
				request.extraValues = assignParams;
				request.status = -30000;
				request.pictures = queryParams;
				// The upload service receives both the files and the form request; nothing else is
				// done here after the call.
				FileNetService.getInstance().upload(uploadTasks, request);
			}
		}
	}

	/**
	 * Shared by chooseApprover to build the same request that submit sends, without starting the
	 * upload.
	 */
	private void fillRequest(WorkflowFormData request, HashSet<FileInfo> uploadTasks) {
		if (request == null && uploadTasks == null)
			return;
		ArrayList<TransTypeJsonParser.TransTypePicture> queryParams = new ArrayList<TransTypeJsonParser.TransTypePicture>();
		collectImages(imageGrid, uploadTasks, queryParams);

		request.formValues = requestParams;
		request.extraValues = assignParams;
		request.status = -30000;
		request.pictures = queryParams;
	}

	@Override
	public void chooseApprover() {
		if (validateAndCollectParams()) {
			LinkedHashSet<FileInfo> uploadTasks = new LinkedHashSet<FileInfo>();
			WorkflowFormData request = new WorkflowFormData();
			// Validation has already filled requestParams and assignParams, which fillRequest
			// copies into the request.
			fillRequest(request, uploadTasks);
			Intent intent = new Intent(this, ApplyChooseApprovalerActivity.class);
			intent.putExtra("extra_title",
					getString(R.string.select_approval_person));
			// The approver page's tip bar shows the current start step name.
			intent.putExtra("extra_tipBar_text", approvalStepField
					.getTextItemValue().toString().trim());
			// 把请求参数和上传信息一并传过去
			intent.putExtra("extra_submit_params_data", request);
			intent.putExtra("extra_submit_params_uploadInfo", uploadTasks);

			startActivity(intent);
		}
	}

	/**
	 * 选择起始步骤
	 * 
	 * @param v
	 */
	@SuppressWarnings("unchecked")
	public void selectStartActivity(View v) {
		// Opens the step list only after a successful load, with all "actExts" entries as choices.
		if (getBooleanValue(processData, "success")) {
			Intent intent = new Intent(this, WorkflowApplyStepListActivity.class);
			intent.putExtra("extra_workflow_step_list", this.<Map<String, Object>> getListValue(processData,
					"actExts"));
			// Request code 1 is shared with selectStep; onActivityResult applies either result
			// through applyStartStep.
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.activity_open_down_up, R.anim.alpha_no_changed);
		}
	}

	@SuppressWarnings("unchecked")
	protected void applyStartStep(Map<String, Object> step) {
		// Reads the map with raw casts; bindStartStep does the same work through the typed
		// getters.
		if (step != null) {
			approvalStepField.setTextItemValue((String) step.get("taskName"));

			Map<String, Object> assignUser = (Map<String, Object>) step.get("assignUser");
			AppLogger.log(TAG, "initStartActivity: assignUser = " + assignUser);
			// A step that already has an assigned user value relabels the right item "finish" and
			// tags it 1111; otherwise it reads "next step" with tag 2222.
			if (assignUser != null && !TextUtils.isEmpty((String) assignUser.get("value"))) {
				titleBar.setRightTextResource(0, R.string.finish);
				((TextView) titleBar.getRightItem(0)).setTag(1111);
			} else {
				titleBar.setRightTextResource(0, R.string.next_step);
				((TextView) titleBar.getRightItem(0)).setTag(2222);
			}

			selectedStep = step;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			// 选择流程后
			if (resultCode == RESULT_OK && data != null) {
				Map<String, Object> step = (Map<String, Object>) data
						.getSerializableExtra("extra_workflow_step");
				if (step != null) {
					applyStartStep(step);
				}
			}
			break;
		case 123:
			// Codes 123, 456 and 789 all go to the image grid, which handles its own pick results.
			imageGrid.onPickResult(requestCode, resultCode, data);
			break;
		case 456:
			imageGrid.onPickResult(requestCode, resultCode, data);
			break;
		case 789:
			imageGrid.onPickResult(requestCode, resultCode, data);
			break;
		default:
			AppLogger.log("tag_view", "illegal argument requestCode");
			break;
		}
	}

	/**
	 * 选择步骤
	 * 
	 * @param v
	 */
	public void selectStep(View v) {
		Intent intent = new Intent(this, WorkflowApplyStepListActivity.class);
		intent.putExtra("extra_edit_type", EditWorkflowTypeActivity.EditType.EDIT_STEP.toString());
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the leave-confirm dialog so it does not outlive the activity.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
	}

	// ===================================================
	// 后台数据请求
	// ===================================================
	@Override
	public Loader<String> onCreateLoader(int id, Bundle args) {
		// GET request for the process view, built from loadParams: the define id, the process id
		// and the extra-info flag.
		MyHttpAsyncLoader.LoaderBuilder builder = new MyHttpAsyncLoader.LoaderBuilder(this);
		builder.setUrl(WorkflowUrls.getProcessViewUrl());
		builder.addParam("processDefineId", loadParams.processDefineId);
		builder.addParam("processId", loadParams.processId);
		builder.addParam("isNeedExtInfo", Integer.valueOf(loadParams.needExtInfo));
		builder.setMethod(MyHttpAsyncLoader.LoaderHttpMethod.GET);
		return builder.build();
	}

	@Override
	public void handleLoadResult(final Loader<String> loader, final String response) {
		// A result that arrives after the activity is finishing or destroyed is dropped, and the
		// loader is then not destroyed here.
		if (isFinishing() || isActivityDestroyed())
			return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An empty response sets the failed state, in which a tap on the page reloads (see
				// onTouchEvent).
				if (TextUtils.isEmpty(response)) {
					loadFailed = true;
					emptyTipView.setVisibility(View.VISIBLE);
					dismissLoadingDialog();
				} else {
					try {
						JSONObject jsonObject = new JSONObject(response);
						Map<String, Object> data = JsonMapParser.toMap(jsonObject);
						if (data != null) {
							// Only a map with "success" true is treated as a good load; anything
							// else shows the server "msg".
							if (data.containsKey("success") && getBooleanValue(data, "success")) {
								// 正常的获取了返回结果后，进行数据解析
								processData = data;
								titleBar.setCenterLabel(getStringValue(data, "processName"));
								updateProcessDesc();
								// 获取是否允许跳过步骤的标志
								try {
									// The cast throws if the value is not an Integer; the
									// exception is caught and allowSkip keeps its earlier value.
									allowSkip = (Integer) data.get("allowSkip");
								} catch (Exception e) {
									e.printStackTrace();
								}
								ArrayList<Map<String, Object>> actExts = getListValue(data, "actExts");

								bindActExts(actExts);
								// bindActExts must run after allowSkip is set, because it reads
								// allowSkip to decide whether the step can be changed.
								bindReasonVisibility(getListValue(processData, "view"));

								showForm(loader, response);
								dismissLoadingDialog();
								loadFailed = false;
								emptyTipView.setVisibility(View.GONE);
							} else {
								String message = (String) data.get("msg");
								dismissLoadingDialog();
								showErrorTip(message);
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
						dismissLoadingDialog();
						showErrorTip(R.string.load_failed);
						loadFailed = true;
						emptyTipView.setVisibility(View.VISIBLE);
					}
					// Runs for every non-empty response, good or bad, moving focus to the step
					// field after 500 ms.
					handler.postDelayed(new Runnable() {
						public void run() {
							approvalStepField.requestFocus();
						}
					}, 500);

				}
			}
		});
		// Loader 0 is destroyed after each result, so the next init with that id goes through
		// onCreateLoader again with a new request.
		getSupportLoaderManager().destroyLoader(0);
	}

	@Override
	public void onLoaderReset(Loader<String> loader) {
	}

	public void showForm(Loader<String> loader, String result) {
		// Saved values are restored only outside CREATE mode.
		if (applyMode != ApplyMode.CREATE) {
			restoreFormData();
		}
		mainLayout.setVisibility(View.VISIBLE);
		titleBar.showRightItem(0);
	}

	/**
	 * The first step is always the default. Picking is enabled only when there is more than one
	 * step and allowSkip is nonzero: with 3 steps and allowSkip 1 the field shows an arrow and
	 * opens the list, but with allowSkip 0 it stays fixed on the first step.
	 */
	protected void bindActExts(List<Map<String, Object>> actExts) {
		if (actExts != null) {
			int actCount = actExts.size();
			if (actCount > 0) {
				bindStartStep(actExts.get(0));
				// 如果有可以选择的流程才显示
				if (actCount > 1 && allowSkip != 0) {
					approvalStepField.setValueDrawables(0, 0, R.drawable.contents_arrow, 0);
					approvalStepField.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							formatAmountInput();
							selectStartActivity(v);
						}
					});
				} else {
					approvalStepField.setValueDrawables(0, 0, 0, 0);
					approvalStepField.setOnClickListener(null);
				}
			}
		}
	}

	protected void bindStartStep(Map<String, Object> step) {
		if (step != null) {
			approvalStepField.setTextItemValue(getStringValue(step, "taskName"));

			Map<String, Object> assignUser = getMapValue(step, "assignUser");
			AppLogger.log(TAG, "initStartActivity: assignUser = " + assignUser);

			// Same relabelling and tags as applyStartStep: "finish" with 1111 when the step has an
			// assigned user value, "next step" with 2222 otherwise.
			if (assignUser != null && !TextUtils.isEmpty(getStringValue(assignUser, "value"))) {
				titleBar.setRightTextResource(0, R.string.finish);
				((TextView) titleBar.getRightItem(0)).setTag(1111);
			} else {
				titleBar.setRightTextResource(0, R.string.next_step);
				((TextView) titleBar.getRightItem(0)).setTag(2222);
			}

			selectedStep = step;
		}
	}

	/**
	 * 使用服务器的数据设置是否显示申请原因输入框
	 * 
	 * @param fields
	 */
	protected void bindReasonVisibility(List<Map<String, Object>> fields) {
		// Only ever makes the reason field visible; it never hides it.
		if (fields != null) {
			for (Map<String, Object> field : fields) {
				if (field != null) {
					// 原因字段
					if ("reason".equals(getStringValue(field, "id"))) {
						if (reasonEdit.getVisibility() == View.GONE) {
							reasonEdit.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
	}

	private void restoreFormData() {
		// Read-only pages keep the fields as they are.
		if (!readOnly) {
			String reasonItemValue = null, proofPicItemValue = null, amountItemValue = null;
			// First finds the "itemId" that each known field id maps to; these are the keys that
			// the saved "data" map uses.
			ArrayList<Map<String, Object>> formFields = getListValue(processData, "view");
			if (formFields != null && formFields.size() > 0) {
				int fieldsNum = formFields.size();
				for (int i = 0; i < fieldsNum; i++) {
					Map<String, Object> field = formFields.get(i);
					if ("reason".equals(field.get("id"))) {
						reasonItemValue = getStringValue(field, "itemId");
					}
					if ("photo".equals(field.get("id"))) {
						proofPicItemValue = getStringValue(field, "itemId");
					}
					if ("amount".equals(field.get("id"))) {
						amountItemValue = getStringValue(field, "itemId");
					}
				}
			}
			Map<String, Object> prevData = getMapValue(processData, "data");

			/**
			 * 原因
			 */
			String text = getStringValue(prevData, reasonItemValue);
			// Puts the cursor at the end of the restored text, or at 0 when there is none.
			int selection = text == null ? 0 : text.length();
			reasonEdit.setText(text);
			reasonEdit.setSelection(selection);

			/**
			 * 图片
			 */
			showImages(getStringListValue(prevData, proofPicItemValue), imageGrid);
			/**
			 * 金额
			 */
			String amount = getStringValue(prevData, amountItemValue);
			// An empty saved amount leaves the field untouched.
			if (!TextUtils.isEmpty(amount)) {
				amountField.setTextItemValue(amount);
			}
		}
	}

	protected void updateProcessDesc() {
		if (processData != null) {
			String processName = getStringValue(processData, "processName");
			// The link text is always the same string; whether it shows depends only on "remark"
			// being non-empty.
			descView.setText(getString(R.string.apply_desc2));
			String remark = getStringValue(processData, "remark");
			if (TextUtils.isEmpty(remark)) {
				descLayout.setVisibility(View.GONE);
				descView.setVisibility(View.GONE);
			} else {
				descLayout.setVisibility(View.VISIBLE);
				descView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// loadFailed is cleared at once so further taps before the delayed reload do not queue
		// more reloads; every touch is consumed by returning true.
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Keys match those written in onSaveInstanceState; the images come back as labels, which
		// the grid restores.
		reasonEdit.setText(savedInstanceState.getCharSequence("reason"));
		imageGrid.restoreImageLabels(savedInstanceState.getStringArrayList("imageHashKey"));
		amountField.setTextItemValue(savedInstanceState.getString("amount"));
		approvalStepField.setTextItemValue(savedInstanceState.getString("nextTask"));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putCharSequence("reason", reasonEdit.getText());
		outState.putStringArrayList("imageHashKey", (ArrayList<String>) imageGrid.getImageLabelList());
		outState.putString("amount", amountField.getTextItemValue().toString());
		outState.putString("nextTask", approvalStepField.getTextItemValue().toString());
	}
}
