/*
 * Static checks used by the store code: isProfessionEnabled asks StoreService whether
 * DC_PROFESSION is on, and isStoreManager asks PrivilegeChecker for the store-management
 * privilege.
 */
package com.garsadex.pocket.store.util;

import com.garsadex.pocket.acl.service.PrivilegeChecker;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.store.service.StoreService;

/**
 * 商店功能开关检查类
 * <p/>
 */
public class StoreFeatureChecker {
    public static final Long DEFAULT_ID = 1L;

    public static boolean isProfessionEnabled() {
        return StoreService.isModuleEnabled(ConfigureModule.DC_PROFESSION);
    }

    public static boolean isStoreManager() {
        return PrivilegeChecker.hasPrivilege(PrivilegeType.PRVLG_MNG_STORE);
    }
}
