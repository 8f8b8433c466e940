/*
 * Shows the company's orders in a list and lets the user open an order's detail, ask for an
 * invoice, or track the invoice's delivery. Orders are loaded from StoreService into the shared
 * orders list, which backs the adapter. Each row's action button depends on the order's state:
 * express id first, then payment time. Every network callback hops to the UI thread and returns
 * early if the activity is gone, then hides the loading dialog. A successful invoice request
 * reloads the whole list so that the row actions are refreshed.
 */
package com.garsadex.pocket.store.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.garsadex.pocket.store.entity.DomainInfo;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.store.entity.Order;
import com.garsadex.pocket.store.entity.OrderDetail;
import com.garsadex.pocket.store.service.StoreAccountService;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.store.util.PriceFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 购买历史：企业的订单（产品、金额、付款时间），点击一笔订单查询详情并打开订单详情。
 * 已付款的订单可索取发票，发票寄出后可查看它的物流。
 */
public class OrderListActivity extends BaseImageCacheActivity {

	/**
	 * Request code for the invoice screen; onActivityResult matches it to decide when to reload.
	 */
	private static final int REQUEST_INVOICE = 10301;

	/**
	 * Backing data for the adapter; it is changed only on the UI thread and followed by
	 * notifyDataSetChanged.
	 */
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
		// Row views are recycled through convertView, so every field, including the action
		// button's visibility, is set again for each position.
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
				// Falls back to the raw product id when the order carries no product object.
				String name = order.product != null ? order.product.name : order.productId;
				((TextView) convertView.findViewById(R.id.store_row_title)).setText(name);
				// A payTime of 0 or less means the order is unpaid, so the time part stays empty;
				// the same test decides in bindAction whether an invoice can be asked for.
				String time = order.payTime > 0 ? new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(order.payTime)) : "";
				((TextView) convertView.findViewById(R.id.store_row_sub)).setText(getString(R.string.rmb_symbol)
						+ PriceFormatter.formatPrice(order.price) + "  " + time);
				bindAction((TextView) convertView.findViewById(R.id.store_row_action), order);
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

	/**
	 * Picks one action per row: an express id means the invoice has been sent, so the button
	 * tracks it; otherwise a paid order can ask for an invoice; unpaid orders get no button at
	 * all.
	 */
	private void bindAction(TextView action, final Order order) {
		if (!TextUtils.isEmpty(order.expressId)) {
			action.setText(R.string.store_order_view_express);
		} else if (order.payTime > 0) {
			action.setText(R.string.store_order_ask_invoice);
		} else {
			action.setVisibility(View.GONE);
			return;
		}
		// Needed because a recycled row may have been hidden for an unpaid order.
		action.setVisibility(View.VISIBLE);
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The express id is checked again at click time, so the click goes the same way as
				// the label chosen above.
				if (!TextUtils.isEmpty(order.expressId)) {
					IntentLauncher.StoreNavigator.openExpressDetailByTrade(OrderListActivity.this, order.tradeId);
				} else {
					// The third argument tells whether invoice details are saved locally; the
					// fourth is 2 when the saved domain info is valid and 1 otherwise, the same
					// values as InvoiceSettingActivity's two states.
					DomainInfo info = StoreAccountService.getDomainInfo();
					IntentLauncher.StoreNavigator.openAskForInvoice(OrderListActivity.this, order.tradeId,
							StoreAccountService.getInvoiceDetail() != null, info != null && info.isValid() ? 2 : 1, true, REQUEST_INVOICE);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a confirmed invoice request reloads the list, so the row can switch to tracking
		// once an express id appears.
		if (requestCode == REQUEST_INVOICE && resultCode == RESULT_OK) {
			loadOrders();
		}
	}

	/**
	 * Replaces the whole list on each load. The callback may arrive off the UI thread, so the
	 * update is posted, and it is dropped if the activity has been destroyed or is finishing.
	 */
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
						// A null result is treated like an empty one: the list is cleared and the
						// empty text is shown.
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
				// showError does its own switch to the UI thread and hides the loading dialog.
				showError(errorCode);
			}
		});
	}

	/**
	 * Fetches the full detail by trade id before opening it; the row's Order object is not passed
	 * on.
	 */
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
						// A successful call with no detail shows a toast and does not open the
						// detail screen.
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

	/**
	 * Shared by both requests: it moves to the UI thread, skips a dead activity, hides the loading
	 * dialog, then shows the error code.
	 */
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
