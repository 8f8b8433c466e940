/*
 * List adapter for store products. Each row shows the name, a price string built by PriceFormatter
 * and the short description. A tap on the row passes the product to the OnServiceClickListener.
 * setItems replaces the adapter's own copy of the list and refreshes.
 */
package com.garsadex.pocket.store.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.util.PriceFormatter;
import com.garsadex.pocket.store.widget.ServiceRecommendView;

import java.util.ArrayList;
import java.util.List;

/**
 * 商店产品列表：名称、价格与简短说明；点击一行交给 listener。
 */
public class StoreProductAdapter extends BaseAdapter {

	private final Context context;
	private final ServiceRecommendView.OnServiceClickListener listener;
	/**
	 * The adapter's own copy, replaced as a whole in setItems.
	 */
	private final List<Product> items = new ArrayList<Product>();

	public StoreProductAdapter(Context context, ServiceRecommendView.OnServiceClickListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void setItems(List<Product> products) {
		items.clear();
		if (products != null) {
			items.addAll(products);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Product getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids are not stable across setItems calls.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.store_item_list_row, parent, false);
		}
		final Product product = items.get(position);
		((TextView) convertView.findViewById(R.id.store_row_title)).setText(product.name);
		// The formatted price and its unit text are joined with no separator. The price is in fen.
		String price = PriceFormatter.formatPrice(product.price) + PriceFormatter.formatPriceUnit(product, context);
		((TextView) convertView.findViewById(R.id.store_row_sub)).setText(product.descS == null ? price : price + "  " + product.descS);
		// The listener is set again on each bind, so a recycled row reports the product it now
		// shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener, taps on a row do nothing.
				if (listener != null) {
					listener.onServiceClick(product);
				}
			}
		});
		return convertView;
	}
}
