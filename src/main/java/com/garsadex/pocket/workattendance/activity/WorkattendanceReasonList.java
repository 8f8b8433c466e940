/*
 * Shows one attendance statistics list for a day, choosing the query and the title from the
 * integer list type in the launching intent. initAndLoadFirstPage reads the intent through
 * initViews and then calls onPullUp, which fetches 15 rows after the last shown orderId and
 * appends them. onPullDown instead re-fetches from the start as many rows as are shown and
 * replaces the list. Types 2 and 6 query outside sign-ins by outside type, types 3 and 7 query by
 * the not-signed key, and all other types use the signed key. Each of the two request paths has
 * its own busy flag, which is cleared on the UI thread when its result arrives.
 */
package com.garsadex.pocket.workattendance.activity;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.protobuf.PB_WaOutType;
import com.garsadex.pocket.protobuf.PB_WaSignBoundType;
import com.garsadex.pocket.protobuf.PB_WaStatNotSignKey;
import com.garsadex.pocket.protobuf.PB_WaStatOrderType;
import com.garsadex.pocket.protobuf.PB_WaStatSignKey;
import com.garsadex.pocket.protobuf.PB_WaType;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.workattendance.model.OutsideType;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;
import com.garsadex.pocket.workattendance.util.AttendanceTimeUtils;
import com.garsadex.pocket.workattendance.net.WorkAttendanceSumSignResponse;
import com.garsadex.pocket.workattendance.pojo.WaPosition;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.SignParams;

import java.util.ArrayList;
import java.util.List;

public class WorkattendanceReasonList extends BaseReasonListActivity {

	private final String TAG = WorkattendanceReasonList.class.getSimpleName();

	/**
	 * Sent as the index of both query keys; when isTwice is set, 0 labels the title as morning and
	 * any other value as afternoon.
	 */
	private int wrkIndex;
	private int wrkNum;
	private OutsideType outSideType;
	private long serverId;
	private long sumSignId;
	private boolean isTwice;
	private ArrayList<WaPosition> moreAddressList;
	/**
	 * isLoadingMore guards onPullDown and isRefreshing guards onPullUp. Each flag is set before
	 * its request and reset only in its result handler, so a second pull of the same kind while
	 * one is pending sends nothing.
	 */
	private boolean isLoadingMore = false;

	private boolean isRefreshing = false;
	/**
	 * Stays empty unless the intent carries a positive gid; the -1 default adds nothing.
	 */
	private List<Long> groupIds = new ArrayList<Long>();

	/**
	 * Passed unchanged into every list query.
	 */
	private boolean isFromRecord = false;

	@Override
	protected void initAndLoadFirstPage() {
		// Must be read before the first load, which sends it; with the list still empty, that
		// first onPullUp starts from orderId 0.
		isFromRecord = getIntent().getBooleanExtra(WorkAttendanceRecordActivity.extraDeleted, false);
		initViews();
		showLoading(R.string.load_now);
		onPullUp();

	}

	@Override
	protected void initViews() {
		super.initViews();
		long groupId = getIntent().getLongExtra("gid", -1);
		if (groupId > 0) {
			groupIds.add(groupId);
		}
		// listType selects the title, the query path and which key is sent, so every later step
		// depends on it being read here.
		listType = getIntent().getIntExtra("extra_workattendance_data", 0);
		wrkIndex = getIntent().getIntExtra("wrk_index", 0);
		wrkNum = getIntent().getIntExtra("wrk_num", 0);
		moreAddressList = getIntent().getParcelableArrayListExtra("more_address_list");
		String showNum = "(" + wrkNum + ")";
		// Default title taken from sign_statue at index listType, so listType must be a valid
		// index into that array; the switch below overrides it for types 1, 2, 5 and 6.
		titleBar.setCenterLabel(getResources().getStringArray(R.array.sign_statue)[listType]);
		serverId = getIntent().getLongExtra("serverid", -1);
		sumSignId = getIntent().getLongExtra("date", -1);
		attendanceDate = getIntent().getStringExtra("original_address");
		outSideType = AttendanceTimeUtils.parseOutsideType(getIntent().getStringExtra("out_side"));
		isTwice = getIntent().getBooleanExtra("is_twice", false);
		String titleLeft = "";

		if (isTwice) {
			titleLeft = wrkIndex == 0 ? getString(R.string.morning) : getString(R.string.afternoon);
		}
		// The right title item, which opens the time chooser, is hidden and then shown only for
		// the late-arrival (1) and early-leave (5) lists.
		titleBar.hideRightItem(0);
		switch (listType) {
		// late for work
		case 1:
			titleBar.setCenterLabel(titleLeft + getString(R.string.late_for_onwork_num, wrkNum));
			titleBar.showRightItem(0);
			break;
		// signed outside
		case 2:
		case 6:
			// The outside type's ordinal picks the label from out_side, followed by the count;
			// with wrkNum 4 the title is that label plus "(4)".
			titleBar.setCenterLabel(getResources().getStringArray(R.array.out_side)[outSideType.ordinal()] + showNum);
			break;
		// left work early
		case 5:
			titleBar.setCenterLabel(titleLeft + getString(R.string.late_for_offwork_num, wrkNum));
			titleBar.showRightItem(0);
			break;
		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_title_left:
			finish();
			break;
		case R.id.view_title_right:
			// The first displayed row is sent to the chooser, so at least one row must be loaded;
			// until then only a toast is shown.
			if (adapter == null || adapter.getDisplayItems().size() == 0) {
				showToastRes(R.string.data_load_unfinish);
				break;
			}
			Intent intent = new Intent(WorkattendanceReasonList.this, WorkattendanceChooseShowTime.class);
			// The current lateCheckEnabled goes out as select_index and comes back under the same
			// key in onActivityResult.
			intent.putExtra("select_index", lateCheckEnabled);
			intent.putExtra("data", (Parcelable) adapter.getDisplayItems().get(0));
			startActivityForResult(intent, 0);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onPullDown() {
		// Re-queries from the start (order id 0) for as many rows as are currently shown, so after
		// two pages of 15 it asks for 30, then replaces the list through onLoadMoreResult.
		if (!isLoadingMore) {
			isLoadingMore = true;
			SignParams signParams = AttendanceTimeUtils.getSignParams(listType);
			PB_WaType waType = signParams.waType;
			PB_WaStatSignKey statSignKey = signParams.statSignKey;
			statSignKey.bound_type = PB_WaSignBoundType.WA_BOUND_VALID;// 签到类型
			PB_WaStatNotSignKey notSignKey = new PB_WaStatNotSignKey();
			// 2 and 6 are the outside lists
			if (listType == 2 || listType == 6) {
				PB_WaOutType outType = AttendanceTimeUtils.toWaOutType(outSideType);
				// The positional arguments are a start cursor of 0 and the current row count as
				// the page size, matching the signed-key branch below.
				AttendanceRecordUtils.getOutsideSignList(serverId, sumSignId, groupIds, waType, outType, 0L,
						adapter.getDisplayItems().size(), wrkIndex, isFromRecord, new ResultCallback() {

							@SuppressWarnings("unchecked")
							@Override
							public <T> void onResult(final CallbackResult<T> result) {
								onLoadMoreResult((ResultCallback.CallbackResult<WorkAttendanceSumSignResponse>) result);
							}
						});
			} else {
				statSignKey.count = adapter.getDisplayItems().size();
				statSignKey.order_type = PB_WaStatOrderType.WA_CLOCK_WISE;
				statSignKey.order_id = 0L;
				notSignKey.pid = 0L;
				statSignKey.index = wrkIndex;
				notSignKey.index = wrkIndex;
				// absence lists are queried by the not-signed key only
				if (listType == 3 || listType == 7) {
					// Only one key is sent: absence types 3 and 7 send notSignKey, all other types
					// send statSignKey, and the fields set above on the dropped key go nowhere.
					statSignKey = null;
				} else {
					notSignKey = null;
				}
				AttendanceRecordUtils.getSignStatList(serverId, sumSignId, groupIds, waType, statSignKey, notSignKey,
						isFromRecord, new ResultCallback() {

							@SuppressWarnings("unchecked")
							@Override
							public <T> void onResult(final CallbackResult<T> result) {
								onLoadMoreResult((ResultCallback.CallbackResult<WorkAttendanceSumSignResponse>) result);
							}
						});

			}
		}
	}

	@Override
	protected void onPullUp() {
		if (!isRefreshing) {
			isRefreshing = true;
			// 考勤类型
			SignParams signParams = AttendanceTimeUtils.getSignParams(listType);
			PB_WaType waType = signParams.waType;
			PB_WaStatSignKey statSignKey = signParams.statSignKey;
			statSignKey.bound_type = PB_WaSignBoundType.WA_BOUND_VALID;// 签到类型
			PB_WaStatNotSignKey notSignKey = new PB_WaStatNotSignKey();
			long orderId = 0L;
			// The last shown row's orderId is the paging cursor, and a null or empty list starts
			// from 0. For example, if the last row has orderId 812, the next 15 rows after 812 are
			// requested.
			if (adapter.getDisplayItems() != null && adapter.getDisplayItems().size() > 0) {
				orderId = adapter.getDisplayItems()
						.get(adapter.getDisplayItems().size() - 1).orderId;
			}
			// 2 and 6 are the outside lists
			if (listType == 2 || listType == 6) {
				PB_WaOutType outType = AttendanceTimeUtils.toWaOutType(outSideType);
				AttendanceRecordUtils.getOutsideSignList(serverId, sumSignId, groupIds, waType, outType, orderId, 15,
						wrkIndex, isFromRecord, new ResultCallback() {
							@SuppressWarnings("unchecked")
							@Override
							public <T> void onResult(final CallbackResult<T> result) {
								onRefreshResult((ResultCallback.CallbackResult<WorkAttendanceSumSignResponse>) result);
							}

						});
			} else {
				statSignKey.count = 15;
				statSignKey.order_type = PB_WaStatOrderType.WA_CLOCK_WISE;
				statSignKey.order_id = orderId;
				// The not-signed key pages with the same cursor, passed as pid.
				notSignKey.pid = orderId;
				statSignKey.index = wrkIndex;
				notSignKey.index = wrkIndex;
				// absence lists are queried by the not-signed key only
				if (listType == 3 || listType == 7) {
					statSignKey = null;
				} else {
					statSignKey.bound_type = PB_WaSignBoundType.WA_BOUND_VALID;// 签到类型
					notSignKey = null;
				}

				AttendanceRecordUtils.getSignStatList(serverId, sumSignId, groupIds, waType, statSignKey, notSignKey,
						isFromRecord, new ResultCallback() {
							@SuppressWarnings("unchecked")
							@Override
							public <T> void onResult(final CallbackResult<T> result) {
								onRefreshResult((ResultCallback.CallbackResult<WorkAttendanceSumSignResponse>) result);

							}
						});
			}
		}
	}

	private void onRefreshResult(final ResultCallback.CallbackResult<WorkAttendanceSumSignResponse> result) {

		AndroidUtils.runOnUiThread(this, new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				// Runs for both outcomes, so the loading dialog and the pull-up indicator end
				// whether or not the request failed.
				dismissLoadingDialog();
				pullListView.onPullUpRefreshComplete();
				if (result.isError) {
					Toast.makeText(WorkattendanceReasonList.this, R.string.data_error, Toast.LENGTH_SHORT).show();
				} else {
					ArrayList<WorkAttendanceSumSignResponse> data = (ArrayList<WorkAttendanceSumSignResponse>) result.list;
					adapter.appendItems((List) data);
					// Row positions are handed to the adapter together with the new rows before
					// the redraw.
					adapter.setPositions(moreAddressList);
					adapter.notifyDataSetChanged();
					// A short page marks the end of the data: a page of 15 rows keeps pull-up
					// loading on, while a page of 9 turns it off.
					if (data.size() < 15) {
						pullListView.setHasMoreData(false);
						pullListView.setPullLoadEnabled(false);

					}
				}
				// Reset after both success and error, so a failed page can be pulled again.
				isRefreshing = false;

			}
		});

	}

	private void onLoadMoreResult(final ResultCallback.CallbackResult<WorkAttendanceSumSignResponse> result) {
		AndroidUtils.runOnUiThread(this, new Runnable() {

			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				pullListView.refreshLastUpdateTime();
				pullListView.setPullRefreshEnabled(true);
				if (result.isError) {
					Toast.makeText(WorkattendanceReasonList.this, R.string.data_error, Toast.LENGTH_SHORT).show();
				} else {
					ArrayList<WorkAttendanceSumSignResponse> data = (ArrayList<WorkAttendanceSumSignResponse>) result.list;
					// Unlike onRefreshResult, this handler replaces all rows instead of appending,
					// and does not change the has-more state.
					adapter.setPositions(moreAddressList);
					adapter.setItems(data);
					adapter.notifyDataSetChanged();

				}

				pullListView.onPullDownRefreshComplete();
				isLoadingMore = false;

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null && data.hasExtra("select_index")) {
			// requestCode is not checked, so any OK result carrying select_index updates the
			// setting and redraws the rows.
			lateCheckEnabled = data.getIntExtra("select_index", 0);
			adapter.notifyDataSetChanged();
		}
	}
}
