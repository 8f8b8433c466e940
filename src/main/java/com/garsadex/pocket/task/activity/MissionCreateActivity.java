/*
 * Builds a new task from the shared create form and sends it to the server. When pictures are
 * attached they are uploaded first; otherwise the task is created directly. initState preselects
 * the single-chat partner as a member. submit shows a progress dialog and gives one callback to
 * whichever TaskService path runs; that callback broadcasts the change and returns the new
 * serverId.
 */
package com.garsadex.pocket.task.activity;

import android.content.Intent;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.task.pojo.Task;
import com.garsadex.pocket.task.service.TaskService;

/**
 * 创建任务：内容、成员（第一个为负责人）、截止时间和图片。有图片时先上传图片再创建
 * （TaskService.uploadTaskPictures），否则直接创建。成功后以 extra_task_sid_just_created
 * 返回新任务的 serverId，并广播任务变化。从单聊打开时聊天的对方预先是成员。
 */
public class MissionCreateActivity extends MissionWithPicCreateActivity {

	/** 从单聊中创建时（extra_contact_sid），聊天的对方是任务的成员 */
	@Override
	protected void initState() {
		super.initState();
		// When no contact is found, the member list stays as the base class left it.
		Contact chatWith = ContactService.getContact(getIntent().getLongExtra("extra_contact_sid", 0L));
		if (chatWith != null) {
			selectedContacts.add(chatWith);
		}
	}

	@Override
	protected int getTitleRes() {
		return R.string.mission_create;
	}

	@Override
	protected void submit() {
		final Task task = buildTask();
		showProgressDialogRes(null, R.string.creating);
		ResultCallback callback = new ResultCallback() {
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The activity may have closed while the request ran; in that case the
						// dialog and result handling are skipped.
						if (isFinishing()) {
							return;
						}
						dismissProgressDialog();
						if (result.isError) {
							new ErrorHandler().showError(MissionCreateActivity.this, result.errorCode);
							return;
						}
						Task created = (Task) result.data;
						// A missing task in the result still counts as success, and -1 is reported
						// as the serverId.
						long sid = created == null ? -1L : created.serverId;
						// Task lists registered for this action, such as MissionMainListActvity,
						// reload when they receive it.
						Intent changed = new Intent(BroadcastActions.ACTION_UNFINISH_TASK_CHANGES);
						changed.putExtra(BroadcastActions.EXTRA_TASK_SID, sid);
						sendBroadcast(changed);
						Intent data = new Intent();
						data.putExtra("extra_task_sid_just_created", sid);
						setResult(RESULT_OK, data);
						finish();
					}
				});
			}
		};
		if (hasPictures()) {
			TaskService.uploadTaskPictures(task, callback);
		} else {
			TaskService.createTaskWithParent(task, callback);
		}
	}
}
