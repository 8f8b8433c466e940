/*
 * Shows per-person counts of new items for a period. NewlyHistogramDelegate does the work: this
 * activity forwards the header, adapter, clicks, refresh, paging, activity results and loader
 * callbacks to it. Without a "data" extra it builds a period for today from server time. The
 * delegate exists before super.onCreate, which asks for the header and adapter, and it receives
 * the image fetcher and its own onCreate after that call.
 */
package com.garsadex.pocket.subscribe;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.subscribe.common.BaseListLoaderActivity;
import com.garsadex.pocket.subscribe.delegate.NewlyHistogramDelegate;
import com.garsadex.pocket.utils.DateUtils;

import java.util.Calendar;

/**
 * 按人统计的新增数(客户、跟进、销售机会), 可按部门筛选; 点一个人进入他的新增明细. intent 的 "data"
 * (CdaIntentData) 给出时间段与种类, 没有时为今天的新增客户.
 */
public class NewlyHistogramActivity extends BaseListLoaderActivity {

    private NewlyHistogramDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CdaIntentData data = (CdaIntentData) getIntent().getSerializableExtra("data");
        if (data == null) {
            data = today();
        }
        delegate = new NewlyHistogramDelegate(this, data);
        // 页头与适配器在 super.onCreate 中由列表控件向 delegate 取
        super.onCreate(savedInstanceState);
        delegate.setImageFetcher(imageWorker);
        delegate.onCreate(savedInstanceState);
    }

    private static CdaIntentData today() {
        // The day comes from server time, not the device clock. Begin and start are the Calendar's
        // time, and end is one calendar date later, found with Calendar.add.
        Calendar c = DateUtils.getDay(ServerClock.getServerTime());
        CdaIntentData data = new CdaIntentData();
        data.dataType = 1;
        data.timeType = 1;
        data.beginTime = c.getTimeInMillis();
        data.startTime = data.beginTime;
        c.add(Calendar.DATE, 1);
        data.endTime = c.getTimeInMillis();
        return data;
    }

    @Override
    public View createHeaderView(LayoutInflater inflater, ViewGroup container) {
        return delegate.createHeaderView(inflater, container);
    }

    @Override
    public BaseAdapter createAdapter() {
        return delegate.createAdapter();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        delegate.onItemClick(parent, view, position, id);
    }

    @Override
    public void onRefreshData() {
        delegate.onRefresh();
    }

    @Override
    public void loadMore() {
        delegate.loadMore();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The base class handles the result first, then the delegate gets it for pages it
        // launched.
        delegate.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return delegate.onCreateLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Unlike the other pages here, the raw data object is passed on without a cast to
        // LoadResult.
        delegate.onLoadFinished(loader, data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }
}
