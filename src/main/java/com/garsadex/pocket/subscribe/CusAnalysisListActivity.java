/*
 * Lists daily customer analysis reports, newest first, with each day's read state. Every load uses
 * loader id 0: the first page, pull-to-refresh, paging and the refresh on return. Paging sends the
 * oldest shown day's time as the start id. A result whose start id is 0 replaces the list; any
 * other result appends. The static instance field lets another page set needRefresh, and onResume
 * turns that into a reload sized to the days already shown. Tapping a day opens
 * CusAnalysisInfoActivity for that single day.
 */
package com.garsadex.pocket.subscribe;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.loader.BaseLoader;
import com.garsadex.pocket.common.loader.LoadResult;
import com.garsadex.pocket.common.loader.LoaderRequest;
import com.garsadex.pocket.subscribe.common.BaseListLoaderActivity;
import com.garsadex.pocket.subscribe.loader.CusAnalysisListLoader;
import com.garsadex.pocket.subscribe.vo.TimeLineVo;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户分析的日报列表: 由近到远的每一天与其报表是否已读, 上拉加载更早的. 点一天打开当天的客户分析;
 * 看过报表后(CusAnalysisinfoDelegate 置 needRefresh)回到这里时重新读取已读状态.
 */
public class CusAnalysisListActivity extends BaseListLoaderActivity {

    private static final int PAGE_SIZE = 20;
    /**
     * One day in milliseconds (86,400,000). It is added to a day's time to get the end of the
     * period opened on click.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /** 正在显示的列表页, 没有时为 null */
    public static CusAnalysisListActivity instance;

    /** 有报表被看过, 回到此页时刷新 */
    public boolean needRefresh;

    private final List<TimeLineVo> days = new ArrayList<TimeLineVo>();
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here, and cleared in onDestroy only while it still points at this page. An older
        // page being destroyed therefore does not clear a newer one.
        instance = this;
        titleBar.setCenterTextResource(R.string.cus_analysis_title);
        getSupportLoaderManager().restartLoader(0, BaseLoader.createArgs(0, false, PAGE_SIZE, null), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needRefresh) {
            needRefresh = false;
            // Reloads from start 0 with a page size of at least 20 and at least the current count.
            // For example, with 45 days shown it asks for 45, so the list does not shrink back to
            // one page.
            getSupportLoaderManager().restartLoader(0, BaseLoader.createArgs(0, true,
                    Math.max(PAGE_SIZE, days.size()), null), this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public BaseAdapter createAdapter() {
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return days.size();
            }

            @Override
            public Object getItem(int position) {
                return days.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Rows are reused by the list. Both texts are rewritten on every bind, so a
                    // reused row shows the current day.
                    convertView = getLayoutInflater().inflate(R.layout.item_cus_analysis_day, parent, false);
                }
                TimeLineVo vo = days.get(position);
                ((TextView) convertView.findViewById(R.id.cus_analysis_day)).setText(
                        getString(R.string.cus_analysis_day_report, DateUtils.formatDate(vo.time)));
                ((TextView) convertView.findViewById(R.id.cus_analysis_read)).setText(
                        vo.read ? R.string.cus_analysis_read : R.string.cus_analysis_unread);
                return convertView;
            }
        };
        return adapter;
    }

    @Override
    public void onRefreshData() {
        // Reloads from start 0; onLoadFinished clears the old days when this result arrives.
        getSupportLoaderManager().restartLoader(0, BaseLoader.createArgs(0, true, PAGE_SIZE, null), this);
    }

    @Override
    public void loadMore() {
        // 从最早的一天再往前取一页
        if (CollectionUtils.isNotEmpty(days)) {
            // The start id is the oldest day's time. With an empty list nothing happens, since
            // there is no day to page from.
            getSupportLoaderManager().restartLoader(0, BaseLoader.createArgs(days.get(days.size() - 1).time,
                    false, PAGE_SIZE, null), this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions include header rows, so the header count is subtracted. Taps on a header
        // give an invalid index and are ignored.
        int index = position - listController.getHeaderCount();
        if (!CollectionUtils.isValidIndex(days, index)) {
            return;
        }
        TimeLineVo vo = days.get(index);
        CdaIntentData data = new CdaIntentData();
        // Builds a one-day period: date and start are the day's time, and both ends are one DAY
        // later. For example, a day at 1,000,000 ms gives an end of 87,400,000 ms.
        data.dateType = 1;
        data.date = vo.time;
        data.endDate = vo.time + DAY;
        data.startTime = vo.time;
        data.endTime = vo.time + DAY;
        Intent intent = new Intent(this, CusAnalysisInfoActivity.class);
        intent.putExtra("data", data);
        startActivity(intent);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        LoaderRequest request = args.getParcelable("params");
        return new CusAnalysisListLoader(this, request);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        LoadResult result = (LoadResult) data;
        // The refresh indicator is stopped for every result, including null and errors.
        listController.finishRefresh();
        if (result == null) {
            return;
        }
        CusAnalysisListLoader l = (CusAnalysisListLoader) loader;
        if (!result.isError) {
            List<TimeLineVo> page = (List<TimeLineVo>) result.data;
            // A start id of 0 marks a first-page load, so the old days are dropped; paging loads
            // append instead.
            if (l.request.startId == 0) {
                days.clear();
            }
            if (page != null) {
                days.addAll(page);
            }
            // Paging stops once a page comes back null or empty. A short but non-empty page still
            // allows one more load.
            listController.setHasMore(page != null && !page.isEmpty());
            handleListResult(loader, days, null);
            adapter.notifyDataSetChanged();
        }
        // Called for errors too, so failures are shown after the list handling above.
        showLoadResult(loader, result);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }
}
