/*
 * Shows newly added sales opportunities in a three-column adapter over the inherited items list,
 * loading them through NewlySalesOppLoader with a status flag taken from the loader args. Later
 * pages are requested from the server id of the last item held, in pages of 15, or 10 when the
 * list is filtered to persons. The title is fixed unless screenIds is set, in which case the
 * person's name is shown. The opportunity opened from the list is kept in a static field so
 * refreshSelectedOpp can re-query it by server id afterwards and update, remove or keep its row.
 */
package com.garsadex.pocket.subscribe.delegate;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.common.loader.BaseLoader;
import com.garsadex.pocket.common.loader.LoadResult;
import com.garsadex.pocket.common.loader.LoaderRequest;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.salesopp.pojo.SalesOpp;
import com.garsadex.pocket.salesopp.service.SalesOppCounter;
import com.garsadex.pocket.subscribe.CdaIntentData;
import com.garsadex.pocket.subscribe.adapter.SalesOppStatisticsAdapter;
import com.garsadex.pocket.subscribe.common.BaseListLoaderActivity;
import com.garsadex.pocket.subscribe.loader.NewlySalesOppLoader;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.ProgressUtils;

import java.util.ArrayList;
import java.util.List;

public class NewlySalesOppDelegate extends NewlyActivityDelegate {

    private SalesOppStatisticsAdapter salesAdapter;

    /**
     * Static, so it is shared by every instance; onItemClick sets it and refreshSelectedOpp clears
     * it.
     */
    public static SalesOpp selectedSalesOpp;

    public NewlySalesOppDelegate(BaseListLoaderActivity activity,
                                 CdaIntentData data) {
        super(activity, data);
    }

    @Override
    public BaseAdapter createAdapter() {
        // items is replaced with a new list that the adapter shares, so later changes to items
        // show after refreshList.
        items = new ArrayList<>();
        salesAdapter = new SalesOppStatisticsAdapter(activity,
                getColumnCount(), items);
        return salesAdapter;
    }

    @Override
    public void setImageFetchers(ImageLoader md, ImageLoader sd) {
        super.setImageFetchers(md, sd);
        // salesAdapter exists only after createAdapter, so that must be called first.
        salesAdapter.setImageFetchers(md, sd);
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public void loadSalesOpps(boolean isRefresh) {
        super.loadSalesOpps(isRefresh);
        Bundle bundle = BaseLoader.createStatusArgs(0,
                isRefresh, 15, intentData, true);
        // initLoader keeps an existing loader with id 0 and ignores these new args; reloadFrom
        // uses restartLoader so its args take effect.
        activity.getSupportLoaderManager().initLoader(
                0, bundle, activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Without screenIds the title is fixed; with them it shows personName followed by
        // getTitleSuffix in brackets.
        if (!CollectionUtils.isNotEmpty(intentData.screenIds)) {
            titleBar.setCenterTextResource(R.string.newly_sales);
        } else {
            titleBar.setCenterTitle(intentData.personName + "(" + getTitleSuffix() + ")");

        }
    }

    @Override
    public void reloadFrom(long serverId) {
        super.reloadFrom(serverId);
        // Paging continues from the given server id, with size 10 when filtered to persons and 15
        // otherwise.
        Bundle bundle = BaseLoader.createStatusArgs(
                serverId, false,
                CollectionUtils.isNotEmpty(intentData.screenIds) ? 10
                        : 15, intentData, true);
        activity.getSupportLoaderManager().restartLoader(
                0, bundle, activity);
    }

    @Override
    public long getLastServerId() {
        // The last item's serverId marks where the next page starts; an empty list gives 0. Items
        // are cast to SalesOpp.
        return CollectionUtils.isNotEmpty(items) ? ((SalesOpp) items.get(
                items.size() - 1)).serverId : 0;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader loader = null;
        if (args != null) {
            LoaderRequest req = args.getParcelable("params");
            // Progress appears only for a first load that is not a pull-to-refresh.
            if (!req.refresh && req.start == 0) {
                ProgressUtils.showProgress(activity, 0);
            }
            loader = new NewlySalesOppLoader(activity, req);
            ((NewlySalesOppLoader) loader).status = args
                    .getBoolean("status");
        }
        return loader;
    }

    @Override
    public void refreshSelectedOpp() {
        if (selectedSalesOpp != null) {
            // The query runs on the calling thread; only the list changes are posted to the UI
            // thread.
            final SalesOpp latest = SalesOppCounter
                    .queryByServerId(selectedSalesOpp.serverId);
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A missing or deleted opportunity is removed by the originally selected
                    // object; otherwise the entry equal to latest is replaced, and one not in the
                    // list is left out.
                    if (latest == null
                            || latest.isDelete == IsDelete.YES) {
                        items.remove(selectedSalesOpp);
                        activity.refreshList();
                    } else {
                        if (items.contains(latest)) {
                            items.set(items.indexOf(latest),
                                    latest);
                            activity.refreshList();
                        }
                    }
                    // An empty list after this shows the empty view with the "no new" text.
                    if (!CollectionUtils.isNotEmpty(items)) {
                        activity.getListController().setEmptyText(
                                activity.getString(R.string.sales_no_new));
                        activity.getListController().showEmptyView();
                    }
                    // Cleared on every path, so a second call does nothing until another item is
                    // opened.
                    selectedSalesOpp = null;
                }
            });
        }
    }

    @Override
    public void onLoadFinished(Loader loader, LoadResult result) {
        super.onLoadFinished(loader, result);
        if (result != null) {
            ProgressUtils.dismissProgress();

            NewlySalesOppLoader l = (NewlySalesOppLoader) loader;
            if (l.request != null) {
                if (result.isError) {
                    activity.showLoadResult(loader, result);
                } else {
                    List<SalesOpp> salesOpps = (List<SalesOpp>) result.data;
                    // A page from start 0 replaces the items; an empty page ends paging.
                    if (l.request.start == 0) {
                        items.clear();
                    }
                    if (!CollectionUtils.isNotEmpty(salesOpps)) {
                        activity.getListController().setHasMore(
                                false);
                    }
                    items.addAll(salesOpps);
                    activity.handleListResult(
                            loader,
                            items,
                            activity.getString(R.string.sales_no_new));
                    activity.refreshList();
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        try {
            // The header count is subtracted from the position; any exception, such as a negative
            // index from a header tap, is caught and printed.
            Object obj = items.get(position
                    - activity.getListController().getHeaderCount());
            if (obj instanceof SalesOpp) {
                SalesOpp salesOpp = (SalesOpp) obj;
                selectedSalesOpp = salesOpp;
                IntentLauncher.SalesOppNavigator
                        .openSalesOppDetail(activity, salesOpp.serverId, 0, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
