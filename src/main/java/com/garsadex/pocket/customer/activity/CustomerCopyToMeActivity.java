/*
 * Shows the customers the current user may view, on top of CustomerListActivity, and adds a member
 * filter in filter-bar column 3 plus a title-bar entry for asking to view more customers. When
 * isFilterEnabled() is true, onCreate builds a CustomerMemberFilterLoader with its own
 * single-thread executor. createFilterBar attaches the loader to column 3, and onFilterItemChanged
 * and onSingleSelected pass column-3 events on to it. The loader reports picks through
 * onContactChosen, which fills selectedContactIds; loadPage then sends that list to
 * CustomerService.fetchCustomers. loadCustomers merges local and network results into the parent's
 * customerVos, and lastPageVos holds a page's local rows until its network rows replace them.
 */
package com.garsadex.pocket.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.acl.service.PrivilegeChecker;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.DataCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.interfaces.RequestSingleCallbackImpl;
import com.garsadex.pocket.customer.CustomerMemberFilterLoader;
import com.garsadex.pocket.customer.CustomerNavigator;
import com.garsadex.pocket.customer.search.CustomerSearchType;
import com.garsadex.pocket.customer.constants.CustomerSortType;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.customer.vo.CustomerLineVo;
import com.garsadex.pocket.datarefresh.pojo.DataRefresh;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.mine.activity.UnPermissionModifyHintActivity;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.FilterBar;
import com.garsadex.pocket.uin.widget.banner.AdvertBanner;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.ProgressUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 抄送给我
 *
 */
public class CustomerCopyToMeActivity extends CustomerListActivity implements CustomerMemberFilterLoader.ContactSelectListener {

    /**
     * When true, resetToFollowTime does not show the right title item even if the permission level
     * is 1.
     */
    protected boolean loaded;
    /**
     * Local rows appended for the latest non-first page; the network result for that page removes
     * them from customerVos before adding its own rows, then sets this back to null.
     */
    protected List<CustomerLineVo> lastPageVos;
    /**
     * Member ids sent to fetchCustomers; onContactChosen clears it before adding, so it holds at
     * most one id, and empty means all members.
     */
    private List<Long> selectedContactIds = new ArrayList<Long>();

    /**
     * Created in onCreate only when isFilterEnabled() is true; shut down in finish and in
     * loadFollowupTimeStatus.
     */
    private ExecutorService memberFilterExecutor;
    private CustomerMemberFilterLoader scanner;
    private FilterBar scanFilterBar;

    /**
     * Cleared in onNewIntent when the new intent is handed to the member loader.
     */
    private boolean shouldReload = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the parent setup starts on this index. Index 1 maps to
        // CREATE_TIME in getSortType.
        initialSortIndex = 1;

        // The loader is built before super.onCreate because createFilterBar dereferences scanner,
        // so it must exist before any filter bar is created.
        if (isFilterEnabled()) {
            scanner = new CustomerMemberFilterLoader();
            scanner.setListener(this);
            memberFilterExecutor = Executors.newSingleThreadExecutor();
            scanner.setActivity(this);
            // Column 3 is the member column, the same index used by createFilterBar,
            // onFilterItemChanged, onSingleSelected and onContactChosen.
            scanner.setFilterIndex(3);
            scanner.setExecutor(memberFilterExecutor);
        }

        super.onCreate(savedInstanceState);

        noDataView.setText(R.string.no_customer_could_scan);
        // Asks the server for the permission status that decides whether the right title item is
        // shown.
        resetToFollowTime();
        // Compares the exact runtime class name, so subclasses of this activity skip the advert
        // banner.
        if (this.getClass().getSimpleName().equals("CustomerCopyToMeActivity")) {
            AdvertBanner.showListAdvert(this,pullListView.getRefreshableView(),adapter,"mylookcustomer");
        }
    }

    @Override
    protected String getSearchType() {
        return CustomerSearchType.CC_TO_ME.toString();
    }

    @Override
    public void finish() {
        super.finish();
        // Shut down only under the same condition that created memberFilterExecutor, which is null otherwise.
        if (isFilterEnabled()) {
            memberFilterExecutor.shutdown();
        }
        // The exit animation is applied only on this path; back-key and title-back finishes go
        // through loadFollowupTimeStatus instead.
        AndroidUtils.applyExitAnimation(this);
    }

    /**
     * Goes to the parent finish directly, so this class's finish override (exit animation) does not
     * run on the back-key and title-back paths. The executor is shut down here as well.
     */
    public void loadFollowupTimeStatus() {
        super.finish();
        if (isFilterEnabled()) {
            memberFilterExecutor.shutdown();
        }
    }

    @Override
    public void onBackPressed() {
        loadFollowupTimeStatus();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With filtering enabled, a reused activity forwards the new intent to the member loader
        // rather than starting again.
        if (isFilterEnabled() && scanner != null) {
            shouldReload = false;
            scanner.handleIntent(intent);
        }
    }

    @Override
    public String getPageName() {
        return this.getString(R.string.umengpage_customer_mine_scan);
    }

    @Override
    protected boolean showFilterEntry() {
        return true;
    }

    /**
     * 重置右上角图标并获取 "可查看更多的客户" 的申请状态
     */
    public void resetToFollowTime() {
        // Users with PRVLG_MNG_CRM skip the request, so the right item stays hidden as
        // initTitleBar left it.
        if (!PrivilegeChecker.hasPrivilege(PrivilegeType.PRVLG_MNG_CRM)) {
            CustomerService.requestPermissionInfo(new RequestSingleCallbackImpl() {

                @Override
                public void onSingleResult(ResultCallback.CallbackResult<?> result) {
                    // On error only a log is written and the right item keeps its current state.
                    if (result.isError) {
                        Log.e("CustomerListActivity", "callback error:" + result.isError);
                    } else {
                        CustomerService.PermissionInfo info = (CustomerService.PermissionInfo) result.data;
                        //1为有权限
                        if (info != null && info.level == 1) {
                            // A permission level of 1 shows the right item unless loaded is set; a
                            // null info or any other level hides it.
                            if (!loaded) {
                                titleBar.showRightItem(0);
                            }
                        } else {
                            titleBar.hideRightItem(0);
                        }
                    }
                }
            }, LegWorkPermission.PermissionType.PERMISSION_CUSTOMER);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void initTitleBar() {
        // The listener is this activity, so the back button and the right text item both reach
        // onClick.
        titleBar = TitleBar.createTitleWithListener(this, R.string.customer, this, ImageButton.class, Integer.valueOf(R.drawable.new_back_btn),
                TitleBar.separatorMarker, TextView.class, R.string.apply_leg_wrk_look_record_title);

        // Hidden until resetToFollowTime learns the user's permission level.
        titleBar.hideRightItem(0);
        titleBar.setCenterTextResource(R.string.customer_could_scan);

        TextView tvTitleCenter = (TextView) findViewById(R.id.view_title_center);
        tvTitleCenter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        TextView tvTitleRight = (TextView) findViewById(R.id.view_title_right);
        tvTitleRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    }

    /**
     * 更新"最后刷新"的时间
     */
    @Override
    public void onDataRefreshed(DataRefresh refresh) {
        // A null refresh record falls back to the current time as the last update.
        if (refresh != null) {
            pullListView.setLastUpdateTime(refresh.updatedTime);
        } else {
            pullListView.setLastUpdateTime(System.currentTimeMillis());
        }
    }

    /**
     * Each result, whether from the local store (LOCALE) or the network, is handled on the UI
     * thread. A startId of 0 marks the first page and any other value a following page.
     */
    @Override
    public void loadCustomers(final long startId, final int count, final long sortTime, final boolean isPullRefresh,
            final boolean showdialog) {
        AppLogger.info("CustomerListActivity", "开始加载 我可以查看的客户 startId:" + startId + "  count:" + count + "  sortTime:" + sortTime + " ispullRefresh:" + isPullRefresh + " showdialog:" + showdialog);
        emptyRefreshView.setVisibility(View.GONE);
        CustomerService.loadViewableCustomers(startId, count, new DataCallback() {
            @Override
            public <T> void onResult(final DataCallback.DataResult<T> result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (startId == 0) {// 首次加载
                            // Any progress dialog is dismissed for every first-page result; an
                            // empty local result may show it again below.
                            ProgressUtils.dismissProgress();

                            if (result.source == DataCallback.ResultSource.LOCALE) {
                                if (result.isError) {
                                    AppLogger.info("CustomerListActivity", "我查看的客户本地查询失败：" + result.message);
                                } else {
                                    // A successful local first page cancels any running
                                    // LocalQueryTask and starts a new one with MESSAGE_SEARCH_GO.
                                    if (localQueryTask != null && !localQueryTask.isCancelled()) {
                                        localQueryTask.cancel(true);
                                        localQueryTask = null;
                                    }
                                    localQueryTask = new LocalQueryTask();
                                    localQueryTask.execute(ActionCodes.MESSAGE_SEARCH_GO);

                                    List<CustomerLineVo> localVos = (List<CustomerLineVo>) result.data;
                                    AppLogger.info("CustomerListActivity", "我查看的客户本地数据：" + localVos + "  开始id:" + startId);
                                    if (CollectionUtils.isNotEmpty(localVos)) {
                                        if (searchHeaderView != null && searchHeaderView.getVisibility() != View.VISIBLE) {
                                            searchHeaderView.setVisibility(View.VISIBLE);
                                        }

                                        // Local rows are passed with false and network rows with
                                        // true as the second argument.
                                        showCustomerList(localVos, false);

                                        noDataView.setVisibility(View.GONE);
                                    } else {
                                        if (searchHeaderView != null && searchHeaderView.getVisibility() != View.GONE) {
                                            searchHeaderView.setVisibility(View.GONE);
                                        }

                                        // An empty local first page hides the search header and,
                                        // when showdialog is set, shows progress again until the
                                        // network result dismisses it.
                                        if (showdialog) {
                                            ProgressUtils.showProgress(CustomerCopyToMeActivity.this, 0);
                                        }
                                    }
                                }
                            } else {
                                pullListView.onPullDownRefreshComplete();

                                if (showdialog) {
                                    ProgressUtils.dismissProgress();
                                }

                                if (result.isError) {
                                    // The refresh hint appears on a network error only when no
                                    // rows are shown at all.
                                    if (!CollectionUtils.isNotEmpty(customerVos)) {
                                        setRefreshHintVisibility(View.VISIBLE);
                                    }

                                    AppLogger.info("CustomerListActivity", "我查看的客户网络请求失败:" + result.message);
                                } else {
                                    List<CustomerLineVo> vos = (List<CustomerLineVo>) result.data;
                                    AppLogger.info("CustomerListActivity", "我查看的客户网络数据返回:" + vos + "  dismiss null dialog.  开始id:" + startId);
                                    // Null network data is treated as an empty list, so the header
                                    // is hidden and an empty list is shown.
                                    if (vos == null) {
                                        vos = new ArrayList<CustomerLineVo>();
                                    }
                                    if (vos.size() > 0 && searchHeaderView != null && searchHeaderView.getVisibility() != View.VISIBLE) {
                                        searchHeaderView.setVisibility(View.VISIBLE);
                                    } else if (vos.size() <= 0 && searchHeaderView != null && searchHeaderView.getVisibility() != View.GONE) {
                                        searchHeaderView.setVisibility(View.GONE);
                                    }

                                    showCustomerList(vos, true);

                                    // Loading more is switched on after each successful network
                                    // first page.
                                    pullListView.setPullLoadEnabled(true);
                                }
                            }
                        } else {
                            List<CustomerLineVo> tempVos = (List<CustomerLineVo>) result.data;
                            if (result.source == DataCallback.ResultSource.LOCALE) {
                                // A local later page replaces lastPageVos with a fresh list; only
                                // a non-empty result fills it and appends to the shown rows.
                                lastPageVos = new ArrayList<CustomerLineVo>();

                                if (CollectionUtils.isNotEmpty(tempVos)) {
                                    lastPageVos.addAll(tempVos);
                                    customerVos.addAll(tempVos);
                                    adapter.notifyDataSetChanged();
                                    pullListView.onPullUpRefreshComplete();
                                }
                                AppLogger.info("CustomerListActivity", "我查看的客户本地数据：" + customerVos + "  开始id:" + startId);
                            } else {
                                // Pull-up completion is signalled for every network later page,
                                // whether it failed or not.
                                pullListView.onPullUpRefreshComplete();
                                if (result.isError) {
                                    AppLogger.info("CustomerListActivity", "我查看的客户网络请求失败:" + result.message);
                                    // Any exception thrown while showing the error message is
                                    // caught and ignored.
                                    try {
                                        new ErrorHandler().showMessage(CustomerCopyToMeActivity.this, result.message);
                                    } catch (Exception e) {

                                    }
                                } else {
                                    // When no local rows came first, lastPageVos is empty and the
                                    // removeAll calls below remove nothing.
                                    if (lastPageVos == null) {
                                        lastPageVos = new ArrayList<CustomerLineVo>();
                                    }
                                    AppLogger.info("CustomerListActivity", "我查看的客户网络数据返回:" + customerVos + "  dismiss null dialog.  开始id:" + startId);

                                    if (CollectionUtils.isNotEmpty(tempVos)) {
                                        // 用网络数据替换上一页的本地数据
                                        customerVos.removeAll(lastPageVos);
                                        // Example: customerVos [A,B,C,D], where C and D are the
                                        // local page, and network rows [D,E]. removeAll leaves
                                        // [A,B], and the loop adds D and E to give [A,B,D,E];
                                        // contains depends on CustomerLineVo equality to skip
                                        // duplicates.
                                        for (CustomerLineVo vo : tempVos) {
                                            if (!customerVos.contains(vo)) {
                                                customerVos.add(vo);
                                            }
                                        }
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        // An empty network page drops the page's local rows and
                                        // turns off pull-to-load, since there is nothing further
                                        // to fetch.
                                        customerVos.removeAll(lastPageVos);
                                        adapter.notifyDataSetChanged();
                                        pullListView.setPullLoadEnabled(false);
                                        Log.e("CustomerListActivity", "tempvos is invalid..");
                                    }
                                    // Cleared so the next page starts without the previous page's
                                    // local rows.
                                    lastPageVos = null;
                                }

                            }
                        }
                    }
                });

            }

        }, isPullRefresh);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Title-back goes through loadFollowupTimeStatus, so it skips this class's finish
            // override.
            case R.id.view_title_left:// 返回
                loadFollowupTimeStatus();
                break;
            case R.id.view_title_right:
                // The right item opens UnPermissionModifyHintActivity with the title, content and
                // button texts for asking to view more customers, and contact_action 4.
                Intent intent = new Intent(this, UnPermissionModifyHintActivity.class);
                intent.putExtra("key_title", CustomerCopyToMeActivity.this.getString(R.string.want_more));
                intent.putExtra("key_content", CustomerCopyToMeActivity.this.getString(R.string.cur_look));
                intent.putExtra("key_btn", CustomerCopyToMeActivity.this.getString(R.string.apply_look_more));
                intent.putExtra("contact_action", 4);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void initHeaderViews() {
        // Set before super.initHeaderViews so the parent builds the headers without the scan
        // header.
        showScanHeader = false;

        super.initHeaderViews();
    }

    @Override
    protected void onFilterBarReady(FilterBar filterBar) {
        super.onFilterBarReady(filterBar);

        // Both filter-bar variants use the four-item margin, padding and text-size dimensions.
        filterBar.setFaceInnerMargin(getResources().getDimensionPixelSize(
                R.dimen.filter_bar_inner_margin_when_has_4_items));
        filterBar.setFaceSidePadding(getResources().getDimensionPixelSize(
                R.dimen.filter_bar_item_side_padding_when_has_4_items));
        filterBar.setFaceTextSize(getResources().getDimensionPixelSize(
                R.dimen.filter_bar_face_text_size_when_4));
    }

    @Override
    protected void onSimpleFilterBarReady(FilterBar filterBar) {
        super.onSimpleFilterBarReady(filterBar);
        filterBar.setFaceInnerMargin(getResources().getDimensionPixelSize(
                R.dimen.filter_bar_inner_margin_when_has_4_items));
        filterBar.setFaceSidePadding(getResources().getDimensionPixelSize(
                R.dimen.filter_bar_item_side_padding_when_has_4_items));
        filterBar.setFaceTextSize(getResources().getDimensionPixelSize(
                R.dimen.filter_bar_face_text_size_when_4));
    }

    @Override
    protected void onSearchHintReady(TextView hint) {
        // getDimensionPixelSize returns pixels, so the unit must be COMPLEX_UNIT_PX; a scaled unit
        // would apply the density a second time.
        hint.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.filter_bar_face_text_size_when_4));
    }

    @Override
    protected FilterBar createSimpleFilterBar() {
        FilterBar filterBar = super.createSimpleFilterBar();
        // Column 3 events come back here and are routed to the member loader by
        // onFilterItemChanged and onSingleSelected.
        filterBar.setItemListener(this, 3);
        return filterBar;
    }

    @Override
    protected FilterBar createFilterBar() {
        // Relies on scanner, which onCreate creates only when isFilterEnabled() is true.
        scanFilterBar = super.createFilterBar();
        scanFilterBar.addFilterItem(scanner, 3);
        scanFilterBar.setItemListener(this, 3);

        // Long member names in column 3 are cut at the end.
        scanFilterBar.setItemEllipsize(TextUtils.TruncateAt.END, 3);
        scanner.setFilterBar(scanFilterBar);
        return scanFilterBar;
    }

    @Override
    public void onFilterItemChanged(FilterBar.FilterItem filterItem, int filterItemIndex) {
        // Column 3 belongs to the member loader; every other column keeps the parent behaviour.
        if (filterItemIndex == 3) {
            if (scanner != null) {
                scanner.onFilterItemChanged(filterItem, filterItemIndex);
            }
        } else {
            super.onFilterItemChanged(filterItem, filterItemIndex);
        }
    }

    @Override
    public void onSingleSelected(int position, int filterItemIndex) {
        // Routes selections the same way as onFilterItemChanged: column 3 goes to the loader, all
        // others go to the parent.
        switch (filterItemIndex) {
            case 3:
                if (scanner != null) {
                    scanner.onSingleSelected(position, filterItemIndex);
                }
                break;
            default:
                super.onSingleSelected(position, filterItemIndex);
                break;
        }
    }

    @Override
    protected ArrayList<Object> buildFilterOptions() {
        // Positions 0–2 are the fixed sorts. Follow-day options start at position 3, so three
        // options take positions 3, 4 and 5, which is the range getSortType maps to
        // LAST_FOLLOW_TIME.
        ArrayList<Object> filters = new ArrayList<Object>();

        filters.add(getString(R.string.newly_update_details));
        filters.add(getString(R.string.newly_create_details));
        filters.add(getString(R.string.closest_to_me_details));
        // Follow-day options are listed only when follow-up is enabled, so the list may end after
        // the three fixed sorts.
        if (isFollowupEnabled()) {
            for (int v : followDayOptions) {
                filters.add(getString(R.string.x_days_not_followed, v));
            }
        }
        return filters;
    }

    @Override
    protected CustomerSortType getSortType(int index) {
        // Any index outside 0 to 5 leaves this null.
        CustomerSortType sortType = null;
        switch (index) {
            case 0:
                sortType = CustomerSortType.MODIFY_TIME;
                break;
            case 1:
                sortType = CustomerSortType.CREATE_TIME;
                break;
            case 2:
                sortType = CustomerSortType.NEAR_BY;
                break;
            case 3:
            case 4:
            case 5:
                sortType = CustomerSortType.LAST_FOLLOW_TIME;
                break;
        }

        return sortType;
    }

    @Override
    protected void updateSortTitle(int position, int filterItemIndex) {
        // Only column 2 holds the sort options; positions 3 to 5 share the "not followed" title,
        // and any other position leaves the title unchanged.
        if (filterItemIndex == 2) {
            switch (position) {
                case 0:
                    scanFilterBar.setItemTitle(R.string.newly_update, filterItemIndex);
                    break;
                case 1:
                    scanFilterBar.setItemTitle(R.string.newly_create, filterItemIndex);
                    break;
                case 2:
                    scanFilterBar.setItemTitle(R.string.closest_to_me, filterItemIndex);
                    break;
                case 3:
                case 4:
                case 5:
                    scanFilterBar.setItemTitle(R.string.not_followed, filterItemIndex);
                    break;
            }
        }
    }

    @Override
    protected boolean showDividerBeforeFilter() {
        return false;
    }

    @Override
    protected boolean hasSearchBar() {
        return false;
    }

    @Override
    protected boolean hasInlineFilterBar() {
        return true;
    }

    @Override
    protected boolean hasFilterBar() {
        return false;
    }

    @Override
    protected void setupFilterItems(FilterBar filterBar) {
        super.setupFilterItems(filterBar);
        // Column 3 starts as "all members", which matches the empty selectedContactIds.
        filterBar.setItemTitle(R.string.all_member, 3);
    }

    @Override
    protected String getNewlyFollowLabel() {
        return getString(R.string.newly_update);
    }

    @Override
    protected void loadPage(long startId, int nextPageFlag, boolean maxOrMin) {
        // Sets the parent's dataLoaded flag before the request goes out.
        dataLoaded = true;
        // maxOrMin picks loadMoreCallback when true and refreshCallback otherwise;
        // selectedContactIds limits the query to the chosen member, or to none when empty.
        CustomerService.fetchCustomers(startId, currentPosition, nextPageFlag, selectedLabels, sortType, selectedContactIds,
                sortTime, maxOrMin ? loadMoreCallback : refreshCallback);
    }

    @Override
    public void onContactChosen(boolean chosen, Contact contact) {
        // A call with chosen false does nothing; a contact narrows the list to that member's
        // server id, and null goes back to all members. Both cases retitle column 3 and reload.
        if (chosen) {
            if (contact != null) {
                selectedContactIds.clear();
                selectedContactIds.add(contact.serverId);
                scanFilterBar.setItemTitle(contact.name, 3);
                resetFilterAndReload();
            } else {
                if (selectedContactIds.size() > 0) {
                    selectedContactIds.clear();
                }
                scanFilterBar.setItemTitle(R.string.all_member, 3);
                resetFilterAndReload();
            }
        }
    }

    @Override
    protected void openMapView() {
        CustomerNavigator.openMapModel(this, 1, true);
    }
}
