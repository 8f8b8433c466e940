/*
 * Drives a screen for creating or editing a leave application in a workflow. onCreateLoader
 * fetches the process definition over HTTP GET, and handleLoadResult parses the reply into
 * processData, sets the title and first approval step, and hands off to onProcessRendered. In
 * create mode that only reveals fields; in edit mode fillFormFromData fills them from the stored
 * "data" map. The user enters a reason, proof images, leave days and a leave type, and
 * collectAndValidate gathers them into startParams and postParams against the "view" items of
 * processData. submit then uploads files and form data through FileNetService, or chooseApprover
 * passes both to the approver screen. Child screens report back through onActivityResult, keyed by
 * request code.
 */
package com.garsadex.pocket.workflow.activity.apply.leave;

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
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.garsadex.natgas.R;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.notepad.activity.TransTypeJsonParser;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.widget.CalendarView;
import com.garsadex.pocket.ui.widget.CalendarViewDialog;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.filenet.model.FileInfo;
import com.garsadex.pocket.utils.filenet.service.FileNetService;
import com.garsadex.pocket.utils.json.JsonMapParser;
import com.garsadex.pocket.workflow.activity.apply.ApplyChooseApprovalerActivity;
import com.garsadex.pocket.workflow.activity.apply.WorkflowApplyShowDescActivity;
import com.garsadex.pocket.workflow.activity.apply.WorkflowApplyStepListActivity;
import com.garsadex.pocket.workflow.activity.apply.WorkflowLeaveTypeListActivity;
import com.garsadex.pocket.workflow.activity.apply.leave.widget.LeaveTimeView;
import com.garsadex.pocket.workflow.base.BaseApplyActivity;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.common.helper.JsonArrayHelper;
import com.garsadex.pocket.workflow.entity.request.WorkflowFormData;
import com.garsadex.pocket.workflow.http.MyHttpAsyncLoader;
import com.garsadex.pocket.workflow.manager.edit.EditWorkflowTypeActivity;
import com.garsadex.pocket.workflow.widget.TextFieldView;
import com.garsadex.pocket.workreport.wedgit.ImageGridView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the current selections in views and tags rather than in separate fields, so validation and
 * save-state read them back from the widgets.
 */
public class CreateLeaveApplyActivity extends BaseApplyActivity {
	public static final String TAG = CreateLeaveApplyActivity.class.getSimpleName();

	protected RelativeLayout mainLayout;
	protected TextFieldView leaveTypeField;

	protected LinearLayout approvalStepLayout;
	protected TextView approvalStepTv;

	protected EditText reasonEdit;
	protected ImageGridView proveImageGrid;
	protected TextView workflowDescTv;
	protected TextView emptyBgTip;

	protected LeaveTimeView leaveTimeView;

	/**
	 * The chosen first approval step, set by applyStartStep or, when still null, looked up by
	 * nextTaskID inside collectAndValidate; its assignUser and taskID are posted with the form.
	 */
	protected Map<String, Object> startStep;

	/**
	 * Process-level values (processDefineId, processId, reqId, taskInstId) that travel as the form
	 * data's formValues.
	 */
	protected Map<String, Object> startParams = new HashMap<String, Object>();
	/**
	 * Field values keyed by each view item's itemId, plus next-step assignment, sent as
	 * extraValues. Neither map is cleared between calls, so each validation pass overwrites the
	 * keys it sets and leaves any others as they were.
	 */
	protected Map<String, Object> postParams = new HashMap<String, Object>();

	protected MoaAlertDialog cancelDialog;
	protected CalendarViewDialog calendarDialog;

	/**
	 * True after a failed load; onTouchEvent reads it to start a reload on the next tap.
	 */
	protected boolean loadFailed = false;
	/**
	 * Fixed when the instance is built, so every submit from this screen sends the same reqId.
	 */
	protected long requestId = System.currentTimeMillis();

	@Override
	public void onLoadFinished(Loader<String> loader, String data) {
		// All loader results go through handleLoadResult.
		handleLoadResult(loader, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workflow_leave_apply);
		super.initLayout();
		// The status registered here is the same -10000 value that submit and attachUploads put on
		// the form data.
		registerApplyStatus(-10000);
		handler.postDelayed(new Runnable() {

			public void run() {
			}
		}, 200);
	}

	@Override
	protected void parseIntentExtras() {
		// Each extra is read only when present, so a missing one leaves the inherited default; the
		// type and process ids are also copied into loadParams, which onCreateLoader sends. Enum
		// valueOf throws on a mode name that is not a constant of ApplyMode.
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("extra_workflow_type_id")) {
				workflowTypeId = intent.getLongExtra("extra_workflow_type_id", 0);
				loadParams.processDefineId = workflowTypeId;
			}
			if (intent.hasExtra("extra_workflow_process_id")) {
				processId = intent.getLongExtra("extra_workflow_process_id", 0);
				loadParams.processId = processId;
			}
			if (intent.hasExtra("extra_workflow_task_id")) {
				taskInstId = intent.getStringExtra("extra_workflow_task_id");
			}
			if (intent.hasExtra("extra_create_or_edit_mode")) {
				applyMode = BaseApplyActivity.ApplyMode.valueOf(intent.getStringExtra("extra_create_or_edit_mode"));
			}
			loadParams.needExtInfo = 1;
		}
	}

	@Override
	protected void showProcessDetail(JsonArray data, String typeName) {
		// onBackPressed treats a non-empty detailArray as a detail view and finishes without
		// asking.
		this.detailArray = data;
		// A null or empty array changes no views, though detailArray is still replaced.
		if (data != null && data.size() > 0) {
			if (mainLayout != null) {
				mainLayout.setVisibility(View.VISIBLE);
			}
			if (approvalStepLayout != null) {
				approvalStepLayout.setVisibility(View.GONE);
			}
			if (descLayout != null) {
				descLayout.setVisibility(View.GONE);
			}
			if (emptyBgTip != null) {
				emptyBgTip.setVisibility(View.GONE);
			}
			if (titleBar != null && !TextUtils.isEmpty(typeName))
				titleBar.setCenterLabel(typeName);
			if (titleBar != null) {
				((TextView) titleBar.getLeftView(0)).setText(R.string.close);
			}
			if (reasonEdit != null && reasonEdit.getVisibility() == View.GONE) {
				reasonEdit.setVisibility(View.VISIBLE);
			}

			// update show for leave type field
			try {
				// Each array element becomes a map; the leave type field is shown only when at
				// least one element has id "leavetype". Once a match sets the flag, later elements
				// keep it, so ids [reason, leavetype, photo] still end visible.
				ArrayList<Map<String, Object>> processVal = gson.fromJson(data,
						new TypeToken<ArrayList<Map<String, Object>>>() {
						}.getType());
				if (processVal != null && processVal.size() > 0) {
					String hasLeaveType = null;
					for (Map<String, Object> item : processVal) {
						hasLeaveType = "leavetype".equals(item.get("id")) ? "has" : hasLeaveType;
					}
					if (TextUtils.isEmpty(hasLeaveType)) {
						leaveTypeField.setVisibility(View.GONE);
					} else {
						leaveTypeField.setVisibility(View.VISIBLE);
					}
				}
			} catch (JsonSyntaxException e) {
				// Malformed JSON leaves the leave type field's visibility as it was.
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void initViews() {
		mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
		// Stays hidden until onProcessRendered or showProcessDetail has real data to show.
		mainLayout.setVisibility(View.GONE);

		leaveTypeField = (TextFieldView) findViewById(R.id.tfv_leavetype);

		approvalStepLayout = (LinearLayout) findViewById(R.id.tv_approval_step_layout);
		approvalStepLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectStartStep(v);
			}
		});

		reasonEdit = (EditText) findViewById(R.id.et_workflow_reason);
		approvalStepTv = (TextView) findViewById(R.id.tv_approval_step);
		approvalStepTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		workflowDescTv = (TextView) findViewById(R.id.tv_workflow_desc);
		descLayout = (LinearLayout) findViewById(R.id.ll_workflow_desc);
		workflowDescTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickQueryAllDescTv(v);
			}
		});
		emptyBgTip = (TextView) findViewById(R.id.empty_bg_tip);
		// Shown only by the failure branches of handleLoadResult.
		emptyBgTip.setVisibility(View.GONE);

		workflowDescTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickQueryAllDescTv(v);
			}
		});

		proveImageGrid = (ImageGridView) findViewById(R.id.pfi_prove_image);
		leaveTimeView = (LeaveTimeView) findViewById(R.id.ltv_leave_time);
		leaveTimeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectLeaveTime(v);
			}
		});

		leaveTypeField.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the leave type picker with request code 10000, passing the current
				// selection's value; the pick comes back through onActivityResult.
				Intent intent = new Intent(CreateLeaveApplyActivity.this, WorkflowLeaveTypeListActivity.class);
				WorkflowLeaveTypeListActivity.ItemEntity entity = getSelectedLeaveType();
				if (entity != null) {
					intent.putExtra("extra_leavetype_entity_value", entity.value);
				}
				startActivityForResult(intent, 10000);
			}
		});
	}

	/**
	 * The selection lives in the field's tag; returns null when nothing was picked or the tag
	 * holds another type.
	 */
	private WorkflowLeaveTypeListActivity.ItemEntity getSelectedLeaveType() {
		WorkflowLeaveTypeListActivity.ItemEntity entity = null;
		Object tagObj = leaveTypeField.getTag();
		if (tagObj != null && tagObj instanceof WorkflowLeaveTypeListActivity.ItemEntity) {
			entity = (WorkflowLeaveTypeListActivity.ItemEntity) tagObj;
		}
		return entity;
	}

	/**
	 * A null entity leaves the current selection in place. The tag keeps the entity whose value is
	 * posted, while the field shows its label.
	 */
	public void setSelectedLeaveType(WorkflowLeaveTypeListActivity.ItemEntity entity) {
		if (entity != null) {
			leaveTypeField.setTag(entity);
			String labelStr = entity.label;
			leaveTypeField.setTextItemValue(labelStr);
		}
	}

	@Override
	public void onClickTitleLeftTv(View v) {
		// The title's left button always goes through the exit check, even in a detail view.
		confirmExit();
	}

	@Override
	public void onBackPressed() {
		// A non-empty detailArray means a detail view, which finishes at once; otherwise the exit
		// check runs.
		if (detailArray != null && detailArray.size() > 0) {
			finish();
		} else {
			confirmExit();
		}
	}

	private void confirmExit() {
		// Asks before leaving only in create mode and only when some input exists (reason, any
		// image, leave days or leave type); otherwise, and in every other mode, the screen closes
		// directly.
		if (applyMode == BaseApplyActivity.ApplyMode.CREATE) {
			String leaveTime = leaveTimeView.getTextItemValue().toString().trim();
			String reason = reasonEdit.getText().toString().trim();
			String leaveType = leaveTypeField.getTextItemValue().toString().trim();

			if (!TextUtils.isEmpty(reason) || proveImageGrid.getImageCount() > 0 || !TextUtils.isEmpty(leaveTime) || !TextUtils.isEmpty(leaveType)) {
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
				// Kept in a field so onDestroy can dismiss it if it is still showing.
				cancelDialog = builder.create();
				builder.show();
			} else {
				finish();
			}
		} else {
			finish();
		}

	}

	public void onClickQueryAllDescTv(final View view) {
		Intent intent = new Intent(CreateLeaveApplyActivity.this, WorkflowApplyShowDescActivity.class);
		// Sends the process's remark text to the description screen.
		intent.putExtra("extra_workflow_desc", getStringValue(processData, "remark"));
		startActivity(intent);
		AndroidUtils.applyEnterAnimation(this);
	}

	public void selectLeaveTime(final View view) {
		// A new dialog is built on each tap and seeded with the days already chosen; only confirm
		// copies the selection back, so closing it any other way leaves leaveTimeView unchanged.
		calendarDialog = new CalendarViewDialog(this);
		calendarDialog.setSelectedDays(leaveTimeView.getDayVoList());
		calendarDialog.setOnConfirmClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				List<CalendarView.DayItem> selectedDayVoList = calendarDialog.getSelectedDays();
				leaveTimeView.setDayVoList(selectedDayVoList);

				calendarDialog.dismiss();
			}
		});
		calendarDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The image grid follows the activity's resume and pause.
		proveImageGrid.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		proveImageGrid.pause();
	}

	@Override
	protected boolean validateInput() {
		return false;
	}

	@Override
	protected void fillParams() {

	}

	/**
	 * Fills startParams and postParams, then checks each "view" item of processData in order. The
	 * first failing item shows a toast and returns false, and items checked before it have already
	 * written their values into postParams.
	 */
	private boolean collectAndValidate() {
		boolean result = true;
		// The ids go in only when the intent supplied them, matching parseIntentExtras.
		if (getIntent().hasExtra("extra_workflow_type_id")) {
			startParams.put("processDefineId", workflowTypeId);
		}
		if (getIntent().hasExtra("extra_workflow_process_id")) {
			startParams.put("processId", processId);
		}
		startParams.put("reqId", requestId);
		if (!TextUtils.isEmpty(taskInstId)) {
			startParams.put("taskInstId", taskInstId);
		}

		// 第一步也在这里与nextTaskID关联
		if (processData != null) {
			Map<String, Object> isNeedAssignNext = getMapValue(processData, "isNeedAssignNext");
			if (isNeedAssignNext != null) {
				String needAsign = getStringValue(isNeedAssignNext, "nextTaskID");
				if (startStep == null) {
					startStep = findStepByTaskId(needAsign);
				}

				postParams.put("nextTaskID", getStringValue(isNeedAssignNext, "nextTaskID"));
				// The whole assignUser map, not a single id, is posted as assignUserID.
				Object assignUserId = getMapValue(startStep, "assignUser");
				postParams.put("assignUserID", assignUserId);
				AppLogger.info(TAG, "assignUserId is " + assignUserId);
				postParams.put("assignTaskID", getStringValue(startStep,
						"taskID"));

				String value = reasonEdit.getText().toString().trim();
				postParams.put("reason", value);
			}
		}
		// Each item is matched by its "id" and its value is posted under its "itemId". For
		// example, item {id: "reason", itemId: "f1"} with the text "sick" posts f1 = "sick".
		ArrayList<Map<String, Object>> views = getListValue(processData, "view");
		if (views != null) {
			for (Map<String, Object> e : views) {
				if ("reason".equals(e.get("id"))) {
					String value = reasonEdit.getText().toString().trim();
					if (TextUtils.isEmpty(value)) {
						showToastRes(R.string.input_apply_reason);
						return result = false;
					} else {
						postParams.put(String.valueOf(e == null ? "" : e.get("itemId")), value);
					}
				}
				if ("photo".equals(e.get("id"))) {
					// A missing allowBlank counts as false. A prove error is raised only when
					// allowBlank is false and no image is attached.
					boolean allowBlank = e.get("allowBlank") == null ? false : (Boolean) e.get("allowBlank");
					int imageCount = proveImageGrid.getImageCount();
					if (!allowBlank && imageCount <= 0) {
						showToastRes(R.string.prove_not_allow_empty);
						return result = false;
					} else {
						postParams.put(String.valueOf(e == null ? "" : e.get("itemId")), proveImageGrid.getImageHashKeyList());
					}
				}
				// A non-empty label is required, but the posted value comes from the tag entity;
				// with no entity in the tag nothing is posted for this item.
				if ("leavetype".equals(e.get("id"))) {
					String value = leaveTypeField.getTextItemValue().toString().trim();
					if (TextUtils.isEmpty(value)) {
						showToastRes(R.string.input_apply_leavetype);
						return result = false;
					} else {
						WorkflowLeaveTypeListActivity.ItemEntity itemEntity = (WorkflowLeaveTypeListActivity.ItemEntity) leaveTypeField.getTag();
						if (itemEntity != null) {
							postParams.put(String.valueOf(e == null ? "" : e.get("itemId")), itemEntity.value);
						}
					}
				}
				if ("leavetime".equals(e.get("id"))) {
					// The limit starts unlimited and takes atts.max when it parses as a float;
					// unparsable or negative values fall back to unlimited. With max "3" and 3.5
					// days selected, 3.5 > 3 rejects the form.
					float maxLeaveLength = Float.MAX_VALUE;
					Map<String, Object> atts = getMapValue(e, "atts");
					if (atts != null) {
						String maxParam = getStringValue(atts, "max");
						if (!TextUtils.isEmpty(maxParam)) {
							try {
								maxLeaveLength = Float.parseFloat(maxParam);
							} catch (NumberFormatException e1) {
								e1.printStackTrace();
							}
						}
					}

					if (maxLeaveLength < 0) {
						maxLeaveLength = Float.MAX_VALUE;
					}

					String value = leaveTimeView.getLeaveTimeStr();
					if (TextUtils.isEmpty(value)) {
						showToastRes(R.string.select_leave_time);
						return result = false;
					} else if (leaveTimeView.getDays() > maxLeaveLength) {
						// One fractional digit at most, so a limit of 2.5 prints "2.5" and 3.0
						// prints "3".
						NumberFormat nf = NumberFormat.getInstance();
						nf.setMaximumFractionDigits(1);
						showToast(getString(R.string.leave_max_time, nf.format(maxLeaveLength)));
						return result = false;
					} else {
						// String.valueOf on a null itemId yields "null", so the value is still
						// posted under the key "null".
						if (e.get("itemId") == null) {
							AppLogger.info(TAG, "leavetime e.get(\"itemId\") is null");
						}
						postParams.put(String.valueOf(e == null ? "" : e.get("itemId")), value);
					}
				}
			}
		}
		return result;
	}

	@Override
	public void submit() {

		// Validation runs first; on failure the collected parameters are logged and nothing is
		// sent.
		boolean flag = collectAndValidate();
		if (!flag) {
			AppLogger.info(getClass().getSimpleName(),
					"startProcess, flag=" + flag + ", mStartProcessPostParams=" + gson.toJson(postParams));
		}
		if (flag) {
			// Without a network only a toast is shown and nothing is uploaded.
			if (!NetChangeReciver.isNetworkAvailable()) {
				showToastRes(R.string.workflow_network_failed_msg);
			} else {
				showLoading(R.string.commiting);
				LinkedHashSet<FileInfo> uploadInfo = new LinkedHashSet<FileInfo>();
				ArrayList<TransTypeJsonParser.TransTypePicture> pictureInfoList = new ArrayList<TransTypeJsonParser.TransTypePicture>();
				// collectImages fills the upload set and the picture list from the grid, and both
				// go to FileNetService together with the form data.
				collectImages(proveImageGrid, uploadInfo, pictureInfoList);
				WorkflowFormData submitParams = new WorkflowFormData();
				submitParams.formValues = startParams;
				submitParams.extraValues = postParams;
				// Same status as registered in onCreate.
				submitParams.status = -10000;
				submitParams.pictures = pictureInfoList;
				AppLogger.info(TAG, "mStartProcessPostParams=" + postParams);
				FileNetService.getInstance().upload(uploadInfo, submitParams);
			}
		}
	}

	// 设置提交参数和上传信息，为chooseApprover而准备
	private void attachUploads(WorkflowFormData submitParams, HashSet<FileInfo> uploadInfo) {
		// Builds the same form data as submit without uploading, for chooseApprover; it returns
		// early only when both arguments are null.
		if (submitParams == null && uploadInfo == null)
			return;
		ArrayList<TransTypeJsonParser.TransTypePicture> pictureInfoList = new ArrayList<TransTypeJsonParser.TransTypePicture>();
		collectImages(proveImageGrid, uploadInfo, pictureInfoList);
		submitParams.formValues = startParams;
		submitParams.extraValues = postParams;
		submitParams.status = -10000;
		submitParams.pictures = pictureInfoList;
	}

	@Override
	public void chooseApprover() {
		// Validates, then passes the form data and the files still to upload as extras to the
		// approver screen; the network is not checked here, and the current step name fills its
		// tip bar.
		boolean flag = collectAndValidate();
		if (flag) {
			LinkedHashSet<FileInfo> uploadInfo = new LinkedHashSet<FileInfo>();
			WorkflowFormData submitParams = new WorkflowFormData();
			attachUploads(submitParams, uploadInfo);
			Intent intent = new Intent(this, ApplyChooseApprovalerActivity.class);
			intent.putExtra("extra_title", getString(R.string.select_approval_person));
			intent.putExtra("extra_tipBar_text", approvalStepTv.getText().toString().trim());
			intent.putExtra("extra_submit_params_data", submitParams);
			intent.putExtra("extra_submit_params_uploadInfo", uploadInfo);
			startActivity(intent);
		}
	}

	public void selectStartStep(View view) {
		// Opens the step list only after a successful load, passing the actExts steps; the pick
		// returns under request code 1.
		if (getBooleanValue(processData, "success")) {
			Intent intent = new Intent(this, WorkflowApplyStepListActivity.class);
			intent.putExtra("extra_workflow_step_list", getListValue(processData, "actExts"));
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.activity_open_down_up, R.anim.alpha_no_changed);
		}
	}

	protected void applyStartStep(Map<String, Object> nextStepInfo) {
		if (nextStepInfo != null) {
			// The step's taskName labels the approval row.
			approvalStepTv.setText((String) nextStepInfo.get("taskName"));
			@SuppressWarnings("unchecked")
			Map<String, Object> nextAssignUser = (Map<String, Object>) nextStepInfo.get("assignUser");
			AppLogger.info(TAG, "initStartActivity: assignUser = " + nextAssignUser);
			// When the step already names an assigned user, the right button reads "finish" (tag
			// 1111). Otherwise it reads "next step" (tag 2222) so an approver can be chosen.
			// startStep is updated so the next submit uses this step.
			if (nextAssignUser != null && !TextUtils.isEmpty((String) nextAssignUser.get("value"))) {
				titleBar.setRightTextResource(0, R.string.finish);
				((TextView) titleBar.getRightItem(0)).setTag(Integer.valueOf(1111));
			} else {
				titleBar.setRightTextResource(0, R.string.next_step);
				((TextView) titleBar.getRightItem(0)).setTag(Integer.valueOf(2222));
			}
			startStep = nextStepInfo;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 1 carries a picked step (from selectStartStep or selectStep), codes 123, 456 and
		// 789 all go to the image grid's pick handler, and 10000 carries a leave type. Results
		// other than RESULT_OK are ignored for 1 and 10000.
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					@SuppressWarnings("unchecked")
					Map<String, Object> nextStepInfo = (Map<String, Object>) data
							.getSerializableExtra("extra_workflow_step");
					if (nextStepInfo != null) {
						applyStartStep(nextStepInfo);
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
		case 10000:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					WorkflowLeaveTypeListActivity.ItemEntity itemEntity = (WorkflowLeaveTypeListActivity.ItemEntity) data
							.getParcelableExtra("extra_leavetype_entity");
					if (itemEntity != null) {
						setSelectedLeaveType(itemEntity);
					}
				}
			}
			break;
		default:
			AppLogger.info(TAG, "illegal argument requestCode");
			break;
		}
	}

	public void selectStep(View view) {
		// Opens the step list in edit-step mode without a step list extra; its result also arrives
		// under code 1.
		Intent intent = new Intent(this, WorkflowApplyStepListActivity.class);
		intent.putExtra("extra_edit_type", EditWorkflowTypeActivity.EditType.EDIT_STEP.toString());
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dialogs still showing are dismissed when the screen is destroyed.
		if (cancelDialog != null && cancelDialog.isShowing()) {
			cancelDialog.dismiss();
		}
		if (calendarDialog != null && calendarDialog.isShowing()) {
			calendarDialog.dismiss();
		}
	}

	@Override
	public Loader<String> onCreateLoader(int id, Bundle args) {
		MyHttpAsyncLoader.LoaderBuilder lb = new MyHttpAsyncLoader.LoaderBuilder(this);
		lb.setUrl(WorkflowUrls.getProcessViewUrl());
		lb.addParam("processDefineId", loadParams.processDefineId);
		lb.addParam("processId", loadParams.processId);
		lb.addParam("isNeedExtInfo", Integer.valueOf(loadParams.needExtInfo));
		lb.setMethod(MyHttpAsyncLoader.LoaderHttpMethod.GET);
		return lb.build();
	}

	@Override
	public void handleLoadResult(final Loader<String> loader, final String response) {
		AppLogger.info(TAG, "load process data:\n" + response);
		// Returning here also skips the destroyLoader call at the end.
		if (this.isFinishing() || isActivityDestroyed()) {
			return;
		}
		// runOnUiThread runs the block at once when already on the UI thread and queues it
		// otherwise, so destroyLoader below may run before the block.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An empty response counts as a failed load and shows the retry tip.
				if (TextUtils.isEmpty(response)) { // 请求失败
					loadFailed = true;
					emptyBgTip.setVisibility(View.VISIBLE);
					dismissLoadingDialog();
				} else {
					try {
						Map<String, Object> process = JsonMapParser.toMap(new JSONObject(response));
						if (process != null) {
							// processData is replaced only on success, so a failed reload keeps
							// the earlier data.
							if (process.containsKey("success")
									&& (Boolean) process.get("success")) {
								processData = process;
								titleBar.setCenterLabel((String) process.get("processName"));
								updateDescVisibility();
								try {
									// A value that is not an Integer throws inside the try and
									// leaves allowSkip as it was.
									allowSkip = (Integer) process.get("allowSkip");
								} catch (Exception e) {
									e.printStackTrace();
								}
								List<Map<String, Object>> actExts = (List<Map<String, Object>>) process
										.get("actExts");
								// The first step becomes the start step. The step picker is
								// enabled only with more than one step and a non-zero allowSkip:
								// three steps with allowSkip 1 show the arrow and listener, while
								// one step clears both.
								int actExtsSize = actExts == null ? 0 : actExts.size();
								if (actExts != null && actExtsSize > 0) {
									applyStartStep(actExts.get(0));
									if (actExtsSize > 1 && allowSkip != 0) {
										approvalStepTv.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources()
												.getDrawable(R.drawable.contents_arrow), null);
										approvalStepLayout.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												selectStartStep(v);
											}
										});
									} else {
										approvalStepTv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
										approvalStepLayout.setOnClickListener(null);
									}
								}

								// The form is rendered before the loading dialog closes and the
								// empty tip is hidden.
								onProcessRendered(loader, response);

								dismissLoadingDialog();
								loadFailed = false;
								emptyBgTip.setVisibility(View.GONE);
							} else {
								// success false shows the server's msg text as a toast.
								showToast((String) process.get("msg"));
								dismissLoadingDialog();
								loadFailed = true;
								emptyBgTip.setVisibility(View.VISIBLE);
							}
						} else {
							dismissLoadingDialog();
							loadFailed = true;
							emptyBgTip.setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {
						// Unparsable JSON shows an error tip and marks the load failed so a tap
						// retries.
						e.printStackTrace();
						showErrorTip(R.string.load_failed);
						dismissLoadingDialog();
						loadFailed = true;
						emptyBgTip.setVisibility(View.VISIBLE);

					}
					handler.postDelayed(new Runnable() {

						public void run() {
						}
					}, 200);
				}
			}
		});
		// Destroy the loader
		getSupportLoaderManager().destroyLoader(0);
	}

	@Override
	public void onLoaderReset(Loader<String> loader) {

	}

	/**
	 * In create mode only the leave type field's visibility changes; in other modes the stored
	 * data fills the form. The main layout and the first right title item are shown either way.
	 */
	public void onProcessRendered(Loader<String> loader, String response) {
		if (applyMode == BaseApplyActivity.ApplyMode.CREATE) {
			ArrayList<Map<String, Object>> views = getListValue(processData, "view");
			if (views != null && views.size() > 0) {
				for (Map<String, Object> e : views) {
					if ("leavetype".equals(e.get("id"))) {
						leaveTypeField.setVisibility(View.VISIBLE);
					}
				}
			}
		} else {
			fillFormFromData();
		}
		mainLayout.setVisibility(View.VISIBLE);
		titleBar.showRightItem(0);
	}

	/**
	 * Does nothing when readOnly. Otherwise it finds each field's itemId from the "view" items,
	 * then reads each value from the process's "data" map by that id. For example, {id:
	 * "leavetime", itemId: "f3"} with data {f3: ...} fills the day list from that string.
	 */
	private void fillFormFromData() {
		// fill in corresponding form data
		if (!readOnly) {
			ArrayList<Map<String, Object>> views = getListValue(processData, "view");
			String reasonId = null, proveImageId = null, leaveTimeId = null, leaveTypeId = null;
			if (views != null && views.size() > 0) {
				for (Map<String, Object> e : views) {
					if ("reason".equals(e.get("id"))) {
						reasonId = getStringValue(e, "itemId");
					}
					if ("photo".equals(e.get("id"))) {
						proveImageId = getStringValue(e, "itemId");
					}
					if ("leavetime".equals(e.get("id"))) {
						leaveTimeId = getStringValue(e, "itemId");
					}
					if ("leavetype".equals(e.get("id"))) {
						leaveTypeId = getStringValue(e, "itemId");
					}
				}
			}
			Map<String, Object> data = getMapValue(processData, "data");
			reasonEdit.setText(getStringValue(data, reasonId));
			showImages(getListValue(data, proveImageId), proveImageGrid);
			String leaveTimeStr = getStringValue(data, leaveTimeId);
			if (!TextUtils.isEmpty(leaveTimeStr)) {
				List<CalendarView.DayItem> vos = JsonArrayHelper.parseDayVoList(leaveTimeStr);
				leaveTimeView.setDayVoList(vos);
			}

			String leaveTypeJsonStr = getStringValue(data, leaveTypeId);
			if (!TextUtils.isEmpty(leaveTypeJsonStr)) {
				leaveTypeField.setVisibility(View.VISIBLE);
				// findItemEntity can return null, and setSelectedLeaveType ignores null, so the
				// field then stays empty.
				WorkflowLeaveTypeListActivity.ItemEntity leaveType = WorkflowLeaveTypeListActivity.findItemEntity(this, leaveTypeJsonStr);
				setSelectedLeaveType(leaveType);
			}
		}
	}

	private void updateDescVisibility() {
		if (processData != null) {
			String processDesc = String.valueOf(processData.get("processName"));
			// The description row always shows the same fixed label; the remark itself opens in a
			// separate screen.
			workflowDescTv.setText(getString(R.string.apply_desc2));
			// A missing or empty remark hides the description.
			if (processData.get("remark") == null || TextUtils.isEmpty(String.valueOf(processData.get("remark")))) {
				descLayout.setVisibility(View.GONE);
				workflowDescTv.setVisibility(View.GONE);
			} else {
				descLayout.setVisibility(View.VISIBLE);
				workflowDescTv.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (loadFailed) {
				// 重新加载
				loadFailed = false;
				handler.postDelayed(new Runnable() {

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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the reason, images by label, leave days and the step label; the selected leave
		// type and startStep are not part of the bundle.
		reasonEdit.setText(savedInstanceState.getCharSequence("reason"));
		proveImageGrid.restoreImageLabels(savedInstanceState.getStringArrayList("imageHashKey"));
		leaveTimeView.setDayVoList(JsonArrayHelper.parseDayVoList(savedInstanceState.getString("leaveTime")));
		approvalStepTv.setText(savedInstanceState.getCharSequence("nextTask"));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putCharSequence("reason", reasonEdit.getText());
		// The cast needs getImageLabelList to return an ArrayList, otherwise it throws
		// ClassCastException.
		outState.putStringArrayList("imageHashKey",
				(ArrayList<String>) proveImageGrid.getImageLabelList());

		// Saved as the same string that collectAndValidate posts, which parseDayVoList turns back
		// into days on restore.
		outState.putString("leaveTime", leaveTimeView.getLeaveTimeStr());
		outState.putCharSequence("nextTask", approvalStepTv.getText());
	}
}
