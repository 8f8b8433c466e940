/*
 * Builds and fills the standard product-detail header. createHeaderView inflates the layout from
 * getLayoutRes, caches its views into the shared fields and then calls onHeaderCreated, so
 * subclasses can look up extra views or hide blocks once the base fields are set. bindProduct
 * fills the icon, name, description, the price from formatPrice and the picture strip.
 * bindServiceInfo shows the validity line through bindPeriod, and shows the service block only for
 * a still-valid service that was not opened from chat. Subclasses change the layout, the price
 * text or the service block by overriding these hooks.
 */
package com.garsadex.pocket.store.activity.controller.base;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.store.activity.BaseStoreDetailActivity;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.entity.ServerItemInfo;
import com.garsadex.pocket.store.util.PeriodFormatter;
import com.garsadex.pocket.store.util.PriceFormatter;
import com.garsadex.pocket.store.widget.StoreDetailTextView;
import com.garsadex.pocket.utils.DateUtils;

import java.util.Calendar;

/**
 * 一般产品的详情：图标、名称、说明、按年或按月的价格、介绍图片，以及服务的有效期
 * （有效期晚于服务器时间的当天零点才显示）
 */
public class BaseStoreController extends StoreControllerBase {

	/**
	 * Looked up in createHeaderView; findViewById gives null when a layout lacks the id, so
	 * bindPeriod and bindServiceInfo check these before use.
	 */
	protected View periodLineView;
	protected View serviceInfoView;

	public BaseStoreController(Product product, BaseStoreDetailActivity page) {
		super(product, page);
	}

	protected int getLayoutRes() {
		return R.layout.store_wrkreport_detail_activity;
	}

	@Override
	public int getTitleResId() {
		return R.string.enterprise_service_detail;
	}

	@Override
	public View createHeaderView() {
		View headerView = LayoutInflater.from(page).inflate(getLayoutRes(), null);
		recyclerView = (RecyclerView) headerView.findViewById(R.id.recycler_main);
		recyclerView.setLayoutManager(new LinearLayoutManager(page, LinearLayoutManager.HORIZONTAL, false));
		detailView = (StoreDetailTextView) headerView.findViewById(R.id.detail);
		// Stays hidden until bindProduct has a product to show.
		detailView.setVisibility(View.GONE);
		subtitleView = (TextView) headerView.findViewById(R.id.store_period);
		if (subtitleView != null) {
			subtitleView.setVisibility(View.GONE);
		}
		periodLineView = headerView.findViewById(R.id.store_period_line);
		serviceInfoView = headerView.findViewById(R.id.service_info);
		// Called last, after every base field is assigned, so overrides can already use
		// serviceInfoView and the other fields.
		onHeaderCreated(headerView);
		return headerView;
	}

	protected void onHeaderCreated(View headerView) {
	}

	/**
	 * 价格：periodTimeType 为 2 时按月，其它按年
	 */
	protected String formatPrice(Product p) {
		String type = p.getExtras() == null ? null : p.getExtras().get("periodTimeType");
		// Only the string "2" selects monthly. A missing extras map, a missing key or any other
		// value falls back to yearly.
		int res = "2".equals(type) ? R.string.price_of_month : R.string.price_of_year;
		return page.getString(res, PriceFormatter.formatPrice(p.price), PeriodFormatter.formatPeriod(p.getExtras()));
	}

	@Override
	public void bindProduct(Product p, boolean showToast) {
		// A null product changes nothing and keeps the previous product field.
		if (p == null) {
			return;
		}
		product = p;
		detailView.setStoreIcon(p.getIcon());
		detailView.setVisibility(View.VISIBLE);
		detailView.setStoreTxt(p.name);
		detailView.setStoreDetail(p.descD);
		detailView.setStorePriceValue(formatPrice(p));
		// The picture strip is filled and sized only once setupUi has supplied the adapter; before
		// that, only the text fields are bound.
		if (adapter != null) {
			adapter.setPictures(page.getPictureAttachments(p));
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
			// The strip height follows the adapter's orientation, using the horizontal or the
			// vertical image dimension.
			params.height = page.getResources().getDimensionPixelSize(
					adapter.isHorizontal() ? R.dimen.store_image_horizontal : R.dimen.store_image_vertical);
			recyclerView.setLayoutParams(params);
		}
	}

	/**
	 * 服务器时间当天零点
	 */
	protected static long todayStart() {
		// Midnight of the server's current day in the app time zone; for example, a server time of
		// 15:20 on some day becomes 00:00 of that day.
		Calendar c = Calendar.getInstance(DateUtils.getTimeZone());
		c.setTimeInMillis(ServerClock.getServerTime());
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/**
	 * 有效期：服务未过期时显示
	 */
	protected boolean bindPeriod(ServerItemInfo info) {
		// Any endTime after today's midnight counts as valid, so a service that ended earlier
		// today still shows its end date; an endTime exactly at midnight does not.
		boolean valid = info != null && info.endTime > todayStart();
		if (subtitleView != null) {
			if (valid) {
				subtitleView.setText(page.getString(R.string.buy_service_period,
						DateUtils.format(info.endTime, DateUtils.DATE_PATTERN)));
				subtitleView.setVisibility(View.VISIBLE);
			} else {
				subtitleView.setVisibility(View.GONE);
			}
		}
		if (periodLineView != null) {
			periodLineView.setVisibility(valid ? View.VISIBLE : View.GONE);
		}
		return valid;
	}

	@Override
	public void bindServiceInfo(ServerItemInfo info, boolean fromIm) {
		boolean valid = bindPeriod(info);
		if (serviceInfoView != null) {
			serviceInfoView.setVisibility(valid && !fromIm ? View.VISIBLE : View.GONE);
		}
		// From chat the subtitle is hidden again even if bindPeriod showed it, while the divider
		// line keeps the visibility bindPeriod gave it.
		if (fromIm && subtitleView != null) {
			subtitleView.setVisibility(View.GONE);
		}
	}
}
