/*
 * Detail-page controller with no overrides: the header, price text and validity subtitle all come
 * from BaseStoreController as they are for any ordinary product.
 */
package com.garsadex.pocket.store.activity.controller;

import com.garsadex.pocket.store.activity.BaseStoreDetailActivity;
import com.garsadex.pocket.store.activity.controller.base.BaseStoreController;
import com.garsadex.pocket.store.entity.Product;

/**
 * 聊天记录漫游：一般的详情与有效期
 */
public class ImRecordRoamController extends BaseStoreController {

	public ImRecordRoamController(Product product, BaseStoreDetailActivity page) {
		super(product, page);
	}
}
