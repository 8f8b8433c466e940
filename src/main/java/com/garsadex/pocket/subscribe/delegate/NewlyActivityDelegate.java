/*
 * Shared state and paging flow for the newly-added detail lists: the request data, the rows in
 * items and the title bar. onCreate starts the first page, onRefresh reloads it, and loadMore
 * continues from getLastServerId. The base load methods only reset the list controller's paging
 * flags, so subclasses override loadSalesOpps and reloadFrom to start the actual load and call
 * super first.
 */
package com.garsadex.pocket.subscribe.delegate;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.garsadex.natgas.R;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.common.loader.LoadResult;
import com.garsadex.pocket.subscribe.BaseSubscribeDelegate;
import com.garsadex.pocket.subscribe.CdaIntentData;
import com.garsadex.pocket.subscribe.common.BaseListLoaderActivity;
import com.garsadex.pocket.ui.common.TitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * "新增"明细列表(新增客户、跟进、销售机会)的公共部分: 查询条件、列表数据与标题, 首页加载、按最后一条的
 * serverId 翻页和下拉刷新. 子类给出适配器、加载器和行的点击.
 */
public abstract class NewlyActivityDelegate extends BaseSubscribeDelegate<LoadResult> {

    protected CdaIntentData intentData;
    /**
     * The adapter returned by createAdapter reads its rows from this list.
     */
    protected List<Object> items = new ArrayList<Object>();
    protected TitleBar titleBar;
    protected ImageLoader mediumImageFetcher;
    protected ImageLoader smallImageFetcher;

    public NewlyActivityDelegate(BaseListLoaderActivity activity, CdaIntentData data) {
        super(activity);
        this.intentData = data;
    }

    public abstract BaseAdapter createAdapter();

    public abstract void onItemClick(AdapterView<?> parent, View view, int position, long id);

    /** 列表最后一行的 serverId, 列表为空时为 0 */
    public abstract long getLastServerId();

    /** 列表的列数 */
    public int getColumnCount() {
        // Defaults to a single column; subclasses may return more.
        return 1;
    }

    public void setImageFetchers(ImageLoader medium, ImageLoader small) {
        this.mediumImageFetcher = medium;
        this.smallImageFetcher = small;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored after super.onCreate and before the first load, so subclasses can set the title
        // once this method returns.
        titleBar = activity.getTitleBar();
        loadSalesOpps(false);
    }

    /**
     * 加载首页: 重新允许翻页; 非下拉刷新时清掉提示
     */
    public void loadSalesOpps(boolean isRefresh) {
        activity.getListController().setHasMore(true);
        if (!isRefresh) {
            // Only a first load resets the refresh state; a pull-down refresh keeps its indicator
            // until finishRefresh.
            activity.getListController().resetState();
        }
    }

    /** 从 serverId 之后加载下一页 */
    public void reloadFrom(long serverId) {
        activity.getListController().setHasMore(true);
    }

    /** 从详情页返回时, 更新或去掉刚才打开的那一行 */
    public void refreshSelectedOpp() {
    }

    @Override
    public void onRefresh() {
        loadSalesOpps(true);
    }

    @Override
    public void loadMore() {
        long last = getLastServerId();
        // 0 means the list is empty, so no next page is requested; a subclass whose last value is
        // a time must also return it positive for paging to continue.
        if (last > 0) {
            reloadFrom(last);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, LoadResult result) {
        // Ends both pull gestures whatever the result; subclasses call this first.
        activity.getListController().finishRefresh();
    }

    /** 标题中人名后的说明, 如"新增机会"; 种类为 dataType (1 客户, 2 客户跟进, 3 销售机会, 4 机会跟进) */
    public String getTitleSuffix() {
        // dataType 2, 4 and any other value fall to the record title.
        switch (intentData.dataType) {
            case 1:
                return activity.getString(R.string.newly_customer_title);
            case 3:
                return activity.getString(R.string.newly_sales);
            default:
                return activity.getString(R.string.newly_record_title);
        }
    }
}
