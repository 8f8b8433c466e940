/*
 * An item controller for the in-use list with no logic of its own; its constructor forwards the
 * list activity and the shared ProductInUseController to BaseItemController.
 */
package com.garsadex.pocket.store.activity.controller.productused.extra;

import com.garsadex.pocket.store.activity.ProductInUseListActivity;
import com.garsadex.pocket.store.activity.controller.productused.ProductInUseController;
import com.garsadex.pocket.store.activity.controller.productused.base.BaseItemController;

/**
 * 附近客户：只显示服务有效期
 */
public class NearbyCustomerController extends BaseItemController {

	public NearbyCustomerController(ProductInUseListActivity activity, ProductInUseController controller) {
		super(activity, controller);
	}
}
