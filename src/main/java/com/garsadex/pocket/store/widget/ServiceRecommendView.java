/*
 * Lists recommended products as clickable rows and rebuilds every row on each setProducts call.
 * Each row shows the product's name and its price with the unit. A click passes that row's product
 * to the current listener.
 */
package com.garsadex.pocket.store.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.util.PriceFormatter;

import java.util.List;

/**
 * 推荐服务：一行一个推荐的产品（名称、价格），点击交给 OnServiceClickListener。
 */
public class ServiceRecommendView extends LinearLayout {

	public interface OnServiceClickListener {
		void onServiceClick(Product product);
	}

	private OnServiceClickListener listener;
	/**
	 * Optional context used for inflating rows and for price units; when it is unset, the view's
	 * own context is used.
	 */
	private Activity activity;

	public ServiceRecommendView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public ServiceRecommendView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setOnServiceClickListener(OnServiceClickListener listener) {
		this.listener = listener;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setProducts(List<Product> products) {
		// Old rows are cleared first, so a null list leaves the view empty.
		removeAllViews();
		if (products == null) {
			return;
		}
		Context context = activity != null ? activity : getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		for (final Product product : products) {
			View row = inflater.inflate(R.layout.store_item_list_row, this, false);
			((TextView) row.findViewById(R.id.store_row_title)).setText(product.name);
			((TextView) row.findViewById(R.id.store_row_sub)).setText(PriceFormatter.formatPrice(product.price)
					+ PriceFormatter.formatPriceUnit(product, context));
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read at click time, so one set after setProducts still
					// receives clicks. If none is set, clicks are ignored.
					if (listener != null) {
						listener.onServiceClick(product);
					}
				}
			});
			addView(row);
		}
	}
}
