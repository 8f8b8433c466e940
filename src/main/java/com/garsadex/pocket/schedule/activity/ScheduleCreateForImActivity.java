/*
 * Starts schedule creation pre-filled with participants from an IM context. The intent carries a
 * group id or a person id, and after the base data loads a single background task fetches the
 * matching contacts. Task 11 collects a group's contacts through ExitTeamTask and filters them
 * with the current user's id. Task 12 fetches one contact through ContactService. onTaskResult
 * makes those contacts the selection and clears the groups. On success, the new schedule's server
 * id goes back to the caller instead of opening its detail.
 */
package com.garsadex.pocket.schedule.activity;

import android.content.Intent;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.common.annotation.FormEntity;
import com.garsadex.pocket.common.annotation.SaveInstance;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.roster.callback.ExitTeamTask;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.schedule.pojo.ScheduleForm;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.filter.ContactIdFilter;

import java.util.ArrayList;
import java.util.List;

@FormEntity(value = ScheduleForm.class)
public class ScheduleCreateForImActivity extends ScheduleCreateActivity {
	/**
	 * Both ids stay 0 when their extra is absent, and only positive values count as given.
	 */
	private long groupId;
	private long personId;

	/**
	 * Marked for saved instance state; it lets onSelectionChanged run backupManager.backup only on
	 * the first selection change.
	 */
	@SaveInstance
	private boolean backedUp;

	@Override
	protected Intent parseIntent(Intent intent) {
		super.parseIntent(intent);

		groupId = intent.getLongExtra("extra_gid", 0L);
		personId = intent.getLongExtra("extra_pid", 0L);

		return intent;
	}

	@Override
	protected void onDataReady() {
		super.onDataReady();

		// groupId takes priority: with gid 5 and pid 9 only task 11 runs, and with neither
		// positive the activity logs, shows an error toast and closes.
		if (groupId > 0) {
			executeTask(11, 0, groupId);
		} else if (personId > 0) {
			executeTask(12, 0, personId);
		} else {
			logMessage("gid <= 0 && pid <= 0");
			showCenterToastRes(R.string.param_error);
			finish();
		}
	}

	@Override
	protected Object runBackgroundTask(int taskid, int what, Object... params) {
		if (taskid == 11) {
			// Filled only inside the callback and read right after execute returns, so only
			// contacts added by then are returned.
			final List<Contact> items = new ArrayList<Contact>();
			final Long gid = (Long) params[0];

			// 调用服务
			new ExitTeamTask().execute(gid, new ResultCallback() {
				@Override
				public <T> void onResult(ResultCallback.CallbackResult<T> callbackResult) {
					if (!callbackResult.isError) {
						List<Contact> list = (List<Contact>) callbackResult.list;
						if (list != null) {
							items.addAll(list);
							// The current user's id is passed to ContactIdFilter, which
							// CollectionUtils.filter applies to the collected list in place.
							CollectionUtils.filter(items, new ContactIdFilter(MoaApplication.getInstance().getCurrentUserId()));
						}
					}
				}
			});

			// An empty list becomes null, which onTaskResult treats as nothing to select.
			if (!items.isEmpty()) {
				return items;
			}
			return null;
		} else if (taskid == 12) {
			// The result's contact field is returned as is and may be null, which onTaskResult
			// skips.
			return ContactService.getContactReturnCallback((Long) params[0]).contact;
		} else {
			return super.runBackgroundTask(taskid, what, params);
		}
	}

	@Override
	protected void onTaskResult(int taskid, int what, Object result) {
		if (taskid == 12 || taskid == 11) {
			List<Contact> contacts = new ArrayList<Contact>();
			if (taskid == 12) {
				Contact contact = (Contact) result;
				if (contact != null) {
					contacts.add(contact);
				}
			} else if (taskid == 11) {
				List<Contact> list = (List<Contact>) result;
				if (list != null) {
					contacts.addAll(list);
				}
			}

			if (!contacts.isEmpty()) {
				// Groups are cleared so only these contacts stay selected; when no contact came
				// back the selection is left untouched.
				setSelectedContacts(contacts);
				setSelectedGroups((List) null);
				refreshSelection(false);
			}
		} else {
			super.onTaskResult(taskid, what, result);
		}
	}

	@Override
	protected String getLogTag() {
		return "ScheduleCreateForImActivity";
	}

	@Override
	protected void onSelectionChanged() {
		super.onSelectionChanged();

		if (!backedUp) {
			backedUp = true;
			backupManager.backup();
		}
	}

	@Override
	protected void openDetailAndFinish(long serverId) {
		// 创建成功后把日程 sid 返回给调用方
		Intent data = new Intent();
		// The caller reads extra_schedule_sid from the RESULT_OK intent.
		data.putExtra("extra_schedule_sid", serverId);
		setResult(RESULT_OK, data);
		finish();
	}
}
