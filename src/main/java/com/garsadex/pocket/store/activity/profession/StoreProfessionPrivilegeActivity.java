/*
 * Reuses StorePrivilegeActivity unchanged except for the title resource it returns from
 * getTitleRes.
 */
package com.garsadex.pocket.store.activity.profession;

import com.garsadex.natgas.R;
import com.garsadex.pocket.store.activity.StorePrivilegeActivity;

/**
 * 专业版下的商店管理员
 */
public class StoreProfessionPrivilegeActivity extends StorePrivilegeActivity {

	@Override
	protected int getTitleRes() {
		return R.string.store_profession_privilege_title;
	}
}
