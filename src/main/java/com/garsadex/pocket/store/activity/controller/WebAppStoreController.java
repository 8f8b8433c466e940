/*
 * Detail-page controller that passes straight to BaseStoreController, so it shows the standard
 * header, price and validity subtitle.
 */
package com.garsadex.pocket.store.activity.controller;

import com.garsadex.pocket.store.activity.BaseStoreDetailActivity;
import com.garsadex.pocket.store.activity.controller.base.BaseStoreController;
import com.garsadex.pocket.store.entity.Product;

/**
 * 网页应用：一般的详情与有效期
 */
public class WebAppStoreController extends BaseStoreController {

	public WebAppStoreController(Product product, BaseStoreDetailActivity page) {
		super(product, page);
	}
}
