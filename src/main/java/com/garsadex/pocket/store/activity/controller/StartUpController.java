/*
 * Detail-page controller with nothing of its own: standard header, year-or-month price and
 * validity subtitle, all from BaseStoreController.
 */
package com.garsadex.pocket.store.activity.controller;

import com.garsadex.pocket.store.activity.BaseStoreDetailActivity;
import com.garsadex.pocket.store.activity.controller.base.BaseStoreController;
import com.garsadex.pocket.store.entity.Product;

/**
 * 启动页：一般的详情与有效期
 */
public class StartUpController extends BaseStoreController {

	public StartUpController(Product product, BaseStoreDetailActivity page) {
		super(product, page);
	}
}
