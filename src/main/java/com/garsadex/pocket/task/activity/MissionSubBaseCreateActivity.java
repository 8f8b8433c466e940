/*
 * Adapts the shared create form for subtasks. readIntentData swaps the selection for the parent's
 * people, the member row is hidden, and buildTask sends the parent id with exactly one head or
 * none. Choosing a contact sets principal and moves it to the front of selectedContacts.
 * setDeadline is routed through onDeadlineChanged, so a subclass can intercept deadline changes.
 */
package com.garsadex.pocket.task.activity;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.task.pojo.SimpleContact;
import com.garsadex.pocket.task.pojo.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * 子任务创建/编辑的基类：子任务只有一个负责人（principal，从父任务的成员 selectedContacts 中选，
 * 选定后排在 selectedContacts 的第一个），没有相关人；截止时间的修改经 onDeadlineChanged 生效。子类给出标题、提交和返回结果。
 */
public abstract class MissionSubBaseCreateActivity extends MissionBaseCreateActivity {

	/** 子任务负责人 */
	protected Contact principal;

	/** 任务标题（内容的第一行） */
	protected String title;

	/** 父任务的 serverId（创建时） */
	protected long parentSid;

	@Override
	protected void initState() {
		super.initState();
		// Runs after the base state, so the parent's people replace whatever the base put in
		// selectedContacts.
		readIntentData();
	}

	/**
	 * 父任务的成员（extra_staff）作为可选的负责人，父任务 id 为 extra_parent_sid
	 */
	protected void readIntentData() {
		Intent intent = getIntent();
		parentSid = intent.getLongExtra("extra_parent_sid", 0L);
		List<SimpleContact> staff = intent.getParcelableArrayListExtra("extra_staff");
		// Cleared even when extra_staff is absent, which leaves no candidates.
		selectedContacts.clear();
		if (staff != null) {
			for (SimpleContact sc : staff) {
				Contact c = SimpleContact.SimpleContactFactory.toContact(sc);
				if (c != null) {
					selectedContacts.add(c);
				}
			}
		}
	}

	@Override
	protected void initViews() {
		super.initViews();
		// 子任务不选成员
		findViewById(R.id.ml_member).setVisibility(View.GONE);
		initSubViews();
		watchDetailsInput();
		putPrincipalFirst();
		showPrincipal();
	}

	/** 负责人排到候选人的第一个（修改子任务的负责人一栏显示第一个） */
	protected void putPrincipalFirst() {
		if (principal != null) {
			// Removed before inserting at 0 so the principal is not listed twice.
			selectedContacts.remove(principal);
			selectedContacts.add(0, principal);
		}
	}

	/** 子类在这里取自己的控件 */
	protected void initSubViews() {
	}

	/** 输入内容时更新标题 */
	protected void watchDetailsInput() {
		detailsInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString().trim();
				int nl = text.indexOf('\n');
				// Only the first line becomes the title, so text with Check valves on line one and
				// then report on line two gives Check valves; one-line text is used whole.
				title = nl >= 0 ? text.substring(0, nl) : text;
			}
		});
	}

	/** 子任务的负责人表单总是显示 */
	@Override
	protected void refreshPrincipal() {
		showPrincipal();
	}

	protected void showPrincipal() {
		// A principal marked deleted shows as blank.
		if (principal != null && principal.isDelete != IsDelete.YES) {
			principalForm.setValue(principal.getName());
		} else {
			principalForm.clearValue();
		}
		// The form is made visible once, and its divider indent is turned off at that point.
		if (principalForm.getVisibility() != View.VISIBLE) {
			principalForm.setVisibility(View.VISIBLE);
			principalForm.setTopDividerIndent(false);
		}
	}

	/** 选中的人成为负责人，排到候选人的第一个 */
	@Override
	protected void onContactSelected(Intent data) {
		if (data != null) {
			Contact c = data.getParcelableExtra("extra_contact_selected");
			if (c != null) {
				principal = c;
				putPrincipalFirst();
				showPrincipal();
			}
		}
	}

	@Override
	protected boolean needsPrincipalCheck() {
		// Subtasks skip the base class's principal check.
		return false;
	}

	@Override
	protected void setDeadline(long deadline) {
		// Redirected so that an override of onDeadlineChanged decides when the date is stored.
		onDeadlineChanged(deadline);
	}

	/** 截止时间改为 t（子类可先提交到服务器，成功后再调用本方法） */
	protected void onDeadlineChanged(long t) {
		// super here is the base class's setDeadline, so this call does not loop back through the
		// override above.
		super.setDeadline(t);
	}

	protected boolean isCreating() {
		return true;
	}

	@Override
	protected Task buildTask() {
		Task t = super.buildTask();
		t.parentServerId = parentSid;
		// Members are dropped; the only person sent is the principal, as the single head.
		t.memberContacts = null;
		if (principal != null) {
			t.headContacts = new ArrayList<SimpleContact>();
			t.headContacts.add(new SimpleContact(principal));
		} else {
			t.headContacts = null;
		}
		return t;
	}

	/** 带着结果关闭界面 */
	protected abstract void finishWithResult();
}
