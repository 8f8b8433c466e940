/*
 * An item controller for the in-use product list that adds nothing of its own: its constructor
 * passes the list activity and the shared ProductInUseController straight to BaseItemController.
 */
package com.garsadex.pocket.store.activity.controller.productused.extra;

import com.garsadex.pocket.store.activity.ProductInUseListActivity;
import com.garsadex.pocket.store.activity.controller.productused.ProductInUseController;
import com.garsadex.pocket.store.activity.controller.productused.base.BaseItemController;

/**
 * 客户日报：只显示服务有效期
 */
public class CustomerDailyReportController extends BaseItemController {

	public CustomerDailyReportController(ProductInUseListActivity activity, ProductInUseController controller) {
		super(activity, controller);
	}
}
