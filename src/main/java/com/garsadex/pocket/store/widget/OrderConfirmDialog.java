/*
 * Untitled dialog that confirms an order before payment. The constructor binds the title, product,
 * years, scale and amount views and both buttons, and setOrderInfo fills them from an Order.
 * Callers set the button texts and listeners themselves.
 */
package com.garsadex.pocket.store.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.store.entity.Order;
import com.garsadex.pocket.store.util.PriceFormatter;

/**
 * 下单前的确认：产品、年数、人数（规模）与金额，确认后去支付或索取合同
 */
public class OrderConfirmDialog extends Dialog {

	private TextView titleView;
	private TextView productView;
	private TextView yearsView;
	private TextView scaleView;
	private TextView amountView;
	private Button confirmButton;
	private Button cancelButton;

	public OrderConfirmDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.store_dialog_order_confirm);
		titleView = (TextView) findViewById(R.id.tv_order_confirm_title);
		productView = (TextView) findViewById(R.id.tv_order_confirm_product);
		yearsView = (TextView) findViewById(R.id.tv_order_confirm_years);
		scaleView = (TextView) findViewById(R.id.tv_order_confirm_scale);
		amountView = (TextView) findViewById(R.id.tv_order_confirm_amount);
		confirmButton = (Button) findViewById(R.id.btn_order_confirm);
		cancelButton = (Button) findViewById(R.id.btn_order_cancel);
	}

	/**
	 * Writes into the layout's own title view, because the window title was removed in the
	 * constructor.
	 */
	@Override
	public void setTitle(int titleId) {
		titleView.setText(titleId);
	}

	public void setConfirmButtonText(int resId) {
		confirmButton.setText(resId);
	}

	public void setCancelButtonText(int resId) {
		cancelButton.setText(resId);
	}

	public void setConfirmListener(View.OnClickListener listener) {
		confirmButton.setOnClickListener(listener);
	}

	public void setCancelListener(View.OnClickListener listener) {
		cancelButton.setOnClickListener(listener);
	}

	/**
	 * 订单内容：userCount 为人数，scaleText 为规模说明（超过 1000 人时使用，可为空）
	 */
	public void setOrderInfo(Order order, int userCount, String scaleText) {
		Context c = getContext();
		// A missing product shows an empty name instead of failing.
		productView.setText(order.product == null ? "" : order.product.name);
		yearsView.setText(c.getString(R.string.store_order_confirm_years, order.num));
		// A non-empty scaleText takes priority over the head count. Otherwise the count is
		// formatted, for example 50 into the people_count string.
		scaleView.setText(scaleText != null && scaleText.length() > 0 ? scaleText
				: c.getString(R.string.people_count, userCount));
		// order.price goes through PriceFormatter before it is placed into the yuan string.
		amountView.setText(c.getString(R.string.n_s_yuan, PriceFormatter.formatPrice(order.price)));
	}
}
