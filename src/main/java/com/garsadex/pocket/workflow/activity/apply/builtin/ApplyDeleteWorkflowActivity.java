/*
 * Builds a screen for asking that an existing workflow process be deleted. On create it reads an
 * optional ProcessShortInfo from the intent, shows a loading state and fetches the process view
 * with a GET request. The JSON reply is kept in formData, and handleProcessData pulls the next
 * task name, the assign-next settings, the stored reason and the target process summary out of it
 * before revealing the form on the UI thread. The right title button stays hidden until that
 * point; tapping it runs onSubmitClick, which fills requestParams and formExtras through
 * buildSubmitParams and then either submits directly or opens the approver chooser, depending on
 * the button's label. A failed load shows a tip the user can tap to retry.
 */
package com.garsadex.pocket.workflow.activity.apply.builtin;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.garsadex.natgas.R;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.loader.HttpAsyncThread;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.json.JsonMapParser;
import com.garsadex.pocket.workflow.activity.apply.ApplyChooseApprovalerActivity;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.entity.ProcessShortInfo;
import com.garsadex.pocket.workflow.entity.request.WorkflowFormData;
import com.garsadex.pocket.workflow.http.WorkflowRequestManager;
import com.garsadex.pocket.workflow.parsejson.ContactParser;
import com.garsadex.pocket.workflow.widget.DeleteApplayInfoView;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 移动办公：删除审批
 */
public class ApplyDeleteWorkflowActivity extends BuiltinBaseActivity implements
		OnClickListener {

	private final static String logTag = ApplyDeleteWorkflowActivity.class
			.getSimpleName();
	private DeleteApplayInfoView deleteInfoView;
	protected EditText reasonInput;
	protected LinearLayout mainLayout;
	protected TextView emptyTipView;

	// 简单信息
	private ProcessShortInfo processShortInfo = null;

	/**
	 * These three start empty or false and are set by handleProcessData only when the reply
	 * carries the matching keys, so a sparse reply leaves blank text in the form.
	 */
	private String nextTaskName = "";
	private String reasonText = "";
	private boolean needAssign = false;

	/**
	 * 指定下一层审批人 参数
	 */
	protected Map<String, Object> assignParams;

	/**
	 * setContentView must come before initTitleBar and initViews because both look up views, and
	 * readIntentExtras must come before loadProcessData because the request adds delete parameters
	 * from processShortInfo.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_apply_delete_workflow);
		initTitleBar();
		readIntentExtras();
		initViews();
		showLoading("");
		loadProcessData();// 加载流程
	}

	/**
	 * The left item cancels and the right item submits; the right item's label is later switched
	 * between finish and next step by initAssignUser.
	 */
	protected void initTitleBar() {
		titleBar = TitleBar.createTitleWithListener(this,
				R.string.delete_process_apply, new OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.view_title_left:
							onClickTitleLeftTv(v);
							break;
						case R.id.view_title_right:
							onSubmitClick();
							break;
						}
					}
				}, TextView.class, R.string.cancel, TitleBar.separatorMarker,
				TextView.class, R.string.finish);

		// Hidden here and shown only at the end of handleProcessData, so onSubmitClick can only
		// run after a successful load has set formData.
		titleBar.hideRightItem(0);
	}

	@Override
	protected void readIntentExtras() {
		super.readIntentExtras();
		Intent intent = getIntent();
		if (intent != null) {
			// Without this extra, processShortInfo stays null and can only come from the reply's
			// "delprocess" item.
			if (intent.hasExtra("extra_process_short_info")) {
				processShortInfo = intent
						.getParcelableExtra("extra_process_short_info");
			}
		}
	}

	private void initViews() {

		deleteInfoView = (DeleteApplayInfoView) findViewById(R.id.deleteApplayInfoView);
		contentForm = (TextImageNormalForm) findViewById(R.id.tfv_approval_step);
		reasonInput = (EditText) findViewById(R.id.et_workflow_reason);
		mainLayout = (LinearLayout) findViewById(R.id.main_layout);
		// The form and the error tip both start hidden; the load result decides which one becomes
		// visible.
		mainLayout.setVisibility(View.INVISIBLE);
		emptyTipView = (TextView) findViewById(R.id.empty_bg_tip);
		emptyTipView.setVisibility(View.INVISIBLE);
		// Tapping the tip hides it and reloads after 100 ms, without showing the loading indicator
		// again.
		emptyTipView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				emptyTipView.setVisibility(View.INVISIBLE);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadProcessData();
					}
				}, 100);
			}
		});
	}

	@Override
	public void onClick(View v) {
	}

	protected void loadProcessData() {
		HttpAsyncThread.Builder builder = new HttpAsyncThread.Builder();
		builder.setUrl(WorkflowUrls.getProcessViewUrl());
		builder.addParam("processDefineId", startRequest.nodeId);
		builder.addParam("processId", startRequest.processId);
		builder.addParam("isNeedExtInfo", startRequest.actionType);

		// When the caller supplied the target process, its instance id and first approval id go
		// out with the request.
		if (processShortInfo != null) {
			builder.addParam("delProcessId", processShortInfo.processInstId);
			builder.addParam("del_apr_fir_pid", processShortInfo.firstApprovalId);
		}

		builder.setMethod(HttpAsyncThread.RequestMethod.GET);

		builder.setCallback(new com.garsadex.pocket.loader.HttpAsyncThread.Callback() {

			@Override
			public void onStart() {
			}

			@Override
			public void onResult(String result) {
				AppLogger.info(this.getClass().getSimpleName(),
						"load process data, data is\n" + result);
				// The reply can arrive after the screen has closed, so nothing is touched in that
				// case.
				if (isFinishing() || isActivityDestroyed()) {
					return;
				}
				if (TextUtils.isEmpty(result)) {
					showLoadError("");
				} else {
					try {
						JsonParser jsonParser = new JsonParser();
						JsonElement element = jsonParser.parse(result);
						// Stored for later reuse by buildSubmitParams. A reply without "success"
						// makes get return null, and the resulting exception is caught below and
						// shown as a plain load error.
						formData = element.getAsJsonObject();
						boolean success = formData.get("success")
								.getAsBoolean();
						if (success) {
							handleProcessData();// 处理流程数据
						} else {
							String msg = formData.get("msg").getAsString();
							showLoadError(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						showLoadError("");
					}
				}
			}
		});

		builder.execute();
	}

	/**
	 * 显示界面，加载错误
	 * 
	 * @param errorMsg
	 *            错误消息，可以为{@link TextUtils#isEmpty(CharSequence)}
	 */
	private void showLoadError(String errorMsg) {
		// The view changes go through runOnUiThread, so this works whichever thread calls it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();

				emptyTipView.setVisibility(View.VISIBLE);

				// An empty message shows only the retry tip and no toast.
				if (!TextUtils.isEmpty(errorMsg)) {
					showToast(errorMsg);
				}
			}
		});
	}

	private void handleProcessData() {

		if (formData != null) {
			JsonArray viewsJsonArray = null;
			JsonObject dataJsonObject = null;
			JsonObject isNeedAssignNextJsonObject = null;
			// All three reads share one try, so the first missing key stops the rest: if "view" is
			// absent, "data" and "isNeedAssignNext" stay null as well.
			try {
				viewsJsonArray = formData.get("view").getAsJsonArray();// 视图定义
				dataJsonObject = formData.get("data").getAsJsonObject();// 视图数据
				// 是否指定下一层审批人
				isNeedAssignNextJsonObject = formData.get("isNeedAssignNext")
						.getAsJsonObject();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// 指定下一层审批人
			if (isNeedAssignNextJsonObject != null) {
				try {
					if (isNeedAssignNextJsonObject.has("nextTaskName")) {
						// 提示文字，下一环节名称
						nextTaskName = isNeedAssignNextJsonObject.get(
								"nextTaskName").getAsString();
						// 如果是"管理员审批", 变成"上级审批"
						if (getString(R.string.admin_audit_title).equals(
								nextTaskName)) {
							nextTaskName = getString(R.string.principal_audit_title);
						}
					}
					if (isNeedAssignNextJsonObject.has("needAssign")) {
						// 是否需要指定下一层审批人
						needAssign = isNeedAssignNextJsonObject.get(
								"needAssign").getAsBoolean();
						if (needAssign) {

							// The Gson tree is reparsed through org.json into plain maps so that
							// "actExts" can be read as a list of maps; only its first element is
							// passed to initAssignUser.
							Map<String, Object> assignSrcMap = JsonMapParser
									.toMap(new JSONObject(formData.toString()));
							List<Map<String, Object>> list = (List<Map<String, Object>>) assignSrcMap
									.get("actExts");
							int size = list.size();
							if (list != null && size > 0) {
								// 指定下一层审批人 处理
								initAssignUser(list.get(0));
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Both the view definition and its data are needed to look up items. Otherwise only
			// the intent-supplied summary is used, with its initiator derived from processId.
			if (viewsJsonArray != null && dataJsonObject != null) {
				int size = viewsJsonArray.size();
				for (int i = 0; i < size; i++) {
					try {
						JsonElement element = viewsJsonArray.get(i);
						JsonObject itemJsonOject = element.getAsJsonObject();
						if (itemJsonOject != null) {
							String itemId = "";
							// 删除理由
							if ("reason".equals(itemJsonOject.get("id")
									.getAsString())) {
								Object itemIdObject = itemIdOf(itemJsonOject);
								if (itemIdObject == null) {
									itemIdObject = "";
								}
								itemId = String.valueOf(itemIdObject);
								if (dataJsonObject.has(itemId)) {
									reasonText = dataJsonObject.get(itemId)
											.getAsString();// 删除理由
								}
							}
							if ("delprocess".equals(itemJsonOject.get("id")
									.getAsString())) {// 删除流程简单信息
								Object itemIdObject = itemIdOf(itemJsonOject);
								if (itemIdObject == null) {
									itemIdObject = "";
								}
								itemId = String.valueOf(itemIdObject);
								if (dataJsonObject.has(itemId)) {
									JsonObject delprocessJson = null;
									try {
										delprocessJson = dataJsonObject.get(
												itemId).getAsJsonObject();// 删除流程简单信息
										if (delprocessJson != null
												&& !delprocessJson.isJsonNull()) {
											// The reply's summary replaces any summary that came
											// from the intent, and its approver is passed through
											// ContactParser.
											processShortInfo = new Gson()
													.fromJson(
															delprocessJson,
															ProcessShortInfo.class);
											if (processShortInfo != null) {
												processShortInfo.approver = ContactParser
														.parseContact(processShortInfo.approver);
											}
											// initiator is filled from the applicant pid only when Gson
											// left it null.
											if (processShortInfo != null
													&& processShortInfo.initiator == null) {
												processShortInfo.initiator = ContactParser.parseContact(processShortInfo.processId);
											}
										}
										AppLogger.info(logTag,
												"delprocessJson="
														+ delprocessJson);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					} catch (Exception e) {
						// Each view item has its own try, so one malformed entry does not stop the
						// remaining items from being read.
						e.printStackTrace();
					}
				}
			} else {
				try {
					if (processShortInfo != null
							&& processShortInfo.initiator == null) {
						processShortInfo.initiator = ContactParser.parseContact(processShortInfo.processId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// 设置界面
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissLoadingDialog();
					reasonInput.setText(reasonText);
					contentForm.setValue(nextTaskName);
					deleteInfoView.setData(processShortInfo);
					mainLayout.setVisibility(View.VISIBLE);
					titleBar.showRightItem(0);

					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							contentForm.requestFocus();
						}
					}, 200);
				}
			});
		}
	}

	/**
	 * 用于初始化指定下一层审批人界面
	 */
	@SuppressWarnings("unchecked")
	protected void initAssignUser(Map<String, Object> assignSrcMap) {
		// A non-empty assignUser "value" means the next approver is already fixed, so the button
		// reads finish and is tagged 1111; otherwise it reads next step and is tagged 2222.
		// onSubmitClick checks the label text, not the tag.
		if (assignSrcMap != null) {
			Map<String, Object> assignUserMap = (Map<String, Object>) assignSrcMap
					.get("assignUser");
			AppLogger.info(getClass().getSimpleName(),
					"initStartActivity: assignUser = " + assignUserMap);
			if (assignUserMap != null
					&& !TextUtils.isEmpty((String) assignUserMap.get("value"))) {
				titleBar.setRightTextResource(0, R.string.finish);
				// 设置标志
				((TextView) titleBar.getRightItem(0))
						.setTag(1111);
			} else {
				titleBar.setRightTextResource(0, R.string.next_step);
				// 设置标志
				((TextView) titleBar.getRightItem(0))
						.setTag(2222);
			}
			this.assignParams = assignSrcMap;
		}
	}

	/**
	 * 执行提交操作
	 */
	protected void onSubmitClick() {
		// A false result means a validation toast was already shown, or there was no intent.
		if (buildSubmitParams()) {
			if (!NetChangeReciver.isNetworkAvailable()) {
				showToastRes(R.string.workflow_network_failed_msg);
			} else {
				String okStr = getString(R.string.finish).trim();
				// Example: if assignUser had an empty value, the label is next step, so
				// startApprovalSelect runs, which calls buildSubmitParams again; any other label
				// submits through startProcessJson.
				if (getString(R.string.next_step).trim().equals(
						((TextView) titleBar.getRightItem(0)).getText()
								.toString().trim())) {
					startApprovalSelect();
				} else {
					WorkflowRequestManager.getInstance().startProcessJson(requestParams,
							formExtras, submitCallback);
				}
			}
		}
	}

	/**
	 * 创建提交表单数据
	 */
	private boolean buildSubmitParams() {
		// Writes into the shared requestParams and formExtras objects; Gson's addProperty replaces
		// an existing key, so repeated calls overwrite earlier values instead of duplicating them.
		Intent intent = getIntent();
		if (intent == null)
			return false;

		if (intent.hasExtra("extra_workflow_type_id")) {// 流程类型id
			// The define id is sent as a string here, but startApprovalSelect later overwrites it
			// with the raw nodeId.
			requestParams.addProperty("processDefineId", startRequest.nodeId + "");
		}
		if (intent.hasExtra("extra_workflow_process_id")) {// 流程id
			requestParams.addProperty("processId", startRequest.processId);
		}

		// 请求Id
		requestParams.addProperty("reqId", startTime);
		// The opinion field of startRequest is sent as the task instance id only when it is
		// non-empty.
		if (!TextUtils.isEmpty(startRequest.opinion)) {// 该流程任务ID
			requestParams.addProperty("taskInstId", startRequest.opinion);
		}

		// 是否指定下一层审批人
		if (formData != null) {
			JsonObject isNeedAssignNext = formData
					.getAsJsonObject("isNeedAssignNext");

			// The reply's next task id is sent twice, as nextTaskID and assignTaskID, and the next
			// executor is sent as a {text, value} object under assignUserID.
			if (isNeedAssignNext != null) {
				String nextTaskId = isNeedAssignNext.get("nextTaskID")
						.getAsString();
				formExtras.addProperty("nextTaskID", nextTaskId);
				String nextExecutorName = isNeedAssignNext.get(
						"nextExecutorName").getAsString();
				String nextExecutorId = isNeedAssignNext.get("nextExecutorID")
						.getAsString();
				JsonObject assignUserId = new JsonObject();
				assignUserId.addProperty("text", nextExecutorName);
				assignUserId.addProperty("value", nextExecutorId);
				formExtras.add("assignUserID", assignUserId);
				formExtras.addProperty("assignTaskID", nextTaskId);
				String reason = reasonInput.getText().toString().trim();
				formExtras.addProperty("reason", reason);
			}
		}
		JsonElement element = null;
		JsonObject itemJsonOject = null;
		// View items are walked again at submit time, so the form keys match those the server
		// sent.
		JsonArray viewsJsonArray = formData.has("view") ? formData.get("view").getAsJsonArray() : null;// 视图定义
		if (viewsJsonArray != null) {
			int size = viewsJsonArray.size();
			for (int i = 0; i < size; i++) {
				element = viewsJsonArray.get(i);
				itemJsonOject = element.getAsJsonObject();
				String itemId = "";
				// 删除理由
				if ("reason".equals(itemJsonOject.get("id").getAsString())) {
					String reason = reasonInput.getText().toString().trim();
					// An empty trimmed reason blocks submission with a toast.
					if (TextUtils.isEmpty(reason)) {
						showToastRes(R.string.input_delete_reason1);
						return false;
					}
					itemId = itemJsonOject == null ? "" : itemIdOf(itemJsonOject);
					formExtras.addProperty(itemId, reason);
				}
				if ("delprocess".equals(itemJsonOject.get("id").getAsString())) {// 删除流程简单信息
					if (processShortInfo == null) {
						showToastRes(R.string.input_workflow_not_exist);
						return false;
					}
					itemId = itemJsonOject == null ? ""
							: itemIdOf(itemJsonOject);
					// Only the instance id is sent, as a JSON string rather than a nested object;
					// for example processInstId "p1" stores the text {"processInstId":"p1"} under
					// the item's key.
					JsonObject delprocessJson = new JsonObject();// 删除流程简单信息
					delprocessJson.addProperty("processInstId",
							processShortInfo.processInstId);
					formExtras.addProperty(itemId, delprocessJson.toString());// 删除流程简单信息
				}
			}
		}
		return true;
	}

	/**
	 * 跳转到审批人的选择界面
	 */
	public void startApprovalSelect() {
		// Rebuilds the parameters, turns requestParams and formExtras into plain maps for
		// WorkflowFormData, and hands them to the approver chooser with nextTaskName as its tip
		// text.
		if (buildSubmitParams()) {
			WorkflowFormData submitData = new WorkflowFormData();
			Gson gson = new Gson();
			submitData.formValues = gson.fromJson(requestParams,
					new TypeToken<Map<String, Object>>() {
					}.getType());

			if (submitData.formValues != null) {
				submitData.formValues.put("processDefineId",
						startRequest.nodeId);
			}
			submitData.extraValues = gson.fromJson(formExtras,
					new TypeToken<Map<String, Object>>() {
					}.getType());

			Intent intent = new Intent(this, ApplyChooseApprovalerActivity.class);
			intent.putExtra("extra_title",
					getString(R.string.select_approval_person));
			intent.putExtra("extra_tipBar_text", nextTaskName);
			intent.putExtra("extra_submit_params_data",
					submitData);
			startActivity(intent);
		}
	}

}
