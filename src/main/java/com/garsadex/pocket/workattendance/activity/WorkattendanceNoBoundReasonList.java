/*
 * Lists the unbound sign-in records for one attendance period and lets the user narrow them with a
 * filter screen. On start, initViews reads the launch extras and onPullUp loads the first page. A
 * pull-down runs onPullDown, which reloads from order id 0. Both paths call
 * AttendanceRecordUtils.loadSignRecords with a sign key built from listType and wrkIndex, and
 * their results are applied on the UI thread to the inherited adapter and pullListView. The title
 * count follows the loaded list size, and after filtering it follows the adapter's filtered count.
 */
package com.garsadex.pocket.workattendance.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.protobuf.PB_WaSignBoundType;
import com.garsadex.pocket.protobuf.PB_WaStatOrderType;
import com.garsadex.pocket.protobuf.PB_WaStatSignKey;
import com.garsadex.pocket.protobuf.PB_WaType;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;
import com.garsadex.pocket.workattendance.util.AttendanceTimeUtils;
import com.garsadex.pocket.workattendance.net.WorkAttendanceSumSignResponse;
import com.garsadex.pocket.workattendance.pojo.WaPosition;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.SignParams;

import java.util.ArrayList;
import java.util.List;

/**
 * 未绑定签到列表类
 */
public class WorkattendanceNoBoundReasonList extends BaseReasonListActivity {

    private final String TAG = WorkattendanceNoBoundReasonList.class.getSimpleName();

    /**
     * 当前是否正在加载列表数据
     */
    private boolean requesting = false;

    /**
     * Guard for onPullUp, separate from requesting, so a pull-down refresh and a load-more can run
     * at the same time. It is cleared only in handleLoadMoreResult, after either success or error.
     */
    private boolean loading = false;
    /**
     * Count shown in the title. It starts from the wrk_num extra and is replaced by the record
     * count after each successful refresh.
     */
    private int wrkNum;
    /**
     * Holds at most one group id, taken from the gid extra. It stays empty when that extra is
     * missing or not positive.
     */
    private List<Long> groupIds = new ArrayList<Long>();
    private boolean fromRecord = false;
    /**
     * Work-period index copied into signkey.index on every request.
     */
    private int wrkIndex;
    private boolean isTwice;
    /**
     * Positions from the more_address_list extra, handed to the adapter each time its items are
     * replaced.
     */
    private ArrayList<WaPosition> moreAddressList;
    /**
     * Passed to adapter.buildFilterOptions to build the filter choices. It is overridden only when
     * the worktype extra is present.
     */
    private int workType = PB_WaType.WA_BEGIN_WORK.ordinal(); // 当前签到类型
    /**
     * Both serverId and date are -1 when their extras are absent, and are passed unchanged to
     * loadSignRecords.
     */
    private long serverId;
    private long date;

    @Override
    protected void initAndLoadFirstPage() {
        // Must be set before onPullUp below, which passes it to loadSignRecords.
        fromRecord = getIntent().getBooleanExtra(WorkAttendanceRecordActivity.extraDeleted, false);
        initViews();
        showLoading(R.string.load_now);

        // The first page is fetched through the load-more path, so the loading dialog shown above
        // is dismissed in handleLoadMoreResult.
        onPullUp();
    }

    @Override
    protected void initTitleBar() {
        // Back button on the left and a filter label on the right; both clicks are handled in
        // onClick.
        titleBar = TitleBar.createTitleWithListener(this, R.string.attendance_deviation, this, ImageButton.class, R.drawable.new_back_btn,
                TitleBar.separatorMarker, TextView.class, R.string.filter);

    }

    @Override
    protected void initViews() {
        super.initViews();
        // 获取传递过来的参数
        long gid = getIntent().getLongExtra("gid", -1);
        if (gid > 0) {
            groupIds.add(gid);
        }
        if (getIntent().hasExtra("worktype")) {
            workType = getIntent().getIntExtra("worktype", PB_WaType.WA_BEGIN_WORK.ordinal());
        }
        listType = getIntent().getIntExtra("extra_workattendance_data", 0);
        wrkIndex = getIntent().getIntExtra("wrk_index", 0);
        wrkNum = getIntent().getIntExtra("wrk_num", 0);
        moreAddressList = getIntent().getParcelableArrayListExtra("more_address_list");
        // Shows the unbound label with the passed count before any data arrives; for example,
        // wrk_num 3 gives the label followed by (3).
        showUnboundCount(wrkNum);
        serverId = getIntent().getLongExtra("serverid", -1);
        date = getIntent().getLongExtra("date", -1);
        attendanceDate = getIntent().getStringExtra("original_address");
        isTwice = getIntent().getBooleanExtra("is_twice", false);

        // Load-more is switched off, because each response replaces the whole list;
        // handleLoadMoreResult switches it off again after every load.
        pullListView.setHasMoreData(false);
        pullListView.setPullLoadEnabled(false);
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        switch (vid) {
            case R.id.view_title_left:
                finish();
            	break;
            case R.id.view_title_right:

                // Without an adapter there are no filter options to build, so only a toast is
                // shown.
                if (adapter == null) {
                    showToastRes(R.string.data_load_unfinish);
                    break;
                }
                Intent intent = new Intent(this, SelectFilterNoBoundReasonList.class);
                // The current filter index preselects the choice, and the selection comes back
                // through onActivityResult under request code 0.
                intent.putExtra("select_index", lateCheckEnabled);
                intent.putParcelableArrayListExtra("select_list_data", adapter.buildFilterOptions(workType));
                startActivityForResult(intent, 0);
            	break;

            default:
            	break;

        }
    }

    @Override
    protected void onPullDown() {
        // Ignores a pull-down while a refresh is still running; requesting is reset in
        // handleRefreshResult.
        if (!requesting) {
            requesting = true;

            SignParams signParms = AttendanceTimeUtils.getSignParams(listType);
            PB_WaType waType = signParms.waType;
            PB_WaStatSignKey signkey = signParms.statSignKey;

            // Key for a full refresh: order id 0, count 0, clockwise order and the current work
            // index. onPullUp builds the same key except for the order id.
            signkey.bound_type = PB_WaSignBoundType.WA_BOUND_INVALID;
            signkey.count = 0;
            signkey.order_type = PB_WaStatOrderType.WA_CLOCK_WISE;
            signkey.order_id = 0l;
            signkey.index = wrkIndex;
            AttendanceRecordUtils.loadSignRecords(serverId, date, groupIds, waType, signkey, null, fromRecord,
                    new ResultCallback() {
                        @Override
                        public <T> void onResult(CallbackResult<T> result) {
                            handleRefreshResult((CallbackResult<WorkAttendanceSumSignResponse>) result);
                        }
                    });
        }
    }

    private void showUnboundCount(int wrkNum) {
        String value = "(" + wrkNum + ")";
        setTitleText(getResources().getString(R.string.sign_unbound) + value);
    }

    protected void setTitleText(String text) {
        if (titleBar != null) {
            TextView titleTextView = (TextView) titleBar.getCenterTitleView();
            if (titleTextView != null) {
                titleTextView.setText(text);
            }
        }
    }

    @Override
    protected void onPullUp() {
        if (!loading) {
            loading = true;
            SignParams signParms = AttendanceTimeUtils.getSignParams(listType);
            PB_WaType waType = signParms.waType;
            PB_WaStatSignKey signkey = signParms.statSignKey;

            signkey.bound_type = PB_WaSignBoundType.WA_BOUND_INVALID;
            long orderId = 0;
            // Continues from the last displayed record. If the last item's orderId is 57, the
            // request carries order id 57; with no items it uses 0, like a refresh.
            if (adapter.getDisplayItems() != null && adapter.getDisplayItems().size() > 0) {
                orderId = adapter.getDisplayItems().get(adapter.getDisplayItems().size() - 1).orderId;
            }
            signkey.count = 0;
            signkey.order_type = PB_WaStatOrderType.WA_CLOCK_WISE;
            signkey.order_id = orderId;
            signkey.index = wrkIndex;
            AttendanceRecordUtils.loadSignRecords(serverId, date, groupIds, waType, signkey, null, fromRecord,
                    new ResultCallback() {
                        @Override
                        public <T> void onResult(CallbackResult<T> result) {
                            handleLoadMoreResult((CallbackResult<WorkAttendanceSumSignResponse>) result);
                        }
                    });
        }
    }

    private void handleLoadMoreResult(final ResultCallback.CallbackResult<WorkAttendanceSumSignResponse> result) {
        AndroidUtils.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                // Dismisses the dialog opened by showLoading in initAndLoadFirstPage or by a
                // retry.
                WorkattendanceNoBoundReasonList.this.dismissLoadingDialog();
                pullListView.onPullUpRefreshComplete();

                if (result.isError) {
                    showRetry(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The retry waits 200 ms, shows the loading dialog again and reissues
                            // onPullUp. By then loading has been cleared below, so the guard lets
                            // the call through.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showLoading(R.string.load_now);
                                    onPullUp();
                                }
                            }, 200l);
                        }
                    });
                } else {
                    hideRetry();
                    ArrayList<WorkAttendanceSumSignResponse> records = (ArrayList<WorkAttendanceSumSignResponse>) result.list;
                    // Replaces the adapter items with this response rather than appending to them,
                    // then disables further pull-up loading.
                    adapter.setItems(records);
                    adapter.setPositions(moreAddressList);
                    adapter.notifyDataSetChanged();
                    pullListView.setHasMoreData(false);
                    pullListView.setPullLoadEnabled(false);
                }
                // Cleared on both outcomes so the next pull-up or retry can run.
                loading = false;
            }
        });
    }

    private void handleRefreshResult(final ResultCallback.CallbackResult<WorkAttendanceSumSignResponse> result) {
        AndroidUtils.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                // Resets the pull-down state and keeps pull-to-refresh enabled whether or not the
                // request failed.
                pullListView.initLoadingState();
                pullListView.setPullRefreshEnabled(true);
                if (result.isError) {
                    Toast.makeText(WorkattendanceNoBoundReasonList.this, R.string.data_error, Toast.LENGTH_SHORT).show();
                } else {
                    // A refresh resets the filter index to 0 and sets the title count to the size
                    // of the new list, or to 0 when the list is null.
                    lateCheckEnabled = 0;
                    ArrayList<WorkAttendanceSumSignResponse> logs = (ArrayList<WorkAttendanceSumSignResponse>) result.list;
                    wrkNum = logs == null ? 0 : logs.size();
                    showUnboundCount(wrkNum);
                    adapter.setPositions(moreAddressList);
                    adapter.setItems(logs);
                    adapter.notifyDataSetChanged();
                }
                pullListView.onPullDownRefreshComplete();
                // Cleared last, after the list view finishes its refresh, so a new pull-down is
                // accepted only after this result has been applied.
                requesting = false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed result that carries data is applied; a cancel leaves the current filter
        // in place.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (data.hasExtra("select_index")) {
                lateCheckEnabled = data.getIntExtra("select_index", 0);
                // Runs after the adapter finishes filtering. The title then shows the filtered
                // count, and the empty view appears when that count is 0.
                adapter.getSearchFilter().setCallback(new FilterCallback() {
                    @Override
                    public void onFilterDone() {
                        int countNum = adapter.getCount();
                        showUnboundCount(countNum);
                        if (countNum == 0) {
                            showEmptyView();
                        } else {
                            hideEmptyView();
                        }
                    }
                });
                // The filter receives the index as a string; for example, index 2 becomes "2".
                adapter.getSearchFilter().filter(lateCheckEnabled + "");
            }
        }
    }
}
