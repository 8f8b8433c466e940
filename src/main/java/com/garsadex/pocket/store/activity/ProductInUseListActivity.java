/*
 * Lists the store products the company has bought, one row per ServerItemInfo, and opens a
 * product's detail page when a row is tapped. Loading happens in a fixed order: setupAdapter
 * starts a background privilege check (event 10300), and its result sets the title and only then
 * requests the first page. Pages come from StoreService with lastItemId as the cursor. Three
 * callbacks hand the results back on the UI thread to replace, refresh or extend the list. Each
 * row's lower form items are filled by a controller chosen per ProductType; controllers are
 * created on first use and cached in controllers, which also pass on activity results and new
 * intents.
 */
package com.garsadex.pocket.store.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.pojo.StoreAttachment;
import com.garsadex.pocket.acl.service.PrivilegeChecker;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.service.DomainService;
import com.garsadex.pocket.store.activity.controller.productused.ProductInUseController;
import com.garsadex.pocket.store.activity.controller.productused.DefaultProductController;
import com.garsadex.pocket.store.activity.controller.productused.extra.CustomerDailyReportController;
import com.garsadex.pocket.store.activity.controller.productused.extra.CustomerFollowupTimeController;
import com.garsadex.pocket.store.activity.controller.productused.extra.NearbyCustomerController;
import com.garsadex.pocket.store.activity.controller.productused.extra.StoreLegworkMapController;
import com.garsadex.pocket.store.activity.controller.productused.extra.WorkReportRemindController;
import com.garsadex.pocket.store.activity.controller.productused.base.ProductUsedBaseController;
import com.garsadex.pocket.store.activity.controller.productused.enterprise.AttendanceBindController;
import com.garsadex.pocket.store.activity.controller.productused.enterprise.BasicItemController;
import com.garsadex.pocket.store.activity.controller.productused.enterprise.BirthdayBlessItemController;
import com.garsadex.pocket.store.activity.controller.productused.enterprise.DefaultItemController;
import com.garsadex.pocket.store.activity.controller.productused.enterprise.EmptyProductUsedController;
import com.garsadex.pocket.store.activity.controller.productused.enterprise.ExpensesExportItemController;
import com.garsadex.pocket.store.activity.controller.productused.enterprise.MassTextController;
import com.garsadex.pocket.store.activity.controller.productused.enterprise.MissionExportItemController;
import com.garsadex.pocket.store.activity.controller.productused.enterprise.NotifyRemindController;
import com.garsadex.pocket.store.activity.controller.productused.enterprise.PlainItemController;
import com.garsadex.pocket.store.activity.controller.productused.enterprise.ReadOnlyItemController;
import com.garsadex.pocket.store.activity.controller.productused.enterprise.SignApprovalController;
import com.garsadex.pocket.store.activity.controller.productused.enterprise.StartupPageController;
import com.garsadex.pocket.store.activity.controller.productused.enterprise.WebAppController;
import com.garsadex.pocket.store.activity.controller.productused.enterprise.WorkReportBindController;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.entity.ProductListResult;
import com.garsadex.pocket.store.entity.ProductType;
import com.garsadex.pocket.store.entity.ServerItemInfo;
import com.garsadex.pocket.store.util.PriceFormatter;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.uin.common.BaseListActivity;
import com.garsadex.pocket.uin.widget.FormItem;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.filter.ItemFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 已购商品 页面
 * <p/>
 * 1.展示 已购买的 商品列表
 * 2.处理 每一项商品的点击 事件， 点击之后跳转到 商品详情页面
 */
public class ProductInUseListActivity extends BaseListActivity<ServerItemInfo> implements ProductInUseController {

    /**
     * Paging cursor: the itemId of the last non-null item from the most recent successful load. An
     * empty string asks the server for the list from its start.
     */
    private String lastItemId = "";

    /**
     * Null until known. It is set from the launching intent when that intent carries the extra,
     * then overwritten by the background check if that check returns a Boolean. While it is null
     * the title stays empty.
     */
    private Boolean hasPrivilege;
    /**
     * Resolved from resources on the first row that has an icon, then reused for every later row,
     * together with iconSize.
     */
    private Integer headColor;
    private Integer iconSize;

    /**
     * Holds one controller per product type, created on first use in bindControllerRow. Only types
     * already bound have an entry, so only those controllers receive onActivityResult and
     * onNewIntent.
     */
    private Map<ProductType, ProductUsedBaseController> controllers = new HashMap<>();

    @Override
    protected String getEmptyText() {
        return getString(R.string.no_product_in_use);
    }

    @Override
    protected Intent parseIntent(Intent intent) {
        super.parseIntent(intent);
        if (intent.hasExtra("extra_has_privilege")) {
            hasPrivilege = intent.getBooleanExtra("extra_has_privilege", false);
        }
        return intent;
    }

    /**
     * Scans from the end for the last non-null item and returns its itemId; for example, items [A,
     * B, null] give B's id. When the list is empty or every entry is null, it logs the data and
     * returns "", so the next page request starts from the beginning.
     */
    private String findLastId(List<ServerItemInfo> data) {
        int i;
        for (i = data.size() - 1; i >= 0; i--) {
            ServerItemInfo item = data.get(i);
            if (item != null) {
                return item.itemId;
            }
        }
        if (i < 0) {
            AppLogger.log("ProductInUseListActivity", "Data error  data =  " + data);
        }
        return "";
    }


    @Override
    protected void setupAdapter() {
        super.setupAdapter();
        hideSelector();
        // Starts the privilege check. The first page is requested only from its result in
        // onTaskResult, so the title is set before any rows load.
        executeTask(10300, 1);
    }

    @Override
    protected Object runBackgroundTask(int eventId, int eventType, Object... args) {
        Object result = null;
        switch (eventId) {
            case 10300: {
                switch (eventType) {
                    case 1: {
                        // Runs off the UI thread; the Boolean returned here arrives as the result
                        // in onTaskResult.
                        result = PrivilegeChecker.hasPrivilege(PrivilegeType.PRVLG_MNG_STORE);
                        break;
                    }
                }
                break;
            }
            default: {
                result = super.runBackgroundTask(eventId, eventType, args);
                break;
            }
        }
        return result;
    }

    @Override
    protected void onTaskResult(int eventId, int eventType, Object result) {
        switch (eventId) {
            case 10300: {
                switch (eventType) {
                    case 1: {
                        // A non-Boolean result keeps whatever hasPrivilege the intent supplied,
                        // which may be null.
                        if (result instanceof Boolean) {
                            hasPrivilege = (Boolean) result;
                        }

                        if (hasPrivilege != null) {
                            if (hasPrivilege) {
                                // Users with the privilege see the plain title; others see a title
                                // naming the company taken from ServerClock.
                                loadingDialog.setCenterTextResource(R.string.product_in_use_title);
                            } else {
                                loadingDialog.setCenterLabel(getString(R.string.company_product_in_use_title_of, com.garsadex.pocket.ServerClock.getCompanyName()));
                            }
                        }
                        // Runs for event type 1 whatever the privilege outcome, so the list still
                        // loads when the check gave no Boolean.
                        requestFirstPage();
                    }
                    break;
                }
            }
            default:
                break;
        }
        // Called for every event, including 10300, so the base class also receives this result.
        super.onTaskResult(eventId, eventType, result);
    }

    @Override
    protected boolean usesFloatingHeader() {
        return false;
    }

    @Override
    protected boolean isPullRefreshEnabled() {
        return true;
    }

    @Override
    protected boolean useListTextColor() {
        return false;
    }

    private void requestFirstPage() {
        if (isEmptyViewVisible()) {
            setEmptyViewVisible(false);
        }
        showLoading();
        // The first page always asks for 15 items from the start of the list.
        StoreService.getProductsInUse("", 15, firstPageCallback);
    }

    private void requestRefresh() {
        // A refresh reloads from the start and asks for at least as many items as are currently
        // showing, so pages already loaded stay in the list.
        StoreService.getProductsInUse("", getPageSize(), refreshCallback);
    }

    private void requestNextPage() {
        StoreService.getProductsInUse(lastItemId, 15, nextPageCallback);
    }

    /**
     * Returns the current item count, but never less than 15; for example, 40 rows give 40 and 8
     * rows give 15.
     */
    private int getPageSize() {
        int length = getItemCount();
        return length <= 15 ? 15 : length;
    }

    @Override
    protected void onPullRefresh() {
        requestRefresh();
    }

    @Override
    protected void onPullLoadMore() {
        requestNextPage();
    }


    @Override
    protected void onRetry() {
        super.onRetry();
        setRetryViewVisible(false);
        // Retry uses the first-page path, which shows the loading state and replaces the list.
        requestFirstPage();
    }

    @Override
    protected Object[] getLoadingArgs() {
        return new Object[]{ImageButton.class, R.drawable.new_back_btn};
    }

    @Override
    protected String getTitleText() {
        // Uses the same choice as onTaskResult; while hasPrivilege is null the title is empty.
        return hasPrivilege != null ? (hasPrivilege ? getString(R.string.product_in_use_title) : getString(R.string.company_product_in_use_title_of, com.garsadex.pocket.ServerClock.getCompanyName())) : "";
    }

    @Override
    protected int getItemViewTypeCount() {
        // Must match the two row layouts handled in getItemView: type 0 has one bottom item and
        // type 1 has two.
        return 2;
    }

    @Override
    protected int getItemViewTypeAt(int position) {
        ServerItemInfo data = getItemAt(position);
        Product product = data.product;
        // Rows without a product use type 0, the single-item layout.
        return product != null ? ProductUsedBaseController.getViewType(product.getType()) : 0;
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
        int itemViewType = getItemViewTypeAt(position);
        ViewHolder holder;

        // New views are inflated by view type. Recycled views reuse the ViewHolder stored in their
        // tag.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (itemViewType) {
                case 0:
                    convertView = inflater.inflate(R.layout.item_product_in_use_one_bottom, null);
                    break;
                case 1:
                    convertView = inflater.inflate(R.layout.item_product_in_use_two_bottom, null);
                    break;
            }

            holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.type = (TextView) convertView.findViewById(R.id.tv_type);
            holder.desc = (TextView) convertView.findViewById(R.id.tv_desc);
            holder.firstItem = (FormItem) convertView.findViewById(R.id.fi_first);

            switch (itemViewType) {
                case 0:
                    break;

                case 1: {
                    // Only the two-item layout has these views. In type 0 holders they stay null,
                    // which is why later code checks them before use.
                    holder.secondItem = (FormItem) convertView.findViewById(R.id.fi_second);
                    holder.bottomDivider = convertView.findViewById(R.id.v_bottom_divider);
                    break;
                }

                default:
                    break;
            }
            onRowLayoutChosen(holder, itemViewType);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Updated on every bind because recycled holders move between positions.
        holder.position = position;

        ServerItemInfo data = getItemAt(position);
        Product product = data.product;
        if (product != null) {
            StoreAttachment icon = product.getIcon();
            if (icon != null) {
                if (headColor == null) {
                    headColor = getResources().getColor(R.color.store_default_head_color);
                }

                if (iconSize == null) {
                    iconSize = getResources().getDimensionPixelSize(R.dimen.store_list_icon_width);
                }
                // Loads the icon with iconSize as both width and height, passing headColor in as
                // well.
                loadImage(StoreAttachment.getImageSource(icon), holder.icon, true, headColor, iconSize, iconSize);
            }

            holder.name.setText(product.name);
            holder.type.setText(PriceFormatter.getTypeName(this, product.type));

            holder.desc.setText(product.descS);
        } else {
            holder.name.setText("");
            holder.type.setText("");
            holder.desc.setText("");
        }
        // Reset on every bind before the controller runs, since holders are reused across rows.
        if (holder.bottomDivider != null) {
            holder.bottomDivider.setVisibility(View.GONE);
        }
        // Both form items are tagged with their holder and reset to visible and enabled on every
        // bind, so each row starts from the same state whatever the previous use of this view left
        // behind.
        if (holder.firstItem != null) {
            holder.firstItem.setTag(holder);
            holder.firstItem.setVisibility(View.VISIBLE);
            holder.firstItem.setEnabled(true);

        }
        if (holder.secondItem != null) {
            holder.secondItem.setTag(holder);
            holder.secondItem.setVisibility(View.VISIBLE);
            holder.secondItem.setEnabled(true);
        }
        // Runs last, so values set by the controller override the defaults set above.
        bindControllerRow(holder, data);
        return convertView;
    }

    /**
     * Clears the form values, then lets the controller cached for the product's type fill the row.
     * Rows with no product or no type get blank names and values instead.
     */
    private void bindControllerRow(ViewHolder holder, ServerItemInfo data) {
        final Product pro = data.product;
        holder.firstItem.setValue("");
        if (holder.secondItem != null) {
            holder.secondItem.setValue("");
        }
        if (pro != null) {//设置数据
            ProductType type = pro.getType();
            if (type != null) {
                ProductUsedBaseController controller = getController(type);
                // Creates the controller on first use and caches it, so each type is built once
                // and shared by all its rows.
                if (controller == null) {//如果不存在就创建
                    controller = createController(type);
                    putController(type, controller);
                }
                if (controller != null) {
                    controller.bind(holder, data);
                }
                // Returns here so the blanking below applies only to rows without a product or
                // type.
                return;
            }
        }
        holder.firstItem.setName("");
        holder.firstItem.setValue("");

        if (holder.secondItem != null) {

            holder.secondItem.setName("");
            holder.secondItem.setValue("");
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int headerViewsCount = getHeaderViewCount();
        // List positions include header rows, so the header count is subtracted; for example, with
        // one header, position 3 opens item 2. Positions past the last item are only logged.
        if (position - headerViewsCount < getItemCount()) {
            ServerItemInfo info = getItemAt(position - headerViewsCount);
            Product product = info.product;
            IntentLauncher.StoreNavigator.openProductDetail(this, product, null);
        } else {
            AppLogger.log("ProductInUseListActivity", "position = " + position + ",  headerViewsCount = " + headerViewsCount + ",  getCount() = " + getItemCount());
        }
    }

    // 行布局确定后的扩展点，目前无需额外处理
    private void onRowLayoutChosen(ViewHolder holder, int viewType) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every cached controller receives the same request code, result code and data.
        Collection<ProductUsedBaseController> allController = controllers.values();
        for (ProductUsedBaseController controller : allController) {
            if (controller != null) {
                controller.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Collection<ProductUsedBaseController> allController = controllers.values();
        for (ProductUsedBaseController controller : allController) {
            if (controller != null) {
                controller.handleIntent(intent);
            }
        }
    }


    /**
     * Returns the first item whose product has the given type; enum constants are compared by
     * identity. Items without a product never match.
     */
    public ServerItemInfo findItemByFunctionType(final ProductType functionType) {
        return findItem(new ItemFilter<ServerItemInfo>() {
            @Override
            public boolean accept(ServerItemInfo item) {
                return item.product != null && item.product.getType() == functionType;
            }
        });
    }

    @Override
    public boolean hasManagePrivilege() {
        // A null value, meaning the privilege is not yet known, counts as no privilege.
        return hasPrivilege != null && hasPrivilege;
    }

    protected ProductUsedBaseController getController(ProductType productType) {
        return controllers.get(productType);
    }

    protected void putController(ProductType productType, ProductUsedBaseController controller) {
        controllers.put(productType, controller);
    }

    protected ProductUsedBaseController createController(ProductType productType) {
        ProductUsedBaseController controller;
        // Returns null for a null type, so callers must check the result, as bindControllerRow
        // does.
        if (productType == null) {
            logMessage("getController:  functionType == null");
            return null;
        }
        // Several types share one controller class; for example, the five types listed first all
        // use PlainItemController. Any type not named here falls back to DefaultProductController.
        switch (productType) {
            case FILE_SIZE_UNlIMIT:
            case IM_RECORD_ROAM:
            case LEG_WORK_EXPORT:
            case PHOTO_TIME_MARK:
            case VIP_SERVICE:
                controller = new PlainItemController(this, this);
                break;
            case STARTUP_SREEN:
                controller = new StartupPageController(this, this);
                break;

            case MASS_TEXT:
                controller = new MassTextController(this, this);
                break;

            case EXPENSES_EXPORT:
                controller = new ExpensesExportItemController(this, this);
                break;
            case MISSION_EXPORT:
                controller = new MissionExportItemController(this, this);
                break;

            case STORE_LEGWORK_MAP:
                controller = new StoreLegworkMapController(this, this);
                break;

            case WORK_REPORT_AGGREGATION:
                controller = new WorkReportBindController(this, this);
                break;
            case WORK_REPORT_REMIND:
                controller = new WorkReportRemindController(this, this);
                break;
            case CUSTOMER_PHOTO_AND_ATTACHMENT:
                controller = new BasicItemController(this, this);
                break;

            case CUSTOMER_DAILY_REPORT:
                controller = new CustomerDailyReportController(this, this);
                break;
            case NEARBY_CUSTOMER:
                controller = new NearbyCustomerController(this, this);
                break;
            case CUSTOMER_FOLLOWUP_TIME:
                controller = new CustomerFollowupTimeController(this, this);
                break;
            case GLOBALSEARCH:
                controller = new ReadOnlyItemController(this, this);
                break;

            case WORKFLOW_SIGN_APPROVE:
                controller = new SignApprovalController(this, this);
                break;
            case HAPPY_BIRTHDAY:
                controller = new BirthdayBlessItemController(this, this);
                break;
            case WRKATT_BIND_PHONE:
                controller = new AttendanceBindController(this, this);
                break;
            case WEB_APP:
                controller = new WebAppController(this, this);
                break;
            case NOTIFY_REMIND:
                controller = new NotifyRemindController(this, this);
                break;
            case WORK_REPORT_EXPORT:
                controller = new EmptyProductUsedController(this, this);
                break;
            case STORE_CUSTOMER_MAP:
                controller = new DefaultItemController(this, this);
                break;
            default:
                controller = new DefaultProductController(this, this);
                break;
        }
        return controller;
    }

    /**
     * Holds one row's views. secondItem and bottomDivider are set only for view type 1 and stay
     * null in single-item rows.
     */
    public static class ViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView type;
        public TextView desc;
        public View bottomDivider;
        public int position;
        public FormItem firstItem;
        public FormItem secondItem;

    }

    /**
     * Handles the first page. On success it sets lastItemId and replaces the list, or shows the
     * empty view when there are no items; on failure it shows the retry view.
     */
    private StoreCallback<ProductListResult> firstPageCallback = new StoreCallback<ProductListResult>() {
        @Override
        public void onSuccess(final ProductListResult result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Callbacks can arrive after the screen is closing or destroyed, and in that
                    // case no views are updated.
                    if (isActivityDestroyed() || isFinishing()) {
                        return;
                    }
                    dismissLoadingDialog();
                    if (result != null && CollectionUtils.isNotEmpty(result.items)) {
                        List<ServerItemInfo> productList = new ArrayList<>();
                        if (result.items != null) {
                            lastItemId = findLastId(result.items);
                            productList.addAll(result.items);
                        }
                        ProductInUseListActivity.this.setItems(productList);
                    } else {
                        setEmptyViewVisible(true);
                    }
                }
            });
        }

        @Override
        public void onError(int error, String desc) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isActivityDestroyed() || isFinishing()) {
                        return;
                    }
                    dismissLoadingDialog();
                    setRetryViewVisible(true);
                }
            });
        }
    };

    /**
     * Handles pull-to-refresh. The list is cleared before the result is checked, so an empty reply
     * leaves an empty list with the empty view. Errors keep the old items and show the server's
     * message, or a generic error when there is none.
     */
    private StoreCallback<ProductListResult> refreshCallback = new StoreCallback<ProductListResult>() {
        @Override
        public void onSuccess(final ProductListResult result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isActivityDestroyed() || isFinishing()) {
                        return;
                    }
                    onRefreshComplete();
                    ProductInUseListActivity.this.clearItems();
                    if (result != null && CollectionUtils.isNotEmpty(result.items)) {
                        List<ServerItemInfo> productList = new ArrayList<>();
                        if (result.items != null) {
                            lastItemId = findLastId(result.items);
                            productList.addAll(result.items);
                        }
                        ProductInUseListActivity.this.setItems(productList);
                    } else {
                        setEmptyViewVisible(true);
                    }
                }
            });
        }

        @Override
        public void onError(final int error, final String desc) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isActivityDestroyed() || isFinishing()) {
                        return;
                    }
                    onRefreshComplete();
                    if (!TextUtils.isEmpty(desc)) {
                        showToast(desc);
                    } else {
                        new ErrorHandler().showError(ProductInUseListActivity.this, error);
                    }
                }
            });
        }
    };

    /**
     * Handles loading more. New items are appended after the current ones and lastItemId moves to
     * the new last item; an empty reply turns pull-loading off so no further page requests are
     * made.
     */
    private StoreCallback<ProductListResult> nextPageCallback = new StoreCallback<ProductListResult>() {
        @Override
        public void onSuccess(final ProductListResult result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isActivityDestroyed() || isFinishing()) {
                        return;
                    }
                    onLoadMoreComplete();
                    List<ServerItemInfo> productList = new ArrayList<>();
                    if (result != null && result.items != null && result.items.size() > 0) {
                        lastItemId = findLastId(result.items);
                        productList.addAll(result.items);
                    } else {
                        setPullLoadEnabled(false);//没有新的数据了，设置不能再继续拉了
                    }
                    // Called even when nothing came back; appending the empty list leaves the
                    // existing rows as they are.
                    ProductInUseListActivity.this.appendItems(productList);
                }
            });
        }

        @Override
        public void onError(final int error, final String desc) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isActivityDestroyed() || isFinishing()) {
                        return;
                    }
                    onLoadMoreComplete();
                    if (!TextUtils.isEmpty(desc)) {
                        showToast(desc);
                    } else {
                        new ErrorHandler().showError(ProductInUseListActivity.this, error);
                    }
                }
            });
        }
    };
}
