package com.garsadex.pocket.store.activity.controller;

import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.store.activity.BaseStoreDetailActivity;
import com.garsadex.pocket.store.activity.controller.base.BaseStoreController;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.entity.ServerItemInfo;
import com.garsadex.pocket.store.util.PriceFormatter;
import com.garsadex.pocket.workflow.widget.TextFieldView;

/**
 * 群发短信：按条计价（一份为 unitCount 条），服务信息显示剩余条数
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
		String times = p.getUnitCount() != 1 ? String.valueOf(p.getUnitCount()) : "";
		return page.getString(R.string.price_unit_num, PriceFormatter.formatPrice(p.price), times);
	}

	@Override
	public void bindServiceInfo(ServerItemInfo info, boolean fromIm) {
		if (info != null && info.quantity > 0 && !fromIm) {
			reminderSmsView.setTextItemLabel(page.getString(R.string.store_sms_remainder_sms_to_send, info.quantity));
			serviceInfoView.setVisibility(View.VISIBLE);
		} else {
			serviceInfoView.setVisibility(View.GONE);
		}
	}
}
