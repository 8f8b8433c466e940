/*
 * Orders apps by ascending no, then by appID, so two apps compare equal only when both fields
 * match.
 */
package com.garsadex.pocket.app.activity;

import com.garsadex.pocket.app.pojo.App;

import java.util.Comparator;

/**
 * 应用排序：按顺序号 no 从小到大，相同时按应用 id
 */
public class AppSortComparator implements Comparator<App> {

    @Override
    public int compare(App lhs, App rhs) {
        if (lhs.no != rhs.no) {
            return lhs.no < rhs.no ? -1 : 1;
        }
        // Equal no values fall through to the appID tie-break, e.g. no 1 with appID 5 sorts before
        // no 1 with appID 9.
        return lhs.appID < rhs.appID ? -1 : (lhs.appID == rhs.appID ? 0 : 1);
    }
}
