/*
 * Base screen for creating a task, made of a details text box, a member list and a deadline
 * picker, with protected hooks that subclasses override for title, validation, picking behaviour
 * and submission. selectedContacts is shared by the member layout, the picker results handled in
 * handleIntent and onContactSelected, refreshPrincipal and buildTask; index 0 becomes the
 * principal and the rest become related members. Submitting runs onSubmit, then validateInput,
 * then submit; cancel and back go through canQuit before finish() and onExit(). The deadline is
 * kept in milliseconds with the hour set to 0, and 0 means no deadline.
 */
package com.garsadex.pocket.task.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.base.BaseUmengStatisActivity;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.sangforwidget.dialog.MessageDialogs;
import com.garsadex.pocket.task.pojo.SimpleContact;
import com.garsadex.pocket.task.pojo.Task;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.MemberLayout;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workreport.wedgit.ReportTimeDayDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 新建任务基类
 */
public class MissionBaseCreateActivity extends BaseUmengStatisActivity implements
		View.OnClickListener {

	protected TitleBar titleBar;
	protected EditText detailsInput;
	protected MemberLayout memberLayout;
	protected TextImageNormalForm principalForm;
	protected TextImageNormalForm deadlineForm;

	/**
	 * Order matters: index 0 is the principal and later entries are members. The same list object
	 * is handed to memberLayout.setContacts.
	 */
	protected ArrayList<Contact> selectedContacts = new ArrayList<Contact>();

	/**
	 * 0 means unset; hasDeadline, buildTask and the dialog's default time all test this.
	 */
	protected long deadline = 0;

	protected View staffDivider;

	private String memberAddText;
	private String memberRemoveText;

	protected int hintColor = Color.parseColor("#999999");
	protected int lightHintColor = Color.parseColor("#cccccc");

	/**
	 * Filled from ServerClock on the first deadline pick and kept after that.
	 */
	protected Long defaultDeadlineOffset;

	private ReportTimeDayDialog deadlineDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_mission_base_create);

		initState();

		initViews();
		bindListeners();
	}

	protected void initState() {

	}

	@Override
	public String getPageName() {
		return getString(R.string.umengpage_mission_create_edit);
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (refreshOnStart()) {
			memberLayout.refresh();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Only type 1 with extension tag 15 (the tag set in initMemberLayout) updates the selection,
	 * but the shared selection is cleared in every case so stale picks do not carry over.
	 */
	public void handleIntent(Intent intent) {
		// 选择类型
		int type = intent.getIntExtra("has_choose_type", 0);
		// 1 选择
		if (type == 1) {
			List<Contact> contacts = MoaApplication.getInstance().getContactSelection().getSelectedContacts();

			int extensionTag = intent.getIntExtra("extension_tag", -1);
			// 与成员布局设置的 extensionTag 一致
			if (extensionTag == 15) {
				// 清空已有的
				if (replaceSelectionOnPick()) {
					selectedContacts.clear();
				}
				// Unless replaceSelectionOnPick returns true, picked contacts go after the
				// existing entries, so the current principal stays first.
				selectedContacts.addAll(contacts);

				if (refreshOnStart()) {
					memberLayout.refresh();
				}

				refreshPrincipal();
			}
		}

		MoaApplication.getInstance().getContactSelection().clear();
	}

	protected int getTitleRes() {
		return R.string.title_null;
	}

	/**
	 * 设置标题栏
	 */
	protected void initTitleBar() {
		titleBar = TitleBar.createTitleWithListener(this, getTitleRes(), this, TextView.class,
				R.string.title_cancel, TitleBar.separatorMarker, TextView.class,
				R.string.title_finish);
	}

	protected void setDetails(String details) {
		if (details != null && detailsInput != null) {
			detailsInput.setText(details);
			// Puts the cursor after the last character.
			detailsInput.setSelection(details.length());
		}
	}

	private void initMemberLayout() {

		memberLayout = (MemberLayout) findViewById(R.id.ml_member);
		memberLayout.setActivity(this);
		memberLayout.setImageWorker(imageWorker);
		memberLayout.setExtensionTag(15);
		memberLayout.setChooseContactTitle(getString(R.string.choose_mission_men_title));
		memberLayout.setCanSelfDelete(true);
		memberLayout.initLayout();

		memberLayout.setItemManager(new MemberLayout.ItemManager() {

			@Override
			public boolean canAdd(List<Contact> contacts) {
				return true;
			}

			@Override
			public boolean canRemove(List<Contact> contacts) {
				// Removal is offered only for a non-empty list.
				return contacts != null && contacts.size() > 0;
			}
		});
		memberLayout.setContactWatcher(new MemberLayout.ContactWatcher() {

			@Override
			public void onRemoved(Contact c) {

				// A removal can leave one contact, which hides the principal row.
				refreshPrincipal();
			}

			@Override
			public boolean canRemove(Contact c) {
				return true;
			}

			@Override
			public void onAdded(Contact c) {
			}
		});
		memberLayout.setTextSetter(new MemberLayout.TextSetter() {

			@Override
			public String getDeleteText() {
				// Both labels are read from resources on first use and then cached.
				if (memberRemoveText == null) {
					memberRemoveText = getString(R.string.remove);
				}
				return memberRemoveText;
			}

			@Override
			public String getAddText() {
				if (memberAddText == null) {
					memberAddText = getString(R.string.mission_member);
				}
				return memberAddText;
			}
		});
		memberLayout.setContacts(selectedContacts);
	}

	protected int getDetailsHint() {
		return R.string.mission_enter_details;
	}

	protected void initViews() {
		initTitleBar();

		detailsInput = (EditText) findViewById(R.id.et_details);
		detailsInput.setHint(getDetailsHint());

		initMemberLayout();

		principalForm = (TextImageNormalForm) findViewById(R.id.tinf_principal);

		deadlineForm = (TextImageNormalForm) findViewById(R.id.tinf_deadline);

		staffDivider = findViewById(R.id.view_staff_divider_long);
	}

	protected void bindListeners() {
		principalForm.setOnClickListener(this);
		deadlineForm.setOnClickListener(this);
	}

	/**
	 * The principal row shows only with more than one contact. With 3 contacts it shows the first
	 * one's name; with 1 it is hidden and the long staff divider shows. The visibility checks skip
	 * work when the row is already in the right state.
	 */
	protected void refreshPrincipal() {
		if (selectedContacts != null && selectedContacts.size() > 1) {
			principalForm.setValue(selectedContacts.get(0).getName());
			if (principalForm.getVisibility() != View.VISIBLE) {
				principalForm.setVisibility(View.VISIBLE);
				staffDivider.setVisibility(View.GONE);
				principalForm.setTopDividerIndent(true);
			}
		} else {
			if (principalForm.getVisibility() != View.GONE) {
				principalForm.setVisibility(View.GONE);
				staffDivider.setVisibility(View.VISIBLE);
				principalForm.setTopDividerIndent(false);
			}
		}
	}

	protected void onCancel() {
		if (canQuit()) {
			// finish() runs before onExit(), so onExit sees an activity that is already finishing.
			finish();
			onExit();
		}
	}

	protected void onExit() {

	}

	protected boolean canQuit() {
		return true;
	}

	protected void onSubmit() {
		if (validateInput()) {
			submit();
		}
	}

	protected boolean refreshOnStart() {
		return true;
	}

	protected void submit() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_title_left:
			onCancel();
			break;
		case R.id.view_title_right:
			onSubmit();
			break;
		case R.id.tinf_principal:
			selectPrincipal();
			break;
		case R.id.tinf_deadline:
			if (isDeadlineEnabled()) {
				selectDeadline();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		onCancel();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// 1001 is the request code passed by selectPrincipal.
			case 1001:
				onContactSelected(data);
				break;
			default:
				break;
			}
		}
	}

	protected boolean replaceSelectionOnPick() {
		return false;
	}

	/**
	 * Moves the chosen contact to the front so it becomes principal, for example [A, B, C] with C
	 * picked becomes [C, A, B]; contains and remove match with Contact's equals.
	 */
	protected void onContactSelected(Intent data) {
		if (data != null) {
			Contact c = (Contact) data
					.getParcelableExtra("extra_contact_selected");
			if (selectedContacts.contains(c)) {
				selectedContacts.remove(c);
			}
			selectedContacts.add(0, c);
			memberLayout.refresh();
			refreshPrincipal();
		}
	}

	protected void selectPrincipal() {
		// Subclasses for sub-tasks get a different picker title.
		IntentLauncher.CommonNavigator.openContactsList(this, selectedContacts, !(this instanceof MissionSubCreateActivity || this instanceof MissionSubEditActivity) ? getString(R.string.mission_select_person_responsible)
				: getString(R.string.mission_select_sub_mission_principal),
				1001);
	}

	protected void setDeadline(long deadline) {
		this.deadline = deadline;
		// Shown as a date in the app time zone, while the field keeps full milliseconds.
		deadlineForm.setValue(DateUtils.format(deadline, "yyyy-MM-dd", DateUtils.getTimeZone()));
	}

	protected void selectDeadline() {
		if (defaultDeadlineOffset == null) {
			defaultDeadlineOffset = ServerClock.getTimeOffset();
		}

		// The dialog and its button listener are built once; the show listener is set on every
		// call so it reads the current deadline.
		if (deadlineDialog == null) {
			deadlineDialog = new ReportTimeDayDialog(this);
			deadlineDialog.setTimeZone(DateUtils.getTimeZone());
			deadlineDialog.setCanceledOnTouchOutside(false);
			deadlineDialog.setCancelable(false);
			deadlineDialog.setTitleText(R.string.mission_select_deadline);
			deadlineDialog.setOnButtonListener(new ReportTimeDayDialog.OnButttonListener() {
				@Override
				public void onClick(long time) {
					deadlineDialog.dismiss();
					Calendar c = DateUtils.getCalendar();
					c.setTimeInMillis(time);
					// The date fields are set to their own values, then the hour is set to 0;
					// minutes and seconds from the picker are kept.
					c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
					c.set(Calendar.HOUR_OF_DAY, 0);
					setDeadline(c.getTimeInMillis());
				}
			});
		}
		deadlineDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// 未设置截止时间时默认为一天后
				deadlineDialog.setTime(deadline > 0 ? deadline : defaultDeadlineOffset + System.currentTimeMillis()
						+ 86400000L);
			}
		});
		deadlineDialog.setCanceledOnTouchOutside(true);
		deadlineDialog.show();
	}

	protected boolean hasContent() {
		return !TextUtils.isEmpty(detailsInput.getText().toString().trim());
	}

	protected boolean hasContacts() {
		return selectedContacts != null && selectedContacts.size() > 0;
	}

	protected boolean hasDeadline() {
		return deadline > 0;
	}

	/**
	 * Contact order maps to roles: the first contact is the head and the rest are members.
	 */
	protected Task buildTask() {
		Task task = new Task();

		task.taskContent = detailsInput.getText().toString().trim();

		Contact c = MoaApplication.getInstance().getCurrentContact();

		// 创建人
		task.createPerson = new SimpleContact(c);

		// 负责人
		task.headContacts = new ArrayList<SimpleContact>();
		// headContacts is always created, possibly empty; memberContacts stays unset unless there
		// are at least 2 contacts.
		if (selectedContacts.size() > 0) {
			task.headContacts.add(new SimpleContact(selectedContacts.get(0)));
		}

		// 相关人
		if (selectedContacts.size() > 1) {
			task.memberContacts = new ArrayList<SimpleContact>();
			for (int i = 1; i < selectedContacts.size(); i++) {
				task.memberContacts.add(new SimpleContact(selectedContacts.get(i)));
			}
		}

		// 截止时间
		if (deadline != 0) {
			task.deadTime = deadline;
		}

		return task;
	}

	/**
	 * Checks run in order (empty content, content under 2 characters after trimming, no
	 * principal); the first failure shows its message and returns false. For example " a " trims
	 * to "a", length 1, which gives the at-least-2 message.
	 */
	protected boolean validateInput() {
		boolean valid = false;

		if (needsContentCheck()) {
			if (TextUtils.isEmpty(detailsInput.getText().toString().trim())) {
				MessageDialogs.showMessage(this, R.string.mission_validate_enter_content);
				return valid;
			} else if (detailsInput.getText().toString().trim().length() < 2) {
				MessageDialogs.showMessage(this, R.string.mission_validate_content_at_least_2_words);
				return valid;
			}
		}

		if (needsPrincipalCheck() && (selectedContacts == null || selectedContacts.size() < 1)) {
			MessageDialogs.showMessage(this, R.string.mission_validate_select_principal);
			return valid;
		}
		valid = true;
		return valid;
	}

	// 需要内容检查
	protected boolean needsContentCheck() {
		return true;
	}

	// 需要负责人检查
	protected boolean needsPrincipalCheck() {
		// Details-only mode skips the principal requirement.
		return !isDetailsMode();
	}

	// 只编辑内容，不选负责人
	protected boolean isDetailsMode() {
		return false;
	}

	// 可以选截止时间
	protected boolean isDeadlineEnabled() {
		return true;
	}

}
