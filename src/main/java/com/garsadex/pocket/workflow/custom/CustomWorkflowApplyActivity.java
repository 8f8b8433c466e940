/*
 * Loads a custom workflow form definition, builds it inside a WorkflowCustomFormLayout and gathers
 * the values to submit. onLoadResult parses the loaded JSON into formEntity and fields, binds them
 * to the layout and, outside create mode, fills in the previously submitted values.
 * buildSubmitParams and onBackPressed both read that shared state. buildSubmitParams fills params
 * and extraParams from inherited fields: ids, next-step assignment, the reason text and image
 * keys. It then hands extraParams to the layout to add the field values. Picker and step results
 * come back through onActivityResult and are routed to the image grid, the layout or handleStep.
 */
package com.garsadex.pocket.workflow.custom;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.workflow.activity.apply.office.OfficeBaseApplyActivity;
import com.garsadex.pocket.workflow.base.BaseApplyActivity;
import com.garsadex.pocket.workflow.common.helper.JsonArrayHelper;
import com.garsadex.pocket.workflow.custom.item.ItemField;
import com.garsadex.pocket.workflow.entity.ProcessFormEntity;
import com.garsadex.pocket.workflow.parsejson.JsonParser;
import com.garsadex.pocket.workflow.widget.TextAreaFieldView;
import com.garsadex.pocket.workflow.widget.WorkflowCustomFormLayout;
import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

/**
 * 自定义流程申请
 *
 */
public class CustomWorkflowApplyActivity extends OfficeBaseApplyActivity {

	private WorkflowCustomFormLayout formLayout;
	private ProcessFormEntity formEntity;

	private List<ItemField> fields;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_workflow_apply);
		super.initLayout();

		// Math.random() is in [0, 1), so -30001.0 + r lies in [-30001, -30000), and the int cast
		// truncates toward zero. Any r above 0 therefore gives -30000, and only r == 0.0 gives
		// -30001.
		submitParams = (int) (-30001.0 + Math.random());
		formJson = JsonArrayHelper.buildJson(submitParams, formId);
	}

	@Override
	protected void initViews() {
		super.initViews();
		formLayout = (WorkflowCustomFormLayout) findViewById(R.id.custom_form_layout);
	}

	@Override
	protected boolean buildSubmitParams() {
		// Ids are added only when the launching Intent carried the matching extra; the values
		// themselves come from inherited fields.
		if (getIntent().hasExtra("extra_workflow_type_id")) {
			params.put("processDefineId", workflowTypeId);
		}
		if (getIntent().hasExtra("extra_workflow_process_id")) {
			params.put("processId", processId);
		}
		params.put("reqId", processParams);

		// taskInstId is sent only when it is non-empty.
		if (!TextUtils.isEmpty(taskInstId)) {
			params.put("taskInstId", taskInstId);
		}

		// The assignment keys are added only when nextStepInfo holds an "isNeedAssignNext" map. An
		// assignInfo that is already set is reused; otherwise one is looked up by the next task
		// id.
		if (nextStepInfo != null) {
			Map<String, Object> stepInfo = getMapValue(nextStepInfo, "isNeedAssignNext");
			if (stepInfo != null) {
				String nextTaskId = getStringValue(stepInfo, "nextTaskID");
				if (assignInfo == null) {
					assignInfo = findAssignInfo(nextTaskId);
				}
				extraParams.put("nextTaskID", getStringValue(stepInfo, "nextTaskID"));

				Map<String, Object> user = getMapValue(assignInfo, "assignUser");
				extraParams.put("assignUserID", user);
				AppLogger.info(this.getClass().getSimpleName(), "assignUserId is " + user);
				extraParams.put("assignTaskID", getStringValue(assignInfo, "taskID"));

				// This is the same useCustm/processTypeId "0" check that onLoadResult uses to give
				// the text view its reason hint, so the reason is sent only for forms that showed
				// that hint.
				if (formEntity != null && "0".equals(formEntity.useCustm)
						&& "0".equals(formEntity.processTypeId)) {
					TextAreaFieldView reasonView = formLayout.getTextAndImageFieldView();
					if (reasonView != null && reasonView.getEditText() != null) {
						String reason = reasonView.getEditText().getText().toString().trim();
						extraParams.put("reason", reason);
					}
				}
			}
		}

		// The images are keyed under the id of the last "photofield" in fields, or under "" when
		// there is none. Nothing is added before the form has loaded or while the grid is empty.
		if (imageGridView != null) {
			ItemField photoField = null;
			if (fields != null) {
				// 取最后一个图片字段
				for (ItemField field : fields) {
					if ("photofield".equals(field.type)) {
						photoField = field;
					}
				}
				if (imageGridView.getImageCount() > 0) {
					extraParams.put(String.valueOf(photoField == null ? "" : photoField.id),
							imageGridView.getImageHashKeyList());
				}
			}
		}
		// The layout adds each field's value into extraParams, and its boolean result becomes this
		// method's result.
		return formLayout.collectValues(extraParams, true);
	}

	private void initCreateMode() {

	}

	/** 修改：各项填上次提交的值（表单的数据按 itemId 存，图片按字段 id），表单重新生成 */
	private void initEditMode() {
		// Without saved data the form keeps the empty binding done in onLoadResult.
		if (formEntity.data == null) {
			return;
		}
		for (ItemField field : fields) {
			JsonElement value = formEntity.data.get(field.key);
			// Primitives are taken as their string form and objects or arrays as JSON text, so 5
			// becomes "5" and ["a"] becomes "[\"a\"]". A missing value or JSON null becomes null.
			field.value = value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
		}
		// The fields are bound a second time so the views show the values just copied in.
		formLayout.bindFields(fields, this, formEntity.processName);
		for (ItemField field : fields) {
			if ("photofield".equals(field.type)) {
				// Saved images are read from the "data" map of processData by field.id, not by
				// field.key.
				showImages(getStringListValue(getMapValue(processData, "data"), field.id), formLayout.getImageGridView());
			}
		}
	}

	@Override
	public void onBackPressed() {
		// When attachments exist, the screen closes without asking.
		if (attachments != null && attachments.size() > 0) {
			finish();
			return;
		}
		if (applyMode == BaseApplyActivity.ApplyMode.CREATE) {
			// In create mode with no field input and no images, the screen closes at once. Any
			// input or image brings up the discard confirmation instead.
			if (!formLayout.hasAnyInput()) {
				if (imageGridView == null || imageGridView.getImageCount() <= 0) {
					finish();
					return;
				}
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
			// The created dialog is kept in the inherited alertDialog field, and builder.show()
			// then displays it.
			alertDialog = builder.create();
			builder.show();
		} else {
			finish();
		}
	}

	@Override
	public void onLoadResult(Loader<String> loader, final String data) {
		AppLogger.info("workflow", "data=" + data);
		// Parsing and binding run inside runOnUiThread because they change views.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				formEntity = JsonParser.parseForm(CustomWorkflowApplyActivity.this, data);
				// When parsing returns null, contentView is not made visible and the title is not
				// set.
				if (formEntity != null) {
					fields = formEntity.view;
					// The 1500 limit is set only when the form has more than one multi-line field;
					// with one or none the layout keeps its current limit.
					if (formLayout.countMultiFields(fields) > 1) { // 不止一个多文本
						formLayout.setMulitMaxLength(1500);
					}
					formLayout.bindFields(fields, CustomWorkflowApplyActivity.this,
							formEntity.processName);
					if (applyMode == BaseApplyActivity.ApplyMode.CREATE) {
						initCreateMode();
					} else {
						initEditMode();
					}

					contentView.setVisibility(View.VISIBLE);
					titleView.setStatus(0);
					titleView.setTitleText(formEntity.processName);
					// imageGridView is refreshed from the newly bound layout, so buildSubmitParams
					// and onBackPressed see this form's grid.
					imageGridView = formLayout.getImageGridView();
					if (formLayout.getTextAndImageFieldView() != null) {
						formLayout.getTextAndImageFieldView().clearContent();
						if ("0".equals(formEntity.useCustm) && "0".equals(formEntity.processTypeId)) {
							formLayout.getTextAndImageFieldView().getEditText()
									.setHint(R.string.input_apply_reason);
						}
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 123, 456 and 789 all go to the image grid when it exists, and 1000 goes to the
		// layout. 2000 passes a step map to handleStep only on RESULT_OK with data. Any other code
		// is ignored.
		switch (requestCode) {
			case 123:
				if (formLayout.getImageGridView() != null) {
					formLayout.getImageGridView().onPickResult(requestCode, resultCode,
							data);
				}
				break;
			case 456:
				if (formLayout.getImageGridView() != null) {
					formLayout.getImageGridView().onPickResult(requestCode, resultCode, data);
				}
				break;
			case 789:
				if (formLayout.getImageGridView() != null) {
					formLayout.getImageGridView().onPickResult(requestCode, resultCode,
							data);
				}
				break;
			case 1000:
				formLayout.onActivityResult(requestCode, resultCode, data);
				break;
			case 2000:
				if (resultCode == RESULT_OK) {
					if (data != null) {
						@SuppressWarnings("unchecked")
						Map<String, Object> step = (Map<String, Object>)
								data.getSerializableExtra("extra_workflow_step");
						if (step != null) {
							handleStep(step);
						}
					}
				}
				break;
		}
	}
}
