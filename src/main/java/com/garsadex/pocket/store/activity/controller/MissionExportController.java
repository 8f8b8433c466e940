/*
 * Detail-page controller that only passes its arguments on, so the header, the price by year or
 * month and the validity display are the BaseStoreController defaults.
 */
package com.garsadex.pocket.store.activity.controller;

import com.garsadex.pocket.store.activity.BaseStoreDetailActivity;
import com.garsadex.pocket.store.activity.controller.base.BaseStoreController;
import com.garsadex.pocket.store.entity.Product;

/**
 * 任务导出：一般的详情与有效期
 */
public class MissionExportController extends BaseStoreController {

	public MissionExportController(Product product, BaseStoreDetailActivity page) {
		super(product, page);
	}
}
