/*
 * Shows the amount due for an order after the coupon and offers WeChat and Alipay buttons, but
 * neither button completes a payment here. The outcome lives in the static payStatus, which is
 * reset on entry and can be set by code outside this activity. Each onResume checks it, and on
 * PAY_SUCCESS the screen switches once to a result layout and posts a ProductEvent for the bought
 * product. Its back button then returns to the screen class given in the intent, if there is one.
 */
package com.garsadex.pocket.store.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.store.entity.Coupon;
import com.garsadex.pocket.store.entity.Order;
import com.garsadex.pocket.store.event.ProductEvent;
import com.garsadex.pocket.store.util.PeriodFormatter;
import com.garsadex.pocket.store.widget.PaymentResultLayout;

import org.greenrobot.eventbus.EventBus;

/**
 * 支付订单：显示应付金额（用券后），用微信或支付宝支付。
 * 本机没有微信、支付宝的支付客户端，支付不会完成，订单保持未支付（payStatus 为 3）；
 * 只有支付结果（WXPayEntryActivity 收到的微信应答，或测试自己设置的 payStatus 2）才显示支付成功。
 */
public class PaymentActivity extends BaseImageCacheActivity implements View.OnClickListener {

	/**
	 * Log tag for the missing-order case.
	 */
	private static final String TAG = "PaymentActivity";

	/**
	 * Values for payStatus, from no attempt through paying to success or failure.
	 */
	public static final int PAY_NONE = 0;
	public static final int PAY_PAYING = 1;
	public static final int PAY_SUCCESS = 2;
	public static final int PAY_FAILED = 3;

	/** 最近一次支付的结果，由支付回调设置 */
	public static int payStatus = PAY_NONE;

	/**
	 * The order to pay; without it the activity finishes at once.
	 */
	private Order order;
	private Coupon coupon;
	/**
	 * Activity class to bring back to the front after a successful purchase; it may be null.
	 */
	private Class<?> returnWhenBought;
	/**
	 * Set once the success screen is shown, so a later onResume does not show it or post the event
	 * again.
	 */
	private boolean resultShown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		order = intent.getParcelableExtra("order");
		coupon = intent.getParcelableExtra("extra_coupon");
		returnWhenBought = (Class<?>) intent.getSerializableExtra("extra_return_when_bought");
		// The check comes before the reset so an activity started with no order leaves payStatus
		// untouched.
		if (order == null) {
			AppLogger.log(TAG, "no order");
			finish();
			return;
		}
		// The shared status is reset so a result left over from an earlier payment cannot show
		// success for this order.
		payStatus = PAY_NONE;
		setContentView(R.layout.store_activity_payment);
		TextView amount = (TextView) findViewById(R.id.tv_pay_amount);
		// The displayed total is worked out by PeriodFormatter from the order price and the
		// coupon, which may be null.
		amount.setText(getString(R.string.store_pay_amount, PeriodFormatter.formatTotalPrice(order.price, coupon)));
		Button wechat = (Button) findViewById(R.id.btn_pay_wechat);
		Button alipay = (Button) findViewById(R.id.btn_pay_alipay);
		wechat.setOnClickListener(this);
		alipay.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_pay_wechat || id == R.id.btn_pay_alipay) {
			// 没有支付客户端可以接收这笔支付
			payStatus = PAY_FAILED;
			Toast.makeText(this, R.string.store_pay_not_done, Toast.LENGTH_LONG).show();
		} else if (id == R.id.btn_back) {
			backToStart();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Success is picked up on resume because payStatus is set from outside this activity.
		if (payStatus == PAY_SUCCESS && !resultShown && order != null) {
			showSuccess();
		}
	}

	private void showSuccess() {
		resultShown = true;
		// The content view is replaced, so the payment buttons and amount are no longer on screen
		// after this.
		setContentView(new PaymentResultLayout(this));
		((TextView) findViewById(R.id.tv_pay_state)).setText(R.string.store_pay_success);
		((TextView) findViewById(R.id.tv_pay_info)).setText(getString(R.string.store_pay_success_info, order.tradeId));
		findViewById(R.id.btn_back).setOnClickListener(this);
		// Tells subscribers that this product was bought.
		EventBus.getDefault().post(new ProductEvent(order.productId));
	}

	/**
	 * 支付成功后回到发起购买的界面（没有时只关闭本页）
	 */
	private void backToStart() {
		// With no return target the activity only finishes.
		if (returnWhenBought != null) {
			Intent intent = new Intent(this, returnWhenBought);
			// CLEAR_TOP with SINGLE_TOP brings an existing instance of the target to the front and
			// closes the activities above it instead of starting a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		finish();
	}
}
