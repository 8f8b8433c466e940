package com.garsadex.pocket.store.activity;

import android.content.Intent;

import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.service.StoreAccountService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 商店首页：在售的全部产品。extra_initial_tag（short，产品大类：1 个人，2 企业）大于 0 时只列这一类。
 * 进入商店后清除商店入口的提醒标记。
 */
public class StoreMainListActivity extends BaseStoreListActivity {

	private short initialTag;

	@Override
	protected Intent parseIntent(Intent intent) {
		super.parseIntent(intent);
		initialTag = intent.getShortExtra("extra_initial_tag", (short) 0);
		StoreAccountService.setStoreNotifyFlag(false);
		return intent;
	}

	@Override
	protected void onProductsLoaded(List<Product> products, LinkedHashMap<String, String> stats) {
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
