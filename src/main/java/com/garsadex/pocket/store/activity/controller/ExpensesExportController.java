/*
 * Detail-page controller that inherits BaseStoreController unchanged, giving this product the
 * standard header layout, year-or-month price text and validity subtitle.
 */
package com.garsadex.pocket.store.activity.controller;

import com.garsadex.pocket.store.activity.BaseStoreDetailActivity;
import com.garsadex.pocket.store.activity.controller.base.BaseStoreController;
import com.garsadex.pocket.store.entity.Product;

/**
 * 报销导出：一般的详情与有效期
 */
public class ExpensesExportController extends BaseStoreController {

	public ExpensesExportController(Product product, BaseStoreDetailActivity page) {
		super(product, page);
	}
}
