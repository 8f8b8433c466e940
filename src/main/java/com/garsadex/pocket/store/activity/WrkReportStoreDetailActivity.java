/*
 * Shows a store product detail page with a product card, a picture strip and a subtitle with the
 * service end date. This page has no on/off field and no service block. bindServiceInfo controls
 * only the subtitle: it shows the date only while the end time lies after the start of the current
 * server day.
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

public class WrkReportStoreDetailActivity extends BaseStoreDetailActivity {

    private View periodLineView;

    @Override
    public int getTitleResId() {
        return R.string.enterprise_service_detail;
    }

    @Override
    public View createHeaderView() {
        View headerView = LayoutInflater.from(this).inflate(R.layout.store_wrkreport_detail_activity, null);
        this.recyclerView = (RecyclerView) headerView.findViewById(R.id.recycler_main);
        this.detailView = (StoreDetailTextView) headerView.findViewById(R.id.detail);
        // The card stays hidden until bindProduct has a product.
        this.detailView.setVisibility(View.GONE);
        // 初始化recycle view
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(manager);
        subtitleView = (TextView) headerView.findViewById(R.id.store_period);
        // The subtitle starts hidden; only bindServiceInfo shows it.
        subtitleView.setVisibility(View.GONE);
        periodLineView = headerView.findViewById(R.id.store_period_line);
        return headerView;
    }

    @Override
    public void setupSubclassUi() {
        adapter = new StoreDetailAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void bindProduct(Product product, boolean dataChanged) {
        if (product != null) {
            this.product = product;
            detailView.setStoreIcon(product.getIcon());
            detailView.setVisibility(View.VISIBLE);
            detailView.setStoreTxt(product.name);
            detailView.setStoreDetail(product.descD);
            // The yearly price text is the default. Only periodTimeType "2" in extras replaces it
            // with the monthly text.
            detailView.setStorePriceValue(getString(R.string.price_of_year, PriceFormatter.formatPrice(product.price),
                    PeriodFormatter.formatPeriod(this.product.extras)));
            if (this.product != null && this.product.getExtras() != null) {
                String periodTimeType = this.product.extras.get("periodTimeType");
                if ("1".equals(periodTimeType)) {
                    detailView.setStorePriceValue(getString(R.string.price_of_year, PriceFormatter.formatPrice(product.price),
                            PeriodFormatter.formatPeriod(this.product.extras)));
                } else if ("2".equals(periodTimeType)) {
                    detailView.setStorePriceValue(getString(R.string.price_of_month, PriceFormatter.formatPrice(product.price),
                            PeriodFormatter.formatPeriod(this.product.extras)));
                }
            }
            adapter.setPictures(getPictureAttachments(product));
            // The cast requires the strip's parent to be a LinearLayout.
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
    public void bindServiceInfo(ServerItemInfo data) {
        if (data != null) {

            // If parsing fails this stays 0, and then any endTime above 0 counts as still running.
            long serverTime = 0L;
            try {
                // Formatting the server time to its date and appending 00:00:00 gives the start of
                // the server day. For example, with a server time in the afternoon of day D, an
                // endTime at midnight of D is not greater and hides the subtitle. An endTime later
                // on D shows it.
                String time = DateUtils.format(ServerClock.getServerTime(), DateUtils.DATE_PATTERN) + " 00:00:00";
                serverTime = DateUtils.parse(time);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            AppLogger.log("BaseStoreDetailActivity", "endTIme:" + data.endTime + " server time:" + serverTime);
            if (data.endTime > serverTime) {
                subtitleView.setText(getString(R.string.buy_service_period, DateUtils.format(data.endTime, DateUtils.DATE_PATTERN)));
                subtitleView.setVisibility(View.VISIBLE);
            } else {
                subtitleView.setVisibility(View.GONE);
            }
        } else {
            AppLogger.log("BaseStoreDetailActivity", "data is null");
            subtitleView.setVisibility(View.GONE);
        }

        // This check runs last, so it hides the subtitle whatever the data.
        if (fromIm) {
            subtitleView.setVisibility(View.GONE);
        }
    }

}
