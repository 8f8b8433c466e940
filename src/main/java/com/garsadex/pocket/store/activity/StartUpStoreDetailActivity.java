/*
 * Shows a store product's detail page with a manager-only entry row and the end date of a bought
 * service. bindProduct fills the header, choosing a per-year or per-month price text from the
 * product's periodTimeType extra, and shows the entry row only for managers. bindServiceInfo shows
 * the end date only while the service's endTime is after midnight of the current server day.
 * Tapping the entry row opens the store navigator, then the base class handles the click.
 */
package com.garsadex.pocket.store.activity;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.store.adapter.StoreDetailAdapter;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.entity.ServerItemInfo;
import com.garsadex.pocket.store.util.PeriodFormatter;
import com.garsadex.pocket.store.util.PriceFormatter;
import com.garsadex.pocket.store.widget.StoreDetailTextView;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workflow.widget.TextFieldView;

import java.text.ParseException;

/**
 * 开户 详情
 */
public class StartUpStoreDetailActivity extends BaseStoreDetailActivity implements View.OnClickListener {

    private View serviceInfoView;
    private View storePeriodLine;

    private TextFieldView startUpView;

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
        // Assigns the view fields used by the bind methods, including the base class's
        // subtitleView, so it must run before them.
        View view = LayoutInflater.from(this).inflate(R.layout.store_startup_detail_activity, null);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_main);

        detailView = (StoreDetailTextView) view.findViewById(R.id.detail);
        startUpView = (TextFieldView) view.findViewById(R.id.start_up);
        subtitleView = (TextView) view.findViewById(R.id.store_period);
        storePeriodLine = view.findViewById(R.id.store_period_line);

        serviceInfoView = view.findViewById(R.id.service_info);

        // The product and service blocks start hidden; bindProduct and bindServiceInfo show them
        // once data arrives.
        detailView.setVisibility(View.GONE);
        serviceInfoView.setVisibility(View.GONE);

        startUpView.setOnClickListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        return view;
    }

    /**
     * 重置展示的数据
     */
    @Override
    protected void resetDetailViews() {
        super.resetDetailViews();
        serviceInfoView.setVisibility(View.GONE);
    }

    /**
     * 初始化adapter
     */
    @Override
    public void setupSubclassUi() {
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

            // Sets the per-year price text first; the extras check below may replace it.
            detailView.setStorePriceValue(getString(R.string.price_of_year,
                    PriceFormatter.formatPrice(product.price), PeriodFormatter.formatPeriod(this.product.extras)));

            // 价格单位取决于购买周期的类型
            if (product != null && product.getExtras() != null) {
                // "1" keeps the per-year text, "2" switches to per-month, and any other value or
                // missing key leaves the per-year text set above.
                String type = product.extras.get("periodTimeType");
                if ("1".equals(type)) {
                    detailView.setStorePriceValue(getString(R.string.price_of_year,
                            PriceFormatter.formatPrice(product.price), PeriodFormatter.formatPeriod(this.product.extras)));
                } else if ("2".equals(type)) {
                    detailView.setStorePriceValue(getString(R.string.price_of_month,
                            PriceFormatter.formatPrice(product.price), PeriodFormatter.formatPeriod(this.product.extras)));
                }
            }

            // 设置图片url
            adapter.setPictures(getPictureAttachments(product));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
            if (adapter.isHorizontal()) {
                // 横向
                params.height = getResources().getDimensionPixelSize(R.dimen.store_image_horizontal);
            } else {
                // 竖直
                params.height = getResources().getDimensionPixelSize(R.dimen.store_image_vertical);
            }
            recyclerView.setLayoutParams(params);

            // Only managers see the entry row and its divider.
            if (!isManager) {
                startUpView.setVisibility(View.GONE);
                storePeriodLine.setVisibility(View.GONE);
            } else {
                startUpView.setVisibility(View.VISIBLE);
                storePeriodLine.setVisibility(View.VISIBLE);
            }
        } else {
            // A null product hides the service block as well.
            serviceInfoView.setVisibility(View.GONE);
        }
    }

    /**
     * 买了商城的服务 的信息
     * 
     * @param info
     */
    @Override
    public void bindServiceInfo(ServerItemInfo info) {
        if (info != null) {

            // 当前的日期
            long today = 0;

            try {
                // Midnight of the server's current day: server time is formatted to a date, "
                // 00:00:00" is appended and the result parsed back to milliseconds. If parsing
                // fails, today stays 0, so any positive endTime counts as unexpired.
                today = DateUtils.parse(DateUtils.format(ServerClock.getServerTime(), DateUtils.DATE_PATTERN) + " 00:00:00");
            } catch (ParseException e) {
                e.printStackTrace();
            }

            AppLogger.log("BaseStoreDetailActivity", "endTIme:" + info.endTime + " server time:" + today);

            // A service ending this afternoon is after midnight and shows its end date; one that
            // ended before today's midnight, or exactly at it, is hidden.
            if (info.endTime > today) {
                subtitleView.setText(getString(R.string.buy_service_period,
                        DateUtils.format(info.endTime, DateUtils.DATE_PATTERN)));
                serviceInfoView.setVisibility(View.VISIBLE);
            } else {
                // 服务已经过期了
                serviceInfoView.setVisibility(View.GONE);
            }
        } else {
            AppLogger.log("BaseStoreDetailActivity", "data is null");
            serviceInfoView.setVisibility(View.GONE);
        }
        // Opening from IM hides the block whatever was decided above.
        if (fromIm) {
            serviceInfoView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.start_up: {
                IntentLauncher.StoreNavigator.openScaleTranslucent(this);
            }
                break;
        }
        // The base handling runs after this page's own handling, for every clicked view.
        super.onClick(v);
    }
}
