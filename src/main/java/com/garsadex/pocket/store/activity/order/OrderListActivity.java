package com.garsadex.pocket.store.activity.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.store.entity.Order;
import com.garsadex.pocket.store.entity.OrderDetail;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.store.util.PriceFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 购买历史：企业的订单（产品、金额、付款时间），点击一笔订单查询详情并打开订单详情。
 */
public class OrderListActivity extends BaseImageCacheActivity {

	private final List<Order> orders = new ArrayList<Order>();
	private BaseAdapter adapter;
	private TextView emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_activity_list);
		((TextView) findViewById(R.id.store_list_title)).setText(R.string.history_of_buy);
		emptyView = (TextView) findViewById(R.id.store_list_empty);
		ListView listView = (ListView) findViewById(R.id.store_list);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return orders.size();
			}

			@Override
			public Object getItem(int position) {
				return orders.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(OrderListActivity.this).inflate(R.layout.store_item_list_row, parent, false);
				}
				Order order = orders.get(position);
				String name = order.product != null ? order.product.name : order.productId;
				((TextView) convertView.findViewById(R.id.store_row_title)).setText(name);
				String time = order.payTime > 0 ? new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(order.payTime)) : "";
				((TextView) convertView.findViewById(R.id.store_row_sub)).setText(getString(R.string.rmb_symbol)
						+ PriceFormatter.formatPrice(order.price) + "  " + time);
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openOrder(orders.get(position));
			}
		});
		loadOrders();
	}

	private void loadOrders() {
		showLoading(R.string.store_loading);
		StoreService.getOrders(new StoreCallback<List<Order>>() {
			@Override
			public void onSuccess(final List<Order> data) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isActivityDestroyed() || isFinishing()) {
							return;
						}
						dismissLoadingDialog();
						orders.clear();
						if (data != null) {
							orders.addAll(data);
						}
						adapter.notifyDataSetChanged();
						emptyView.setText(R.string.store_no_order);
						emptyView.setVisibility(orders.isEmpty() ? View.VISIBLE : View.GONE);
					}
				});
			}

			@Override
			public void onError(int errorCode, String message) {
				showError(errorCode);
			}
		});
	}

	private void openOrder(Order order) {
		showLoading(R.string.store_loading);
		StoreService.queryOrderDetail(order.tradeId, new StoreCallback<OrderDetail>() {
			@Override
			public void onSuccess(final OrderDetail data) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isActivityDestroyed() || isFinishing()) {
							return;
						}
						dismissLoadingDialog();
						if (data == null) {
							showToastRes(R.string.order_details_not_exist);
						} else {
							IntentLauncher.StoreNavigator.openOrderDetails(OrderListActivity.this, data);
						}
					}
				});
			}

			@Override
			public void onError(int errorCode, String message) {
				showError(errorCode);
			}
		});
	}

	private void showError(final int errorCode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isActivityDestroyed() || isFinishing()) {
					return;
				}
				dismissLoadingDialog();
				new ErrorHandler().showError(OrderListActivity.this, errorCode);
			}
		});
	}
}
