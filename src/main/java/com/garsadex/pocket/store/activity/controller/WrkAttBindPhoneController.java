/*
 * Detail-page controller that only forwards its constructor arguments and keeps the standard
 * header, price text and validity subtitle.
 */
package com.garsadex.pocket.store.activity.controller;

import com.garsadex.pocket.store.activity.BaseStoreDetailActivity;
import com.garsadex.pocket.store.activity.controller.base.BaseStoreController;
import com.garsadex.pocket.store.entity.Product;

/**
 * 考勤绑定手机：一般的详情与有效期
 */
public class WrkAttBindPhoneController extends BaseStoreController {

	public WrkAttBindPhoneController(Product product, BaseStoreDetailActivity page) {
		super(product, page);
	}
}
