/*
 * Shows the detail page of an SMS group-send store product and, for a bought service, the staff
 * allowed to send and the SMS left. It fills the header built in createHeaderView with product
 * data and then, through bindServiceInfo, picks a manager or a read-only view of the service
 * block. Two async queries feed the block: CustomerService2.getRemainingSmsCount for the remaining
 * SMS label, and AclChecker.queryAcl for the staff count. Each callback drops its result if the
 * activity is finishing, destroyed or the call failed, and moves UI work onto the main thread.
 * Coming back from the privilege screen with RESULT_OK reloads the staff count.
 */
package com.garsadex.pocket.store.activity;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.acl.net.AclItem;
import com.garsadex.pocket.acl.net.AclResponse;
import com.garsadex.pocket.acl.service.AclChecker;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.service.CustomerService2;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.store.activity.setting.SmsGSendPrivilegeActivity;
import com.garsadex.pocket.store.adapter.StoreDetailAdapter;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.entity.ServerItemInfo;
import com.garsadex.pocket.store.util.PriceFormatter;
import com.garsadex.pocket.store.widget.StoreDetailTextView;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.workflow.widget.TextFieldView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 短信群发的详情页
 */
public class SmsGroupSendsDetailActivity extends BaseStoreDetailActivity {

    /**
     * Holds the bought-service block; it is shown only when the service quantity is above zero and
     * the page was not opened from IM.
     */
    private View serviceInfoView;
    private View storePeriodLine;

    private TextFieldView canSendStaffView;

    private TextFieldView reminderSmsView;

    @Override
    public void onClick(View v) {
        // The base class handles every click first; the two service rows below react only for
        // managers, so other users return here.
        super.onClick(v);

        if (!isManager) {
            return;
        }
        switch (v.getId()) {
            case R.id.tfv_number_of_reminder_sms: {
                IntentLauncher.startSmsGroupSendsRecord(this);
            }
                break;
            case R.id.tfv_can_send_sms_staff: {
                Intent intent = new Intent();
                intent.setClass(SmsGroupSendsDetailActivity.this, SmsGSendPrivilegeActivity.class);
                // Request code 1 is sent, but onActivityResult does not check it; any RESULT_OK
                // reloads the staff count.
                this.startActivityForResult(intent, 1);
            }
                break;
        }
    }

    /**
     * 获取标题的id
     * 
     * @return
     */
    @Override
    public int getTitleResId() {
        return R.string.enterprise_service_detail;
    }

    /**
     * 创建头布局
     * 
     * @return
     */
    @Override
    public View createHeaderView() {
        // createHeaderView assigns every view field used by the bind and refresh methods, so it
        // must have run before they are called.
        View view = LayoutInflater.from(this).inflate(R.layout.store_sms_group_sends_detail_activity, null);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_main);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        detailView = (StoreDetailTextView) view.findViewById(R.id.detail);
        detailView.setVisibility(View.GONE);
        canSendStaffView = (TextFieldView) view.findViewById(R.id.tfv_can_send_sms_staff);
        // Shows a staff count of 0 until reloadProductDetailsDelayed delivers the real number.
        canSendStaffView.setTextItemValue(getString(R.string.store_sms_count_of__staff_can_send, 0));
        // Integer.MAX_VALUE lifts the label's width cap so long text is not cut by a max width.
        canSendStaffView.getItemLabelTextView().setMaxWidth(Integer.MAX_VALUE);
        canSendStaffView.setOnClickListener(this);

        reminderSmsView = (TextFieldView) view.findViewById(R.id.tfv_number_of_reminder_sms);
        TextView tvName = reminderSmsView.getItemLabelTextView();
        tvName.setTextColor(getResources().getColor(R.color.reminder_sms_color));
        tvName.setMaxWidth(Integer.MAX_VALUE);
        // The remaining SMS count goes into the label, not the value; 0 stays until
        // refreshDetailsOnUi answers.
        reminderSmsView.setTextItemLabel(getString(R.string.store_sms_remainder_sms_to_send, 0));
        reminderSmsView.setOnClickListener(this);

        storePeriodLine = view.findViewById(R.id.store_period_line);

        serviceInfoView = view.findViewById(R.id.service_info);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        return view;
    }

    /**
     * 重置展示的数据
     */
    @Override
    protected void resetDetailViews() {
        super.resetDetailViews();
        // bindServiceInfo shows this block again only if the new service info qualifies.
        serviceInfoView.setVisibility(View.GONE);
    }

    /**
     * 初始化adapter
     */
    @Override
    public void setupSubclassUi() {
        // The adapter must exist before bindProduct, which calls setPictures on it.
        adapter = new StoreDetailAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * 购买商品页面
     * 
     * @param product
     *            商品对象
     */
    @Override
    public void bindProduct(final Product product, boolean forceBuy) {
        if (product != null) {
            this.product = product;

            detailView.setStoreIcon(product.getIcon());

            detailView.setVisibility(View.VISIBLE);
            detailView.setStoreTxt(product.name);
            detailView.setStoreDetail(product.descD);

            // A unit count of 1 leaves the multiplier empty; a count of 100 passes "100" as the
            // second format argument, next to the formatted price.
            String times = "";
            if (product.getUnitCount() != 1) {
                times = product.getUnitCount() + "";
            }
            detailView.setStorePriceValue(getString(R.string.price_unit_num, PriceFormatter.formatPrice(product.price), times));

            // 设置图片url
            adapter.setPictures(getPictureAttachments(product));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
            // The height is read after setPictures, so isHorizontal reflects the new pictures and
            // picks the horizontal or vertical image dimension.
            if (adapter.isHorizontal()) {
                // 横向
                params.height = getResources().getDimensionPixelSize(R.dimen.store_image_horizontal);
            } else {
                // 竖直
                params.height = getResources().getDimensionPixelSize(R.dimen.store_image_vertical);
            }
            recyclerView.setLayoutParams(params);
        }
    }

    /**
     * 买了商城的服务 的信息
     * 
     * @param info
     */
    @Override
    public void bindServiceInfo(ServerItemInfo info) {
        // A null info or a quantity of 0 or less hides the whole service block.
        if (info != null && info.quantity > 0) {
            serviceInfoView.setVisibility(View.VISIBLE);
            // Non-managers keep only the remaining SMS label: the staff row and divider are
            // hidden, the value text is made invisible, and the click listener and arrow are
            // removed.
            if (!isManager) {
                AppLogger.log("BaseStoreDetailActivity", "无操作权限");
                // 没有权限的话界面就隐藏吧
                canSendStaffView.setVisibility(View.GONE); // 可发送的员工
                storePeriodLine.setVisibility(View.GONE);
                // 剩余的短信不能点击
                reminderSmsView.getTextItemTextView().setVisibility(View.INVISIBLE);
                reminderSmsView.setOnClickListener(null);
                reminderSmsView.setArrowVisible(false, 0);

                // Non-managers still fetch the remaining count, but not the staff count.
                refreshDetailsOnUi();
            } else {
                canSendStaffView.setVisibility(View.VISIBLE);
                storePeriodLine.setVisibility(View.VISIBLE);
                reminderSmsView.getTextItemTextView().setVisibility(View.VISIBLE);
                reminderSmsView.setOnClickListener(this);
                reminderSmsView.setArrowVisible(true, R.drawable.contents_arrow);

                // Managers get both counts, and the listener and arrow removed in the other branch
                // are restored.
                reloadProductDetailsDelayed();
                refreshDetailsOnUi();
            }
        } else {
            AppLogger.log("BaseStoreDetailActivity", "data is null");
            serviceInfoView.setVisibility(View.GONE);
        }
        // Opening from IM hides the block whatever the branches above decided.
        if (fromIm) {
            serviceInfoView.setVisibility(View.GONE);
        }
    }

    /**
     * 刷新剩余的短信数
     */
    public void refreshDetailsOnUi() {
        // 获取剩余的短信数
        CustomerService2.getRemainingSmsCount(new ResultCallback() {

            @Override
            public <T> void onResult(final CallbackResult<T> result) {
                // The callback may arrive after the page closed; on error the label keeps whatever
                // it showed before.
                if (isFinishing() || isActivityDestroyed() || result.isError) {
                    return;
                }
                // post runs the update on the UI thread through the view's queue.
                reminderSmsView.post(new Runnable() {

                    @Override
                    public void run() {
                        // A null count shows 0; otherwise the data is cast to Long, so the service
                        // must return a Long here.
                        if (result.data == null) {
                            reminderSmsView.setTextItemLabel(getString(R.string.store_sms_remainder_sms_to_send, 0));
                        } else {
                            Long cnt = (Long) result.data;
                            String text = getString(R.string.store_sms_remainder_sms_to_send, cnt);
                            reminderSmsView.setTextItemLabel(text);
                        }
                    }
                });

            }
        }, true);

    }

    /**
     * 获取可发送短信的员工数
     */
    public void reloadProductDetailsDelayed() {
        AclChecker checker = new AclChecker();
        // Queries the ACL for code 27; only the first returned item is examined.
        checker.queryAcl(27, new ResultCallback() {

            @Override
            public <T> void onResult(CallbackResult<T> result) {
                if (isFinishing() || isActivityDestroyed() || result.isError) {
                    return;
                }

                final AclResponse r = (AclResponse) result.data;
                // A null response, null item list or empty list resets the staff count to 0.
                if (r == null || r.items == null || r.items.isEmpty()) {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            canSendStaffView.setTextItemValue(getString(R.string.store_sms_count_of__staff_can_send, 0));
                        }
                    });
                    return;
                }

                final List<AclItem> items = r.items;
                // If the first item's type is not the same 27 that was queried, nothing is updated
                // and the previous count stays.
                if (items.get(0).aclType == 27) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (CollectionUtils.isNotEmpty(items.get(0).memberIds)) {
                                // Member ids are put into a HashSet so duplicates count once: ids
                                // [5, 7, 5] show a count of 2.
                                Set<Long> set = new HashSet<Long>(items.get(0).memberIds);
                                canSendStaffView.setTextItemValue(getString(R.string.store_sms_count_of__staff_can_send, set.size()));
                            } else {
                                canSendStaffView.setTextItemValue(getString(R.string.store_sms_count_of__staff_can_send, 0));
                            }
                        }
                    });
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The privilege screen may have changed who can send, so the staff count is reloaded.
        if (resultCode == RESULT_OK) {
            reloadProductDetailsDelayed();
        }
    }
}
