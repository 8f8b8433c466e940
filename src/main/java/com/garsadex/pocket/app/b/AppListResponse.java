/*
 * Carries the result of an app-list request as a list of AppListResult entries, each pairing a
 * ContactOperationOptions value with an App and a delId.
 */
package com.garsadex.pocket.app.b;

import com.garsadex.pocket.app.pojo.App;
import com.garsadex.pocket.common.vo.ContactOperationOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取应用列表协议response
 */
public class AppListResponse {

    /**
     * 获取应用列表
     */
    public List<AppListResult> appList = new ArrayList<>();

    @Override
    public String toString() {
        return "AppGetListResponse{" +
                "appList=" + appList +
                '}';
    }

    /**
     * Plain holder with no checks: type and app may be null, and delId defaults to 0.
     */
    public static class AppListResult {
        public ContactOperationOptions type;
        public App app;
        public long delId;

        @Override
        public String toString() {
            return "AppGetListResult{" +
                    "type=" + type +
                    ", delId=" + delId +
                    ", app=" + app +
                    '}';
        }
    }
}
