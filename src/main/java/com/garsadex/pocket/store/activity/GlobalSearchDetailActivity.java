/*
 * Shows a store product detail screen without the staff row. createHeaderView binds the shared
 * views that the base class declares, bindProduct fills the product card and the picture strip,
 * and bindServiceInfo shows until when the purchased service runs. The subtitle appears only when
 * the service end time is after midnight of the current server day and fromIm is not set.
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
import java.util.Map;

public class GlobalSearchDetailActivity extends BaseStoreDetailActivity {
	private View serviceInfoView;

	@Override
	public int getTitleResId() {
		return R.string.enterprise_service_detail;
	}

	@Override
	public View createHeaderView() {
		View headerView = LayoutInflater.from(this).inflate(
				R.layout.store_globalsearch_detail_activity, null);

		serviceInfoView = headerView.findViewById(R.id.service_info);
		recyclerView = (RecyclerView) headerView
				.findViewById(R.id.recycler_main);
		detailView = (StoreDetailTextView) headerView
				.findViewById(R.id.detail);
		// Hidden until bindProduct receives a non-null product.
		detailView.setVisibility(View.GONE);

		// Orientation 0 is LinearLayoutManager.HORIZONTAL, so the pictures scroll sideways.
		recyclerView.setLayoutManager(new LinearLayoutManager(this, 0, false));
		subtitleView = (TextView) headerView.findViewById(R.id.store_period);
		subtitleView.setVisibility(View.GONE);
		return headerView;
	}

	@Override
	public void setupSubclassUi() {
		adapter = new StoreDetailAdapter(this);
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void bindProduct(Product data, boolean fromIm) {
		if (data != null) {
			this.product = data;
			detailView.setStoreIcon(product.getIcon());
			detailView.setVisibility(View.VISIBLE);
			detailView.setStoreTxt(product.name);
			detailView.setStoreDetail(product.descD);
			
			// Yearly wording is the default; periodTimeType "1" keeps it, "2" switches to the
			// monthly string, and any other value or missing extras leave the default.
			detailView.setStorePriceValue(getString(R.string.price_of_year,
					PriceFormatter.formatPrice(data.price),
					PeriodFormatter.formatPeriod(this.product.extras)));
			if (this.product != null && this.product.getExtras() != null) {
				Map<String, String> map = this.product.extras;
				String type = map.get("periodTimeType");
				if ("1".equals(type)) {
					detailView.setStorePriceValue(getString(R.string.price_of_year,
							PriceFormatter.formatPrice(data.price),
							PeriodFormatter.formatPeriod(this.product.extras)));
				} else if ("2".equals(type)) {
					detailView.setStorePriceValue(getString(R.string.price_of_month,
							PriceFormatter.formatPrice(data.price),
							PeriodFormatter.formatPeriod(this.product.extras)));
				}
			}
			adapter.setPictures(getPictureAttachments(data));

			// 动态计算高度
			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) recyclerView
					.getLayoutParams();
			// The strip height depends on whether the adapter lays its pictures out horizontally
			// or vertically.
			if (adapter.isHorizontal()) {
				llp.height = getResources().getDimensionPixelSize(
						R.dimen.store_image_horizontal);
			} else {
				llp.height = getResources().getDimensionPixelSize(
						R.dimen.store_image_vertical);
			}
			recyclerView.setLayoutParams(llp);
		}
	}

	@Override
	public void bindServiceInfo(ServerItemInfo data) {
		if (data != null) {
			// 服务器当天零点的时间
			long serverTime = 0L;
			try {
				// Midnight is built by formatting the server time as a date, appending " 00:00:00"
				// and parsing the result back. A server time of 15:30 therefore becomes 00:00 of
				// the same day, so a service ending at 09:00 that day still counts.
				serverTime = DateUtils.parse(DateUtils.format(ServerClock.getServerTime(),
						DateUtils.DATE_FORMAT) + " 00:00:00");
			} catch (ParseException e) {
				// If parsing fails, serverTime stays 0, so any positive endTime passes the check
				// below.
				e.printStackTrace();
			}

			AppLogger.info("BaseStoreDetailActivity", "endTIme:" + data.endTime + " server time:" + serverTime);

			if (data.endTime > serverTime) {
				subtitleView.setText(getString(R.string.buy_service_period,
						DateUtils.format(data.endTime, DateUtils.DATE_FORMAT)));
				subtitleView.setVisibility(View.VISIBLE);

			} else {
				subtitleView.setVisibility(View.GONE);
			}
		} else {
			subtitleView.setVisibility(View.GONE);
			AppLogger.info("BaseStoreDetailActivity", "data is null");
		}
		// fromIm is not declared here; when it is set, the subtitle is hidden regardless of the
		// service data.
		if (fromIm) {
			subtitleView.setVisibility(View.GONE);
		}

	}

}
