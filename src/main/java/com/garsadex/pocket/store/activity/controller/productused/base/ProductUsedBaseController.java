/*
 * Common base for row controllers in the in-use list. It holds the list activity and the privilege
 * provider, requires bind, and offers empty hooks for activity results and new intents that
 * subclasses override as needed. getViewType picks each row's layout from its product type.
 */
package com.garsadex.pocket.store.activity.controller.productused.base;

import android.content.Intent;

import com.garsadex.pocket.store.activity.ProductInUseListActivity;
import com.garsadex.pocket.store.activity.controller.productused.ProductInUseController;
import com.garsadex.pocket.store.entity.ProductType;
import com.garsadex.pocket.store.entity.ServerItemInfo;

/**
 * 在用服务列表中一类产品的行控制器：绑定该类产品的每一行，并接收列表页的返回结果与新的 Intent
 */
public abstract class ProductUsedBaseController {

	/** 只有一个设置项的行 */
	public static final int VIEW_TYPE_ONE_BOTTOM = 0;
	/** 有两个设置项的行 */
	public static final int VIEW_TYPE_TWO_BOTTOM = 1;

	protected ProductInUseListActivity activity;
	protected ProductInUseController controller;

	public ProductUsedBaseController(ProductInUseListActivity activity, ProductInUseController controller) {
		this.activity = activity;
		this.controller = controller;
	}

	public abstract void bind(ProductInUseListActivity.ViewHolder holder, ServerItemInfo info);

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	public void handleIntent(Intent intent) {
	}

	/**
	 * 行的布局：有第二个设置项的产品为 1，其它为 0
	 */
	public static int getViewType(ProductType type) {
		// A null type gets the one-item layout, as does any type not listed below.
		if (type == null) {
			return VIEW_TYPE_ONE_BOTTOM;
		}
		// The listed types get the two-item layout; for example, NOTIFY_REMIND returns 1, and
		// every other type returns 0.
		switch (type) {
			case MASS_TEXT:
			case STARTUP_SREEN:
			case EXPENSES_EXPORT:
			case MISSION_EXPORT:
			case WORK_REPORT_AGGREGATION:
			case WORKFLOW_SIGN_APPROVE:
			case HAPPY_BIRTHDAY:
			case WRKATT_BIND_PHONE:
			case WEB_APP:
			case NOTIFY_REMIND:
				return VIEW_TYPE_TWO_BOTTOM;
			default:
				return VIEW_TYPE_ONE_BOTTOM;
		}
	}
}
