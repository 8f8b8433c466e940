/*
 * Shows a task's principal and members and offers actions by role. CREATOR or PRINCIPAL may open
 * the contact list to change the principal; CREATOR sees delete, and any other role sees quit. The
 * principal change is sent from inside the contact list through PrincipalSelectCallback. The
 * picked contact then comes back here, updates the shown task and marks the result RESULT_OK. Quit
 * and delete use finishAfter, which closes with RESULT_OK on success.
 */
package com.garsadex.pocket.task.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.base.BaseUmengStatisActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.task.pojo.SimpleContact;
import com.garsadex.pocket.task.pojo.Task;
import com.garsadex.pocket.task.service.TaskService;
import com.garsadex.pocket.task.vo.TaskVo;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.ListContactsWithActionActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 任务设置（extra_task_vo，extra_view_type 为 MissionRole）：创建人和负责人可以换负责人，创建人可以
 * 删除任务，其他成员可以退出任务。有改动时以 RESULT_OK 返回。
 */
public class MissionSettingActivity extends BaseUmengStatisActivity implements View.OnClickListener {

	/**
	 * Request code for the contact list that picks a new principal.
	 */
	private static final int REQ_PRINCIPAL = 1001;

	/** 选负责人时交给联系人列表的参数：任务和现在的负责人（没有时为 0） */
	public static class PrincipalParams implements Serializable {
		private static final long serialVersionUID = 1L;

		public final long taskSid;
		public final long principalSid;

		public PrincipalParams(long taskSid, long principalSid) {
			this.taskSid = taskSid;
			this.principalSid = principalSid;
		}
	}

	/**
	 * 在联系人列表里点了一个人：选的就是现在的负责人时直接返回，否则先把任务的负责人改成他，服务器
	 * 接受后以 extra_contact_selected 返回这个人。
	 */
	public static class PrincipalSelectCallback implements ListContactsWithActionActivity.ContactAction {
		private static final long serialVersionUID = 1L;

		@Override
		public void onContactSelected(final Activity activity, final Contact contact, Serializable extra) {
			PrincipalParams params = (PrincipalParams) extra;
			if (contact.serverId == params.principalSid) {
				returnContact(activity, contact);
				return;
			}
			Task task = new Task();
			task.serverId = params.taskSid;
			// ctrl names only HEAD, so only the principal field is sent for change; headContacts
			// holds the single new principal.
			task.ctrl = Task.TaskField.HEAD.name();
			task.headContacts = new ArrayList<SimpleContact>();
			task.headContacts.add(new SimpleContact(contact));
			TaskService.updateTaskFields(task, new ResultCallback() {
				@Override
				public <T> void onResult(final CallbackResult<T> result) {
					// The result is handled on the contact list activity's UI thread before
					// touching that activity.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// On error the contact list stays open, so another person can be
							// chosen.
							if (result.isError) {
								new ErrorHandler().showError(activity, result.errorCode);
							} else {
								returnContact(activity, contact);
							}
						}
					});
				}
			});
		}

		/**
		 * Closes the contact list with RESULT_OK and the contact; onActivityResult here reads the
		 * same extra_contact_selected key.
		 */
		private static void returnContact(Activity activity, Contact contact) {
			Intent data = new Intent();
			data.putExtra("extra_contact_selected", contact);
			activity.setResult(RESULT_OK, data);
			activity.finish();
		}
	}

	private TaskVo taskVo;
	private IntentLauncher.MissionNavigator.MissionRole role;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mission_setting);
		TitleBar.createTitleWithListener(this, R.string.mission_setting, this, ImageButton.class, R.drawable.new_back_btn);
		taskVo = getIntent().getParcelableExtra("extra_task_vo");
		String roleName = getIntent().getStringExtra("extra_view_type");
		// A missing role falls back to MEMBER; a name that is not a MissionRole constant makes
		// valueOf throw.
		role = roleName == null ? IntentLauncher.MissionNavigator.MissionRole.MEMBER
				: IntentLauncher.MissionNavigator.MissionRole.valueOf(roleName);
		if (taskVo == null) {
			showCenterToastRes(R.string.mission_not_exist);
			finish();
			return;
		}
		View principalRow = findViewById(R.id.tv_mission_setting_principal);
		View quit = findViewById(R.id.btn_mission_setting_quit);
		View delete = findViewById(R.id.btn_mission_setting_delete);
		boolean creator = role == IntentLauncher.MissionNavigator.MissionRole.CREATOR;
		// Only CREATOR and PRINCIPAL get a click listener on the principal row, so for MEMBER it
		// is display only.
		if (creator || role == IntentLauncher.MissionNavigator.MissionRole.PRINCIPAL) {
			principalRow.setOnClickListener(this);
		}
		// Quit and delete never show together: the creator can delete but not quit.
		quit.setVisibility(creator ? View.GONE : View.VISIBLE);
		quit.setOnClickListener(this);
		delete.setVisibility(creator ? View.VISIBLE : View.GONE);
		delete.setOnClickListener(this);
		show();
	}

	private void show() {
		((android.widget.TextView) findViewById(R.id.tv_mission_setting_principal))
				.setText(getString(R.string.mission_principal) + names(taskVo.principals));
		((android.widget.TextView) findViewById(R.id.tv_mission_setting_members))
				.setText(getString(R.string.mission_member) + "：" + names(taskVo.memberContacts));
	}

	private static String names(List<SimpleContact> contacts) {
		StringBuilder sb = new StringBuilder();
		if (contacts != null) {
			for (SimpleContact c : contacts) {
				if (sb.length() > 0) {
					sb.append("、");
				}
				sb.append(c.name == null ? "" : c.name);
			}
		}
		return sb.toString();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tv_mission_setting_principal) {
			ArrayList<Contact> contacts = new ArrayList<Contact>();
			// The first principal's serverId, or 0 when there is none, lets the callback skip the
			// request when the same person is picked.
			long principal = taskVo.principals == null || taskVo.principals.isEmpty() ? 0L
					: taskVo.principals.get(0).serverId;
			// An empty contact list is passed; which contacts appear is decided by the list
			// screen.
			IntentLauncher.CommonNavigator.openContactsWithAction(this, contacts,
					getString(R.string.mission_select_person_responsible), new PrincipalSelectCallback(),
					new PrincipalParams(taskVo.serverId, principal), REQ_PRINCIPAL);
		} else if (id == R.id.btn_mission_setting_quit) {
			showProgressDialogRes(null, R.string.mission_modifying);
			// Quitting removes the current user from the task's members.
			TaskService.deleteTaskMember(taskVo.serverId, MoaApplication.getInstance().getCurrentUserId(),
					finishAfter(this));
		} else if (id == R.id.btn_mission_setting_delete) {
			showProgressDialogRes(null, R.string.mission_modifying);
			TaskService.deleteTask(taskVo.serverId, finishAfter(this));
		} else {
			// Reached by the title bar's back button and by any other view wired to this listener.
			finish();
		}
	}

	/** 改动任务的请求的回调：收起进度框，出错时提示，成功时以 RESULT_OK 关掉 activity（任务编辑也用它） */
	static ResultCallback finishAfter(final BaseFragmentActivity activity) {
		// The progress dialog shown before the request is dismissed on both outcomes; on error the
		// screen stays open for another try.
		return new ResultCallback() {
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.dismissProgressDialog();
						if (result.isError) {
							new ErrorHandler().showError(activity, result.errorCode);
						} else {
							activity.setResult(RESULT_OK);
							activity.finish();
						}
					}
				});
			}
		};
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_PRINCIPAL && resultCode == RESULT_OK && data != null) {
			Contact c = data.getParcelableExtra("extra_contact_selected");
			if (c != null) {
				// Replaced with just the picked contact, matching the single head sent to the
				// server.
				taskVo.principals = new ArrayList<SimpleContact>();
				taskVo.principals.add(new SimpleContact(c));
				show();
				// Marks the result RESULT_OK so the details screen reloads even if the user then
				// leaves with back.
				setResult(RESULT_OK);
			}
		}
	}
}
