/*
 * Shows the user's own attendance history as a list of dates, fetched in pages of 15.
 * initAndLoadFirstPage builds the title bar and views, shows a loading dialog and requests the
 * first page. Each pull-up or retry tap calls loadMore, which uses the last loaded record's date
 * as the paging cursor. The loading flag stops overlapping requests. Results reach showRecords on
 * the UI thread. Rows are grouped under month headers: tapping a date opens its detail screen, and
 * tapping a header opens a month summary.
 */
package com.garsadex.pocket.workattendance.activity;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workattendance.service.AttendanceApi;
import com.garsadex.pocket.workattendance.pojo.MyHisDate;

import java.util.Calendar;
import java.util.List;

/**
 * 我的考勤历史
 */
public class MyAttendanceHistoryActivity extends BaseRecordActivity {
    @Override
    protected void initAndLoadFirstPage() {
        // Any setup exception is printed and swallowed, so the screen can be left without a load
        // started.
        try {
            initTitleBar();
            initViews();
            showLoading(R.string.load_now);
            loadMore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void loadMore() {
        if (loading)
            return;
        loading = true;
        // A cursor of 0 asks for the first page. Otherwise the last record's date is passed, so
        // the next page continues from the last entry shown.
        long lastid = 0;
        if (adapter.getCount() > 0) {
            MyHisDate his = (MyHisDate) adapter.getRecords().get(adapter.getCount() - 1);
            lastid = his.date;
        }

        // The page size of 15 must match the "fewer than 15 means no more pages" check in
        // showRecords.
        AttendanceApi.loadMyHisDates(lastid, 15, new StoreCallback<List<MyHisDate>>() {
            @Override
            public void onSuccess(final List<MyHisDate> dates) {
                // The callback may arrive after the activity is finishing, so UI updates are
                // skipped then. runOnUiThread keeps view changes on the main thread whichever
                // thread delivers the result.
                if (MyAttendanceHistoryActivity.this.isFinishing() || isActivityDestroyed()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        showRecords(dates);
                    }
                });

            }

            @Override
            public void onError(int code, String errMsg) {
                if (MyAttendanceHistoryActivity.this.isFinishing() || isActivityDestroyed()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        // Clearing the flag allows a retry. The tap-to-retry prompt replaces the
                        // list only when nothing is loaded yet. Otherwise existing rows stay and
                        // pull-up can be tried again.
                        loading = false;
                        pullListView.onPullUpRefreshComplete();
                        if (adapter.getCount() == 0) {
                            tryLoadView.setVisibility(View.VISIBLE);
                            tryLoadView.setText(R.string.touch_the_screen_to_retry);
                            tryLoadView.setEnabled(true);
                            pullListView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows a fetched page, or an empty state when nothing has ever loaded. A null page or one
     * shorter than 15 ends paging: for example, 15 items keep pull-up on, while 9 items turn it
     * off. A full page followed by an empty one also ends paging on the second call.
     */
    private void showRecords(List list) {
        loading = false;
        pullListView.onPullUpRefreshComplete();
        // Checked before appending, so the count reflects earlier pages only. The resulting "no
        // history" message is disabled, so it cannot be tapped to retry.
        if (adapter.getCount() == 0 && (list == null || list.size() == 0)) {
            tryLoadView.setVisibility(View.VISIBLE);
            tryLoadView.setText(R.string.no_his_workattendance_date);
            tryLoadView.setEnabled(false);
            pullListView.setVisibility(View.GONE);
        } else {
            tryLoadView.setVisibility(View.GONE);
            pullListView.setVisibility(View.VISIBLE);
        }
        if (list == null) {
            pullListView.setHasMoreData(false);
            pullListView.setPullLoadEnabled(false);
        } else {
            if (list.size() < 15) {
                pullListView.setHasMoreData(false);
                pullListView.setPullLoadEnabled(false);
            } else {
                pullListView.setPullLoadEnabled(true);
            }
            adapter.appendRecords(list);
            adapter.notifyDataSetChanged();
        }
    }

    protected void initTitleBar() {
        // The title bar is built with a back button and an export text item. The export item is
        // hidden right after creation.
        titleBar = TitleBar.createTitleWithListener(this, R.string.my_attendance_history_title, this, ImageButton.class,
                R.drawable.new_back_btn, TitleBar.separatorMarker, TextView.class, R.string.export
                );
        // 不显示右边export
        titleBar.hideAllRightItems();
    }

    @Override
    protected void initViews() {
        super.initViews();

    }

    @Override
    public View getRecordView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Recycles row views through ViewHolder tags so findViewById runs only when a row is first
        // inflated.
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

        MyHisDate date = (MyHisDate) records.get(position);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(DateUtils.toMillis(date.date));
        int selectedYear = calendar.get(Calendar.YEAR);
        String name = null;
        // The year is printed only when the record's year differs from the year captured in
        // onCreate.
        name = (year == selectedYear) ? DateUtils.format(DateUtils.toMillis(date.date), getString(R.string.month_day_week))
                : DateUtils.format(DateUtils.toMillis(date.date), getString(R.string.year_month_day_week));
        String month = formatMonth(date.date);
        String lastMonth;
        // Row 0 is compared with the month of serverTime. Later rows are compared with the
        // previous record. So a header appears on the first row unless it falls in the current
        // server month, and again wherever the month changes. For example, records dated in months
        // A, A, B show no header on rows 0 and 1 when A is the current month, and a header on row
        // 2.
        if (position > 0) {
            MyHisDate lastDate = (MyHisDate) records.get(position - 1);
            long compareTime = (position == 0) ? serverTime : lastDate.date;
            lastMonth = formatMonth(compareTime);
        } else {
            lastMonth = formatMonth(serverTime);
        }
        // 月份变化时显示月份标题
        if (!lastMonth.equals(month)) {
            holder.monthLayout.setVisibility(View.VISIBLE);
            // For a header outside the current year, the label switches to the year-month format.
            if (year != selectedYear) {
                month = formatYearMonth(date.date);
            }
            holder.monthText.setText(getString(R.string.attendance_report, month));
        } else {
            holder.monthLayout.setVisibility(View.GONE);
        }
        holder.dateView.setName(name);
        // The position is stored as a tag because recycled views change position. The click
        // listeners read the tag at click time rather than capturing this call's position.
        holder.dateView.setTag(position);
        holder.monthLayout.setTag(position);
        holder.monthLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag != null && tag instanceof Integer) {
                    int pos = (Integer) tag;
                    // A bounds check guards against a stale tag pointing past the current list.
                    if (pos < adapter.getRecords().size()) {
                        // The header opens the summary screen and the date opens the detail
                        // screen. Both pass the date, serverid and a deleted flag of false.
                        Intent intent = new Intent(v.getContext(), MyAttendanceHistorySummaryActivity.class);
                        MyHisDate hisDate = (MyHisDate) adapter.getRecords().get(pos);
                        intent.putExtra("date", hisDate.date);
                        intent.putExtra("serverid", hisDate.serverId);
                        intent.putExtra(WorkAttendanceRecordActivity.extraDeleted, false);
                        startActivity(intent);
                    }
                }
            }
        });
        holder.dateView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag != null && tag instanceof Integer) {
                    int pos = (Integer) tag;
                    if (pos < adapter.getRecords().size()) {
                        MyHisDate hisDate = (MyHisDate) adapter.getRecords().get(pos);
                        Intent intent = new Intent(v.getContext(), MyAttendanceHistoryDetailActivity.class);
                        intent.putExtra(WorkAttendanceRecordActivity.extraDeleted, false);
                        intent.putExtra("date", hisDate.date);
                        intent.putExtra("serverid", hisDate.serverId);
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
            case R.id.try_load:
                showLoading(R.string.load_now);
                tryLoadView.setVisibility(View.GONE);
                // The loading dialog shows and the prompt hides first, then loadMore runs after
                // 200 ms. The list stays hidden until showRecords or the error path changes
                // visibility.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadMore();
                    }
                }, 200);
                break;
            default:
                break;
        }
    }
}
