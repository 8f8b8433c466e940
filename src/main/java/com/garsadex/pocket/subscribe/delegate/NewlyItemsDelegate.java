/*
 * Lists newly added customers or follow-up records for one CdaIntentData, paging PAGE_SIZE rows
 * through loader 0. loadSalesOpps and reloadFrom restart that loader with a start value of 0 or of
 * getLastServerId, and onCreateLoader picks the customer or record loader by dataType.
 * onLoadFinished clears items when the start was 0, appends the page and hands items to the
 * activity. The adapter reads items directly, and row clicks map list positions back to items by
 * subtracting the header count.
 */
package com.garsadex.pocket.subscribe.delegate;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.common.loader.BaseLoader;
import com.garsadex.pocket.common.loader.LoadResult;
import com.garsadex.pocket.common.loader.LoaderRequest;
import com.garsadex.pocket.customer.vo.CustomerLineVo;
import com.garsadex.pocket.legwork.service.ComRecordService;
import com.garsadex.pocket.legwork.vo.ComRecordLineVo;
import com.garsadex.pocket.subscribe.CdaIntentData;
import com.garsadex.pocket.subscribe.common.BaseListLoaderActivity;
import com.garsadex.pocket.subscribe.loader.NewlyComRecordLoader;
import com.garsadex.pocket.subscribe.loader.NewlyCustomerLoader;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.ProgressUtils;

import java.util.List;

/**
 * 新增客户(dataType 1)与新增跟进(2 客户跟进, 4 机会跟进)的明细列表. 客户按 serverId 翻页, 跟进按最后
 * 一条的时间翻页; 点客户打开客户资料, 点跟进打开外勤详情或跟进记录详情.
 */
public class NewlyItemsDelegate extends NewlyActivityDelegate {

    /**
     * Rows requested per page; a page shorter than this does not end paging, only an empty page
     * does.
     */
    private static final int PAGE_SIZE = 15;

    private BaseAdapter adapter;

    public NewlyItemsDelegate(BaseListLoaderActivity activity, CdaIntentData data) {
        super(activity, data);
    }

    private boolean isCustomers() {
        return intentData.dataType == 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without screenIds the title is the suffix alone; with them it is personName followed by
        // the suffix in parentheses.
        if (!CollectionUtils.isNotEmpty(intentData.screenIds)) {
            titleBar.setCenterTitle(getTitleSuffix());
        } else {
            titleBar.setCenterTitle(intentData.personName + "(" + getTitleSuffix() + ")");
        }
    }

    @Override
    public BaseAdapter createAdapter() {
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = activity.getLayoutInflater().inflate(R.layout.item_newly_line, parent, false);
                }
                TextView title = (TextView) convertView.findViewById(R.id.newly_line_title);
                TextView sub = (TextView) convertView.findViewById(R.id.newly_line_sub);
                Object item = items.get(position);
                // Rows are told apart by type: customers show name and sortTime, and anything else
                // is cast to ComRecordLineVo and shows the contact name, two spaces and
                // recordTime, then the content.
                if (item instanceof CustomerLineVo) {
                    CustomerLineVo vo = (CustomerLineVo) item;
                    title.setText(vo.name);
                    sub.setText(DateUtils.formatDateTime(vo.sortTime));
                } else {
                    ComRecordLineVo vo = (ComRecordLineVo) item;
                    title.setText((vo.contact != null ? vo.contact.getName() + "  " : "") + DateUtils.formatDateTime(vo.recordTime));
                    sub.setText(vo.content);
                }
                return convertView;
            }
        };
        return adapter;
    }

    @Override
    public void loadSalesOpps(boolean isRefresh) {
        super.loadSalesOpps(isRefresh);
        // Start 0 marks a first-page load, which onLoadFinished uses to clear items; restartLoader
        // replaces any load still running for id 0.
        activity.getSupportLoaderManager().restartLoader(0, BaseLoader.createArgs(0, isRefresh, PAGE_SIZE, intentData), activity);
    }

    @Override
    public void reloadFrom(long serverId) {
        super.reloadFrom(serverId);
        // Continues after serverId, which for records is the last row's recordTime, always with
        // refresh false.
        activity.getSupportLoaderManager().restartLoader(0, BaseLoader.createArgs(serverId, false, PAGE_SIZE, intentData), activity);
    }

    /** 客户为最后一行的 serverId, 跟进为最后一行的时间 */
    @Override
    public long getLastServerId() {
        if (!CollectionUtils.isNotEmpty(items)) {
            return 0;
        }
        Object last = items.get(items.size() - 1);
        // Customer lists page by serverId and record lists by recordTime, both from the last row;
        // an empty list gives 0, which stops loadMore.
        return last instanceof CustomerLineVo ? ((CustomerLineVo) last).serverId : ((ComRecordLineVo) last).recordTime;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Null args yield no loader.
        if (args == null) {
            return null;
        }
        LoaderRequest req = args.getParcelable("params");
        // The progress dialog shows only for a first page not started by pull-down, which has its
        // own indicator; next pages skip it too.
        if (!req.refresh && req.startId == 0) {
            ProgressUtils.showProgress(activity, 0);
        }
        return isCustomers() ? new NewlyCustomerLoader(activity, req) : new NewlyComRecordLoader(activity, req);
    }

    @Override
    public void onLoadFinished(Loader loader, LoadResult result) {
        super.onLoadFinished(loader, result);
        // Dismissed on every finish, whether or not it was shown.
        ProgressUtils.dismissProgress();
        if (result == null) {
            return;
        }
        // Errors are shown by the activity and leave items as they were.
        if (result.isError) {
            activity.showLoadResult(loader, result);
            return;
        }
        BaseLoader l = (BaseLoader) loader;
        List<?> page = (List<?>) result.data;
        // Start 0 means the first page or a refresh, so earlier rows are replaced rather than
        // appended to.
        if (l.request.startId == 0) {
            items.clear();
        }
        // An empty page turns off load-more; e.g. with 30 rows loaded and an empty third page,
        // items stays at 30.
        if (!CollectionUtils.isNotEmpty(page)) {
            activity.getListController().setHasMore(false);
        } else {
            items.addAll(page);
        }
        // items is passed whole, so the activity sees every row loaded so far; no_content is the
        // text for an empty list.
        activity.handleListResult(loader, items, activity.getString(R.string.no_content));
        activity.refreshList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions include the header: with one header, position 3 maps to index 2, and a tap on
        // the header gives -1 and is ignored.
        int index = position - activity.getListController().getHeaderCount();
        if (!CollectionUtils.isValidIndex(items, index)) {
            return;
        }
        Object item = items.get(index);
        if (item instanceof CustomerLineVo) {
            IntentLauncher.CustomerNavigator.openCustomerInfo(activity, ((CustomerLineVo) item).serverId, false);
        } else {
            ComRecordLineVo vo = (ComRecordLineVo) item;
            // Legwork records open the legwork detail whatever the dataType; other records open
            // the sales-opp record for dataType 4 and the customer record otherwise.
            if (vo.type == ComRecordService.LegworkRecordType.LEGWORK) {
                IntentLauncher.LegworkNavigator.openLegworkDetail(activity, vo.serverId, vo.contactPid);
            } else if (intentData.dataType == 4) {
                IntentLauncher.RecordNavigator.openSalesOppRecord(activity, vo.serverId, false);
            } else {
                IntentLauncher.RecordNavigator.openCustomerRecord(activity, vo.serverId, false);
            }
        }
    }
}
