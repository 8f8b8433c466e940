/*
 * Shows one task by serverId: the local copy first, then the server copy merged in through
 * refresh, which also rebuilds the subtask list. show renders the current task into the text
 * views, picture strip and finish button, and runs after every change of task. Buttons finish or
 * reopen the task, delete it, or open the edit, settings and subtask screens. Any of those screens
 * returning RESULT_OK reloads the local task and refreshes from the server. task may be null until
 * data arrives, so most actions are ignored until then.
 */
package com.garsadex.pocket.task.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseUmengStatisActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.task.pojo.SimpleContact;
import com.garsadex.pocket.task.pojo.Task;
import com.garsadex.pocket.task.service.TaskService;
import com.garsadex.pocket.task.vo.TaskVo;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.FlexiblePictureLayout;
import com.garsadex.pocket.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务详情（extra_task_sid）：内容、图片（点开看大图）、创建人、负责人、相关人、截止时间、状态和子任务。先显示本地的，
 * 再取服务器上最新的。可以完成/重新打开、编辑、设置、加子任务、删除。
 */
public class MissionDetailsActivity extends BaseUmengStatisActivity implements View.OnClickListener {

	/**
	 * Request codes for the screens opened from here; onActivityResult treats every RESULT_OK the
	 * same, whichever code it came back with.
	 */
	private static final int REQ_EDIT = 1;
	private static final int REQ_SUB = 2;
	private static final int REQ_SETTING = 3;
	private static final int REQ_SUB_EDIT = 4;

	/**
	 * Server id from extra_task_sid; a value of 0 or below closes the screen in onCreate before
	 * anything is loaded.
	 */
	private long sid;
	private TaskVo task;
	/**
	 * Filled only by refresh, from result entries whose parentId is this task; both the adapter
	 * and the item click listener read this list.
	 */
	private final List<TaskVo> subTasks = new ArrayList<TaskVo>();
	private SubMissionAdapter subAdapter;

	private TextView contentText;
	private TextView peopleText;
	private TextView deadlineText;
	private TextView statusText;
	private Button finishButton;
	private FlexiblePictureLayout pictureLayout;
	/**
	 * Picture JSON strings in display order, so a tapped position picks the same picture in the
	 * full-screen viewer.
	 */
	private final ArrayList<String> pictures = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mission_details);
		TitleBar.createTitleWithListener(this, R.string.mission_details, this, ImageButton.class, R.drawable.new_back_btn,
				TitleBar.separatorMarker, TextView.class, R.string.mission_setting);
		sid = getIntent().getLongExtra("extra_task_sid", 0);
		contentText = (TextView) findViewById(R.id.tv_mission_content);
		peopleText = (TextView) findViewById(R.id.tv_mission_people);
		deadlineText = (TextView) findViewById(R.id.tv_mission_deadline);
		statusText = (TextView) findViewById(R.id.tv_mission_status);
		finishButton = (Button) findViewById(R.id.btn_mission_finish);
		finishButton.setOnClickListener(this);
		pictureLayout = (FlexiblePictureLayout) findViewById(R.id.fpl_mission_pictures);
		pictureLayout.setImageWorker(imageWorker);
		pictureLayout.setOnPictureClicListener(new FlexiblePictureLayout.OnPictureClickListener() {
			@Override
			public void onClick(int position, String label, List<String> labels) {
				IntentLauncher.CommonNavigator.openImageShowPos(MissionDetailsActivity.this, pictures, true, position);
			}
		});
		findViewById(R.id.btn_mission_edit).setOnClickListener(this);
		findViewById(R.id.btn_mission_sub_create).setOnClickListener(this);
		findViewById(R.id.btn_mission_delete).setOnClickListener(this);
		ListView subList = (ListView) findViewById(R.id.lv_sub_missions);
		subAdapter = new SubMissionAdapter(this, subTasks);
		subList.setAdapter(subAdapter);
		subList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				IntentLauncher.MissionNavigator.openMissionSubEdit(MissionDetailsActivity.this, subTasks.get(position),
						staff(), REQ_SUB_EDIT);
			}
		});
		if (sid <= 0) {
			showCenterToastRes(R.string.mission_not_exist);
			finish();
			return;
		}
		// Local data is shown at once; refresh then replaces it with the server's version.
		task = TaskVo.TaskVoFactory.create(TaskService.getTask(sid));
		show();
		refresh();
	}

	private void refresh() {
		TaskService.refreshTaskFromNet(sid, new ResultCallback() {
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				runOnUiThread(new Runnable() {
					@SuppressWarnings("unchecked")
					@Override
					public void run() {
						if (isFinishing()) {
							return;
						}
						if (result.isError) {
							new ErrorHandler().showError(MissionDetailsActivity.this, result.errorCode);
							return;
						}
						// The list mixes this task and its subtasks; a null or empty list keeps
						// whatever is shown, including the old subtasks.
						List<TaskVo> vos = (List<TaskVo>) result.list;
						if (vos == null || vos.isEmpty()) {
							return;
						}
						// Subtasks are rebuilt from scratch, and if the task itself is absent from
						// the list the previous task stays. For example, with sid 7, entries 7, 12
						// (parent 7) and 15 (parent 3) give task 7 and one subtask, 12.
						subTasks.clear();
						for (TaskVo vo : vos) {
							if (vo.serverId == sid) {
								task = vo;
							} else if (vo.parentId == sid) {
								subTasks.add(vo);
							}
						}
						show();
					}
				});
			}
		}, true);
	}

	private void show() {
		// Notified before the null check so the subtask list updates even when no task is loaded.
		subAdapter.notifyDataSetChanged();
		if (task == null) {
			return;
		}
		contentText.setText(task.content);
		StringBuilder people = new StringBuilder();
		if (task.creator != null) {
			people.append(getString(R.string.mission_creator)).append(task.creator.name).append('\n');
		}
		people.append(getString(R.string.mission_principal)).append(names(task.principals)).append('\n');
		people.append(getString(R.string.mission_member)).append("：").append(names(task.memberContacts));
		peopleText.setText(people);
		showPictures();
		// A deadTime of 0 or less means no deadline, so the no-deadline text is shown instead of a
		// date.
		deadlineText.setText(getString(R.string.mission_deadline) + "："
				+ (task.deadTime > 0 ? DateUtils.format(task.deadTime, DateUtils.DATE_PATTERN) : getString(R.string.no_dead_line)));
		boolean done = task.status == Task.TaskStatue.TS_FINISHED;
		statusText.setText(getString(R.string.mission_status) + "："
				+ getString(done ? R.string.mission_finished : R.string.mission_handing));
		// The same button toggles: a finished task offers reopen, and any other status offers
		// finish.
		finishButton.setText(done ? R.string.mission_restart : R.string.mission_finish);
	}

	/** 任务附件里的图片（attachInfo 为 picture，attachValue 为图片的 JSON） */
	private void showPictures() {
		pictures.clear();
		pictureLayout.removeAll();
		if (task.attachments != null) {
			for (Attachment a : task.attachments) {
				// attachInfo bytes must read as picture; other attachments and entries without a
				// value are skipped.
				if (a != null && a.attachValue != null && "picture".equals(a.attachInfo == null ? null : new String(a.attachInfo))) {
					String json = new String(a.attachValue);
					pictures.add(json);
					// The JSON string serves as both the key and the label given to the picture
					// layout.
					pictureLayout.add(json, json);
				}
			}
		}
		pictureLayout.setVisibility(pictures.isEmpty() ? View.GONE : View.VISIBLE);
	}

	/**
	 * Joins names with the 、 separator, so A and B give A、B; a null list gives an empty string.
	 */
	private static String names(List<SimpleContact> contacts) {
		StringBuilder sb = new StringBuilder();
		if (contacts != null) {
			for (SimpleContact c : contacts) {
				if (sb.length() > 0) {
					sb.append('、');
				}
				sb.append(c.name);
			}
		}
		return sb.toString();
	}

	/** 任务的负责人和相关人，子任务从中选负责人 */
	private ArrayList<SimpleContact> staff() {
		// Principals come first, then members, with no duplicate check; a new subtask picks its
		// principal from this list.
		ArrayList<SimpleContact> staff = new ArrayList<SimpleContact>();
		if (task != null) {
			if (task.principals != null) {
				staff.addAll(task.principals);
			}
			if (task.memberContacts != null) {
				staff.addAll(task.memberContacts);
			}
		}
		return staff;
	}

	/**
	 * Callback for status changes: on success the task is refreshed from the server rather than
	 * patched locally.
	 */
	private ResultCallback reloadAfter() {
		return new ResultCallback() {
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgressDialog();
						if (result.isError) {
							new ErrorHandler().showError(MissionDetailsActivity.this, result.errorCode);
						} else {
							refresh();
						}
					}
				});
			}
		};
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Back is handled before the null check so the screen can always be left; every other
		// action needs a loaded task.
		if (id == R.id.view_title_left) {
			finish();
		} else if (task == null) {
			return;
		} else if (id == R.id.view_title_right) {
			// Only CREATOR or MEMBER is chosen here: the user is CREATOR when the creator's
			// serverId matches the current user, otherwise MEMBER.
			IntentLauncher.MissionNavigator.MissionRole role = task.creator != null
					&& task.creator.serverId == MoaApplication.getInstance().getCurrentUserId()
					? IntentLauncher.MissionNavigator.MissionRole.CREATOR : IntentLauncher.MissionNavigator.MissionRole.MEMBER;
			IntentLauncher.MissionNavigator.openMissionSetting(this, task, role, MissionDetailsActivity.class, REQ_SETTING);
		} else if (id == R.id.btn_mission_finish) {
			showProgressDialogRes(null, R.string.mission_modifying);
			// A finished task is reopened through updateTaskStatus; any other status is finished
			// through finishTask.
			if (task.status == Task.TaskStatue.TS_FINISHED) {
				TaskService.updateTaskStatus(sid, reloadAfter());
			} else {
				TaskService.finishTask(sid, reloadAfter());
			}
		} else if (id == R.id.btn_mission_edit) {
			IntentLauncher.MissionNavigator.openMissionEdit(this, sid, REQ_EDIT);
		} else if (id == R.id.btn_mission_sub_create) {
			IntentLauncher.MissionNavigator.openMissionSubCreate(this, staff(), sid, REQ_SUB);
		} else if (id == R.id.btn_mission_delete) {
			showProgressDialogRes(null, R.string.deleting_now);
			TaskService.deleteTask(sid, new ResultCallback() {
				@Override
				public <T> void onResult(final CallbackResult<T> result) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismissProgressDialog();
							if (result.isError) {
								new ErrorHandler().showError(MissionDetailsActivity.this, result.errorCode);
							} else {
								// On success the task list is reopened with the deleted task
								// passed along, and this screen closes.
								IntentLauncher.MissionNavigator.openMissionMainListCleared(MissionDetailsActivity.this, task, null);
								finish();
							}
						}
					});
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code counts, so returning from edit, settings, subtask create or subtask
		// edit triggers the same reload.
		if (resultCode == RESULT_OK) {
			// 本地已是改后的任务（版本同服务器的一样，服务器不再回送它）
			Task local = TaskService.getTask(sid);
			if (local != null) {
				task = TaskVo.TaskVoFactory.create(local);
				show();
			}
			refresh();
		}
	}
}
