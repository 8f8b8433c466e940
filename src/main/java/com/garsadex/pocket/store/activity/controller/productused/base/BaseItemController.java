/*
 * Base row binding for in-use products: bind delegates to bindItem, which lets ValidTillController
 * fill the first setting item with the validity date.
 */
package com.garsadex.pocket.store.activity.controller.productused.base;

import com.garsadex.pocket.store.activity.ProductInUseListActivity;
import com.garsadex.pocket.store.activity.controller.productused.ProductInUseController;
import com.garsadex.pocket.store.activity.controller.productused.subcontroller.ValidTillController;
import com.garsadex.pocket.store.entity.ServerItemInfo;

/**
 * 行控制器的基本绑定：第一个设置项显示服务的有效期。子类在此之上加自己的设置项
 */
public class BaseItemController extends ProductUsedBaseController {

	private ValidTillController validTillController;

	public BaseItemController(ProductInUseListActivity activity, ProductInUseController controller) {
		super(activity, controller);
		validTillController = new ValidTillController(activity);
	}

	@Override
	public void bind(ProductInUseListActivity.ViewHolder holder, ServerItemInfo info) {
		bindItem(holder, info);
	}

	/**
	 * Subclasses override this rather than bind; calling super keeps the validity date in the
	 * first item.
	 */
	public void bindItem(ProductInUseListActivity.ViewHolder holder, ServerItemInfo info) {
		validTillController.bindValidTill(holder, info);
	}
}
