/*
 * Detail header for a product priced per message. It uses its own layout, writes the price with
 * the per-count string, and shows the service-info block only when something has been bought and
 * the page was not opened from chat. The remaining count in that block comes from an asynchronous
 * CustomerService2 request, not from the item info.
 */
package com.garsadex.pocket.store.activity.controller;

import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.service.CustomerService2;
import com.garsadex.pocket.store.activity.BaseStoreDetailActivity;
import com.garsadex.pocket.store.activity.controller.base.BaseStoreController;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.entity.ServerItemInfo;
import com.garsadex.pocket.store.util.PriceFormatter;
import com.garsadex.pocket.workflow.widget.TextFieldView;

/**
 * 群发短信：按条计价（一份为 unitCount 条，与提交订单页同算），服务信息显示短信账户的剩余条数
 */
public class SmsSendController extends BaseStoreController {

	private TextFieldView reminderSmsView;

	public SmsSendController(Product product, BaseStoreDetailActivity page) {
		super(product, page);
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.store_sms_group_sends_detail_activity;
	}

	@Override
	protected void onHeaderCreated(View headerView) {
		reminderSmsView = (TextFieldView) headerView.findViewById(R.id.tfv_number_of_reminder_sms);
		serviceInfoView.setVisibility(View.GONE);
	}

	@Override
	protected String formatPrice(Product p) {
		// The last argument is an empty string where the base class passes the period text.
		return page.getString(R.string.price_unit_num, PriceFormatter.formatPrice(p.price), "");
	}

	@Override
	public void bindServiceInfo(ServerItemInfo info, boolean fromIm) {
		// This override never calls bindPeriod, so the validity subtitle stays hidden as
		// createHeaderView left it.
		if (info != null && info.quantity > 0 && !fromIm) {
			serviceInfoView.setVisibility(View.VISIBLE);
			// 买过的总数不随发送减少，剩余条数取自短信账户
			CustomerService2.getRemainingSmsCount(new ResultCallback() {
				@Override
				public <T> void onResult(final CallbackResult<T> result) {
					// On an error or a payload that is not a Long, the previous label stays as it
					// was.
					if (result.isError || !(result.data instanceof Long)) {
						return;
					}
					// Posting to the view sets the label on the UI thread, whichever thread the
					// callback arrives on.
					reminderSmsView.post(new Runnable() {
						@Override
						public void run() {
							reminderSmsView.setTextItemLabel(page.getString(R.string.store_sms_remainder_sms_to_send, (Long) result.data));
						}
					});
				}
			}, true);
		} else {
			serviceInfoView.setVisibility(View.GONE);
		}
	}
}
