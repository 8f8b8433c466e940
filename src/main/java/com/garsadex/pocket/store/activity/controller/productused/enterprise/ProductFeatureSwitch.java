/*
 * Reports whether the in-use service settings are enabled, which holds exactly when
 * StoreFeatureChecker says the current user is a store manager.
 */
package com.garsadex.pocket.store.activity.controller.productused.enterprise;

import com.garsadex.pocket.store.util.StoreFeatureChecker;

/**
 * 在用服务的设置项（分配账号、导出人员、开关等）只对商店管理员打开
 */
public class ProductFeatureSwitch {

	public static boolean isEnabled() {
		return StoreFeatureChecker.isStoreManager();
	}
}
