/*
 * Orders AppDisplayItem by sortNo ascending, returning -1, 0 or 1 from direct comparisons rather
 * than subtraction, so extreme values cannot overflow.
 */
package com.garsadex.pocket.app.activity;

import com.garsadex.pocket.app.d.AppDisplayItem;

import java.util.Comparator;

/**
 * 分类中的应用排序：按顺序号 sortNo 从小到大
 */
public class AppCategoryComparator implements Comparator<AppDisplayItem> {

    @Override
    public int compare(AppDisplayItem lhs, AppDisplayItem rhs) {
        return lhs.sortNo < rhs.sortNo ? -1 : (lhs.sortNo == rhs.sortNo ? 0 : 1);
    }
}
