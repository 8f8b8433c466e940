/*
 * Store detail screen for a service product with a horizontal picture strip, a product card and a
 * subtitle that shows when the purchased service ends. The overrides fill the recyclerView,
 * detailView, subtitleView, adapter and product fields, which are declared outside this class. The
 * calls must come in order: createHeaderView assigns the views, setupSubclassUi then needs
 * recyclerView, and bindProduct needs both the views and the adapter. bindServiceInfo shows the
 * end date only if it falls after the start of today by the server clock, and fromIm always hides
 * it.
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

public class LegWrkStoreDetailActivity extends BaseStoreDetailActivity {

    private View storePeriodLine;

    @Override
    public int getTitleResId() {
        return R.string.enterprise_service_detail;
    }

    @Override
    public View createHeaderView() {
        View view = LayoutInflater.from(this).inflate(R.layout.store_wrkreport_detail_activity, null);
        // RecyclerView
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_main);
        detailView = (StoreDetailTextView) view.findViewById(R.id.detail);
        // The card stays hidden until bindProduct gets a non-null product.
        detailView.setVisibility(View.GONE);

        // Pictures scroll sideways, in normal order, not reversed.
        recyclerView.setLayoutManager(new LinearLayoutManager(LegWrkStoreDetailActivity.this, LinearLayoutManager.HORIZONTAL, false));
        subtitleView = (TextView) view.findViewById(R.id.store_period);
        // The subtitle starts hidden and only bindServiceInfo can show it.
        subtitleView.setVisibility(View.GONE);
        storePeriodLine = view.findViewById(R.id.store_period_line);
        return view;
    }

    @Override
    public void setupSubclassUi() {
        // The adapter is created here, so bindProduct would fail on a null adapter if it ran
        // before this method.
        adapter = new StoreDetailAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void bindProduct(Product p, boolean isLoad) {
        // A null product changes nothing, so the card keeps whatever state it already had.
        if (p != null) {
            product = p;
            detailView.setStoreIcon(p.getIcon());
            detailView.setVisibility(View.VISIBLE);
            detailView.setStoreTxt(p.name);
            detailView.setStoreDetail(p.descD);
            // The yearly wording is the default. It stays whenever extras is null or
            // periodTimeType is anything other than "1" or "2".
            detailView.setStorePriceValue(getString(R.string.price_of_year, PriceFormatter.formatPrice(p.price), PeriodFormatter.formatPeriod(product.extras)));
            if (product != null) {
                if (product.getExtras() != null) {
                    // Example: periodTimeType "2" rewrites the price with price_of_month, while
                    // "1" writes the same yearly text as the default.
                    String periodTimeType = product.extras.get("periodTimeType");//(1:period in year,2:period in month)
                    if ("1".equals(periodTimeType)) {
                        detailView.setStorePriceValue(getString(R.string.price_of_year,
                                PriceFormatter.formatPrice(p.price), PeriodFormatter.formatPeriod(product.extras)));
                    } else if ("2".equals(periodTimeType)) {
                        detailView.setStorePriceValue(getString(R.string.price_of_month,
                                PriceFormatter.formatPrice(p.price), PeriodFormatter.formatPeriod(product.extras)));
                    }
                }
            }
            //绑定resource
            adapter.setPictures(getPictureAttachments(p));
            // The cast requires the RecyclerView's parent to be a LinearLayout. The height depends
            // on the adapter's orientation, so the pictures must be set first.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
            if (adapter.isHorizontal()) {
                params.height = getResources().getDimensionPixelSize(R.dimen.store_image_horizontal);
            } else {
                params.height = getResources().getDimensionPixelSize(R.dimen.store_image_vertical);
            }
            // Passing the params back applies the new height to the view.
            recyclerView.setLayoutParams(params);
        }
    }

    @Override
    public void bindServiceInfo(ServerItemInfo info) {
        if (info != null) {
            // serverData stays 0 if parsing fails, so any positive endTime then counts as
            // unexpired.
            long serverData = 0;
            try {
                // Formats the server time as a date alone, adds midnight and parses it back, which
                // gives the start of the server's current day. Example: a server time of 15:30
                // becomes 00:00:00 of that day, so an endTime of 10:00 that day is still shown.
                serverData = DateUtils.parse(DateUtils.format(ServerClock.getServerTime(), DateUtils.DATE_PATTERN) + " 00:00:00");
            } catch (ParseException e) {
                e.printStackTrace();
            }
            AppLogger.log("BaseStoreDetailActivity", "endTIme:" + info.endTime + " server time:" + serverData);
            // The comparison is strict, so an endTime exactly at that midnight is treated as
            // expired.
            if (info.endTime > serverData) {
                subtitleView.setText(getString(R.string.buy_service_period, DateUtils.format(info.endTime, DateUtils.DATE_PATTERN)));
                subtitleView.setVisibility(View.VISIBLE);
            } else {
                subtitleView.setVisibility(View.GONE);
            }
        } else {
            subtitleView.setVisibility(View.GONE);
            AppLogger.log("BaseStoreDetailActivity", "data is null");
        }
        // Opened from IM, the subtitle is hidden whatever the service info says.
        if (fromIm) {
            subtitleView.setVisibility(View.GONE);
        }
    }
}
