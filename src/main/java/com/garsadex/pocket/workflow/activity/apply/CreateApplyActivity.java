/*
 * Runs the screen for creating a workflow application. A loader sends an HTTP GET for the process
 * view, and the JSON reply is parsed into processData, which drives the title, the step row and
 * the form rules. When the user taps the right title item, validateAndBuildParams reads the reason
 * text and photos into the inherited baseParams and formValues maps. The activity then either
 * uploads the request through FileNetService or passes it to the approver-choosing screen.
 * Validation must run before fillSubmitParams, because the submitted form data holds those two
 * maps.
 */
package com.garsadex.pocket.workflow.activity.apply;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.notepad.activity.TransTypeJsonParser;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.KeyboardUtils;
import com.garsadex.pocket.utils.json.JsonMapParser;
import com.garsadex.pocket.utils.filenet.model.FileInfo;
import com.garsadex.pocket.utils.filenet.service.FileNetService;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.entity.request.WorkflowFormData;
import com.garsadex.pocket.workflow.http.MyHttpAsyncLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建申请
 *
 */
public class CreateApplyActivity extends BaseCreateAndEditActivity {
	/**
	 * log tag
	 */
	protected static final String TAG = CreateApplyActivity.class.getSimpleName();

	/**
	 * 退出dialog
	 */
	protected MoaAlertDialog exitDialog;

	/**
	 * Set only by validateAndBuildParams: true when a photo field has at least one image, false
	 * when it is empty.
	 */
	protected boolean photoValid = false;
	/**
	 * Reset to true at the start of each validation and cleared when a required field is empty;
	 * startProcess and selectApprovalPerson read it right after validating.
	 */
	protected boolean validateSuccess = true;
	/**
	 * True after any failed load; while it is true, lifting a finger anywhere on the screen
	 * reloads through onTouchEvent.
	 */
	protected boolean loadFailed = false;

	@Override
	public void onLoadFinished(Loader<String> loader, String data) {
		// All loader results go through handleLoadResult, which checks the activity state and
		// switches to the UI thread.
		handleLoadResult(loader, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The keyboard stays hidden on entry and the window resizes when it opens; the load starts
		// at once, and 200 ms later focus moves to the step row.
		super.onCreate(savedInstanceState);
		// 配置Activity的键盘打开行为
		getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// 初始化加载工作流视图界面程序加载器
		initLoader();

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				stepClickView.requestFocus();
			}
		}, 200);

	}

	@Override
	protected void parseIntentExtras() {
		// The ids go into both the activity fields and loadParams, because onCreateLoader builds
		// its request from loadParams only. An extra that is missing leaves the earlier value in
		// place.
		Intent intent = getIntent();
		if (intent != null) {
			// 类型id
			if (intent.hasExtra("extra_workflow_type_id")) {
				Long newId = intent.getLongExtra("extra_workflow_type_id", 0);
				workflowTypeId = newId;
				loadParams.processDefineId = newId;
			}
			// 流程id
			if (intent.hasExtra("extra_workflow_process_id")) {
				Long newId = intent.getLongExtra("extra_workflow_process_id", 0);
				processId = newId;
				loadParams.processId = newId;
			}
			if (intent.hasExtra("extra_workflow_task_id")) {
				taskInstId = intent.getStringExtra("extra_workflow_task_id");
			}

			// Sent as isNeedExtInfo; it is set whenever an intent exists, even with no extras.
			loadParams.needExtInfo = 1;
		}
	}

	@Override
	public void onClickTitleLeftTv(View view) {
		// The title's back item and the system back key both go through the same confirmation.
		showExitConfirm();
	}

	@Override
	public void onBackPressed() {
		showExitConfirm();
	}

	private void showExitConfirm() {
		// 如果没有填写内容，则直接退出界面
		CharSequence temp = reasonEdit.getText().toString().trim();
		if (TextUtils.isEmpty(temp) && photoField.getImageCount() <= 0) {
			finish();

		} else {
			final MoaAlertDialog.Builder builder = new MoaAlertDialog.Builder(this);
			builder.setMessage(this.getString(R.string.cancel_apply));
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
			// Kept so that onDestroy can dismiss a dialog that is still showing.
			exitDialog = builder.create();
			builder.show();
		}
	}

	@Override
	public void onClickTitleRightTv(View view) {
		// The action is chosen from the right item's trimmed label or from an Integer tag; a tag
		// of another type throws, which is caught, and type stays 0.
		KeyboardUtils.hideKeyboard(CreateApplyActivity.this);
		String strFinish = getString(R.string.finish);
		String strNextStep = getString(R.string.next_step);
		TextView labelView = (TextView) titleBar.getRightItem(0);

		strFinish = strFinish.trim();
		strNextStep = strNextStep.trim();
		String labelText = labelView.getText().toString().trim();
		Object tagType = labelView.getTag();
		int type = 0;
		try {
			if (tagType != null)
				type = (Integer) tagType;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 按钮标签类型：2222为下一步，1111为完成
		boolean isNextStep = (strNextStep.equals(labelText) || (labelText != null && labelText.contains(strNextStep)) || (type != 0 && type == 2222));
		boolean isFinish = (strFinish.equals(labelText) || (labelText != null && labelText .contains(strFinish)) || (type != 0 && type == 1111));
		if (isNextStep) {
			selectApprovalPerson();
		} else if (isFinish) {
			// 开始流程
			startProcess();
		}
		// When neither test matches, nothing happens apart from these log lines, which record the
		// strings and lengths that were compared.
		if (!isNextStep && !isFinish) {
			AppLogger.info(this.getClass().getSimpleName(), "onClickTitleRightTv, strNextStep=" + strNextStep
					+ ",strNextStep.length=" + strNextStep.length());
			AppLogger.info(this.getClass().getSimpleName(), "onClickTitleRightTv, labelText=" + labelText + ",labelText.length="
					+ labelText.length());
			AppLogger.info(this.getClass().getSimpleName(), "onClickTitleRightTv, strFinish=" + strFinish + ",strFinish.length="
					+ strFinish.length());
			AppLogger.info(this.getClass().getSimpleName(), "strNextStep.equals(labelText)=" + strNextStep.equals(labelText)
					+ ",(labelText!=null && labelText.contains(strNextStep))="
					+ (labelText != null && labelText.contains(strNextStep)));
			AppLogger.info(this.getClass().getSimpleName(), "strFinish.equals(labelText)=" + strFinish.equals(labelText)
					+ ",(labelText!=null && labelText.contains(strFinish))=" + (labelText != null && labelText.contains(strFinish)));
		}
		AppLogger.info(this.getClass().getSimpleName(), "onClickTitleRightTv, flag1=" + isNextStep + ",flag2=" + isFinish);
	}

	@Override
	public void onClickQueryAllDescTv(View view) {
		// Shows the process's "remark" from the loaded response on a separate description screen.
		Intent intent = new Intent(this, WorkflowApplyShowDescActivity.class);
		intent.putExtra("extra_workflow_desc", getStringValue(processData, "remark"));
		startActivity(intent);
		AndroidUtils.applyEnterAnimation(this);
	}

	/**
	 * 执行流程之前，校验参数
	 */
	protected void validateAndBuildParams() {
		// formValues is cleared on each run, so entries from an earlier attempt are not resent.
		// baseParams is not cleared; its keys are overwritten with the current values.
		formValues.clear();
		AppLogger.info(TAG, "validateAndBuildParams, startProcess start");
		validateSuccess = true;
		// 流程定义id
		if (getIntent().hasExtra("extra_workflow_type_id")) {
			baseParams.put("processDefineId", workflowTypeId);
		}
		// 流程id
		if (getIntent().hasExtra("extra_workflow_process_id")) {
			baseParams.put("processId", processId);
		}

		baseParams.put("reqId", processParams);

		if (!TextUtils.isEmpty(taskInstId)) {
			baseParams.put("taskInstId", taskInstId);
		}

		AppLogger.info(TAG, "mLoadContent=" + processData);

		if (processData != null) {

			// 是否需要指定下一步操作人
			Map<String, Object> isNeedAssignNext = getMapValue(processData, "isNeedAssignNext");
			// When the response asks for the next operator, the selected step (actExt) supplies
			// assignUser and taskID. If no step was selected, the step whose taskID equals
			// nextTaskID is used.
			if (isNeedAssignNext != null) {
				// 下一步taskId
				String nextTaskId = getStringValue(isNeedAssignNext, "nextTaskID");
				if (actExt == null) {
					actExt = findActExtByTaskId(nextTaskId);
				}
				// key为“nextTaskID”，值为下个节点唯一标识
				formValues.put("nextTaskID", getStringValue(isNeedAssignNext, "nextTaskID"));
				// key为“assignUserID”, 指定下个节点操作人员
				Map<String, Object> userMap = getMapValue(actExt, "assignUser");
				formValues.put("assignUserID", userMap);
				AppLogger.info(TAG, "assignUserId is " + userMap);
				formValues.put("assignTaskID", getStringValue(actExt, "taskID"));

				String reasonTxt = reasonEdit.getText().toString().trim();
				// 原因
				formValues.put("reason", reasonTxt);
			}
		}
		// Each view item is checked in order, and the method returns at the first failure after
		// showing a toast. A textfield stores the reason under the item's itemId; it does not
		// check the item's own settings.
		List<Map<String, Object>> viewList = getListValue(processData, "view");
		if (viewList != null) {
			int size = viewList.size();
			for (int i = 0; i < size; i++) {
				Map<String, Object> temp = viewList.get(i);

				if ("textfield".equals(temp.get("xtype"))) {
					String reasonTxt = reasonEdit.getText().toString().trim();
					AppLogger.info(TAG, "reasonTxt=" + reasonTxt);
					if (TextUtils.isEmpty(reasonTxt)) {
						showToastRes(R.string.input_apply_reason);
						validateSuccess = false;
						return;
					}
					formValues.put(String.valueOf(temp == null ? "" : temp.get("itemId")), reasonTxt);
				}

				if ("photofield".equals(temp.get("xtype"))) {
					// allowBlank为1或true时，图片不能为空
					boolean submitPhoto = false;
					// Example: allowBlank=1 with no image fails validation; allowBlank=0 with no
					// image only sets photoValid false and adds nothing; with images, the hash key
					// list is stored under itemId. A type other than Integer or Boolean counts as
					// not required.
					Object submitPhotoObject = temp.get("allowBlank");
					if (submitPhotoObject != null && submitPhotoObject instanceof Integer) {
						submitPhoto = (Integer) submitPhotoObject == 1 ? true : false;

					} else if (submitPhotoObject instanceof Boolean) {
						if (submitPhotoObject == null) {
							submitPhoto = false;
						} else {
							submitPhoto = (Boolean) temp.get("allowBlank");
						}
					}

					int photoSize = photoField.getImageCount();
					AppLogger.info(TAG, "submitPhoto=" + submitPhoto + ",photoSize=" + photoSize);
					if (submitPhoto && photoSize <= 0) {
						showToastRes(R.string.prove_not_allow_empty);
						photoValid = false;
						validateSuccess = false;
						return;
					} else if (!submitPhoto && photoSize <= 0) {
						photoValid = false;
					} else {
						photoValid = true;
						// 添加图片hashKey集合
						String itemid = getStringValue(temp, "itemId");
						if (!TextUtils.isEmpty(itemid)) {
							formValues.put(itemid, photoField.getImageHashKeyList());
						}
					}
				}

			}
		}
	}

	public void initLoader() {
		// Loader 0 is restarted if it still exists so that a new request is sent; otherwise it is
		// created. Callbacks come back to this activity.
		showLoading("");
		Loader<Object> loader = getSupportLoaderManager().getLoader(0);
		if (loader != null) {
			getSupportLoaderManager().restartLoader(0, null, this);
		} else {
			getSupportLoaderManager().initLoader(0, null, this);
		}
	}

	/**
	 * 填充参数
	 */
	private void fillSubmitParams(WorkflowFormData fieldMap, HashSet<FileInfo> uploadInfos) {
		if (fieldMap != null || uploadInfos != null) {
			// 图片转换
			ArrayList<TransTypeJsonParser.TransTypePicture> picList = new ArrayList<TransTypeJsonParser.TransTypePicture>();
			// collectImages, from the base class, fills the picture list and the upload set from
			// the photo field.
			collectImages(photoField, uploadInfos, picList);

			// These are assignments, so the form data holds the same map objects, and any later
			// change to baseParams or formValues shows up in it.
			fieldMap.formValues = baseParams;
			fieldMap.extraValues = formValues;

			fieldMap.status = 1000;
			fieldMap.pictures = picList;
		}
	}

	/**
	 * 执行流程提交
	 */
	protected void startProcess() {
		// Submission starts only when validation passes and the network is up. The loading
		// indicator stays up while FileNetService uploads the file set along with the form data;
		// its result is not handled here.
		validateAndBuildParams();
		AppLogger.info(TAG, "startProcess, validateSuccess=" + validateSuccess);
		if (validateSuccess) {
			if (!NetChangeReciver.isNetworkAvailable()) {
				showToastRes(R.string.workflow_network_failed_msg);
			} else {
				showLoading(R.string.commiting);
				LinkedHashSet<FileInfo> uploadParams = new LinkedHashSet<FileInfo>();
				WorkflowFormData fieldMap = new WorkflowFormData();
				// 填充提交参数
				fillSubmitParams(fieldMap, uploadParams);
				FileNetService.getInstance().upload(uploadParams, fieldMap);
			}
		}
	}

	/**
	 * 选择审批人
	 */
	public void selectApprovalPerson() {
		// Builds the same form data as startProcess but skips the network check, and passes the
		// data and upload set as extras, with the step row text as the tip bar.
		validateAndBuildParams();
		AppLogger.info(TAG, "selectApprovalPerson, validateSuccess=" + validateSuccess);
		if (validateSuccess) {
			LinkedHashSet<FileInfo> uploadParams = new LinkedHashSet<FileInfo>();
			WorkflowFormData fieldMap = new WorkflowFormData();
			// 填充提交参数
			fillSubmitParams(fieldMap, uploadParams);
			Intent intent = new Intent(this, ApplyChooseApprovalerActivity.class);
			intent.putExtra("extra_title", getString(R.string.select_approval_person));
			intent.putExtra("extra_tipBar_text", stepFieldView.getText().toString().trim());
			// 表单提交参数
			intent.putExtra("extra_submit_params_data", fieldMap);
			// 上传图片参数
			intent.putExtra("extra_submit_params_uploadInfo", uploadParams);

			startActivity(intent);
		}
	}

	/**
	 * Linear search of actExts for the first item whose taskID equals the argument; returns null
	 * when processData or the id is null or nothing matches.
	 */
	private Map<String, Object> findActExtByTaskId(String taskInstId) {
		Map<String, Object> res = null;
		if (processData != null && taskInstId != null) {
			List<Map<String, Object>> actExts = getListValue(processData, "actExts");
			if (actExts != null) {
				for (Map<String, Object> item : actExts) {
					if (taskInstId.equals(getStringValue(item, "taskID"))) {
						res = item;
						break;
					}
				}
			}
		}
		return res;
	}

	/**
	 * 选择开始步骤
	 */
	public void selectStartStep(View stepView) {
		// 当请求处理成功之后，才弹出列表
		boolean success = getBooleanValue(processData, "success");
		if (success) {
			Intent intent = new Intent(this, WorkflowApplyStepListActivity.class);
			ArrayList<Map<String, Object>> list = getListValue(processData, "actExts");
			intent.putExtra("extra_workflow_step_list", list);
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.activity_open_down_up, R.anim.alpha_no_changed);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 1 carries the chosen step back as a map; codes 456, 123 and 789 are passed to the
		// photo field, and any other code is only logged.
		switch (requestCode) {
		case 1:
			// 步骤列表返回
			if (resultCode == RESULT_OK && data != null) {
				Map<String, Object> actExt = (Map<String, Object>) data.getSerializableExtra("extra_workflow_step");
				AppLogger.info(TAG, "actExt=" + actExt);
				if (actExt != null) {
					handleSelectedStep(actExt);
				}
			}
			break;
		case 456:
			photoField.onPickResult(requestCode, resultCode, data);
			break;
		case 123:
			photoField.onPickResult(requestCode, resultCode, data);
			break;
		case 789:
			photoField.onPickResult(requestCode, resultCode, data);
			break;
		default:
			AppLogger.info(TAG, "illegal argument requestCode");
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Dismisses a confirmation dialog that is still open so it is not left attached to the
		// finished window.
		super.onDestroy();
		if (exitDialog != null && exitDialog.isShowing()) {
			exitDialog.dismiss();
		}
	}

	@Override
	public Loader<String> onCreateLoader(int id, Bundle args) {
		// The GET carries processDefineId and processId as parseIntentExtras left them; if an id
		// was never set, whatever loadParams held by default is sent.
		MyHttpAsyncLoader.LoaderBuilder builder = new MyHttpAsyncLoader.LoaderBuilder(this);
		builder.setUrl(WorkflowUrls.getProcessViewUrl());
		builder.addParam("processDefineId", loadParams.processDefineId);
		builder.addParam("processId", loadParams.processId);
		builder.addParam("isNeedExtInfo", Integer.valueOf(loadParams.needExtInfo));

		builder.setMethod(MyHttpAsyncLoader.LoaderHttpMethod.GET);
		return builder.build();
	}

	@Override
	public void onLoaderReset(Loader<String> loader) {
	}

	@Override
	public void handleLoadResult(final Loader<String> loader, final String data) {
		AppLogger.info(TAG, "onLoadFinished data=" + data);
		// A result that arrives after the activity is finishing or destroyed is dropped. Otherwise
		// the view work is posted to the UI thread.
		if (isFinishing() || isActivityDestroyed()) {
			return;
		} else {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Every failure path sets loadFailed and shows overTimePayFieldView: empty
					// data, a null map, a reply without success=true (which toasts its "msg") and
					// a JSON parse error.
					if (TextUtils.isEmpty(data)) {
						loadFailed = true;
						overTimePayFieldView.setVisibility(View.VISIBLE);
						hideContent();
					} else {
						try {
							Map<String, Object> responseMap = JsonMapParser.toMap(new JSONObject(data));
							if (responseMap != null) {
								if (responseMap.containsKey("success") && (Boolean) responseMap.get("success")) {
									processData = responseMap;

									titleBar.setCenterLabel((String) responseMap.get("processName"));
									Object skip = responseMap.get("allowSkip");
									try {
										// A value that is not an Integer throws, which is caught
										// and printed, and allowSkip keeps its earlier value.
										allowSkip = (Integer) skip;
									} catch (Exception e) {
										e.printStackTrace();
									}
									updateViews();

									List<Map<String, Object>> actExtsList = (List<Map<String, Object>>) responseMap
											.get("actExts");
									// The first step is selected by default. Example: three steps
									// with allowSkip=1 add the arrow and a click listener that
									// opens the step list; a single step, or allowSkip=0, clears
									// both.
									if (actExtsList != null && actExtsList.size() > 0) {
										// 取第一个作为开始步骤
										Map<String, Object> actExtTemp = actExtsList.get(0);
										handleSelectedStep(actExtTemp);
										if (actExtsList.size() > 1 && allowSkip != 0) {
											stepFieldView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.contents_arrow) , null);
											stepClickView.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													selectStartStep(v);
												}
											});
										} else {
											stepFieldView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
											stepClickView.setOnClickListener(null);
										}
									}
									CreateApplyActivity.this.showContent(loader, data);
									CreateApplyActivity.this.hideContent();
									loadFailed = false;
									overTimePayFieldView.setVisibility(View.GONE);
								} else {
									showToast((String) responseMap.get("msg"));
									CreateApplyActivity.this.hideContent();
									loadFailed = true;
									overTimePayFieldView.setVisibility(View.VISIBLE);
								}
							} else {
								CreateApplyActivity.this.hideContent();
								loadFailed = true;
								overTimePayFieldView.setVisibility(View.VISIBLE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// 解析错误，不能获得工作流内容
							showErrorTip(R.string.load_failed);
							CreateApplyActivity.this.hideContent();
							loadFailed = true;
							overTimePayFieldView.setVisibility(View.VISIBLE);
						}

						// After any non-empty reply, successful or not, focus goes back to the
						// step row after 200 ms.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								stepClickView.requestFocus();
							}
						}, 200);
					}

				}
			});
			// The loader is destroyed once its result has been handed off, so it does not
			// redeliver the same data, and the next initLoader call goes through
			// LoaderManager.initLoader and sends a fresh request.
			getSupportLoaderManager().destroyLoader(0);
		}

	}

	public void showContent(Loader<String> loader, String data) {
		// Shows the add button and the right title item, so the submit action only appears once a
		// load has succeeded.
		addOverTimeTv.setVisibility(View.VISIBLE);
		this.titleBar.showRightItem(0);
	}

	@Override
	public String getPageTag() {
		// Returns the class's simple name, the same string as TAG.
		return CreateApplyActivity.class.getSimpleName();
		}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Retries only on finger lift after a failed load. The flag is cleared at once, so
		// repeated taps do not queue more requests before the next result, and every touch event
		// is consumed.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (this.loadFailed) {
				initLoader();
				loadFailed = false;
			}
		}
		return true;
	}

}
