/*
 * Fallback detail controller with nothing of its own; all header, price and validity behaviour
 * comes from BaseStoreController.
 */
package com.garsadex.pocket.store.activity.controller.base;

import com.garsadex.pocket.store.activity.BaseStoreDetailActivity;
import com.garsadex.pocket.store.entity.Product;

/**
 * 没有专门写法的产品：一般的详情
 */
public class DefaultStoreController extends BaseStoreController {

	public DefaultStoreController(Product product, BaseStoreDetailActivity page) {
		super(product, page);
	}
}
