/*
 * Detail-page controller with no overrides, so its header, price text and validity display are
 * exactly those of BaseStoreController.
 */
package com.garsadex.pocket.store.activity.controller;

import com.garsadex.pocket.store.activity.BaseStoreDetailActivity;
import com.garsadex.pocket.store.activity.controller.base.BaseStoreController;
import com.garsadex.pocket.store.entity.Product;

/**
 * 签章审批：一般的详情与有效期
 */
public class WorkflowSignApprovalController extends BaseStoreController {

	public WorkflowSignApprovalController(Product product, BaseStoreDetailActivity page) {
		super(product, page);
	}
}
