/*
 * Store home list that can narrow products to one category and puts an account and coupons header
 * above them. parseIntent reads the tag, initFields builds the header before the base class sets
 * the adapter, and onProductsLoaded filters both the cached and the freshly fetched products.
 */
package com.garsadex.pocket.store.activity;

import android.content.Intent;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;

import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.service.StoreAccountService;
import com.garsadex.pocket.store.util.StoreFeatureChecker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 商店首页：在售的全部产品。extra_initial_tag（short，产品大类：1 个人，2 企业）大于 0 时只列这一类。
 * 进入商店后清除商店入口的提醒标记。列表头上是我的账户（商店管理员看企业账户，其他人看个人账户）和我的优惠券。
 */
public class StoreMainListActivity extends BaseStoreListActivity {

	private short initialTag;

	@Override
	protected Intent parseIntent(Intent intent) {
		super.parseIntent(intent);
		initialTag = intent.getShortExtra("extra_initial_tag", (short) 0);
		// Clears the store-entry notify flag each time this screen is created.
		StoreAccountService.setStoreNotifyFlag(false);
		return intent;
	}

	@Override
	protected void initFields() {
		// Inflated with the list as parent but not attached, so it gets list layout params and
		// joins the list only through addHeaderView.
		View header = inflateView(R.layout.store_main_header, getHeaderContainer(), false);
		header.findViewById(R.id.store_main_account).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isStoreManager is checked on each tap, not once when the screen opens.
				IntentLauncher.StoreNavigator.openAccount(StoreMainListActivity.this, StoreFeatureChecker.isStoreManager());
			}
		});
		header.findViewById(R.id.store_main_coupons).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentLauncher.StoreNavigator.openMyCoupons(StoreMainListActivity.this);
			}
		});
		addHeaderView(header);
	}

	@Override
	protected void onProductsLoaded(List<Product> products, LinkedHashMap<String, String> stats) {
		// A tag of 0, the default when the extra is absent, or a negative tag skips filtering;
		// with tag 2 only products whose type is 2 stay. A new list is built, so the list passed
		// in and the cache stay unfiltered.
		if (initialTag > 0 && products != null) {
			List<Product> tagged = new ArrayList<Product>();
			for (Product p : products) {
				if (p.type == initialTag) {
					tagged.add(p);
				}
			}
			products = tagged;
		}
		super.onProductsLoaded(products, stats);
	}
}
