/*
 * Shows a store product detail page whose header holds a product card, a horizontal picture strip,
 * the paid period and an on/off field stored under the key signatureForApproval. createHeaderView
 * must run first, because it fetches the views that the bind methods later fill. setupSubclassUi
 * attaches the picture adapter that bindProduct feeds. bindServiceInfo decides which parts of the
 * service block stay visible. For managers it also opens a settings screen with request code 1111,
 * and onActivityResult writes that screen's result back into the same field.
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
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.store.adapter.StoreDetailAdapter;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.entity.ServerItemInfo;
import com.garsadex.pocket.store.util.PeriodFormatter;
import com.garsadex.pocket.store.util.PriceFormatter;
import com.garsadex.pocket.store.widget.StoreDetailTextView;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workflow.widget.TextFieldView;

public class WorkflowSignApprovalDetailActivity extends BaseStoreDetailActivity implements View.OnClickListener {
    /**
     * These are looked up in createHeaderView and stay null until it runs, so bindProduct and
     * bindServiceInfo rely on the header being built first.
     */
    private View periodLineView;
    private View serviceInfoView;
    /**
     * Its value text also holds the on/off state: the click handler reads the text back to decide
     * which state to send to the settings screen.
     */
    private TextFieldView startUpField;

    @Override
    public View createHeaderView() {
        View headerView = LayoutInflater.from(this).inflate(R.layout.store_bindphone_wrkatt_activity, null);
        this.recyclerView = (RecyclerView) headerView.findViewById(R.id.recycler_main);
        this.detailView = (StoreDetailTextView) headerView.findViewById(R.id.detail);
        this.startUpField = (TextFieldView) headerView.findViewById(R.id.start_up);
        startUpField.setTextItemLabel(R.string.workflow_sign_approval);
        startUpField.setTextItemValue(R.string.close);
        this.subtitleView = (TextView) headerView.findViewById(R.id.store_period);
        this.periodLineView = headerView.findViewById(R.id.store_period_line);
        this.serviceInfoView = headerView.findViewById(R.id.service_info);
        // The detail card and the service block start hidden and appear only once the bind methods
        // have data.
        this.detailView.setVisibility(View.GONE);
        this.serviceInfoView.setVisibility(View.GONE);
        // The strip always scrolls horizontally; adapter.isHorizontal later only chooses the strip
        // height.
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(manager);
        return headerView;
    }

    @Override
    public int getTitleResId() {
        return R.string.enterprise_service_detail;
    }


    @Override
    protected void resetDetailViews() {
        // The base reset runs first, and then the block is hidden again, so the next
        // bindServiceInfo starts from GONE and its visibility check can reopen the block.
        super.resetDetailViews();
        serviceInfoView.setVisibility(View.GONE); // 默认隐藏
    }

    @Override
    public void setupSubclassUi() {
        adapter = new StoreDetailAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void bindProduct(Product product, boolean isManager) {
        if (product != null) {
            this.product = product;
            detailView.setStoreIcon(product.getIcon());
            detailView.setVisibility(View.VISIBLE);
            detailView.setStoreTxt(product.name);
            detailView.setStoreDetail(product.descD);
            // The yearly price text is the default. It is replaced by the monthly text only when
            // extras hold periodTimeType "2", so missing extras or any other value keep the yearly
            // wording.
            detailView.setStorePriceValue(getString(R.string.price_of_year, PriceFormatter.formatPrice(product.price),
                    PeriodFormatter.formatPeriod(this.product.extras)));
            if (product != null && product.getExtras() != null) {
                String periodTimeType = product.extras.get("periodTimeType");
                if ("1".equals(periodTimeType)) {
                    detailView.setStorePriceValue(getString(R.string.price_of_year, PriceFormatter.formatPrice(product.price),
                            PeriodFormatter.formatPeriod(this.product.extras)));
                } else if ("2".equals(periodTimeType)) {
                    detailView.setStorePriceValue(getString(R.string.price_of_month, PriceFormatter.formatPrice(product.price),
                            PeriodFormatter.formatPeriod(this.product.extras)));
                }
            }
            adapter.setPictures(getPictureAttachments(product));
            // The cast requires the strip's parent to be a LinearLayout. Only the height changes,
            // and setLayoutParams applies it.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
            if (adapter.isHorizontal()) {
                params.height = getResources().getDimensionPixelSize(R.dimen.store_image_horizontal);
            } else {
                params.height = getResources().getDimensionPixelSize(R.dimen.store_image_vertical);
            }
            recyclerView.setLayoutParams(params);
        } else {
            serviceInfoView.setVisibility(View.GONE);
        }
    }

    @Override
    public void bindServiceInfo(ServerItemInfo data) {

        if (data != null) {
            // The end date is shown only for a service that isServiceValid accepts. The block is
            // switched on only if it is GONE, so a block that is already visible is left as it is.
            if (isServiceValid(data)) {
                subtitleView.setText(getString(R.string.buy_service_period, DateUtils.format(data.endTime, DateUtils.DATE_PATTERN)));
                subtitleView.setVisibility(View.VISIBLE);

                if (serviceInfoView.getVisibility() == View.GONE) {
                    serviceInfoView.setVisibility(View.VISIBLE);
                }
            } else {
                subtitleView.setVisibility(View.GONE);
            }

        } else {
            AppLogger.log("BaseStoreDetailActivity", "data is null");
            serviceInfoView.setVisibility(View.GONE);

        }

        // Order matters here: this branch hides the block when no subtitle is shown, and the
        // fromIm check at the end overrides every earlier step.
        if (!isManager) {
            startUpField.setVisibility(View.GONE);
            periodLineView.setVisibility(View.GONE);
            if (subtitleView.getVisibility() == View.GONE) {
                serviceInfoView.setVisibility(View.GONE); // 既没有期限也没有启用字段，隐藏整个模块
            }
        } else {
            startUpField.setTextItemValue(R.string.close);//默认关闭状态
            bindOnOffItem("signatureForApproval", startUpField, periodLineView, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int state = 0;
                    // The state sent is 1 only when the field text equals the kaiqi string,
                    // otherwise 0; onActivityResult matches the same request code 1111.
                    if (getString(R.string.kaiqi).equals(startUpField.getTextItemValue().toString())) state = 1;
                    IntentLauncher.StoreNavigator.openSignApprovalSetting(WorkflowSignApprovalDetailActivity.this, state, 1111);
                }
            });
        }

        if (fromIm) {
            serviceInfoView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        // Every click goes to the base handler, because there are no view-specific cases.
        switch (v.getId()) {
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is read only for request 1111 with a result Intent. A status of 1 shows
        // kaiqi; 0, any other value or a missing extra shows close.
        if (requestCode == 1111 && data != null) {
            int state = data.getIntExtra("setting_status", 0);
            if (state == 1) startUpField.setTextItemValue(R.string.kaiqi);
            else startUpField.setTextItemValue(R.string.close);
        }
    }

}
