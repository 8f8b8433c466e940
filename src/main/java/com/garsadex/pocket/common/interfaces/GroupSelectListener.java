/*
 * Single-method callback that receives the chosen entity as a plain Object.
 */
package com.garsadex.pocket.common.interfaces;

/**
 * 选择界面里选中了一项（联系人或部门）。
 */
public interface GroupSelectListener {
	void onGroupSelected(Object entity);
}
