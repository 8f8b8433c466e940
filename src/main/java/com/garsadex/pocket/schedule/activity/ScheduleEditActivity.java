/*
 * Edits an existing schedule identified by the server id from the intent. After the base data
 * loads, task 11 reads the schedule from ScheduleDaoImpl. fillForm binds it into the form,
 * refreshes the views and starts task 12, which loads the contacts and groups for the form's ids
 * and applies them as the selection. Submitting converts the form back to a Schedule and sends it
 * with ScheduleService.updateSchedule, with the reply handled on the UI thread.
 */
package com.garsadex.pocket.schedule.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.annotation.FormEntity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.schedule.dao.ScheduleDaoImpl;
import com.garsadex.pocket.schedule.service.RepeatResult;
import com.garsadex.pocket.schedule.pojo.RemindOption;
import com.garsadex.pocket.schedule.pojo.Schedule;
import com.garsadex.pocket.schedule.pojo.ScheduleForm;
import com.garsadex.pocket.schedule.service.ScheduleService;
import com.garsadex.pocket.schedule.vo.RepeatTypeVo;
import com.garsadex.pocket.ui.common.TitleBar;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;

@FormEntity(value = ScheduleForm.class)
public class ScheduleEditActivity extends ScheduleBaseSubmitActivity {
	private long scheduleId;
	/**
	 * Set by the first onSelectionChanged, so initForm reruns there only once.
	 */
	private boolean initDone;
	/** 要编辑的日程 */
	private ScheduleForm scheduleForm;

	@Override
	protected String getLogTag() {
		return "ScheduleEditActivity";
	}

	@Override
	protected Object[] getLoadingArgs() {
		return new Object[] { TextView.class, R.string.title_cancel, TitleBar.separatorMarker, TextView.class,
				R.string.title_finish };
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.schedule_edit);
	}

	@Override
	protected Intent parseIntent(Intent intent) {
		super.parseIntent(intent);
		scheduleId = intent.getLongExtra("extra_schedule_sid", 0L);
		return intent;
	}

	/**
	 * A valid form leads here to a quit-confirmation dialog; only the positive button has a
	 * listener, and it finishes without saving.
	 */
	@Override
	protected void onFormValid() {
		// 确认是否放弃编辑
		new MoaAlertDialog.Builder(this).setMessage(getString(R.string.sure_to_quit_edit))
				.setNegativeText(getString(R.string.no)).setPositiveText(getString(R.string.yes))
				.setPositiveListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				}).show();
	}

	// Keeps its own name: as onRightClicked it would replace the save that the title's right
	// button starts in BaseSubmitActivity.
	protected void onRightButtonClick() {
		// Returns RESULT_OK and closes without submitting the form.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected Object getFormObject() {
		// Null until fillForm has run.
		return scheduleForm;
	}

	@Override
	protected void onFormDataReady(Object object) {
		Schedule updatedSchedule = ((ScheduleForm) object).toSchedule();
		// The loading dialog stays up until the reply, and all handling is posted with
		// runOnUiThread so dialogs and finish run on the UI thread whatever thread the callback
		// uses.
		showLoading(R.string.submitting);
		new ScheduleService().updateSchedule(updatedSchedule, new ResultCallback() {
			@Override
			public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// All UI work is skipped once the activity is finishing or destroyed,
						// because dialogs cannot be shown on it then.
						if (isFinishing() || isActivityDestroyed()) {
							return;
						}

						dismissLoadingDialog();
						if (result.isError) {
							// SCHEDULE_INVALID gets a one-button dialog that closes the screen;
							// any other code goes to ErrorHandler and the screen stays open.
							if (result.errorCode == ErrorCodes.SCHEDULE_INVALID) {
								// 日程已失效
								new MoaAlertDialog.Builder(ScheduleEditActivity.this, MoaAlertDialog.ButtonMode.ONE)
										.setMessage(getString(R.string.schedule_is_invalid_so_fail_to_save))
										.setPositiveListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												finish();
											}
										}).show();
							} else {
								new ErrorHandler().showError(ScheduleEditActivity.this, result.errorCode);
							}
						} else {
							setResult(RESULT_OK);
							finish();
						}
					}
				});
			}
		}, true);
	}

	@Override
	protected void onDataReady() {
		super.onDataReady();

		// Only task 11 starts here; fillForm starts task 12 after it, so the two loads run one
		// after the other.
		executeTask(11, 0, scheduleId);
	}

	@Override
	protected Object runBackgroundTask(int taskid, int what, Object... params) {
		if (taskid == 11) {
			Schedule schedule = null;
			try {
				// A SQLException is logged and yields null, the same result as a schedule that is
				// not found.
				schedule = ScheduleDaoImpl.INSTANCE.findByServerId((Long) params[0]);
			} catch (SQLException e) {
				logMessage(Log.getStackTraceString(e));
				schedule = null;
			}
			return schedule;
		} else if (taskid == 12) {
			// Null when loading failed or nothing arrived in time; applyRepeatResult then leaves
			// the selection as it is.
			final RepeatResult result = removePhotos((List<Long>) params[0], (List<Long>) params[1]);
			if (result != null) {
				return result;
			}
			return null;
		} else {
			return super.runBackgroundTask(taskid, what, params);
		}
	}

	@Override
	protected void onTaskResult(int taskid, int what, Object result) {
		if (taskid == 11) {
			fillForm((Schedule) result);
		} else if (taskid == 12) {
			applyRepeatResult((RepeatResult) result);
		} else {
			super.onTaskResult(taskid, what, result);
		}
	}

	/** 根据要修改的日程填充界面 */
	private void fillForm(Schedule schedule) {
		scheduleForm = ScheduleForm.fromSchedule(schedule);
		// 绑定数据
		bindFormField(scheduleForm, getFormId());

		// Puts the cursor after the existing content.
		contentEdit.setSelection(contentEdit.length());

		// repeatTypeCode and remindTime are inherited fields read after bindFormField and turned
		// into the objects the refresh calls display.
		repeatType = RepeatTypeVo.findByType(this, repeatTypeCode);

		remindItem = RemindOption.findRemindOption(this, remindTime);
		// An end date counts only for repeat types other than 1: type 3 with repeatEndTime set
		// gives true, while type 1 leaves the flag unchanged.
		if (scheduleForm.repeatEndTime != 0 && scheduleForm.repeatType != 1) {
			hasEndOfRepeat = true;
		}

		refreshStartTimeView();
		refreshRepeatView();
		refreshRemindView();

		// Runs only after binding and the refreshes, so it sees the loaded values.
		initForm();

		// The inherited contactIds and groupIds lists become task 12's two parameters.
		executeTask(12, 0, contactIds, groupIds);
	}

	private void applyRepeatResult(RepeatResult result) {
		if (result == null) {
			return;
		}
		setSelectedContacts(result.contacts);
		setSelectedGroups(result.groups);
		refreshSelection(true);
	}

	@Override
	protected void onSelectionChanged() {
		// No super call here: the first change reruns initForm, and later changes do nothing in
		// this class.
		if (!initDone) {
			initDone = true;
			initForm();
		}
	}

	private RepeatResult removePhotos(List<Long> contactIds, List<Long> groupIds) {
		// One-element arrays let the anonymous callback write back into this method's locals.
		final boolean[] created = { false };
		final RepeatResult[] result = new RepeatResult[1];

		// The ids are copied into HashSets, which drops duplicates: contact ids [4, 4, 7] are
		// passed as {4, 7}.
		ScheduleService.loadContactsAndGroups(new HashSet<Long>(contactIds), new HashSet<Long>(groupIds),
				new ResultCallback() {
					@Override
					public <T> void onResult(ResultCallback.CallbackResult<T> callbackResult) {
						if (callbackResult.isError) {
							created[0] = true;
						} else {
							RepeatResult temp = (RepeatResult) callbackResult.data;
							result[0] = temp;
						}
					}

				});

		// Holds only what the callback stored before loadContactsAndGroups returned; an error
		// leaves it null.
		return result[0];
	}
}
