/*
 * Fallback row controller for in-use products that have no controller of their own; it inherits
 * only BaseItemController's binding, which puts the validity date in the first setting item.
 */
package com.garsadex.pocket.store.activity.controller.productused;

import com.garsadex.pocket.store.activity.ProductInUseListActivity;
import com.garsadex.pocket.store.activity.controller.productused.ProductInUseController;
import com.garsadex.pocket.store.activity.controller.productused.base.BaseItemController;

/**
 * 没有专门控制器的产品：只显示服务有效期
 */
public class DefaultProductController extends BaseItemController {

	public DefaultProductController(ProductInUseListActivity activity, ProductInUseController controller) {
		super(activity, controller);
	}
}
