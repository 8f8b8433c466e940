/*
 * Loads the task named by extra_task_sid from local storage and fills the shared form with its
 * content, deadline and people. On submit it sends only the content, deadline, head and member
 * fields as one update. The update callback from MissionSettingActivity closes the screen with
 * RESULT_OK on success.
 */
package com.garsadex.pocket.task.activity;

import com.garsadex.natgas.R;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.task.pojo.SimpleContact;
import com.garsadex.pocket.task.pojo.Task;
import com.garsadex.pocket.task.service.TaskService;

/**
 * 编辑任务（extra_task_sid）：内容、成员（第一个为负责人）和截止时间，一次提交这几项。
 */
public class MissionEditActivity extends MissionBaseCreateActivity {

	private Task original;

	@Override
	protected int getTitleRes() {
		return R.string.mission_edit;
	}

	@Override
	protected void initState() {
		super.initState();
		original = TaskService.getTask(getIntent().getLongExtra("extra_task_sid", 0));
		if (original != null) {
			// Heads are added before members, so the current head ends up first in the selection.
			addContacts(original.headContacts);
			addContacts(original.memberContacts);
		}
	}

	private void addContacts(java.util.List<SimpleContact> list) {
		if (list != null) {
			for (SimpleContact sc : list) {
				Contact c = SimpleContact.SimpleContactFactory.toContact(sc);
				// Someone listed as both head and member is kept once.
				if (!selectedContacts.contains(c)) {
					selectedContacts.add(c);
				}
			}
		}
	}

	@Override
	protected void initViews() {
		super.initViews();
		if (original == null) {
			showCenterToastRes(R.string.mission_not_exist);
			finish();
			return;
		}
		setDetails(original.taskContent);
		if (original.deadTime > 0) {
			setDeadline(original.deadTime);
		}
		refreshPrincipal();
	}

	@Override
	protected void submit() {
		Task task = buildTask();
		// Both ids come from the stored task, so the update targets that task.
		task.serverId = original.serverId;
		task.id = original.id;
		task.ctrl = Task.TaskField.CONTENT.name() + " " + Task.TaskField.DEADLINE.name() + " "
				+ Task.TaskField.HEAD.name() + " " + Task.TaskField.MEMBER.name() + " ";
		showProgressDialogRes(null, R.string.mission_modifying);
		TaskService.updateTaskFields(task, MissionSettingActivity.finishAfter(this));
	}
}
