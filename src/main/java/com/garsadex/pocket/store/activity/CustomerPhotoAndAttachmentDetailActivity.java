/*
 * Shows a store product's header, made of its icon, name, description, price and a horizontal row
 * of pictures, together with the end date of a paid service that is still running.
 * createHeaderView fills view fields from the base activity and setupSubclassUi attaches the
 * picture adapter. The base class's product and service data then arrive through bindProduct and
 * bindServiceInfo. There is no member chooser or member count here; only the subtitle reacts to
 * service info.
 */
package com.garsadex.pocket.store.activity;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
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
 * 客户电子相册与附件
 */
public class CustomerPhotoAndAttachmentDetailActivity extends BaseStoreDetailActivity {
    private View serviceInfoView;

    @Override
    public int getTitleResId() {
        return R.string.enterprise_service_detail;
    }

    @Override
    public View createHeaderView() {
        View headerView = LayoutInflater.from(CustomerPhotoAndAttachmentDetailActivity.this)
                .inflate(R.layout.store_customerphotoandattachment_detail_activity, null);

        serviceInfoView = headerView.findViewById(R.id.service_info);
        // These fill base-class fields that setupSubclassUi and both bind methods read, so they
        // must be set before either bind runs.
        recyclerView = (RecyclerView) headerView.findViewById(R.id.recycler_main);
        detailView = (StoreDetailTextView) headerView.findViewById(R.id.detail);
        // The detail view and subtitle start hidden until bindProduct or bindServiceInfo has data
        // to show.
        detailView.setVisibility(View.GONE);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, OrientationHelper.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        subtitleView = (TextView) headerView.findViewById(R.id.store_period);
        subtitleView.setVisibility(View.GONE);
        return headerView;
    }

    @Override
    public void setupSubclassUi() {
        // Depends on recyclerView from createHeaderView. The adapter receives the pictures later
        // in bindProduct.
        adapter = new StoreDetailAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void bindProduct(Product p, boolean updated) {
        // A null product leaves the views and the stored product untouched.
        if (p == null) {
            return;
        }
        this.product = p;
        detailView.setStoreIcon(p.getIcon());
        detailView.setVisibility(View.VISIBLE);
        detailView.setStoreTxt(p.name);
        detailView.setStoreDetail(p.descD);
        // Default yearly price text. The branch below replaces it only for period type "2".
        detailView.setStorePriceValue(getString(R.string.price_of_year,
                PriceFormatter.formatPrice(p.price), PeriodFormatter.formatPeriod(this.product.extras)));
        if (this.product != null && this.product.getExtras() != null) {
            String periodTimeTypeStr = product.extras.get("periodTimeType");
            // periodTimeType "1" keeps the yearly wording and "2" switches to the monthly one. Any
            // other value, or no extras at all, keeps the default.
            if ("1".equals(periodTimeTypeStr)) {
                detailView.setStorePriceValue(getString(R.string.price_of_year,
                        PriceFormatter.formatPrice(p.price), PeriodFormatter.formatPeriod(this.product.extras)));
            } else if ("2".equals(periodTimeTypeStr)) {
                detailView.setStorePriceValue(getString(R.string.price_of_month,
                        PriceFormatter.formatPrice(p.price), PeriodFormatter.formatPeriod(this.product.extras)));
            }
        }

        adapter.setPictures(getPictureAttachments(p));
        // Assumes the list's parent is a LinearLayout. The height follows the adapter's
        // orientation.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
        if (adapter.isHorizontal()) {
            params.height = getResources().getDimensionPixelSize(R.dimen.store_image_horizontal);
        } else {
            params.height = getResources().getDimensionPixelSize(R.dimen.store_image_vertical);
        }
        recyclerView.setLayoutParams(params);
    }

    @Override
    public void bindServiceInfo(ServerItemInfo result) {
        if (result != null) {
            long endTIme = result.endTime;
            long now = 0;
            try {
                // Turns the server time into the start of that server day by formatting it with
                // PATTERN_DATE, appending midnight and parsing it back. An end time later on the
                // same day still shows the end date. A parse failure leaves now at 0, and any
                // positive end time then counts as running.
                String current = DateUtils.format(ServerClock.getServerTime(), DateUtils.PATTERN_DATE) + " 00:00:00";
                now = DateUtils.parse(current);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            AppLogger.info("BaseStoreDetailActivity", "endTIme:" + endTIme + " server time:" + now);
            if (endTIme > now) {
                subtitleView.setText(getString(R.string.buy_service_period, DateUtils.format(endTIme, DateUtils.PATTERN_DATE)));
                subtitleView.setVisibility(View.VISIBLE);
            } else {
                subtitleView.setVisibility(View.GONE);
            }
        } else {
            subtitleView.setVisibility(View.GONE);
            AppLogger.info("BaseStoreDetailActivity", "data is null");
        }
        // fromIm hides the end date even when the service is still running.
        if (fromIm) {
            subtitleView.setVisibility(View.GONE);
        }
    }
}
