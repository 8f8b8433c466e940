/*
 * An item controller for the in-use product list that adds no behaviour: the constructor hands the
 * list activity and the shared ProductInUseController unchanged to BaseItemController.
 */
package com.garsadex.pocket.store.activity.controller.productused.extra;

import com.garsadex.pocket.store.activity.ProductInUseListActivity;
import com.garsadex.pocket.store.activity.controller.productused.ProductInUseController;
import com.garsadex.pocket.store.activity.controller.productused.base.BaseItemController;

/**
 * 客户跟进时间：只显示服务有效期
 */
public class CustomerFollowupTimeController extends BaseItemController {

	public CustomerFollowupTimeController(ProductInUseListActivity activity, ProductInUseController controller) {
		super(activity, controller);
	}
}
