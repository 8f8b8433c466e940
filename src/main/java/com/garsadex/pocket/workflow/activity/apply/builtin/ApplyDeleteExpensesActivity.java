/*
 * Runs the screen for applying to delete an expense claim: it loads the process view from the
 * server, shows the claim, reason and next approval step, and submits the application. After
 * onCreate reads the intent and builds the views, loadProcessData fetches the process JSON, keeps
 * it in formData, and bindProcessData fills reasonText, nextTaskName, expenseInfo and possibly
 * assignData before revealing the layout on the UI thread. The title bar's right button stays
 * hidden until that binding finishes, so submit always sees a loaded formData. submit validates
 * through collectSubmitParams, then either posts the process directly or opens the approver
 * chooser, depending on the button text set by applyAssignUser.
 */
package com.garsadex.pocket.workflow.activity.apply.builtin;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.expenses.vo.ExpenseShortInfo;
import com.garsadex.pocket.loader.HttpAsyncThread;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.json.JsonMapParser;
import com.garsadex.pocket.workflow.activity.apply.ApplyChooseApprovalerActivity;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.entity.request.WorkflowFormData;
import com.garsadex.pocket.workflow.http.WorkflowRequestManager;
import com.garsadex.pocket.workflow.parsejson.ContactParser;
import com.garsadex.pocket.workflow.widget.DeleteExpensesInfoView;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 删除报销单
 * 
 */
public class ApplyDeleteExpensesActivity extends BuiltinBaseActivity implements View.OnClickListener {

	/** log标识 */
	private static final String TAG = ApplyDeleteExpensesActivity.class.getSimpleName();

	/**
	 * Kept invisible until bindProcessData succeeds, so half-bound content is never shown.
	 */
	protected LinearLayout mainLayout;
	/**
	 * Shown when loading fails, and it doubles as the retry button that calls loadProcessData
	 * again.
	 */
	protected TextView emptyTipView;

	protected EditText reasonEdit;
	private DeleteExpensesInfoView deleteInfoView;

	/**
	 * Starts from the intent extra and may be replaced by the server's "delReim" item in
	 * bindProcessData; collectSubmitParams refuses to submit while it is null and a delReim view
	 * exists.
	 */
	private ExpenseShortInfo expenseInfo = null;

	/** 下一个执行节点名称 */
	private String nextTaskName = "";

	/** 删除报销单原因 */
	private String reasonText = "";

	/** 是否需要指定下一个节点 */
	private boolean needAssign = false;
	/** 需要指定指定处理人时提交按钮功能列表数据（有可能是选择审批人也可能是普通提交） */
	protected Map<String, Object> assignData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_delete_expenses);
		initTitleBar();
		// Must run before loadProcessData, because the delete parameters of the request come from
		// the expenseInfo read here.
		readIntentExtras();
		initViews();

		// Dismissed either by showLoadError or by the UI runnable at the end of bindProcessData.
		showLoading("");
		loadProcessData();

	}

	/**
	 * 初始化标题
	 */
	protected void initTitleBar() {
		// The left item cancels via onClickTitleLeftTv; the right item starts out as "finish", may
		// be relabelled by applyAssignUser, and always routes to submit.
		titleBar = TitleBar.createTitleWithListener(this, R.string.delete_expenses_apply, new View.OnClickListener() {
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
		}, TextView.class, R.string.cancel, TitleBar.separatorMarker, TextView.class, R.string.finish);
		// 隐藏右上按钮，待数据加载完成再显示
		titleBar.hideRightItem(0);
	}

	@Override
	protected void readIntentExtras() {
		super.readIntentExtras();
		final Intent in = getIntent();
		if (in != null) {
			if (in.hasExtra("extra_expenses_short_info")) {
				// If the extra is absent, expenseInfo stays null and the request omits
				// delProcessId and del_apr_fir_pid.
				this.expenseInfo = in.getParcelableExtra("extra_expenses_short_info");
			}
		}
	}

	private void initViews() {
		deleteInfoView = (DeleteExpensesInfoView) findViewById(R.id.deleteExpensesInfoView);
		contentForm = (TextImageNormalForm) findViewById(R.id.tfv_approval_step);
		reasonEdit = (EditText) findViewById(R.id.et_workflow_reason);

		mainLayout = (LinearLayout) findViewById(R.id.main_layout);
		mainLayout.setVisibility(View.INVISIBLE);
		emptyTipView = (TextView) findViewById(R.id.empty_bg_tip);
		emptyTipView.setVisibility(View.INVISIBLE);
		// Retry path: the tip is hidden and the reload is posted 100 ms later through the shared
		// handler.
		emptyTipView.setOnClickListener(new View.OnClickListener() {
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

	/**
	 * 获取流程数据
	 */
	protected void loadProcessData() {
		HttpAsyncThread.Builder bnd = new HttpAsyncThread.Builder();
		bnd.setUrl(WorkflowUrls.getProcessViewUrl());
		bnd.addParam("processDefineId", startRequest.nodeId);
		bnd.addParam("processId", startRequest.processId);
		// isNeedExtInfo is sent the value of startRequest.actionType.
		bnd.addParam("isNeedExtInfo", startRequest.actionType);
		if (expenseInfo != null) {
			bnd.addParam("delProcessId", (Object) expenseInfo.processInstId);
			bnd.addParam("del_apr_fir_pid", expenseInfo.firstApprovalPid);
		}
		bnd.setMethod(HttpAsyncThread.RequestMethod.GET);
		bnd.setCallback(new HttpAsyncThread.Callback() {
			@Override
			public void onStart() {

			}

			@Override
			public void onResult(String result) {
				AppLogger.d(getClass().getSimpleName(), "load process data, data is\n" + result);
				// Results that arrive after the activity is finishing or destroyed are dropped, so
				// no views are touched.
				if (!isFinishing() && !isActivityDestroyed()) {
					if (TextUtils.isEmpty(result)) {
						showLoadError("");
					} else {
						try {
							final JsonParser parser = new JsonParser();
							final JsonElement element = parser.parse(result);

							// Kept in the shared formData for collectSubmitParams. A reply such as
							// {"success":false,"msg":"x"} toasts "x". A missing "success" key or
							// non-object JSON falls into the catch and shows only the retry tip.
							formData = element.getAsJsonObject();
							if (formData.get("success").getAsBoolean()) {
								bindProcessData();
							} else {
								showLoadError(formData.get("msg").getAsString());
							}
						} catch (Exception e) {
							e.printStackTrace();
							showLoadError("");
						}
					}
				}

			}
		});
		bnd.execute();
	}

	private void showLoadError(final String msgErr) {
		// Posted to the UI thread so the network callback can call it. An empty message shows the
		// retry tip with no toast.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
				emptyTipView.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(msgErr)) {
					showToast(msgErr);
				}
			}
		});
	}

	/**
	 * 绑定数据
	 */
	@SuppressWarnings("unchecked")
	private void bindProcessData() {
		// 获取选择审批人和其余内容数据
		if (formData != null) {
			JsonObject data = null;
			JsonArray mainViews = null;
			JsonObject isNeedAssignNext = null;
			// All three lookups share one try block, so a missing "view" also leaves data and
			// isNeedAssignNext null.
			try {
				mainViews = formData.get("view").getAsJsonArray();
				data = formData.get("data").getAsJsonObject();
				isNeedAssignNext = formData.get("isNeedAssignNext").getAsJsonObject();
			} catch (Exception e2) {
				e2.printStackTrace();
			}

			try {
				if (isNeedAssignNext != null) {
					if (isNeedAssignNext.has("nextTaskName")) {
						nextTaskName = isNeedAssignNext.get("nextTaskName").getAsString();
						// A next step whose name equals the admin audit title is displayed with
						// the principal audit title instead.
						if (getString(R.string.admin_audit_title).equals(nextTaskName)) {
							nextTaskName = getString(R.string.principal_audit_title);
						}
					}

					if (isNeedAssignNext.has("needAssign")) {
						needAssign = isNeedAssignNext.get("needAssign").getAsBoolean();
						if (needAssign) {// 需要选择审批角色
							// formData is round-tripped through org.json into plain maps so
							// actExts can be read as a list of maps; only its first entry is
							// passed to applyAssignUser.
							final Map<String, Object> map = JsonMapParser.toMap(new JSONObject(formData.toString()));
							final List<Map<String, Object>> actExts = (List<Map<String, Object>>) map.get("actExts");
							final int size = actExts == null ? 0 : actExts.size();
							if (actExts != null && size > 0) {
								applyAssignUser(actExts.get(0));
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// With both view and data present, the contact is filled inside the delReim branch;
			// otherwise the intent-supplied expenseInfo gets its contact from its pid in the else
			// branch.
			if (mainViews != null && data != null) {
				final int size = mainViews.size();
				for (int i = 0; i < size; i++) {
					try {
						final JsonObject content = mainViews.get(i).getAsJsonObject();
						if (content != null) {

							// 删除报销单原因
							if ("reason".equals(content.get("id").getAsString())) {
								// The key is the itemId's text, so a numeric itemId 12 and a
								// string itemId "12" both become "12". An absent itemId gives "".
								final String itemId = itemIdOf(content);
								if (data.has(itemId)) {
									reasonText = data.get(itemId).getAsString();
								}
							}
							// delReim
							if ("delReim".equals(content.get("id").getAsString())) {
								final String itemId = itemIdOf(content);
								if (data.has(itemId)) {
									try {
										JsonObject delReimJson = data.get(itemId).getAsJsonObject();
										if (delReimJson != null && !delReimJson.isJsonNull()) {
											// The server copy replaces the intent copy, and its
											// contact is parsed from pid only when the JSON did
											// not carry one.
											expenseInfo = new Gson().fromJson(delReimJson, ExpenseShortInfo.class);
											if (expenseInfo != null && expenseInfo.contact == null) {
												expenseInfo.contact = ContactParser.parseContact(expenseInfo.pid);
											}
										}
										AppLogger.d(TAG, "delReimJson=" + delReimJson);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				try {
					if (expenseInfo != null && expenseInfo.contact == null) {
						expenseInfo.contact = ContactParser.parseContact(expenseInfo.pid);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Views are updated on the UI thread. Revealing the right button only here keeps
			// submit unreachable when loading failed.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissLoadingDialog();

					reasonEdit.setText(reasonText);

					contentForm.setValue(nextTaskName);
					deleteInfoView.setData(expenseInfo);

					// 显示右上按钮
					titleBar.showRightItem(0);

					mainLayout.setVisibility(View.VISIBLE);
					// Focus is requested 200 ms later, after the layout has become visible.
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
	 * 处理需指定审批角色的逻辑
	 */
	@SuppressWarnings("unchecked")
	protected void applyAssignUser(Map<String, Object> data) {
		// A null map leaves both the button label and assignData unchanged.
		if (data != null) {
			Map<String, Object> assignUser = (Map<String, Object>) data.get("assignUser");
			AppLogger.d(getClass().getSimpleName(), "initStartActivity: assignUser = " + assignUser);
			// A non-empty assignUser value keeps the "finish" label, so submit posts directly. An
			// empty or missing value switches to "next step", so submit opens the approver
			// chooser.
			if (assignUser != null && !TextUtils.isEmpty((String) assignUser.get("value"))) {// 已指定处理人，直接提交
				titleBar.setRightTextResource(0, R.string.finish);
				((TextView) titleBar.getRightItem(0)).setTag(1111);
			} else {// 选择审批角色
				titleBar.setRightTextResource(0, R.string.next_step);
				((TextView) titleBar.getRightItem(0)).setTag(2222);
			}
			assignData = data;
		}
	}

	/**
	 * 提交
	 */
	protected void submit() {
		// Validation runs before the network check, so input errors are reported even when
		// offline.
		if (collectSubmitParams()) {
			if (!NetChangeReciver.isNetworkAvailable()) {
				showToastRes(R.string.workflow_network_failed_msg);
			} else {
				getString(R.string.finish).trim();
				final String rightText = getString(R.string.next_step).trim();
				final String showText = ((TextView) titleBar.getRightItem(0)).getText().toString().trim();
				// The route is chosen by comparing the displayed button text with the next-step
				// string; for example, a button reading "next step" leads to goChooseApprover,
				// which collects the parameters again.
				if (rightText.equals(showText)) {// 选择审批人
					goChooseApprover();
				} else {// 提交按钮
					WorkflowRequestManager.getInstance().startProcessJson(requestParams, formExtras, submitCallback);
				}
			}
		}
	}

	/**
	 * 对提交输入参数进行准备
	 */
	private boolean collectSubmitParams() {
		final Intent in = getIntent();
		// Without an intent nothing is collected, and submit does nothing.
		if (in == null) {
			return false;
		} else {
			if (in.hasExtra("extra_workflow_type_id")) {
				requestParams.addProperty("processDefineId", startRequest.nodeId);
			}
			if (in.hasExtra("extra_workflow_process_id")) {
				requestParams.addProperty("processId", startRequest.processId);
			}
			// startTime is sent as reqId, and a non-empty opinion is sent as taskInstId.
			requestParams.addProperty("reqId", startTime);
			if (!TextUtils.isEmpty(startRequest.opinion)) {
				requestParams.addProperty("taskInstId", startRequest.opinion);
			}

			if (formData != null) {
				final JsonObject isNeedAssignNext = formData.getAsJsonObject("isNeedAssignNext");
				if (isNeedAssignNext != null) {
					// The next task id is written as both nextTaskID and assignTaskID. The
					// executor becomes an assignUserID object of the form {text, value}, and the
					// reason text is stored under "reason".
					final String assignTaskID = isNeedAssignNext.get("nextTaskID").getAsString();
					formExtras.addProperty("nextTaskID", assignTaskID);
					final String assignUserTextStr = isNeedAssignNext.get("nextExecutorName").getAsString();
					final String assignUserValueStr = isNeedAssignNext.get("nextExecutorID").getAsString();
					final JsonObject assignUser = new JsonObject();
					assignUser.addProperty("text", assignUserTextStr);
					assignUser.addProperty("value", assignUserValueStr);
					formExtras.add("assignUserID", assignUser);
					formExtras.addProperty("assignTaskID", assignTaskID);
					final String assignUserIDStr = reasonEdit.getText().toString().trim();
					formExtras.addProperty("reason", assignUserIDStr);
				}
			}

			JsonObject content;
			final JsonElement viewElement = formData.get("view");
			final JsonArray mainViews = viewElement != null && viewElement.isJsonArray() ? viewElement.getAsJsonArray() : null;
			if (mainViews != null) {
				final int size = mainViews.size();
				for (int i = 0; i < size; i++) {
					// Views are checked in array order, and the first failing check returns false
					// with a toast, skipping the views after it.
					content = mainViews.get(i).getAsJsonObject();

					// 删除报销单原因
					if ("reason".equals(content.get("id").getAsString())) {
						// The trimmed text is what gets stored, so "  lost receipt " is sent as
						// "lost receipt", and a whitespace-only reason is rejected.
						final String inputText = reasonEdit.getText().toString().trim();
						if (TextUtils.isEmpty(inputText)) {
							// 删除报销单原因
							showToastRes(R.string.input_delete_reason1);
							return false;
						}
						// 取字段id
						final String itemId = content == null ? "" : itemIdOf(content);
						formExtras.addProperty(itemId, inputText);
					}

					// 选择单据
					if ("delReim".equals(content.get("id").getAsString())) {
						if (expenseInfo == null) {
							showToastRes(R.string.input_expenses_not_exist);
							return false;
						}
						// 取字段id
						final String itemId = content == null ? "" : itemIdOf(content);
						// The claim is flattened into a JSON object and added to formExtras as a
						// string rather than as a nested object. name and img fall back to "" when
						// there is no contact.
						final JsonObject temp = new JsonObject();
						temp.addProperty("pid", expenseInfo.pid);
						if (expenseInfo.contact != null) {
							temp.addProperty("name", expenseInfo.contact.name);
							temp.addProperty("img", "");
							try {
								// img is the fileKey parsed from the contact's thumb label; if
								// parsing throws, the earlier "" stays.
								temp.addProperty("img", gson.fromJson(expenseInfo.contact.getThumbLabel(), ImJsonParser.ImPictureOrFile.class).fileKey);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							temp.addProperty("name", "");
							temp.addProperty("img", "");
						}
						temp.addProperty("processInstId", expenseInfo.processInstId);
						temp.addProperty("processState", expenseInfo.processState);
						temp.addProperty("processName", expenseInfo.processName);
						temp.addProperty("reimbNumber", expenseInfo.reimbNumber);
						temp.addProperty("totalAmount", expenseInfo.totalAmount);
						temp.addProperty("processLastUpdateDate", expenseInfo.processLastUpdateDate);
						formExtras.addProperty(itemId, temp.toString());
					}
				}
			}

			// true means requestParams and formExtras now hold every value needed for submission.
			return true;
		}
	}

	/**
	 * 转到选择审批人界面
	 */
	public void goChooseApprover() {
		// Re-collecting is harmless for repeated keys, because Gson's JsonObject replaces an
		// existing property with the same name.
		if (collectSubmitParams()) {
			WorkflowFormData nextData = new WorkflowFormData();
			Gson gson = new Gson();
			// requestParams and formExtras are converted to maps for the chooser, and
			// processDefineId is set again on the map. nextTaskName is passed along as the tip bar
			// text.
			nextData.formValues = gson.fromJson(requestParams, new TypeToken<Map<String, Object>>() {
			}.getType());
			if (nextData.formValues != null) {
				nextData.formValues.put("processDefineId", startRequest.nodeId);
			}
			nextData.extraValues = gson.fromJson(formExtras, new TypeToken<Map<String, Object>>() {
			}.getType());
			Intent intent = new Intent(this, ApplyChooseApprovalerActivity.class);
			intent.putExtra("extra_title", getString(R.string.select_approval_person));
			intent.putExtra("extra_tipBar_text", nextTaskName);
			intent.putExtra("extra_submit_params_data", nextData);
			startActivity(intent);
		}
	}
}
