/*
 * Lets the user pick one valid coupon, or none, and returns the choice to the caller. Rows come
 * from the fetched coupons filtered to valid ones, behind a fixed first row for using no coupon.
 * The preselected coupon from the intent is matched by couponId. Tapping any row ends the activity
 * with RESULT_OK.
 */
package com.garsadex.pocket.store.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.store.entity.Coupon;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.store.util.PriceFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * 下单时选优惠券：列出可用的优惠券，第一行为"不使用优惠券"。选中的以 extra_coupon_selected 带回
 * （不使用时为 null）；传入的 extra_coupon_selected 标为已选。
 */
public class MyCouponSelectListActivity extends BaseImageCacheActivity {

	private final List<Coupon> coupons = new ArrayList<Coupon>();
	/**
	 * Coupon received through the intent; null means none is preselected, which marks the
	 * no-coupon row as checked.
	 */
	private Coupon selected;
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_activity_list);
		selected = getIntent().getParcelableExtra("extra_coupon_selected");
		((TextView) findViewById(R.id.store_list_title)).setText(R.string.store_coupon_select_title);
		ListView listView = (ListView) findViewById(R.id.store_list);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				// One extra row for no coupon: two coupons give three rows, and row 2 maps to
				// coupons.get(1).
				return coupons.size() + 1;
			}

			@Override
			public Object getItem(int position) {
				return position == 0 ? null : coupons.get(position - 1);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(MyCouponSelectListActivity.this).inflate(R.layout.store_item_list_row, parent, false);
				}
				TextView title = (TextView) convertView.findViewById(R.id.store_row_title);
				TextView sub = (TextView) convertView.findViewById(R.id.store_row_sub);
				Coupon c = (Coupon) getItem(position);
				boolean checked;
				if (c == null) {
					title.setText(R.string.store_coupon_not_use);
					sub.setText("");
					checked = selected == null;
				} else {
					title.setText(c.name);
					// Type 1 is shown as a discount of num / 10, so num 85 shows 8.5; any other
					// type is a cash amount formatted by PriceFormatter.
					sub.setText(c.type == 1 ? getString(R.string.discount_coupon_s_count, String.valueOf(c.num / 10.0))
							: getString(R.string.cash_coupon_s_yuan, PriceFormatter.formatPrice(c.num)));
					// Matched by couponId rather than by identity because selected is a separate
					// instance read from the intent; a coupon with a null id never shows as
					// checked.
					checked = selected != null && c.couponId != null && c.couponId.equals(selected.couponId);
				}
				convertView.setSelected(checked);
				// Only the checked row gets the right-hand check drawable; 0 clears it from
				// recycled rows.
				title.setCompoundDrawablesWithIntrinsicBounds(0, 0, checked ? R.drawable.store_coupon_checked : 0, 0);
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// The cast picks the Parcelable overload, so row 0 stores a null extra, which the
				// caller reads as no coupon.
				data.putExtra("extra_coupon_selected", (Coupon) adapter.getItem(position));
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});
		loadCoupons();
	}

	private void loadCoupons() {
		showLoading(R.string.store_loading);
		StoreService.getCoupons(null, new StoreCallback<List<Coupon>>() {
			@Override
			public void onSuccess(final List<Coupon> data) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isActivityDestroyed() || isFinishing()) {
							return;
						}
						dismissLoadingDialog();
						// The list is cleared before refilling; null data leaves only the
						// no-coupon row, and invalid coupons are dropped.
						coupons.clear();
						if (data != null) {
							for (Coupon c : data) {
								if (c.isValid()) {
									coupons.add(c);
								}
							}
						}
						adapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onError(final int errorCode, String message) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isActivityDestroyed() || isFinishing()) {
							return;
						}
						dismissLoadingDialog();
						// On failure the list keeps its earlier rows, at first just the no-coupon
						// row, so the user can still choose none.
						new ErrorHandler().showError(MyCouponSelectListActivity.this, errorCode);
					}
				});
			}
		}, false);
	}
}
