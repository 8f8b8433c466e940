/*
 * Shows one coupon from an inflated layout, with a value cell on the left and the name and expiry
 * text on the right. setType and setNum each store their part and then redraw the value through
 * showValue, so they can be called in either order. setValid switches the value cell's colour and
 * the enabled state of both text views. Expiry comes either as a ready string or as a millisecond
 * time that is formatted as a date.
 */
package com.garsadex.pocket.store.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.store.util.PriceFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 一张优惠券：左边为面值（折扣券显示几折，现金券显示元），右边为名称与有效期；失效的显示为灰色。
 */
public class CouponView extends LinearLayout {

	private final TextView valueView;
	private final TextView nameView;
	private final TextView expireView;
	private int type;
	private int num;

	public CouponView(Context context) {
		this(context, null);
	}

	public CouponView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.store_view_coupon_content, this, true);
		valueView = (TextView) findViewById(R.id.store_coupon_value);
		nameView = (TextView) findViewById(R.id.store_coupon_name);
		expireView = (TextView) findViewById(R.id.store_coupon_expire);
		// Starts with the valid look, so a coupon that is never marked invalid still gets its
		// colours.
		setValid(true);
	}

	public void setValid(boolean valid) {
		valueView.setBackgroundColor(getResources().getColor(valid ? R.color.store_coupon_valid : R.color.store_coupon_invalid));
		setBackgroundColor(getResources().getColor(R.color.store_coupon_background));
		nameView.setEnabled(valid);
		expireView.setEnabled(valid);
	}

	public void setName(String name) {
		nameView.setText(name);
	}

	/** 1 折扣券，2 现金券 */
	public void setType(int type) {
		this.type = type;
		showValue();
	}

	/** 折扣券为折扣的十分位（85 即八五折），现金券为分 */
	public void setNum(int num) {
		this.num = num;
		showValue();
	}

	public void setExpiredTimeStr(String text) {
		expireView.setText(text);
	}

	public void setExpiredTime(long endTime) {
		expireView.setText(getContext().getString(R.string.store_coupon_valid_till,
				new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(endTime))));
	}

	private void showValue() {
		if (type == 1) {
			// Type 1 shows num divided by ten, so num 85 gives 8.5. Any other type, including an
			// unset 0, is treated as cash and formatted by PriceFormatter.
			valueView.setText(getContext().getString(R.string.discount_coupon_s_count, String.valueOf(num / 10.0)));
		} else {
			valueView.setText(getContext().getString(R.string.cash_coupon_s_yuan, PriceFormatter.formatPrice(num)));
		}
	}
}
