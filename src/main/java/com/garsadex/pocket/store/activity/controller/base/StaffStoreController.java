/*
 * Detail header for products charged per person. It swaps in its own layout and title, and writes
 * a per-person price by month or year using the same periodTimeType rule as the base.
 * bindServiceInfo keeps the item info, counts the persons the page considers valid, writes that
 * count into the staff field, and shows the service block only when the count is positive and the
 * page was not opened from chat. Tapping the staff field opens KeyPayActivity with the item's
 * persons and the product.
 */
package com.garsadex.pocket.store.activity.controller.base;

import android.content.Intent;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.store.activity.BaseStoreDetailActivity;
import com.garsadex.pocket.store.activity.order.KeyPayActivity;
import com.garsadex.pocket.store.entity.PersonInfo;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.entity.ServerItemInfo;
import com.garsadex.pocket.store.util.PeriodFormatter;
import com.garsadex.pocket.store.util.PriceFormatter;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.workflow.widget.TextFieldView;

import java.util.ArrayList;

/**
 * 按人计费的产品：价格为每人每年（月），服务信息显示仍在有效期内的员工数，点击员工数列出开通的员工（可续费）
 */
public class StaffStoreController extends BaseStoreController {

	private TextFieldView staffNumField;
	private View staffNumLine;
	/**
	 * Set on every bindServiceInfo and read by the click listener, so a tap always uses the most
	 * recent info.
	 */
	private ServerItemInfo serviceInfo;

	public StaffStoreController(Product product, BaseStoreDetailActivity page) {
		super(product, page);
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.store_customer_detail_activity;
	}

	@Override
	public int getTitleResId() {
		return R.string.staff_service_detail;
	}

	@Override
	protected void onHeaderCreated(View headerView) {
		staffNumField = (TextFieldView) headerView.findViewById(R.id.staff_num);
		staffNumLine = headerView.findViewById(R.id.staff_num_line);
		// Stays hidden until bindServiceInfo finds at least one valid person.
		serviceInfoView.setVisibility(View.GONE);
		staffNumField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no info yet, or no persons in it, a tap does nothing.
				if (serviceInfo != null && CollectionUtils.isNotEmpty(serviceInfo.persons)) {
					Intent intent = new Intent(page, KeyPayActivity.class);
					// Copied into an ArrayList because that is the type the extra takes; it
					// carries all persons, not only the valid ones that were counted.
					intent.putParcelableArrayListExtra("key_extra", new ArrayList<PersonInfo>(serviceInfo.persons));
					intent.putExtra("extra_product_key", product);
					page.startActivity(intent);
				}
			}
		});
	}

	@Override
	protected String formatPrice(Product p) {
		String type = p.getExtras() == null ? null : p.getExtras().get("periodTimeType");
		int res = "2".equals(type) ? R.string.staff_price_of_month : R.string.staff_price_of_year;
		return page.getString(res, PriceFormatter.formatPrice(p.price), PeriodFormatter.formatPeriod(p.getExtras()));
	}

	@Override
	public void bindServiceInfo(ServerItemInfo info, boolean fromIm) {
		serviceInfo = info;
		int sum = info == null ? 0 : page.countValidPersons(info.persons);
		boolean valid = bindPeriod(info);
		// The staff line follows the validity period, while the service block follows the person
		// count; the two are decided separately.
		staffNumLine.setVisibility(valid ? View.VISIBLE : View.GONE);
		staffNumField.setTextItemValue(sum + page.getString(R.string.people));
		serviceInfoView.setVisibility(sum > 0 && !fromIm ? View.VISIBLE : View.GONE);
	}
}
