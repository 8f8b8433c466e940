/*
 * Row base for products charged per message: bindItem skips its parent's validity binding and only
 * clears the first item's click listener.
 */
package com.garsadex.pocket.store.activity.controller.productused.base;

import com.garsadex.pocket.store.activity.ProductInUseListActivity;
import com.garsadex.pocket.store.activity.controller.productused.ProductInUseController;
import com.garsadex.pocket.store.entity.ServerItemInfo;

/**
 * 按条计费（短信）产品的行控制器基类：没有有效期，第一个设置项由子类显示剩余条数
 */
public class BaseSmsItemController extends BaseItemController {

	public BaseSmsItemController(ProductInUseListActivity activity, ProductInUseController controller) {
		super(activity, controller);
	}

	@Override
	public void bindItem(ProductInUseListActivity.ViewHolder holder, ServerItemInfo info) {
		// Clearing the listener means a holder bound earlier for another row keeps no click action
		// on its first item.
		holder.firstItem.setOnClickListener(null);
	}
}
