package com.garsadex.pocket.app.b;

import com.garsadex.pocket.app.pojo.App;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取应用列表协议request
 */
public class AppListPage {

    /**
     * 获取应用列表
     */
    public List<App> appList = new ArrayList<>();
    /**
     * 获取多少条
     */
    public long pageSize = 15L;

}
