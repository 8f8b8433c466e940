/*
 * Account screen with three rows: current service, purchase history and bill settings. Each
 * onStart runs a background task that asks StoreAccountService whether a new order exists. The
 * result shows or hides the "new" flag on the history row. Opening the history also queues a task
 * that clears the stored new-order flag. Subclasses supply isServiceInUse and may add setup
 * through onExtraSetup.
 */
package com.garsadex.pocket.store.activity;

import android.view.View;
import android.widget.ImageButton;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.store.entity.DomainInfo;
import com.garsadex.pocket.store.service.StoreAccountService;
import com.garsadex.pocket.uin.common.BaseScrollActivity;
import com.garsadex.pocket.uin.widget.FormItem;

public abstract class BaseAccountActivity extends BaseScrollActivity {

    protected FormItem serviceInUseItem; //  当前服务
    protected FormItem historyItem; //  购买历史
    protected FormItem billSettingItem; //  账单设置

    @Override
    protected int getContentLayoutId() {
        return R.layout.view_enterprise_account;
    }

    @Override
    protected Object[] getLoadingArgs() {
        return new Object[]{ImageButton.class, R.drawable.new_back_btn};
    }

    @Override
    protected void findViews() {
        super.findViews();
        // These fields are used without null checks in initListeners and onTaskResult, so the
        // layout must contain all three ids.
        serviceInUseItem = (FormItem) findViewById(R.id.fi_service_in_use);
        historyItem = (FormItem) findViewById(R.id.fi_history_of_buy);
        billSettingItem = (FormItem) findViewById(R.id.fi_bill_setting);
    }

    @Override
    protected void initListeners() {
        // Dereferences the three items, so it depends on findViews having already run.
        super.initListeners();
        serviceInUseItem.setOnClickListener(this);
        historyItem.setOnClickListener(this);
        billSettingItem.setOnClickListener(this);
        // Called after the three click listeners are attached. The base version does nothing.
        onExtraSetup();
    }

    protected void onExtraSetup() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so the flag is queried again when the user comes back from
        // another screen such as the order list.
        executeTask(TASK_CHECK_ORDER_STATE, 0, new Object[0]);// 查询有无订单
    }

    /**
     * Used as the `what` value that ties runBackgroundTask to onTaskResult.
     */
    private static final int TASK_CHECK_ORDER_STATE = 1; //  获取企业是否有订单
    private static final int TASK_UPDATE_ORDER_STATE_READ = 2;  // 更新订单阅读状态

    @Override
    protected Object runBackgroundTask(int what, int arg, Object... params) {
        // Stays null for the mark-as-read task, which onTaskResult does not handle.
        Object ret = null;
        switch (what) {
            case TASK_CHECK_ORDER_STATE:
                ret = StoreAccountService.hasNewOrder();
                break;
            case TASK_UPDATE_ORDER_STATE_READ:
                StoreAccountService.setNewOrderFlag(false);
                break;
        }
        return ret;
    }

    @Override
    protected void onTaskResult(int what, int arg, Object obj) {
        switch (what) {
            case TASK_CHECK_ORDER_STATE: {
                // Only a Boolean result changes the flag; any other value, including null, leaves
                // it unchanged.
                if (obj instanceof Boolean) {
                    if ((Boolean) obj) {
                        // 显示新标志
                        historyItem.showNewFlag(true);
                    } else {
                        // 隐藏
                        historyItem.showNewFlag(false);
                    }
                }
            }
            break;
        }
    }

    protected abstract boolean isServiceInUse();

    // 当前服务
    private void onServiceInUseClicked() {
        IntentLauncher.StoreNavigator.openProductsInUseWithPrivilege(this, Boolean.valueOf(isServiceInUse()));
    }

    // 购买历史
    private void onHistoryClicked() {
        IntentLauncher.StoreNavigator.openOrderList(this);
        // Opens the list first and then clears the stored flag in the background; the history
        // row's flag is not updated until the next onStart query.
        executeTask(TASK_UPDATE_ORDER_STATE_READ, 0, new Object[0]);
    }

    // 账单设置
    private void onBillSettingClicked() {
        DomainInfo domainInfo = StoreAccountService.getDomainInfo();
        // The stored invoice detail is passed only when there is no valid domain info; otherwise
        // null is passed in its place. The screen is opened with false and request code 10300.
        IntentLauncher.StoreNavigator.openInvoiceSetting(this, domainInfo == null || !domainInfo.isValid() ? StoreAccountService.getInvoiceDetail() : null, domainInfo, false, 10300);
    }

    @Override
    protected boolean isPullRefreshEnabled() {
        // Pull-to-refresh is off, so the new-order state is refreshed only through onStart.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fi_service_in_use:
                onServiceInUseClicked();
                break;
            case R.id.fi_history_of_buy:
                onHistoryClicked();
                break;
            case R.id.fi_bill_setting:
                onBillSettingClicked();
                break;
            default:
                // Ids other than the three rows are left to the base class.
                super.onClick(v);
                break;
        }
    }

    @Override
    protected String getLogTag() {
        return "BaseAccountActivity";
    }
}
