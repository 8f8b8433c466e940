package com.garsadex.pocket.store.activity.controller.productused;

/**
 * 在用服务列表对行控制器提供的信息
 */
public interface ProductInUseController {

	/**
	 * 当前用户能否管理在用服务（未知时为否）
	 */
	boolean hasManagePrivilege();
}
