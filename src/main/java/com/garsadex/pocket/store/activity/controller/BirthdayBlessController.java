/*
 * Detail-page controller that adds nothing to BaseStoreController, so this product gets the
 * standard header, the yearly or monthly price and the validity subtitle.
 */
package com.garsadex.pocket.store.activity.controller;

import com.garsadex.pocket.store.activity.BaseStoreDetailActivity;
import com.garsadex.pocket.store.activity.controller.base.BaseStoreController;
import com.garsadex.pocket.store.entity.Product;

/**
 * 生日祝福：一般的详情与有效期
 */
public class BirthdayBlessController extends BaseStoreController {

	public BirthdayBlessController(Product product, BaseStoreDetailActivity page) {
		super(product, page);
	}
}
