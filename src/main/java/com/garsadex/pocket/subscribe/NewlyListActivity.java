/*
 * Picks a list delegate from cdaData.dataType: 3 gets NewlySalesOppDelegate, while 1, 2 and 4 get
 * NewlyItemsDelegate. Any other value leaves no delegate, so the page logs it and finishes. All
 * other callbacks are forwarded to the delegate. On each resume, the delegate's selected
 * opportunity is refreshed on a new background thread.
 */
package com.garsadex.pocket.subscribe;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.garsadex.pocket.common.loader.LoadResult;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.subscribe.common.BaseListLoaderActivity;
import com.garsadex.pocket.subscribe.delegate.NewlyActivityDelegate;
import com.garsadex.pocket.subscribe.delegate.NewlyItemsDelegate;
import com.garsadex.pocket.subscribe.delegate.NewlySalesOppDelegate;

/**
 * "新增"明细列表页: intent 的 "data" (CdaIntentData) 给出时间段、筛选与种类 dataType. 列表的内容、加载与
 * 点击由对应种类的 NewlyActivityDelegate 处理.
 */
public class NewlyListActivity extends BaseListLoaderActivity {

    private CdaIntentData cdaData;
    private NewlyActivityDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        cdaData = (CdaIntentData) getIntent().getSerializableExtra("data");
        if (cdaData == null) {
            cdaData = new CdaIntentData();
        }
        if (cdaData.dataType == 3) {
            delegate = new NewlySalesOppDelegate(this, cdaData);
        } else if (cdaData.dataType == 1 || cdaData.dataType == 2 || cdaData.dataType == 4) {
            delegate = new NewlyItemsDelegate(this, cdaData);
        }
        // 列表控件在 super.onCreate 中向 delegate 取适配器, 所以 delegate 先建好
        super.onCreate(savedInstanceState);
        // Checked after super.onCreate, which has already called createAdapter and received null.
        // Returning here skips the delegate setup, which needs a delegate.
        if (delegate == null) {
            AppLogger.log("NewlyListActivity", "no list for dataType " + cdaData.dataType);
            finish();
            return;
        }
        // One image worker fills both fetcher slots.
        delegate.setImageFetchers(imageWorker, imageWorker);
        delegate.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (delegate != null) {
            // Runs off the UI thread on every resume, the first one included. A new thread is
            // started each time, and nothing waits for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    delegate.refreshSelectedOpp();
                }
            }).start();
        }
    }

    @Override
    public BaseAdapter createAdapter() {
        // Returns null when no dataType matched, because super.onCreate calls this before the page
        // finishes.
        return delegate == null ? null : delegate.createAdapter();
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
    public Loader onCreateLoader(int id, Bundle args) {
        return delegate.onCreateLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Results are cast to LoadResult before they reach the delegate.
        delegate.onLoadFinished(loader, (LoadResult) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }
}
