/*
 * Shows the detail page for one store product. createHeaderView inflates a header with a
 * horizontal picture list, a detail card and a service-period label, and the base detail activity
 * later hands product and purchase data to the bind methods. createHeaderView must run before
 * those methods, because it assigns the recyclerView, detailView and periodView they write to.
 * setupSubclassUi attaches the adapter that bindProduct later fills with pictures. The detail card
 * and the period label stay hidden until data arrives.
 */
package com.garsadex.pocket.store.activity;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.store.adapter.StoreDetailAdapter;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.entity.ServerItemInfo;
import com.garsadex.pocket.store.util.PeriodFormatter;
import com.garsadex.pocket.store.util.PriceFormatter;
import com.garsadex.pocket.store.widget.StoreDetailTextView;
import com.garsadex.pocket.utils.DateUtils;

import java.text.ParseException;

/**
 * 照片时间标记 详情页
 */
public class PhotoTimeMarkDetailActivity extends BaseStoreDetailActivity {
    private View serviceInfoView;

    @Override
    public View createHeaderView() {
        View header = LayoutInflater.from(this).inflate(R.layout.activity_store_photo_time_mark, null);
        serviceInfoView=header.findViewById(R.id.service_info);
        recyclerView = (RecyclerView) header.findViewById(R.id.recycler_main);
        detailView = (StoreDetailTextView) header.findViewById(R.id.detail);
        // Stays hidden until bindProduct receives a non-null product, so an empty card is not
        // shown while loading.
        detailView.setVisibility(View.GONE);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        periodView = (TextView) header.findViewById(R.id.store_period);
        // Only bindServiceInfo shows this label, and only when the purchased service has not yet
        // expired.
        periodView.setVisibility(View.GONE);
        return header;
    }

    @Override
    public int getTitleResId() {
        return R.string.enterprise_service_detail;
    }

    @Override
    public void setupSubclassUi() {
        adapter = new StoreDetailAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void bindProduct(Product product, boolean bindFromNetwork) {
        if (product != null) {
            this.product = product;
            detailView.setStoreIcon(product.getIcon());
            detailView.setVisibility(View.VISIBLE);
            detailView.setStoreTxt(product.name);
            detailView.setStoreDetail(product.descD);
            // The year-based price text is the default. The block below switches to month-based
            // text only when periodTimeType is "2"; a missing extras map or any other value keeps
            // the year wording.
            detailView.setStorePriceValue(getString(R.string.price_of_year, PriceFormatter.formatPrice(product.price), PeriodFormatter.formatPeriod(this.product.extras)));
            if (this.product != null && this.product.getExtras() != null) {
                String time = this.product.extras.get("periodTimeType");
                if ("1".equals(time)) {// 1 是以年作为维度，2 是以月作为维度
                    detailView.setStorePriceValue(getString(R.string.price_of_year, PriceFormatter.formatPrice(product.price), PeriodFormatter.formatPeriod(this.product.extras)));
                } else if ("2".equals(time)) {
                    detailView.setStorePriceValue(getString(R.string.price_of_month, PriceFormatter.formatPrice(product.price), PeriodFormatter.formatPeriod(this.product.extras)));
                }
            }
            // Pictures are set before isHorizontal is read, because the list height chosen below
            // follows the adapter's state after these pictures are applied.
            adapter.setPictures(getPictureAttachments(product));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
            if (adapter.isHorizontal()) {
                params.height = getResources().getDimensionPixelSize(R.dimen.store_image_horizontal);
            } else {
                params.height = getResources().getDimensionPixelSize(R.dimen.store_image_vertical);
            }
            recyclerView.setLayoutParams(params);
        }
    }

    @Override
    public void bindServiceInfo(ServerItemInfo info) {
        if (info != null) {
            long currentTime = 0;
            try {
                // Formats the server time as a date only and parses it back with 00:00:00, which
                // gives midnight at the start of today. For example, any moment on a given day
                // maps to that day's midnight, so a service that ends later today still counts as
                // active.
                currentTime = DateUtils.parse(DateUtils.format(ServerClock.getServerTime(), DateUtils.DATE_FORMAT) + " 00:00:00");
            } catch (ParseException e) {
                e.printStackTrace();
            }
            AppLogger.log("BaseStoreDetailActivity", "endTIme:" + info.endTime + " server time:" + currentTime);
            if (info.endTime > currentTime) {
                periodView.setText(getString(R.string.buy_service_period,
                        DateUtils.format(info.endTime, DateUtils.DATE_FORMAT)));
                periodView.setVisibility(View.VISIBLE);
            } else {
                periodView.setVisibility(View.GONE);
            }
        } else {
            periodView.setVisibility(View.GONE);
            AppLogger.log("BaseStoreDetailActivity", "data is null");
        }
        // When fromIm is set, the period label is hidden whatever the service data says.
        if (fromIm) {
            periodView.setVisibility(View.GONE);
        }
    }
}
