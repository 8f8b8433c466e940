/*
 * Detail-page controller that keeps every BaseStoreController default: the standard layout, the
 * price by year or month, and the validity subtitle.
 */
package com.garsadex.pocket.store.activity.controller;

import com.garsadex.pocket.store.activity.BaseStoreDetailActivity;
import com.garsadex.pocket.store.activity.controller.base.BaseStoreController;
import com.garsadex.pocket.store.entity.Product;

/**
 * 日报合并：一般的详情与有效期
 */
public class WorkReportBindDataController extends BaseStoreController {

	public WorkReportBindDataController(Product product, BaseStoreDetailActivity page) {
		super(product, page);
	}
}
