/*
 * Shows one attendance group's recorded days as a paged list, fetching 15 dates at a time after
 * the last date already shown and grouping rows under month headers. Extras read at start (server
 * id, group name, deleted flag) go into every page request and are forwarded to the day,
 * overtime-day and month report screens that a row opens. The loading flag is set in loadMore and
 * cleared in its callback, so only one request is pending at a time. Dates reported as overtime
 * build up in overTimeDates and decide which detail screen a row tap opens. The export item
 * appears only after a non-empty page for a group that is not deleted.
 */
package com.garsadex.pocket.workattendance.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.login.activity.WebConsoleActivity;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workattendance.activity.overtime.WorkAttendanceOverTimeDetailActivity;
import com.garsadex.pocket.workattendance.activity.report.MonthReportActivity;
import com.garsadex.pocket.workattendance.net.AttendanceRecordResponse;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 考勤记录
 */
public class WorkAttendanceRecordActivity extends BaseRecordActivity {

    /**
     * Group id from the serverid extra, -1 when absent; sent with every page request and passed to
     * each screen a row or header opens.
     */
    private long serverId;

    /**
     * Not used for loading; only forwarded to the two day-detail screens.
     */
    private String groupName;

    // 保存加班情况的记录
    private ArrayList<Long> overTimeDates = new ArrayList<Long>();

    /**
     * Read from the extra_deleted extra; it is sent with each page request, keeps the export item
     * hidden, and is forwarded to every screen opened from a row.
     */
    protected boolean deleted = false;

    /**
     * Extra key shared with the launched screens, so they read the deleted flag under the same
     * name.
     */
    public static String extraDeleted = "extra_deleted";

    private long personId;

    @Override
    protected void initAndLoadFirstPage() {
        // Extras must be read before loadMore runs, because the first request already sends
        // serverId and deleted.
        serverId = getIntent().getLongExtra("serverid", -1);
        groupName = getIntent().getStringExtra("groupname");
        personId = getIntent().getLongExtra("pid", -1);
        deleted = getIntent().getBooleanExtra(extraDeleted, false);
        initTitleBar();
        initViews();
        showLoading(R.string.load_now);
        loadMore();
    }

    protected void initTitleBar() {
        // Builds a back button on the left and an export text item on the right; the export item
        // starts hidden and is shown by loadMore once dates arrive.
        titleBar = TitleBar.createTitleWithListener(this, R.string.work_attendance_record, this, ImageButton.class, Integer.valueOf(R.drawable.new_back_btn),
                TitleBar.separatorMarker, TextView.class, R.string.export);
        titleBar.hideAllRightItems();
    }

    @Override
    protected void initViews() {
        super.initViews();
    }

    /**
     * 从最后一条记录之后加载更多考勤记录
     */
    @Override
    protected void loadMore() {

        // Drops a second request while one is pending, such as a pull-up during the first load;
        // the callback clears the flag.
        if (loading) {
            return;
        }
        loading = true;
        // Pages are keyed by the last date shown: the first call sends 0, and once 15 dates are
        // listed the 15th date is sent, so the next page starts after it.
        long lastDate = adapter.getCount() > 0 ? ((Long) adapter.getRecords().get(adapter.getCount() - 1)).longValue() : 0L;

        AttendanceRecordUtils.loadRecordDates(serverId, lastDate, 15, deleted, new ResultCallback() {
            @Override
            public <T> void onResult(final CallbackResult<T> result) {
                // Skips all UI work once the activity is going away; the loading flag is then left
                // set.
                if (isFinishing() || isActivityDestroyed()) {
                    return;
                }
                // UI线程
                AndroidUtils.runOnUiThread(WorkAttendanceRecordActivity.this, new Runnable() {

                    @SuppressWarnings("unchecked")
                    @Override
                    public void run() {

                        dismissLoadingDialog();

                        loading = false;
                        // 刷新列表
                        pullListView.onPullUpRefreshComplete();
                        // A failed load swaps the list for a tappable retry message only when
                        // nothing is shown yet; with rows present the list stays and the user can
                        // pull again.
                        if (result.isError) {
                            if (adapter.getCount() == 0) {
                                tryLoadView.setVisibility(View.VISIBLE);
                                tryLoadView.setText(R.string.touch_the_screen_to_retry);
                                tryLoadView.setEnabled(true);
                                pullListView.setVisibility(View.GONE);
                            }
                        } else {
                            AttendanceRecordResponse response = (AttendanceRecordResponse) result.data;
                            // An empty first page shows a disabled no-dates message instead of the
                            // list; a later empty page keeps the rows already shown.
                            if (adapter.getCount() == 0 && (response == null || (response.dates == null || response.dates.size() == 0))) {
                                tryLoadView.setVisibility(View.VISIBLE);
                                tryLoadView.setText(R.string.no_workattendance_date);
                                tryLoadView.setEnabled(false);
                                pullListView.setVisibility(View.GONE);
                            } else {
                                tryLoadView.setVisibility(View.GONE);
                                pullListView.setVisibility(View.VISIBLE);
                                if (!deleted) {
                                    // 增加导出
                                    titleBar.showRightItem(0);
                                } else {
                                    titleBar.hideAllRightItems();
                                }
                            }

                            // A response without a date list ends paging for good.
                            if (response == null || response.dates == null) {
                                pullListView.setHasMoreData(false);
                                pullListView.setPullLoadEnabled(false);
                            } else {
                                // Overtime dates build up across pages, so a row tap can check any
                                // date loaded so far.
                                if (response != null && response.overTimeDates != null && response.overTimeDates.size() > 0) {
                                    overTimeDates.addAll(response.overTimeDates);
                                }
                                // A short page ends paging: 15 are requested, and if 9 come back,
                                // pull-up loading is switched off.
                                if (response.dates.size() < 15) {
                                    pullListView.setHasMoreData(false);
                                    pullListView.setPullLoadEnabled(false);
                                }

                                // Dates are copied into an Object list for appendRecords;
                                // getRecordView casts each record back to Long.
                                List<Object> list = new ArrayList<Object>();
                                list.addAll(response.dates);

                                adapter.appendRecords(list);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Binds one date row, reusing the holder stored in a recycled view's tag.
     */
    @Override
    public View getRecordView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.workattendance_record_item, null);

            holder.dateView = (TextImageNormalForm) convertView.findViewById(R.id.date_layout);
            holder.monthLayout = (RelativeLayout) convertView.findViewById(R.id.month_layout);
            holder.monthText = (TextView) convertView.findViewById(R.id.month_txt);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Only the record's year is read here, to choose the row format: dates in the year held in
        // year omit the year, other dates include it.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(DateUtils.toMillis((Long) records.get(position)));
        int recordYear = calendar.get(Calendar.YEAR);

        String itemDate;
        if (year == recordYear) {
            itemDate = DateUtils.format(DateUtils.toMillis(((Long) records.get(position)).longValue()), getString(R.string.month_day_week));
        } else {
            itemDate = DateUtils.format(DateUtils.toMillis(((Long) records.get(position)).longValue()), getString(R.string.year_month_day_week));
        }

        // A month header appears above a row whose month differs from the row before it, and the
        // first row is compared with serverTime instead. For example, with dates in March, March
        // and February, row 0 gets a header only if serverTime falls in another month, and row 2
        // always gets one.
        String currentMonthStr = formatMonth(((Long) records.get(position)).longValue());

        String lastMonthStr = formatMonth((position == 0 ? this.serverTime : ((Long) records.get(position - 1)).longValue()));
        if (!lastMonthStr.equals(currentMonthStr)) {
            holder.monthLayout.setVisibility(View.VISIBLE);

            // The header names only the month for the current year and adds the year for older
            // dates.
            String monthStr = year == recordYear ? currentMonthStr : formatYearMonth(((Long) records.get(position)).longValue());
            holder.monthText.setText(getString(R.string.attendance_report, monthStr));
        } else {
            holder.monthLayout.setVisibility(View.GONE);
        }

        holder.dateView.setName(itemDate);
        // Positions are stored in the tags so that the listeners read the row currently bound to a
        // recycled view.
        holder.dateView.setTag(position);
        holder.monthLayout.setTag(position);
        holder.monthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object object = v.getTag();
                if (object != null && object instanceof Integer) {
                    int position = (Integer) object;
                    // The bounds check ignores taps on a position past the current records.
                    if (position < adapter.getRecords().size()) {
                        Intent intent = new Intent(v.getContext(), MonthReportActivity.class);
                        intent.putExtra("date", (Long) adapter.getRecords().get(position));
                        intent.putExtra(extraDeleted, deleted);
                        intent.putExtra("serverid", serverId);
                        startActivity(intent);
                    }
                }
            }
        });
        holder.dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object object = v.getTag();
                if (object != null && object instanceof Integer) {
                    int position = (Integer) object;
                    if (position < adapter.getRecords().size()) {
                        Intent intent;
                        // A date found in overTimeDates opens the overtime detail screen; any
                        // other date opens the regular day detail screen.
                        if (overTimeDates.contains(adapter.getRecords().get(position))) {
                            intent = new Intent(v.getContext(), WorkAttendanceOverTimeDetailActivity.class);
                        } else {
                            intent = new Intent(v.getContext(), WorkAttendanceDetailActivity.class);
                        }
                        intent.putExtra(extraDeleted, deleted);
                        intent.putExtra("date", (Long) adapter.getRecords().get(position));
                        intent.putExtra("serverid", serverId);
                        intent.putExtra("groupname", groupName);
                        startActivity(intent);
                    }
                }
            }
        });

        return convertView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_left:
                finish();
                break;
            case R.id.view_title_right:
                // 导出按钮点击
                Intent intent = new Intent();
                // The export item only opens a console notice screen with a title, a message and a
                // button label; nothing is exported from this screen.
                intent.putExtra("console_title", getString(R.string.export_form));
                intent.putExtra("console_msg", getString(R.string.export_msg));
                intent.putExtra("console_link", false);
                intent.putExtra("console_btn", getString(R.string.login_web));
                intent.setClass(WorkAttendanceRecordActivity.this, WebConsoleActivity.class);
                startActivity(intent);
                break;

            case R.id.try_load:
                // The loading dialog shown here is dismissed by the loadMore callback, whatever
                // its outcome.
                showLoading(R.string.load_now);
                tryLoadView.setVisibility(View.GONE);
                loadMore();
                break;

        }

    }
}
