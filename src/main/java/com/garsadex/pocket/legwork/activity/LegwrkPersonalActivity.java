/*
 * Shows one contact's legwork records for a single day, or for a whole month when opened from
 * statistics, in a pull-to-refresh list. The intent fixes the contact and the day, and updateTitle
 * turns that day into the rangeStart/rangeEnd window that every loadData request sends. loadData
 * fills the shared records list, which the inner adapter reads directly. A request from cursor 0
 * replaces the list, and any other cursor appends to it. onResume reloads from the start on each
 * return, and a main-thread EventBus subscription marks records changed elsewhere, so registration
 * in onCreate is paired with unregistration in onDestroy.
 */
package com.garsadex.pocket.legwork.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.data.cache.ListCache;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.legwork.LegworkUtils;
import com.garsadex.pocket.legwork.service.LegWorkService;
import com.garsadex.pocket.legwork.vo.LegworkVo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.ProgressUtils;
import com.uilib.pullrefresh.ui.PullToRefreshBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LegwrkPersonalActivity extends BaseLegWrkListActivity {
    private LegwrkPersonalAdapter adapter;
    /**
     * Backing list shared with the adapter; loadData re-sorts it after each successful page, and
     * its last element supplies the cursor for the next page.
     */
    private List<LegworkVo> records;
    private long contactSid;
    private String contactName;
    /**
     * Any instant inside the day or month to show, read from the intent; it is 0 when the extra is
     * absent, which the range methods treat as the epoch instant.
     */
    private long dayTime;
    /**
     * Inclusive millisecond bounds sent with every query, set by updateTitle before the first
     * load.
     */
    private long rangeStart;
    private long rangeEnd;
    private boolean fromStatistics = false;
    /**
     * True only until the first onResume, so the progress dialog appears for the initial load but
     * not for later reloads on return.
     */
    private boolean showProgress;


    //查询一个人的外勤的活动列表

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isLoading = false;
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        titleBar.hideRightItem(0);
        // The intent must be read before updateTitle, which needs dayTime and fromStatistics to
        // compute the query range.
        readIntent();
        updateTitle();
        records = new ArrayList<>();
        adapter = new LegwrkPersonalAdapter(this, records);
        adapter.setFooterView(footerView);
        listView.setAdapter(adapter);

        emptyView.setText(R.string.null_legwrk_record);
        refreshView.setPullRefreshEnabled(true);
        refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A refresh restarts from the first page, so pull-up loading, which an empty page
                // switches off, is turned back on.
                LegwrkPersonalActivity.this.refreshView.setPullLoadEnabled(true);
                loadData(0, 10, false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (CollectionUtils.isNotEmpty(records)) {
                    // The next page is requested after the cursorId of the last record in the list
                    // as currently sorted.
                    long lastLwid = records.get(records.size() - 1).cursorId;
                    loadData(lastLwid, 10, false);
                } else {
                    // With nothing to page from, the pull-up indicator is closed at once without a
                    // request.
                    LegwrkPersonalActivity.this.refreshView.onPullUpRefreshComplete();
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicked positions count list header views; subtracting them gives the records
                // index, and the index check drops clicks that fall outside records.
                position = position - listView.getHeaderViewsCount();
                if (!CollectionUtils.isValidIndex(records, position)) {
                    return;
                }
                LegworkVo vo = records.get(position);
                Contact contact = vo.contact;
                // Records without a contact are not opened, because the detail screen is given the
                // contact's server id.
                if (contact == null) {
                    return;
                }
                Intent intent = new Intent(LegwrkPersonalActivity.this, LegWrkDetailActivity.class);
                intent.putExtra("serverid", vo.serverId);
                intent.putExtra("pid", contact.serverId);
                startActivity(intent);
            }
        });
        showProgress = true;
    }

    public void readIntent() {
        Intent intent = getIntent();
        contactSid = intent.getLongExtra("contact_sid", 0);
        contactName = intent.getStringExtra("contact_name");
        dayTime = intent.getLongExtra("key_day_time", 0);
        fromStatistics = intent.getBooleanExtra("key_statics", false);
    }

    @Override
    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the inclusive bounds of the calendar day holding dayTime in the DateUtils time zone.
     * For example, an instant at 14:30 gives that day's 00:00:00.000 to 23:59:59.999. Adding one
     * DATE, rather than 24 hours, places the end just before the next local midnight even on a
     * daylight-saving change day.
     */
    public long[] getDayRange() {
        long[] mRangeTime = new long[2];
        Calendar cp = Calendar.getInstance();
        cp.setTimeZone(DateUtils.getTimeZone());
        cp.setTimeInMillis(dayTime);
        cp.set(Calendar.HOUR_OF_DAY, 0);
        cp.set(Calendar.SECOND, 0);
        cp.set(Calendar.MINUTE, 0);
        cp.set(Calendar.MILLISECOND, 0);
        long start = cp.getTimeInMillis();

        cp.add(Calendar.DATE, 1);
        long end = cp.getTimeInMillis() - 1;

        mRangeTime[0] = start;
        mRangeTime[1] = end;
        return mRangeTime;
    }

    /**
     * Same as getDayRange but for the calendar month: day 1 at midnight through one millisecond
     * before the first of the next month, so an instant on 15 March gives 1 March 00:00:00.000 to
     * 31 March 23:59:59.999.
     */
    public long[] getMonthRange() {
        long[] mRangeTime = new long[2];
        Calendar cp = Calendar.getInstance();
        cp.setTimeZone(DateUtils.getTimeZone());
        cp.setTimeInMillis(dayTime);
        cp.set(Calendar.DATE, 1);
        cp.set(Calendar.HOUR_OF_DAY, 0);
        cp.set(Calendar.MINUTE, 0);
        cp.set(Calendar.SECOND, 0);
        cp.set(Calendar.MILLISECOND, 0);
        long start = cp.getTimeInMillis();

        cp.add(Calendar.MONTH, 1);
        long end = cp.getTimeInMillis() - 1;

        mRangeTime[0] = start;
        mRangeTime[1] = end;
        return mRangeTime;
    }

    /**
     * Sets the query window as well as the title: statistics launches get the month range and a
     * month label, and others get the day range and a date label. The title is the contact name,
     * or a generic string when the name is empty or null, with the label in brackets.
     */
    public void updateTitle() {
        long[] timeRange;

        String suffix;
        if (fromStatistics) {
            timeRange = getMonthRange();
            suffix = DateUtils.formatMonth(dayTime);
        } else {
            timeRange = getDayRange();
            suffix = DateUtils.formatDate(dayTime);
        }
        rangeStart = timeRange[0];
        rangeEnd = timeRange[1];

        String title = TextUtils.isEmpty(contactName) ? getString(R.string.personal_legwrk) : contactName;

        titleBar.setCenterTitle(title + "(" + suffix + ")");
    }

    /**
     * Requests up to limit records of the contact within the range after lastId; lastId 0 means a
     * fresh first page that replaces the list, and any other value appends a further page.
     * withProgress only controls the blocking dialog.
     */
    public void loadData(final long lastId, int limit, boolean withProgress) {

        if (withProgress) {
            ProgressUtils.showProgress(this, 0);
        }
        LegWorkService.queryPersonalLegworks(contactSid, rangeStart, rangeEnd, limit, lastId, false, new ResultCallback() {
            @Override
            public <T> void onResult(final CallbackResult<T> result) {
                //存储legwrk
                if (!result.isError) {
                    ListCache.save((List<LegworkVo>) result.list);
                }
                // The result is cached on the callback's thread, then every view and records
                // change is posted to the UI thread.
                LegwrkPersonalActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both refresh indicators are closed whatever the outcome, since either
                        // pull direction may have started this load.
                        ProgressUtils.dismissProgress();
                        refreshView.onPullDownRefreshComplete();
                        refreshView.onPullUpRefreshComplete();

                        if (result.isError) {
                            //首次加载失败且列表为空时显示重试
                            AppLogger.log("LegwrkPersonalActivity", "loaddata callbacl:" + result.errorCode);
                            // When records already hold data, a failed first-page reload only logs
                            // and keeps the old list on screen; the retry tap reloads with the
                            // progress dialog.
                            if (lastId == 0) {
                                if (!CollectionUtils.isNotEmpty(records)) {
                                    retryView.setText(R.string.touch_the_screen_to_retry);
                                    retryView.setVisibility(View.VISIBLE);
                                    retryView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            retryView.setVisibility(View.GONE);
                                            loadData(0, 10, true);
                                        }
                                    });
                                }
                            } else {
                                // Failures while paging keep the list and show the error code
                                // through ErrorHandler; any exception it throws is printed and
                                // swallowed.
                                try {
                                    new ErrorHandler().showError(LegwrkPersonalActivity.this, result.errorCode);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            List<LegworkVo> lws = (List<LegworkVo>) result.list;
                            // A null list on success is treated as an empty page.
                            if (lws == null) {
                                lws = new ArrayList<>();
                            }

                            if (lastId == 0) {
                                records.clear();
                                records.addAll(lws);
                                if (lws.size() == 0) {
                                    emptyView.setVisibility(View.VISIBLE);
                                } else {
                                    emptyView.setVisibility(View.GONE);
                                }
                            } else {
                                // Appended pages skip records the list already contains by equals,
                                // so overlapping pages do not duplicate rows.
                                for (LegworkVo lw : lws) {
                                    if (!records.contains(lw)) {
                                        records.add(lw);
                                    }
                                }
                            }

                            // An empty page, first or later, turns off pull-up loading until the
                            // next pull-down turns it back on.
                            if (lws.size() <= 0) {
                                refreshView.setPullLoadEnabled(false);
                            }

                            // Records are re-sorted by their natural order after every merge, so
                            // appended items may land anywhere, and the next cursor is taken from
                            // the last element in sorted order.
                            Collections.sort(records);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from the first page with a limit equal to the current row count, or 10 when
        // empty, so returning refreshes every row already shown instead of shrinking the list to
        // one page; 27 loaded rows give one request for 27.
        int limit = CollectionUtils.isNotEmpty(records) ? records.size() : 10;
        loadData(0, limit, showProgress);
        showProgress = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_left:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Adapter over the shared records list; getDataItem reads the outer list directly, so changes
     * to records show after notifyDataSetChanged.
     */
    public class LegwrkPersonalAdapter extends BaseLegwrkListAdapter<LegworkVo> {

        public LegwrkPersonalAdapter(Activity activity, List<LegworkVo> list) {
            super(activity, list);
        }

        @Override
        public void onClickCallback(int position) {
            //do nothing
        }

        @Override
        public int getItemType(int position) {
            return -1;
        }

        @Override
        public LegworkVo getDataItem(int position) {
            return records.get(position);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBus(final LegworkUtils.ChangeEvent changeEvent) {
        if (records != null) {
            try {
                if (changeEvent.marked) {
                    for (LegworkVo recordItem : records) {
                        if (recordItem.serverId == changeEvent.serverId) {
                            recordItem.marked = true;
                            break;
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only when registered, balancing the register call in onCreate.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
