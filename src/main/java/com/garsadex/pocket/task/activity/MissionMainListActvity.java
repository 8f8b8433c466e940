/*
 * Lists tasks, unfinished before finished, using TaskService.loadTaskList: a local result replaces
 * both lists, and a network result is merged into them. load runs on create, on each
 * ACTION_UNFINISH_TASK_CHANGES broadcast and on each new intent. It rebuilds items from
 * unfinished, then success, passing each entry through shows; subclasses override shows together
 * with getFilterType and getTitleRes. The receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.garsadex.pocket.task.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseUmengStatisActivity;
import com.garsadex.pocket.common.callback.DataCallback;
import com.garsadex.pocket.common.callback.SendingCallback;
import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.task.service.TaskService;
import com.garsadex.pocket.task.vo.TaskVo;
import com.garsadex.pocket.task.vo.TaskVoBundle;
import com.garsadex.pocket.task.vo.TaskVoConverter;
import com.garsadex.pocket.ui.common.TitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的任务：未完成的主任务在前，已完成的在后。先显示本地的，再用服务器的结果更新；
 * 任务变化的广播或创建/删除后回到本界面时重新加载。右上角创建任务，点一行打开任务详情。
 */
public class MissionMainListActvity extends BaseUmengStatisActivity implements View.OnClickListener {

	private ListView listView;
	private TextView emptyView;
	private MissionListAdapter adapter;
	/**
	 * What the adapter displays; rebuilt from unfinished and success on every load, keeping only
	 * entries that pass shows.
	 */
	private final List<TaskVoConverter> items = new ArrayList<TaskVoConverter>();
	/** 本地与服务器合起来的未完成、已完成任务 */
	private final List<TaskVoConverter> unfinished = new ArrayList<TaskVoConverter>();
	private final List<TaskVoConverter> success = new ArrayList<TaskVoConverter>();

	private final BroadcastReceiver changes = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			load();
		}
	};

	/** 任务列表的筛选（TaskService.loadTaskList 的 filterType） */
	protected int getFilterType() {
		// Only 0 wires up the release entry and the admin permission entry in onCreate; any other
		// value hides the release entry.
		return 0;
	}

	protected int getTitleRes() {
		return R.string.mission_my_tasks;
	}

	/** 这个列表是否列出该任务 */
	protected boolean shows(TaskVoConverter vo) {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mission_main_list);
		TitleBar.createTitleWithListener(this, getTitleRes(), this, ImageButton.class, R.drawable.new_back_btn,
				TitleBar.separatorMarker, TextView.class, R.string.mission_create);
		listView = (ListView) findViewById(R.id.lv_missions);
		emptyView = (TextView) findViewById(R.id.tv_no_mission);
		adapter = new MissionListAdapter(this, items);
		adapter.setImageLoader(imageWorker);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TaskVoConverter vo = items.get(position);
				IntentLauncher.MissionNavigator.openMissionDetailsDefault(MissionMainListActvity.this, vo.serverId,
						MissionMainListActvity.class, null);
			}
		});
		// 我的任务里可以转到我发布的任务；管理员还可以设置任务创建权限
		View release = findViewById(R.id.tinf_mission_release);
		// Admins also get the task-permission entry; for other filters the release entry is
		// hidden.
		if (getFilterType() == 0) {
			release.setOnClickListener(this);
			Contact self = MoaApplication.getInstance().getCurrentContact();
			if (self != null && self.pidType == PidType.ADMIN) {
				findViewById(R.id.tinf_task_manager).setVisibility(View.VISIBLE);
				findViewById(R.id.tinf_task_manager).setOnClickListener(this);
			}
		} else {
			release.setVisibility(View.GONE);
		}
		// Must stay paired with the unregister in onDestroy.
		registerReceiver(changes, new IntentFilter(BroadcastActions.ACTION_UNFINISH_TASK_CHANGES));
		load();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(changes);
		super.onDestroy();
	}

	/** 创建或删除任务后回到列表：先在列表上反映，再重新加载 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		TaskVo deleted = intent.getParcelableExtra("extra_task_deleted");
		if (deleted != null) {
			// A probe carrying only the deleted serverId is used for the removal, so the row goes
			// before the reload finishes; matching depends on how TaskVoConverter compares
			// entries.
			TaskVoConverter probe = new TaskVoConverter();
			probe.serverId = deleted.serverId;
			items.remove(probe);
			show();
		}
		load();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.view_title_left) {
			finish();
		} else if (v.getId() == R.id.view_title_right) {
			IntentLauncher.MissionNavigator.openMissionCreate(this, MissionMainListActvity.class);
		} else if (v.getId() == R.id.tinf_mission_release) {
			IntentLauncher.MissionNavigator.openMissionReleaseList(this);
		} else if (v.getId() == R.id.tinf_task_manager) {
			startActivity(new Intent(this, TaskPermissionActivity.class));
		}
	}

	private void load() {
		TaskService.loadTaskList(0, getFilterType(), new SendingCallback() {
			// Intermediate sending data is ignored; only the final result updates the list.
			@Override
			public void onSendingDataCallback(List<TaskVoConverter> sending) {
			}

			@Override
			public <T> void onResult(final DataCallback.DataResult<T> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A result without data leaves the list untouched.
						if (isFinishing() || result.data == null) {
							return;
						}
						TaskVoBundle bundle = (TaskVoBundle) result.data;
						// Every returned task is first removed from both lists, so a task that
						// moved between unfinished and finished is not left in the old one. For
						// example, unfinished [A, B] and success [C] with a result of unfinished
						// [B], success [A] and deleted C end as unfinished [B], success [A].
						if (result.source == DataCallback.ResultSource.NET) {
							// 服务器只给出本地没有或有变化的任务和删除了的任务：并入本地的
							unfinished.removeAll(bundle.unfinishedVos);
							unfinished.removeAll(bundle.successVos);
							success.removeAll(bundle.unfinishedVos);
							success.removeAll(bundle.successVos);
							for (Long id : bundle.deletedIds) {
								TaskVoConverter probe = new TaskVoConverter();
								probe.serverId = id;
								unfinished.remove(probe);
								success.remove(probe);
							}
						} else {
							// A local result is the full set, so both lists start empty.
							unfinished.clear();
							success.clear();
						}
						// Returned tasks go to the front, so changed tasks are listed first within
						// their group.
						unfinished.addAll(0, bundle.unfinishedVos);
						success.addAll(0, bundle.successVos);
						items.clear();
						for (TaskVoConverter vo : unfinished) {
							if (shows(vo)) {
								items.add(vo);
							}
						}
						for (TaskVoConverter vo : success) {
							if (shows(vo)) {
								items.add(vo);
							}
						}
						show();
					}
				});
			}
		});
	}

	private void show() {
		adapter.notifyDataSetChanged();
		// The empty text shows whenever no item passes the filter.
		emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
	}
}
