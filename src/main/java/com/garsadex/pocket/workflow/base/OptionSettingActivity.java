/*
 * Base for screens that switch on which items a form type contains. onCreate reads the form's JSON
 * array and the mode from the intent. The subclass then sets its layout and calls
 * initOptionSetting, which builds the title bar, views and listeners and sets the switches from
 * mainLayout. Both the back key and the left title button go through onBackPressed. It writes the
 * switches back, using buildOptions when the form is empty and saveOptions otherwise, and returns
 * the array as a string with RESULT_OK.
 */
package com.garsadex.pocket.workflow.base;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import com.garsadex.natgas.R;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.workflow.widget.SwitchTextFieldView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * 审批单类型的表单项配置界面的基类。
 * 传入的表单（extra_option_setting，JSON 数组）放在 mainLayout；子类据此设置开关（restoreChecks），
 * 返回时把开关写回 mainLayout（saveOptions；表单为空时用 buildOptions 新建），以 RESULT_OK 带回。
 */
public abstract class OptionSettingActivity extends BaseWorkflowActivity {

	/**
	 * Read from the extra by exact constant name, "Create" or "Edit".
	 */
	public enum Mode {
		Create, Edit
	}

	/** 当前表单项（JSON 数组） */
	protected JsonArray mainLayout = new JsonArray();
	/** 审批单类型 */
	protected String optionType;
	protected Mode mode = Mode.Edit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadIntentExtras();
	}

	/** 读入传来的表单与模式 */
	public void loadIntentExtras() {
		Intent intent = getIntent();
		if (intent == null) {
			return;
		}
		String content = intent.getStringExtra("extra_option_setting");
		if (!TextUtils.isEmpty(content)) {
			try {
				// Bad JSON or a non-array value is logged, and mainLayout keeps its empty array,
				// so the form is built fresh on exit.
				mainLayout = new JsonParser().parse(content).getAsJsonArray();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		String editOrCreate = intent.getStringExtra("extra_create_or_edit");
		if (!TextUtils.isEmpty(editOrCreate)) {
			// Enum.valueOf throws IllegalArgumentException for any text other than an exact
			// constant name.
			mode = Mode.valueOf(editOrCreate);
		}
	}

	/** setContentView 之后调用：标题栏、控件、监听，再按表单设置开关 */
	protected void initOptionSetting() {
		initTitleBar();
		initViews();
		setListeners();
		restoreChecks();
	}

	protected void initTitleBar() {
		titleBar = TitleBar.createTitleWithListener(this, R.string.workflow_template_setting, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the left button is handled. It goes through onBackPressed so the result is
				// saved as on a hardware back.
				if (v.getId() == R.id.view_title_left) {
					onBackPressed();
				}
			}
		}, ImageButton.class, R.drawable.new_back_btn);
	}

	@Override
	public void onBackPressed() {
		// An empty form has nothing to update in place, so a full array is built from the
		// switches.
		if (mainLayout == null || mainLayout.size() == 0) {
			mainLayout = buildOptions();
		} else {
			saveOptions();
		}
		Intent intent = new Intent();
		// A null layout is sent as "" rather than the text "null".
		intent.putExtra("extra_option_setting", mainLayout == null ? "" : mainLayout.toString());
		setResult(RESULT_OK, intent);
		finish();
		AndroidUtils.applyExitAnimation(this);
	}

	/** 表单里有该项时开关打开 */
	protected void restoreSwitch(JsonObject item, SwitchTextFieldView switchView) {
		// The item is the form entry found for this option. The switch shows whether the entry is
		// present, not its value.
		switchView.setChecked(item != null);
	}

	protected abstract void initViews();

	protected abstract void setListeners();

	/** 按 mainLayout 设置开关 */
	protected abstract void restoreChecks();

	/** 按开关新建整个表单 */
	protected abstract JsonArray buildOptions();

	/** 把开关写回 mainLayout */
	protected abstract void saveOptions();
}
