/*
 * Shows a workflow application form whose only editable field is a reason, loads its definition
 * from the server, and submits it as a new process. onCreate builds the title bar and views, then
 * issues a GET for the process view; a successful JSON reply is kept in formData, used to fill the
 * approval-step label and reason, and then the form and the finish button are shown. A failed or
 * empty reply shows a tap-to-retry tip instead. On submit, buildSubmitParams fills baseParams and
 * formParams from startRequest, formData and the reason text before they go to
 * WorkflowRequestManager.
 */
package com.garsadex.pocket.workflow.activity.apply.builtin;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garsadex.natgas.R;
import com.garsadex.pocket.draft.service.DraftUtils;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.loader.HttpAsyncThread;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.sangforwidget.toast.CustomToast;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.http.WorkflowRequestManager;

/**
 * 群发短信申请界面
 * 
 */
public class ApplyBulkSmsActivity extends BuiltinBaseActivity implements View.OnClickListener {
	/** 申请类型 */
	private TextImageNormalForm typeForm;
	/** 申请理由 */
	protected EditText reasonEdit;
	/** 详情主布局 */
	protected LinearLayout mainLayout;
	/** 详情丢失提示 */
	protected TextView emptyTip;
	/** 草稿实体 */
	protected DraftUtils.DraftEntity draft;
	/** 退出对话框 */
	protected MoaAlertDialog dialog;
	/** 基本流程参数 */
	protected JsonObject baseParams = new JsonObject();
	/** 表单参数 */
	protected JsonObject formParams = new JsonObject();

	/**
	 * Views are created before loadProcessData runs, because its callback writes into them;
	 * loadProcessData also reads startRequest, which readIntentExtras is expected to set first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_bulk_sms);
		initTitleBar();
		readIntentExtras();
		initViews();
		setTitle("");
		loadProcessData();
	}

	protected void initViews() {
		typeForm = (TextImageNormalForm) findViewById(R.id.type);
		contentForm = (TextImageNormalForm) findViewById(R.id.tfv_approval_step);
		reasonEdit = (EditText) findViewById(R.id.et_workflow_reason);
		mainLayout = (LinearLayout) findViewById(R.id.main_layout);
		// The form and the retry tip both start invisible; exactly one becomes visible once the
		// load callback runs.
		mainLayout.setVisibility(View.INVISIBLE);
		emptyTip = (TextView) findViewById(R.id.empty_bg_tip);
		emptyTip.setVisibility(View.INVISIBLE);
		emptyTip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				emptyTip.setVisibility(View.INVISIBLE);
				// The tip hides itself at once and retries the load after 100 ms.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						loadProcessData();
					}
				}, 100);

			}
		});
	}

	protected void initTitleBar() {
		progressDialog = TitleBar.createTitleWithListener(this, R.string.privilege_apply, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.view_title_left:
						onClickTitleLeftTv(v);
						break;
					case R.id.view_title_right:
						submit();
						break;
					default:
						break;
				}
			}
		},
				TextView.class,
				R.string.cancel,
				TitleBar.separatorMarker,
				TextView.class,
				R.string.finish);
		// The finish item stays hidden until showForm succeeds, so submit cannot run before
		// formData is loaded.
		progressDialog.hideRightItem(0);
	}

	@Override
	public void onBackPressed() {
		confirmExit();
	}

	/**
	 * An empty or whitespace-only reason closes the screen without asking; any typed text triggers
	 * a yes/no dialog, and only "yes" finishes.
	 */
	private void confirmExit() {
		String reason = reasonEdit.getText().toString().trim();
		if (TextUtils.isEmpty(reason)) {
			finish();
			return;
		}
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
		dialog = builder.create();
		builder.show();
	}

	protected void loadProcessData() {
		HttpAsyncThread.Builder build = new HttpAsyncThread.Builder();
		build.setUrl(WorkflowUrls.getProcessViewUrl());
		build.addParam("processDefineId", startRequest.nodeId);
		build.addParam("processId", startRequest.processId);
		// isNeedExtInfo is sent as the integer value of startRequest.actionType.
		build.addParam("isNeedExtInfo", Integer.valueOf(startRequest.actionType));
		build.addParam("permType", (Object) "-28");
		build.setMethod(HttpAsyncThread.RequestMethod.GET);
		build.setCallback(new HttpAsyncThread.Callback() {

			@Override
			public void onResult(final String result) {
				// The reply can arrive after the screen is closed, so it is dropped then; the UI
				// work is posted with runOnUiThread because views may only be touched on the main
				// thread.
				if (isFinishing() || isActivityDestroyed()) {
					return;
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						AppLogger.d(getClass().getSimpleName(), "load process data, data is\n" + result);
						dismissProgressDialog();
						if (TextUtils.isEmpty(result)) {
							emptyTip.setVisibility(View.VISIBLE);
						} else {
							if (!TextUtils.isEmpty(result)) {
								try {
									JsonParser parser = new JsonParser();
									JsonElement element = parser.parse(result);
									formData = element.getAsJsonObject();
									// A reply without a boolean "success" field throws and lands
									// in the catch, which shows the retry tip like any other
									// failure.
									boolean success = formData.get("success").getAsBoolean();
									if (success) {
										fillFormFromJson();
										showForm();
									} else {
										// When success is false, the server's "msg" text is shown
										// as a toast alongside the retry tip.
										CustomToast.makeText(ApplyBulkSmsActivity.this,
												formData.get("msg").getAsString()).show();
										emptyTip.setVisibility(View.VISIBLE);
									}
								} catch (Exception e) {
									e.printStackTrace();
									emptyTip.setVisibility(View.VISIBLE);
								}
							} else {
								emptyTip.setVisibility(View.VISIBLE);
							}
							// For any non-empty reply, focus moves to the step form after 200 ms,
							// whether parsing succeeded or not.
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									contentForm.requestFocus();
								}
							}, 200);
						}
					}
				});
			}

			@Override
			public void onStart() {

			}
		});
		build.execute();
	}

	protected void fillFormFromJson() {
		if (formData == null) {
			return;
		}
		JsonObject dataObj = null;
		JsonArray viewArr = null;
		JsonObject nextTaskObj = null;
		// The three lookups share one try, so if "view" or "data" is missing, the later lookups
		// are skipped and stay null.
		try {
			viewArr = formData.get("view").getAsJsonArray();
			dataObj = formData.get("data").getAsJsonObject();
			nextTaskObj = formData.get("isNeedAssignNext").getAsJsonObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (nextTaskObj != null) {
			// 获取审批步骤名称
			try {
				String nextTaskName = nextTaskObj.get("nextTaskName").getAsString();
				// If the next step's name equals the admin-audit title string, the principal-audit
				// title is shown in its place; any other name is shown as received.
				if (getString(R.string.admin_audit_title).equals(nextTaskName)) {
					contentForm.setValue(getString(R.string.principal_audit_title));
				} else {
					contentForm.setValue(nextTaskName);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (viewArr != null && dataObj != null) {
			int count = viewArr.size();
			for (int i = 0; i < count; i++) {
				try {
					JsonObject obj = viewArr.get(i).getAsJsonObject();
					if (obj != null) {
						// The entry whose "id" is "reason" supplies an item id, which is used as
						// the key into "data" to prefill the reason; a failing entry is skipped
						// and the loop continues.
						if ("reason".equals(obj.get("id").getAsString())) {
							Object itemId = itemIdOf(obj);
							if (itemId == null) {
								itemId = "";
							}
							String reason = dataObj.get(String.valueOf(itemId)).getAsString();
							reasonEdit.setText(reason);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void showForm() {
		// This runs after fillFormFromJson, so a draft's reason overwrites any reason prefilled
		// from the server.
		if (draft != null) {
			reasonEdit.setText(draft.reason);
		}
		mainLayout.setVisibility(View.VISIBLE);
		progressDialog.showRightItem(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			default:
				break;
		}
	}

	protected void submit() {
		// Parameters are built first, so an empty reason is reported before the network check.
		if (buildSubmitParams()) {
			if (!NetChangeReciver.isNetworkAvailable()) {
				showToastRes(R.string.workflow_network_failed_msg);
				return;
			}
			WorkflowRequestManager.getInstance().startProcessJson(baseParams,
					formParams,
					submitCallback);
		}
	}

	/**
	 * 构建提交参数
	 * 
	 * @return 是否构建成功
	 */
	private boolean buildSubmitParams() {
		// The result is false only when there is no intent or the reason is empty; otherwise it is
		// true.
		boolean flag = true;
		final Intent intent = getIntent();
		if (intent == null) {
			return false;
		}
		if (intent.hasExtra("extra_workflow_type_id")) {
			baseParams.addProperty("processDefineId", startRequest.nodeId);
		}
		if (intent.hasExtra("extra_workflow_process_id")) {
			baseParams.addProperty("processId", startRequest.processId);
		}
		// Both objects are fields reused across submits; addProperty replaces a key of the same
		// name, so a repeated submit overwrites the earlier values.
		baseParams.addProperty("reqId", Long.valueOf(startTime));
		if (!TextUtils.isEmpty(startRequest.opinion)) {
			// startRequest.opinion is sent under the key taskInstId, and only when it is
			// non-empty.
			baseParams.addProperty("taskInstId", startRequest.opinion);
		}
		if (formData != null) {
			JsonElement nextTaskEl = formData.get("isNeedAssignNext");
			// isNeedAssignNext is used only when it is a JSON object; otherwise no next-task or
			// assignee fields are sent.
			JsonObject nextTaskObj = nextTaskEl != null && nextTaskEl.isJsonObject() ? nextTaskEl.getAsJsonObject() : null;
			if (nextTaskObj != null) {
				String nextTaskId = getJsonString(nextTaskObj, "nextTaskID");
				// The same nextTaskID value is sent both as nextTaskID and as assignTaskID, and
				// the assignee goes as a text/value pair of name and ID.
				formParams.addProperty("nextTaskID", nextTaskId);
				String nextExecutorName = getJsonString(nextTaskObj, "nextExecutorName");
				String nextExecutorId = getJsonString(nextTaskObj, "nextExecutorID");
				JsonObject assignUserObj = new JsonObject();
				assignUserObj.addProperty("text", nextExecutorName);
				assignUserObj.addProperty("value", nextExecutorId);
				formParams.add("assignUserID", assignUserObj);
				formParams.addProperty("assignTaskID", nextTaskId);
				String reason = reasonEdit.getText().toString().trim();
				formParams.addProperty("reason", reason);
			}
		}
		JsonArray viewArr = formData.get("view").getAsJsonArray();
		if (viewArr != null) {
			int count = viewArr.size();
			for (int i = 0; i < count; i++) {
				JsonObject obj = viewArr.get(i).getAsJsonObject();
				// The trimmed reason is stored a second time under the reason entry's item id; an
				// empty reason aborts with a toast.
				if ("reason".equals(obj.get("id").getAsString())) {
					String reason = reasonEdit.getText().toString().trim();
					if (TextUtils.isEmpty(reason)) {
						showToastRes(R.string.please_input_apply_reason);
						return false;
					} else {
						String reasonItemId = obj == null ? "" : itemIdOf(obj);
						formParams.addProperty(reasonItemId, reason);
					}
				}
				if ("permType".equals(obj.get("id").getAsString())) {
					String permTypeItemId = obj == null ? "" : itemIdOf(obj);
					JsonObject typeObj = new JsonObject();
					// The permType entry always gets the fixed object {"type": 7} under its item
					// id.
					typeObj.addProperty("type", Integer.valueOf(7));
					formParams.add(permTypeItemId, typeObj);
				}
			}
		}
		return flag;
	}

	/**
	 * A missing key or a JSON null yields an empty string instead of throwing, so the assignment
	 * fields are always strings.
	 */
	private static String getJsonString(JsonObject obj, String key) {
		JsonElement el = obj.get(key);
		return el == null || el.isJsonNull() ? "" : el.getAsString();
	}

}
