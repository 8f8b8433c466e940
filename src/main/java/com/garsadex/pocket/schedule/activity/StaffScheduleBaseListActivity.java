/*
 * Shows a staff schedule list in two sections: valid schedules first, then invalid ones, with a
 * divider and background change where they meet. ScheduleListController keeps the two sections in
 * its own linked lists. It first loads a page from the local store on a background task, then asks
 * the server. Service callbacks post numbered messages to the controller's Handler, which applies
 * results to the adapter through the activity. Broadcasts and results from the detail and create
 * screens insert, update or remove single schedules in place instead of reloading.
 */
package com.garsadex.pocket.schedule.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.schedule.RepeatDescriptionBuilder;
import com.garsadex.pocket.schedule.ScheduleNavigator;
import com.garsadex.pocket.schedule.service.ScheduleService;
import com.garsadex.pocket.schedule.vo.ScheduleListResult;
import com.garsadex.pocket.schedule.vo.ScheduleVo;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.BaseListActivity;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.filter.ItemFilter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Subclasses choose which schedules are listed through getScheduleType, which is passed to every
 * local and server request.
 */
public abstract class StaffScheduleBaseListActivity extends BaseListActivity<ScheduleVo> {

	/**
	 * Holds the activity only through a WeakReference. Service callbacks and handler messages
	 * check isActivityAlive before using it, so they do nothing once the activity is finished or
	 * collected.
	 */
	public static class ScheduleListController {

		/**
		 * Stays -1 until openDetail records the row that was opened.
		 */
		public int selectedPosition = -1;
		public int pageSize = 15;
		/**
		 * Set by setPageSizeAndLoad and onPullRefresh. requestSchedules reads it so that no
		 * loading dialog appears during a pull refresh.
		 */
		private boolean refreshing = false;

		/**
		 * Kept sorted by localOrder, while invalidSchedules is kept sorted by remoteOrder. The
		 * adapter list is rebuilt as validSchedules followed by invalidSchedules.
		 */
		public LinkedList<ScheduleVo> validSchedules;
		public LinkedList<ScheduleVo> invalidSchedules;
		WeakReference<StaffScheduleBaseListActivity> activityRef;

		public ScheduleListController(StaffScheduleBaseListActivity activity) {
			activityRef = new WeakReference<StaffScheduleBaseListActivity>(activity);

			validSchedules = new LinkedList<ScheduleVo>();
			invalidSchedules = new LinkedList<ScheduleVo>();
		}

		/**
		 * Only the size and the flag reach setPageSizeAndLoad; the type is read again from the
		 * activity there. A size of 0, as passed by initData and setupAdapter, becomes a page of
		 * 15.
		 */
		public void refresh(int scheduleType, int size, boolean b, boolean smoothScrollTop) {

			StaffScheduleBaseListActivity activity = activityRef.get();
			setPageSizeAndLoad(b, size);
		}

		/**
		 * Codes handled by uiHandler: 1 ends a pull refresh, 2 ends a load-more, 3 shows an error
		 * code, 4 applies a local list, 5 applies a server list, 6 applies a further page.
		 */
		public void sendHandlerMessage(int what, Object obj) {
			Message msg = uiHandler.obtainMessage(what);
			msg.obj = obj;
			uiHandler.sendMessage(msg);
		}

		/**
		 * Any operation type other than the three listed is ignored. A delete needs only sId, so
		 * handleEditResult passes a null schedule for it.
		 */
		public void applyOperation(String operType, ScheduleVo schedule, long sId) {
			if ("create".equals(operType)) {
				addSchedule(schedule, false);
			} else if ("modify".equals(operType)) {
				updateSchedule(schedule);
			} else if ("delete".equals(operType)) {
				removeScheduleById(sId);
			}
		}

		/**
		 * Ends an ongoing pull refresh's loading dialog before starting a new load, so two
		 * indicators are never shown at once.
		 */
		public void setPageSizeAndLoad(boolean refresh, int pagesize) {
			refreshing = refresh;
			StaffScheduleBaseListActivity activity = activityRef.get();
			if (activity.isRefreshing()) {
				activity.dismissLoadingDialog();
			}
			pageSize = pagesize <= 0 ? 15 : pagesize;
			// Starts the local load. runBackgroundTask's case 2 reads the type as params[0] and
			// the page size as params[1].
			requestPage(activity.getScheduleType());
		}

		/**
		 * The next page is keyed on the last, oldest invalid schedule. Its serverId and
		 * lastScheduleTime act as the cursor, and the ids of all invalid schedules already shown
		 * are sent for exclusion. With no invalid schedules yet, the request starts from 0, 0 with
		 * no exclusions.
		 */
		public void loadNextPage() {
			final StaffScheduleBaseListActivity activity = activityRef.get();
			List<ScheduleVo> schedules = activity.getItems();
			if (invalidSchedules.size() <= 0) {
				new ScheduleService().refreshScheduleList(activity.getScheduleType(), 0, 0, 15, null, loadMoreCallback, true);
			} else {
				ScheduleVo lastOne = invalidSchedules.get(invalidSchedules.size() - 1);
				List<Long> ids = new ArrayList<Long>(invalidSchedules.size());
				for (ScheduleVo vo : invalidSchedules) {
					ids.add(vo.serverId);
				}
				new ScheduleService().refreshScheduleList(activity.getScheduleType(), lastOne.serverId, lastOne.lastScheduleTime, 15, ids,
						loadMoreCallback, true);
			}
		}

		/**
		 * A page whose valid list has entries replaces both sections through applyScheduleResult.
		 * A page with only invalid entries is appended through applyRemovedSchedules. A null
		 * result, or one where both lists are empty, changes nothing.
		 */
		private void applyResultIfValid(ScheduleListResult result) {
			if (result == null) {
				return;
			}
			if (CollectionUtils.isNotEmpty(result.validSchedules) || CollectionUtils.isNotEmpty(result.invalidSchedules)) {
				if (CollectionUtils.isNotEmpty(result.validSchedules)) {
					applyScheduleResult(result, true);
				} else {
					applyRemovedSchedules(result);
				}
			}
		}

		public void requestPage(int scheduleType) {
			StaffScheduleBaseListActivity activity = activityRef.get();
			// Request id 2 reaches runBackgroundTask's case 2. That case reads the local store and
			// posts code 4, or falls back to the server if the read fails.
			activity.executeTask(2, 0, scheduleType, pageSize);
		}

		public void requestSchedules(boolean background, boolean isRefresh, int scheduleType, long topScheduleId, long topLastScheduleTime,
				List<Long> excludeServerIds, ResultCallback callback) {
			StaffScheduleBaseListActivity activity = activityRef.get();
			List<ScheduleVo> items = activity.getItems();
			// The loading dialog is shown only for a first-page refresh of an empty list outside a
			// pull refresh. Otherwise the list or the pull header already shows progress.
			if (topScheduleId == 0 && isRefresh && !CollectionUtils.isNotEmpty(items) && !refreshing) {
				activity.showLoading();
			}
			new ScheduleService().refreshScheduleList(scheduleType, topScheduleId, topLastScheduleTime, pageSize, excludeServerIds, callback,
					background);
		}

		/**
		 * Returns true when the result is an error so callers skip reading data. The retry view
		 * appears only if nothing is listed, and the error code is posted as code 3, where it is
		 * shown unless a pull refresh is running.
		 */
		public boolean handleLoadError(ResultCallback.CallbackResult<?> result) {
			StaffScheduleBaseListActivity activity = activityRef.get();
			if (result.isError) {
				if (activity.getItemCount() <= 0) {
					activity.setRetryViewVisible(true);
				}
				sendHandlerMessage(3, result.errorCode);
				return true;
			}
			return false;
		}

		/**
		 * Removes the old copy, matched by equals, from whichever section holds it, then
		 * re-inserts the new copy only when quitStatus is 2. With any other quitStatus the
		 * schedule simply leaves the list.
		 */
		public void updateSchedule(ScheduleVo schedule) {
			StaffScheduleBaseListActivity activity = activityRef.get();
			if (schedule != null && schedule.serverId > 0) {
				boolean success = validSchedules.remove(schedule);
				if (!success) {
					success = invalidSchedules.remove(schedule);
				}

				if (schedule.quitStatus == 2) {
					if (schedule.valid) {
						insertSorted(validSchedules, schedule, localOrder, true);
					} else {
						// For invalid schedules, success is passed as toLast. A schedule that was
						// found and belongs after every existing entry is appended; one not found
						// before is appended only if insertSorted finds a later entry to place it
						// before.
						insertSorted(invalidSchedules, schedule, remoteOrder, success);
					}
				}
				// notifyListChanged also returns false when either section is empty, so this
				// message can be logged after a successful change.
				if (!notifyListChanged()) {
					AppLogger.log(activity.getLogTag(), "\u4fee\u6539\u65e5\u7a0b\u5217\u8868\u5931\u8d25\uff1asid = " + schedule.serverId);
				}
				activity.updateTitleButtons();
			} else {
				AppLogger.log(activity.getLogTag(), "\u4fee\u6539\u65e5\u7a0b\u5217\u8868\u5931\u8d25\uff1aschedule = null");
			}
		}

		/**
		 * Matches on serverId alone. The invalid section is searched only when removing from the
		 * valid section returned null.
		 */
		public void removeScheduleById(long sId) {
			final long serverId = sId;
			StaffScheduleBaseListActivity activity = activityRef.get();
			ItemFilter<ScheduleVo> separator = new ItemFilter<ScheduleVo>() {
				@Override
				public boolean accept(ScheduleVo item) {
					if (item.serverId == serverId) {
						return true;
					}
					return false;
				}
			};
			if (CollectionUtils.removeMatching(validSchedules, separator) == null) {
				CollectionUtils.removeMatching(invalidSchedules, separator);
			}
			notifyListChanged();
			activity.updateTitleButtons();
		}

		/**
		 * quitStatus 2 means the schedule stays listed, and it is inserted only if an equal one is
		 * not already there. Any other quitStatus removes entries with the same serverId from the
		 * schedule's own section.
		 */
		public void addSchedule(final ScheduleVo schedule, boolean increaseTotal) {
			StaffScheduleBaseListActivity activity = activityRef.get();
			boolean toInvalid = true;
			if (schedule != null && schedule.serverId > 0) {
				if (schedule.valid) {
					if (schedule.quitStatus != 2) {
						ItemFilter<ScheduleVo> separator = new ItemFilter<ScheduleVo>() {
							@Override
							public boolean accept(ScheduleVo item) {
								if (item.serverId == schedule.serverId) {
									return true;
								}
								return false;
							}
						};
						CollectionUtils.removeMatching(validSchedules, separator);
					} else {
						if (!validSchedules.contains(schedule)) {
							insertSorted(validSchedules, schedule, localOrder, true);
						}
					}
				} else {
					if (schedule.quitStatus != 2) {
						ItemFilter<ScheduleVo> separator = new ItemFilter<ScheduleVo>() {
							@Override
							public boolean accept(ScheduleVo item) {
								if (item.serverId == schedule.serverId) {
									return true;
								}
								return false;
							}
						};
						CollectionUtils.removeMatching(invalidSchedules, separator);
					} else {
						if (!invalidSchedules.contains(schedule)) {
							// Broadcast creates pass increaseTotal true, so toLast is false. An
							// invalid schedule that would sort after every entry in a non-empty
							// section is then not inserted.
							insertSorted(invalidSchedules, schedule, remoteOrder, increaseTotal ? false : toInvalid);
						}

					}

				}
				if (!notifyListChanged()) {
					AppLogger.log(activity.getLogTag(), "\u4fee\u6539\u65e5\u7a0b\u5217\u8868\u5931\u8d25\uff1asid = " + schedule.serverId);
				}
				activity.updateTitleButtons();
			} else {
				AppLogger.log(activity.getLogTag(),
						"\u65e5\u7a0b\u5217\u8868\u589e\u52a0\u5931\u8d25\uff1aschedule == null  || schedule.serverId <= 0");
			}
		}

		/**
		 * Inserts before the first element ordered after {@code toAdd}; if there is none, appends only when {@code toLast} is set.
		 */
		public void insertSorted(List<ScheduleVo> list, ScheduleVo toAdd, Comparator<ScheduleVo> c, boolean toLast) {
			boolean added = false;
			if (list.size() > 0) {
				ListIterator<ScheduleVo> listIter = list.listIterator();
				while (listIter.hasNext()) {
					ScheduleVo vo = listIter.next();
					// Scans from the front for the first entry that compares greater than toAdd.
					// Entries that compare equal are passed over, so toAdd lands after them.
					int result = c.compare(vo, toAdd);
					if (result > 0) {
						// Steps back so the add goes before the greater entry; the following
						// next() moves over that entry again. Example with localOrder: times 100,
						// 200, 300 and a new 250 compares -1, -1, then 1 against 300, giving 100,
						// 200, 250, 300.
						listIter.previous();
						listIter.add(toAdd);listIter.next();
						added = true;
						break;
					}
				}
				// A new 400 in that example finds no greater entry and is appended only when
				// toLast is true.
				if (!added && toLast) {
					list.add(toAdd);
				}
			} else {
				// An empty list always takes the item, whatever toLast says.
				list.add(toAdd);
			}
		}

		/**
		 * Returns false when either list is null. Because ArrayList.addAll returns false for an
		 * empty source, it also returns false when either section is empty.
		 */
		public boolean notifyListChanged() {
			StaffScheduleBaseListActivity activity = activityRef.get();
			boolean b = true;
			if (validSchedules != null && invalidSchedules != null) {
				List<ScheduleVo> items = new ArrayList<ScheduleVo>(validSchedules.size() + invalidSchedules.size());
				b &= items.addAll(validSchedules);
				b &= items.addAll(invalidSchedules);
				// true is passed as the second argument to replaceItems here, unlike
				// applyScheduleResult, which passes fromServer.
				activity.replaceItems(items, true);
			} else {
				b = false;
			}
			return b;
		}

		/**
		 * Messages 4 and 5 reach this method with fromServer false for local data and true for
		 * server data. Both sections are cleared and refilled from the result, so incremental
		 * changes made before are replaced.
		 */
		public boolean applyScheduleResult(ScheduleListResult result, boolean fromServer) {
			boolean b = true;
			StaffScheduleBaseListActivity activity = activityRef.get();
			// For a null or empty result with fromServer set, this shows the empty view and
			// returns false. Otherwise it asks again through refreshCallback, whose reply comes
			// back here with fromServer true.
			if (result == null || ((!CollectionUtils.isNotEmpty(result.validSchedules)) && (!CollectionUtils.isNotEmpty(result.invalidSchedules)))) {
				activity.setEmptyViewVisible(fromServer);
				if (fromServer) {
					if (activity.isProgressShowing()) {
						activity.dismissLoadingDialog();
					}
					b = false;
				} else {
					requestSchedules(true, true, activity.getScheduleType(), 0, 0, null, refreshCallback);
					return true;
				}
			} else {
				if (activity.isProgressShowing()) {
					activity.dismissLoadingDialog();
				}
				activity.setRetryViewVisible(false);
				// A null section is recreated here, so later calls to insertSorted and
				// notifyListChanged have a list to work on.
				if (validSchedules == null) {
					validSchedules = new LinkedList<ScheduleVo>();
				} else {
					validSchedules.clear();
				}
				if (result.validSchedules != null) {
					validSchedules.addAll(result.validSchedules);
				}

				if (invalidSchedules == null) {
					invalidSchedules = new LinkedList<ScheduleVo>();
				} else {
					invalidSchedules.clear();
				}
				if (result.invalidSchedules != null) {
					invalidSchedules.addAll(result.invalidSchedules);
				}

				List<ScheduleVo> items = new ArrayList<ScheduleVo>(validSchedules.size() + invalidSchedules.size());
				b &= items.addAll(validSchedules);
				b &= items.addAll(invalidSchedules);
				activity.replaceItems(items, fromServer);
				// A non-empty result with fromServer false is shown at once and then followed by
				// another request, whose reply arrives through refreshCallback.
				if (!fromServer) {
					requestSchedules(true, false, activity.getScheduleType(), 0, 0, null, refreshCallback);
				}
			}
			return b;
		}

		/**
		 * Moves the page's invalid schedules out of the valid section and out of the adapter's
		 * items, if any were there, then appends them to the end of both. The adapter order stays
		 * valid first, invalid last.
		 */
		protected void applyRemovedSchedules(ScheduleListResult result) {
			StaffScheduleBaseListActivity activity = activityRef.get();
			if (validSchedules.removeAll(result.invalidSchedules)) {
				List<ScheduleVo> items = activity.getItems();
				items.removeAll(result.invalidSchedules);
			}
			invalidSchedules.addAll(result.invalidSchedules);
			activity.appendItems(result.invalidSchedules);
		}

		/**
		 * position must already exclude list header rows, as onItemClick ensures. A null entry
		 * opens the detail screen with sid 0.
		 */
		public void openDetail(int position) {
			StaffScheduleBaseListActivity activity = activityRef.get();
			this.selectedPosition = position;
			ScheduleVo schedule = activity.getItems().get(position);
			long serverId;
			if (schedule == null) {
				serverId = 0;
			} else {
				serverId = schedule.serverId;
			}
			AppLogger.log(activity.getLogTag(),
					"intent to StaffScheduleDetail with sid = " + serverId + " ,in position = " + this.selectedPosition);
			// Request code 10301 returns through onActivityResult to handleEditResult.
			ScheduleNavigator.openStaffDetailsForResult(activity, serverId, 10301);
		}

		/**
		 * Receives server replies for full refreshes. It ends the pull refresh (code 1), clears
		 * any loading dialog, and on success posts the list as code 5 so it is applied on the
		 * handler's thread.
		 */
		ResultCallback refreshCallback = new ResultCallback() {
			@Override
			public <T> void onResult(ResultCallback.CallbackResult<T> result) {
				if (!isActivityAlive()) {
					return;
				}
				StaffScheduleBaseListActivity activity = activityRef.get();
				sendHandlerMessage(1, null);
				if (activity.isRefreshing()) {
					activity.dismissLoadingDialog();
				}
				if (!handleLoadError(result)) {
					if (activity.isProgressShowing()) {
						activity.dismissLoadingDialog();
					}
					ScheduleListResult listResult = (ScheduleListResult) result.data;
					sendHandlerMessage(5, listResult);
				}

			}
		};

		/**
		 * Receives server replies for further pages. It ends the load-more footer (code 2), then
		 * posts either the error code (3) or the page (6).
		 */
		ResultCallback loadMoreCallback = new ResultCallback() {
			@Override
			public <T> void onResult(ResultCallback.CallbackResult<T> result) {
				if (!isActivityAlive()) {
					return;
				}
				StaffScheduleBaseListActivity activity = activityRef.get();
				uiHandler.sendEmptyMessage(2);

				if (result.isError) {
					sendHandlerMessage(3, result.errorCode);
				} else {
					ScheduleListResult listResult = (ScheduleListResult) result.data;
					sendHandlerMessage(6, listResult);
				}
			}
		};

		/**
		 * Gates every callback and message, because activityRef may already be cleared or the
		 * activity may be finishing.
		 */
		public boolean isActivityAlive() {
			return activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing();
		}

		/**
		 * Created without a Looper argument, so messages run on the Looper of the thread that
		 * constructs the controller. initComponents does this.
		 */
		Handler uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (!isActivityAlive()) {
					return;
				}
				StaffScheduleBaseListActivity activity = activityRef.get();
				switch (msg.what) {
				case 1:
					activity.onRefreshComplete();
					break;
				case 2:
					activity.onLoadMoreComplete();
					break;
				case 3:
					if (!activity.isRefreshing()) {
						// Error codes arrive boxed in msg.obj from handleLoadError and
						// loadMoreCallback.
						Integer errorCode = (Integer) msg.obj;
						activity.showLoadError(errorCode);
					}
					break;
				case 4:
					ScheduleListResult localResult = (ScheduleListResult) msg.obj;
					applyScheduleResult(localResult, false);
					break;
				case 5:
					ScheduleListResult result = (ScheduleListResult) msg.obj;
					applyScheduleResult(result, true);
					break;
				case 6:
					ScheduleListResult listResult = (ScheduleListResult) msg.obj;
					applyResultIfValid(listResult);
					break;
				default:
					break;
				}
			}
		};

		/**
		 * Valid schedules: ascending by next schedule time.
		 */
		Comparator<ScheduleVo> localOrder = new Comparator<ScheduleVo>() {
			// Returns 0 for equal times, which insertSorted treats as not greater, so ties keep
			// insertion order after existing entries.
			@Override
			public int compare(ScheduleVo schedule1, ScheduleVo schedule2) {
				if (schedule1.nextScheduleTime != schedule2.nextScheduleTime) {
					if (schedule1.nextScheduleTime < schedule2.nextScheduleTime) {
						return -1;
					} else if (schedule1.nextScheduleTime > schedule2.nextScheduleTime) {
						return 1;
					}
				}
				return 0;
			}
		};

		/**
		 * Invalid schedules: descending by last schedule time.
		 */
		Comparator<ScheduleVo> remoteOrder = new Comparator<ScheduleVo>() {
			// Reversed sign for later times. Example: for last times 500, 300 and a new 400,
			// compare gives -1 against 500 and 1 against 300, so 400 goes between them.
			@Override
			public int compare(ScheduleVo schedule1, ScheduleVo schedule2) {
				if (schedule1.lastScheduleTime != schedule2.lastScheduleTime) {
					if (schedule1.lastScheduleTime < schedule2.lastScheduleTime) {
						return 1;
					} else if (schedule1.lastScheduleTime > schedule2.lastScheduleTime) {
						return -1;
					}
				}
				return 0;
			}
		};
	}

	/**
	 * Finds each row's views once and stores itself as the row's tag. getItemView then takes it
	 * back from recycled rows instead of searching again.
	 */
	private static class ScheduleItemViewHolder {
		public TextView repeatText;
		public TextView timeText;
		public TextView contentText;
		public TextView overtimeText;
		public View repeatLayout, divider;

		public ScheduleItemViewHolder(View view) {
			timeText = (TextView) view.findViewById(R.id.tv_time);
			contentText = (TextView) view.findViewById(R.id.tv_schedule_content);
			overtimeText = (TextView) view.findViewById(R.id.txt_has_overtime);
			repeatText = (TextView) view.findViewById(R.id.tx_repeat_times);
			repeatLayout = view.findViewById(R.id.repeat_layout);
			divider = view.findViewById(R.id.line);
			view.setTag(this);
		}
	}

	/**
	 * Reacts only to schedule-change broadcasts whose related module extra is 1. The change type
	 * extra selects 1 add, 2 update or 3 remove by sid; a missing type (-1) or any other value is
	 * ignored.
	 */
	private class ScheduleChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BroadcastActions.ACTION_SCHEDULE_CHANGED)
					&& intent.getIntExtra(BroadcastActions.SCHEDULE_RELATED_MODULE, 0) == 1) {
				int changeType = intent.getIntExtra(BroadcastActions.EXTRA_SCHEDULE_CHANGE_TYPE, -1);
				if (changeType != -1) {
					if (changeType == 1) {
						ScheduleVo schedule = intent.getParcelableExtra(BroadcastActions.EXTRA_SCHEDULE_VO);
						// increaseTotal true affects only where addSchedule places an invalid
						// schedule; see the toLast rule there.
						scheduleController.addSchedule(schedule, true);
					} else if (changeType == 2) {
						ScheduleVo schedule = intent.getParcelableExtra(BroadcastActions.EXTRA_SCHEDULE_VO);
						scheduleController.updateSchedule(schedule);
					} else if (changeType == 3) {
						long sId = intent.getLongExtra(BroadcastActions.EXTRA_SCHEDULE_SID, 0);
						scheduleController.removeScheduleById(sId);
					}
				}
			}
		}
	}

	private ScheduleService scheduleLoader;
	protected ScheduleChangeReceiver scheduleReceiver;
	protected ScheduleListController scheduleController;
	RepeatDescriptionBuilder repeatFormatter;

	/**
	 * Passed to the local load task, to server refreshes and to further-page requests.
	 */
	public abstract int getScheduleType();

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
		ScheduleItemViewHolder holder;
		// Recycled rows keep their holder in the view tag, set by ScheduleItemViewHolder's
		// constructor.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_schedule_mainlist, parent, false);
			holder = new ScheduleItemViewHolder(convertView);
		} else {
			holder = (ScheduleItemViewHolder) convertView.getTag();
		}
		StringBuilder timeBuilder = new StringBuilder();
		ScheduleVo schedule = getItems().get(position);
		LinearLayout.LayoutParams dividerParams = (LinearLayout.LayoutParams) holder.divider.getLayoutParams();
		// full-width divider where the next item's validity differs
		if (position < getItems().size() - 1 && getItemAt(position + 1).valid != schedule.valid) {
			dividerParams.leftMargin = 0;
		} else {
			dividerParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.public_form_padding);
		}
		holder.divider.setLayoutParams(dividerParams);
		// A schedule without an attachment gets empty content text, so a recycled row never shows
		// an older row's text.
		if (schedule.attachment != null) {
			holder.contentText.setText(schedule.attachment.text);
		} else {
			holder.contentText.setText("");
		}
		if (schedule.valid) {
			convertView.setBackgroundColor(getResources().getColor(R.color.white));
			holder.contentText.setTextColor(getResources().getColor(R.color.staff_sc_content_txt_valide_color));
			holder.overtimeText.setVisibility(View.GONE);
			// Valid rows show the next occurrence. formatScheduleTime writes the text into
			// timeBuilder, and its boolean result picks the highlight colour.
			boolean highlight = DateUtils.formatScheduleTime(schedule.nextScheduleTime, timeBuilder);
			holder.timeText.setText(timeBuilder.toString());
			if (highlight) {
				holder.timeText.setTextColor(getResources().getColor(R.color.staff_sc_time_txt_highlight_color));
			} else {
				holder.timeText.setTextColor(getResources().getColor(R.color.staff_sc_time_txt_valide_color));
			}
			// repeatType 1 hides the repeat line. Every other type shows the description built by
			// repeatFormatter.
			if (schedule.repeatType == 1) {
				holder.repeatLayout.setVisibility(View.GONE);
			} else {
				String repeatDescription = repeatFormatter.describeFullSchedule(schedule);
				holder.repeatText.setText(repeatDescription);
				holder.repeatLayout.setVisibility(View.VISIBLE);
			}
		} else {
			// Invalid rows show the last occurrence with the overtime label and never show a
			// repeat line.
			convertView.setBackgroundColor(getResources().getColor(R.color.staff_sc_invalide_item_bg_color));
			DateUtils.formatScheduleTime(schedule.lastScheduleTime, timeBuilder);
			holder.timeText.setText(timeBuilder.toString());
			holder.timeText.setTextColor(getResources().getColor(R.color.staff_sc_time_txt_invalide_color));
			holder.contentText.setTextColor(getResources().getColor(R.color.staff_sc_content_txt_invalide_color));
			holder.overtimeText.setVisibility(View.VISIBLE);
			holder.repeatLayout.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerScheduleReceiver in initComponents, so broadcasts stop reaching a
		// destroyed activity.
		unregisterScheduleReceiver();
	}

	@Override
	protected int getEmptyTextId() {
		return -1;
	}

	/**
	 * Reuses one receiver instance across calls, and unregisterScheduleReceiver removes that same
	 * instance.
	 */
	public void registerScheduleReceiver() {
		if (scheduleReceiver == null) {
			scheduleReceiver = new ScheduleChangeReceiver();
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BroadcastActions.ACTION_SCHEDULE_CHANGED);
		registerReceiver(scheduleReceiver, intentFilter);
	}

	public void unregisterScheduleReceiver() {
		if (scheduleReceiver != null) {
			unregisterReceiver(scheduleReceiver);
		}
	}

	@Override
	protected Object[] getLoadingArgs() {
		// Title bar layout: a back image button, the separator marker, then an add image button.
		// onRightClicked handles the add button.
		int back = R.drawable.new_back_btn;
		int add = R.drawable.title_add;
		return new Object[] { ImageButton.class, back, TitleBar.separatorMarker, ImageButton.class, add };
	}

	@Override
	protected void initData() {
		super.initData();
		// A size of 0 makes setPageSizeAndLoad use 15 items.
		scheduleController.refresh(getScheduleType(), 0, false, true);
	}

	@Override
	protected Intent parseIntent(Intent intent) {
		return super.parseIntent(intent);
	}

	@Override
	protected void setupAdapter() {
		super.setupAdapter();
		setPageBackgroundColor(-1);
		getPullView().setPullLoadEnabled(true);
		scheduleController.refresh(getScheduleType(), 0, false, true);
	}

	@Override
	protected void initComponents() {
		super.initComponents();
		scheduleLoader = new ScheduleService();
		scheduleController = new ScheduleListController(this);

		repeatFormatter = new RepeatDescriptionBuilder(this);

		registerScheduleReceiver();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clears the loading dialog and any pull-refresh state so neither is left showing when the
		// screen returns.
		if (isProgressShowing()) {
			dismissLoadingDialog();
		}

		if (isRefreshing()) {
			onRefreshComplete();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPullRefresh() {
		// Resets the page size and marks a pull refresh so requestSchedules skips the loading
		// dialog. This asks the server directly with isRefresh false, without reading local data
		// first.
		scheduleController.pageSize = 15;
		scheduleController.refreshing = true;
		scheduleController.requestSchedules(true, false, getScheduleType(), 0, 0, null, scheduleController.refreshCallback);
	}

	@Override
	protected void onPullLoadMore() {
		scheduleController.loadNextPage();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Header rows come before the items in the ListView, so their count is subtracted to get
		// an index into getItems. Header clicks give negative values and are ignored.
		position = position - ((ListView) parent).getHeaderViewsCount();
		if (position >= 0) {
			scheduleController.openDetail(position);
		}

	}

	@Override
	protected void onRightClicked() {
		ScheduleNavigator.openScheduleCreateForResult(this, 10300);
	}

	public void showLoadError(int result) {
		new ErrorHandler().showError(this, result);
	}

	@Override
	protected void onItemCountChanged(int count) {
		updateTitleButtons();
	}

	/**
	 * Matches the footer, list and load-more backgrounds to the last row. They use the invalid-row
	 * colour when that row is invalid, and -1 when it is valid or the list is empty.
	 */
	protected void updateTitleButtons() {
		int total = getItemCount();
		if (total == 0) {
			setFooterBackgroundColor(-1);
			setListBackgroundColor(-1);
			setLoadMoreBackgroundColor(-1);
		} else {
			ScheduleVo schedule = getItemAt(total - 1);
			boolean valid = schedule.valid;
			if (valid) {
				setFooterBackgroundColor(-1);
				setListBackgroundColor(-1);
				setLoadMoreBackgroundColor(-1);
			} else {
				int bgColor = getResources().getColor(R.color.staff_sc_invalide_item_bg_color);
				setFooterBackgroundColor(bgColor);
				setListBackgroundColor(bgColor);
				setLoadMoreBackgroundColor(bgColor);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK replies are handled. 10300 comes from the create screen and 10301 from
		// the detail screen opened by openDetail.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 10300:
				handleCreateResult(data);
				break;
			case 10301:
				handleEditResult(data);
				break;
			default:
				break;
			}
		}
	}

	protected void handleCreateResult(Intent data) {
		// Request id 1 with type 1 loads the schedule by sid on a background task. onTaskResult
		// then applies it as a create.
		long sId = data.getLongExtra("RESULT_DATA", 0);
		String operType = data.getStringExtra("extra_operation_type");

		executeTask(1, 1, sId, operType);
	}

	protected void handleEditResult(Intent data) {
		long sId = data.getLongExtra("RESULT_DATA", 0);
		String operType = data.getStringExtra("extra_operation_type");
		if ("modify".equals(operType)) {
			executeTask(1, 2, sId, operType);
		} else if ("delete".equals(operType)) {
			// A delete needs no reload, so the schedule is removed by sid straight away.
			scheduleController.applyOperation(operType, null, sId);
		}
	}

	@Override
	protected Object runBackgroundTask(int requestId, int requestType, Object... params) {
		ScheduleVo schedule = null;
		switch (requestId) {
		case 1:
			// Single-slot array that the anonymous callback can write into.
			final ScheduleVo[] vo = new ScheduleVo[1];
			ResultCallback callback = new ResultCallback() {
				@Override
				public <T> void onResult(ResultCallback.CallbackResult<T> result) {
					if (result.isError) {
						logMessage("load from local failed" + result.toString());
					} else {
						logMessage("load from local success" + result.toString());
						vo[0] = (ScheduleVo) result.data;
					}
				}
			};
			new ScheduleService().getScheduleVo((Long) params[0], callback, false);
			// vo[0] is read right after the call, so a schedule is returned only if the callback
			// has already run by then. Otherwise null is returned, and addSchedule or
			// updateSchedule only logs.
			schedule = vo[0];
			break;
		case 2:
			ResultCallback callback2 = new ResultCallback() {
				@Override
				public <T> void onResult(ResultCallback.CallbackResult<T> result) {
					if (!scheduleController.isActivityAlive()) {
						return;
					}
					StaffScheduleBaseListActivity activity = scheduleController.activityRef.get();
					if (result.isError) {
						AppLogger.log(activity.getLogTag(), "getLoaclData failed \uff1a" + result.toString());
						// A failed local read falls back to requestSchedules with background false.
						scheduleController.requestSchedules(false, true, (Integer) params[0], 0, 0, null, scheduleController.refreshCallback);
					} else {
						AppLogger.log(activity.getLogTag(), "getLoaclData success \uff1a" + result.toString());
						ScheduleListResult listResult = (ScheduleListResult) result.data;
						// Code 4 applies the list with fromServer false, which also triggers a
						// follow-up request.
						scheduleController.sendHandlerMessage(4, listResult);
					}
				}
			};
			ScheduleService localLoader = new ScheduleService();
			// params[1] is the controller's page size passed by requestPage.
			localLoader.loadScheduleList((Integer) params[0], 0, 0, (Integer) params[1], null, callback2, false);

			break;
		default:
			break;
		}
		return schedule;
	}

	@Override
	protected void onTaskResult(int requestId, int requestType, Object result) {
		switch (requestId) {
		case 1:
			// Type 1 comes from handleCreateResult and type 2 from a modify in handleEditResult.
			// The loaded schedule is passed with sid 0, because create and modify read the id from
			// the schedule itself.
			if (requestType == 1) {
				scheduleController.applyOperation("create", (ScheduleVo) result, 0);
			} else if (requestType == 2) {
				scheduleController.applyOperation("modify", (ScheduleVo) result, 0);
			}
			break;
		default:
			break;
		}

	}

	public String getLogTag() {
		return "StaffScheduleBaseListActivity";
	}
}
