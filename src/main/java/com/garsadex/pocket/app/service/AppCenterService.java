/*
 * Keeps the local table of app-center apps in step with the server and prepares it for display:
 * getAppLine sends the id and version of every added app, dealWithAppGetListResponse deletes, then
 * upserts and marks the sync, and getAppLineLocalSync reads the table back through filterApps
 * (hide, dedupe, sort and group). Other static helpers fill badge counts on builtin apps,
 * download, verify and unpack H5 packages, keep the H5 host whitelist by version, and save
 * favourite web pages. The only shared state is a static servertype-to-name cache, refreshed
 * whenever added apps are read in getCommonIdverReqs or getAppLineLocalSync.
 */
package com.garsadex.pocket.app.service;

import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.app.activity.AppCategoryComparator;
import com.garsadex.pocket.app.activity.AppSortComparator;
import com.garsadex.pocket.app.dao.AppDao;
import com.garsadex.pocket.app.d.AppDisplayItem;
import com.garsadex.pocket.app.b.AppListPage;
import com.garsadex.pocket.app.b.AppListResponse;
import com.garsadex.pocket.app.b.AppOperator;
import com.garsadex.pocket.app.b.H5WhiteListResponse;
import com.garsadex.pocket.app.pojo.App;
import com.garsadex.pocket.app.pojo.H5AppInfo;
import com.garsadex.pocket.app.pojo.ThirdAppInfo;
import com.garsadex.pocket.app.pojo.WebAppInfo;
import com.garsadex.pocket.common.callback.BooleanResult;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.pojo.PersonalConfigure;
import com.garsadex.pocket.common.service.BaseService;
import com.garsadex.pocket.common.service.PersonalConfigureService;
import com.garsadex.pocket.common.vo.AppVersionReq;
import com.garsadex.pocket.download.H5AppDownloader;
import com.garsadex.pocket.download.service.DownloadManager;
import com.garsadex.pocket.expenses.service.ExpenseStats;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.notify.service.NotifyService;
import com.garsadex.pocket.protobuf.PB_ACAppFindRange;
import com.garsadex.pocket.protobuf.PB_ACThirdAppAndroidInfo;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.store.service.ConfigureItem;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.store.vo.WebAppStoreItemVo;
import com.garsadex.pocket.task.dao.TaskDaoImpl;
import com.garsadex.pocket.task.pojo.Task;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.ZipUtils;
import com.garsadex.pocket.utils.crypto.HashUtils;
import com.garsadex.pocket.utils.BackgroundTask;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;
import com.garsadex.pocket.workflow.db.WorkflowDbHelper;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 应用中心service
 */
public class AppCenterService extends BaseService {
    /**
     * Keys are builtin servertypes and values app names. Entries are only put or overwritten,
     * never removed here, so a name stays readable after its app leaves the local table.
     */
    private static SparseArray<String> builtinAppNameCache = new SparseArray<String>();

    public static String getAppNameByType(int appType) {
        // A cached name wins over the fallback below. An uncached servertype resolves only for 55,
        // through a string resource; any other type yields an empty string, never null.
        if (builtinAppNameCache.indexOfKey(appType) >= 0) {
            return builtinAppNameCache.get(appType);
        }
        switch (appType) {
            case 55: {
                return MoaApplication.getInstance().getString(R.string.leg_wrk);
            }
            default: {
                return "";
            }
        }
    }

    /**
     * Only BUILTIN apps with builtInAppInfo are cached, and null entries are skipped. When two
     * apps share a servertype, the later one in list order replaces the earlier name.
     */
    private static void cacheBuiltinAppNames(List<App> apps) {
        if (CollectionUtils.isNotEmpty(apps)) {
            for (App app : apps) {
                if (app != null && app.appType == App.AppType.BUILTIN && app.builtInAppInfo != null) {
                    builtinAppNameCache.put(app.builtInAppInfo.servertype, app.appName);
                }
            }
        }
    }

    /**
     * removeHiddenApps 中保留显示的内置应用服务器类型
     *
     * @return
     */
    private static List<Integer> getHiddenBuiltinTypes() {
        // Despite the method name, these are the builtin servertypes removeHiddenApps keeps; a
        // builtin whose servertype is not listed is dropped. A new mutable list is built on each
        // call because removeHiddenApps may append the moment types to it.
        List<Integer> types = new ArrayList<Integer>();
        types.add(1);
        types.add(17);
        types.add(6);
        types.add(55);
        types.add(57);
        types.add(52);
        types.add(64);
        types.add(54);
        types.add(66);
        types.add(28);
        types.add(67);
        return types;
    }

    public static void fetchAppDetail(final long appId, final ResultCallback cb) {
        // A null callback makes the call a no-op. A non-positive id is rejected synchronously on
        // the caller's thread, while a valid id starts a new thread for each call to run the
        // detail request.
        if (cb != null) {
            if (appId <= 0) {
                CallbackUtils.invalidResponseCallback(cb);
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AppOperator.getAppDetail(appId, cb);
                    }
                }).start();
            }
        }
    }

    /**
     *  获取我的应用
     * @param callback
     */
    public static void getAppLine(final ResultCallback callback) {
        // A null callback skips the whole sync. On a server error only the error code is passed on
        // and the local table is untouched. On success the caller gets the local line re-read
        // after the response was applied, not the raw response.
        if (callback != null) {
            try {
                // Each added app contributes its appID and locally stored version, so the request
                // describes exactly what this device holds.
                ArrayList<AppVersionReq> commonIdverReq = getCommonIdverReqs();
                AppOperator.getAppList(commonIdverReq, new ResultCallback() {
                    @Override
                    public <T> void onResult(CallbackResult<T> result) {
                        if (result.isError) {
                            CallbackUtils.errorCallback(callback, result.errorCode);
                        } else {
                            AppListResponse response = (AppListResponse) result.data;
                            AppCenterService.dealWithAppGetListResponse(response, null);
                            // The answer is read back from the database with moment apps shown, so
                            // it reflects deletes, saves and filtering together.
                            List<App> apps = getAppLineLocalSync(true);
                            CallbackUtils.successCallback(callback, apps);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.error("getAppLine fail!!!", e);
                CallbackUtils.exceptionCallback(callback);
            }
        }
    }

    //获取全部应用并标记已添加应用
    public static void getAllAppsMarkAdded(final ResultCallback callback) {
        if (callback != null) {
            try {
                // Asks for the full app range. An error result is forwarded unchanged, unlike
                // getAppLine, which re-wraps it through CallbackUtils.
                AppOperator.findApps(null, PB_ACAppFindRange.ACAFR_ALL, null, new ResultCallback() {
                    @Override
                    public <T> void onResult(CallbackResult<T> result) {
                        if (result.isError) {
                            callback.onResult(result);
                        } else {
                            AppListPage moreApps = (AppListPage) result.data;
                            // webApp true makes removeHiddenApps drop favourite web pages
                            // (webAppInfo.type 1) whatever the config switch says. showMomentApps
                            // false puts servertype 69 among the kept builtin types.
                            List<App> filteredApps = filterApps(moreApps.appList, false, true);
                            List<App> addedApps = getAppLineLocalSync(false);

                            // Matches by appID against the locally added line, costing n times m
                            // comparisons. Example: server apps with ids 5 and 7 and added apps 7
                            // and 9 leave only id 7 with isAdd true. An added app that its own
                            // filter removed cannot be matched.
                            for (App fApp : filteredApps) {
                                for (App addedApp : addedApps) {
                                    if (fApp.appID == addedApp.appID) {
                                        fApp.isAdd = true;
                                    }
                                }
                            }
                            CallbackUtils.successCallback(callback, filteredApps);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.error("getAppLine fail!!!", e);
                CallbackUtils.exceptionCallback(callback);
            }
        }
    }


    public static ArrayList<AppVersionReq> getCommonIdverReqs() {
        // A database failure is logged and leaves usedApps null, so an empty request list is
        // returned. The name cache is refreshed only when the query succeeds.
        List<App> usedApps = null;
        try {
            usedApps = AppDao.instance.getAddedApps();
            cacheBuiltinAppNames(usedApps);
        } catch (Exception e1) {
            e1.printStackTrace();
            AppLogger.error("[getCommonIdverReqs]queryUsedApps fail!!!", e1);
        }
        ArrayList<AppVersionReq> commonIdverReq = new ArrayList<AppVersionReq>();
        if (CollectionUtils.isNotEmpty(usedApps)) {
            for (App app : usedApps) {
                // AppVersionReq pairs the server appID with the version stored locally for that
                // app.
                AppVersionReq versionReq = new AppVersionReq(app.appID, app.version);
                commonIdverReq.add(versionReq);
            }
        }
        AppLogger.info("[AppCenterService.getCommonIdverReqs]commonIdverReq=" + commonIdverReq);
        return commonIdverReq;
    }

    //处理AppGetListResponse
    public static void dealWithAppGetListResponse(AppListResponse response, ResultCallback callback) {
        //不管是版本更新还是新下载App都做为App新增或替换(app中包含有appID)处理
        //删除App逻辑分开处理(app中只包含有appID)
        List<App> appList = new ArrayList<App>();
        // Add and modify entries both carry a full app and go into one upsert batch; delete
        // entries carry only delId. An add or modify entry whose app is null is skipped without a
        // log.
        List<Long> delIdList = new ArrayList<Long>();
        for (AppListResponse.AppListResult appGetListResult : response.appList) {
            switch (appGetListResult.type) {
                case TYPE_ADD:
                case TYPE_MODIFY: {
                    if (appGetListResult.app != null) {
                        appList.add(appGetListResult.app);
                        AppLogger.info("AppCenterService", "[dealWithAppGetListResponse]appGetListResult.type: " +
                                appGetListResult.type + "; appGetListResult.app.appDesc: " + appGetListResult.app.appDesc +
                                "; appGetListResult.app.version: " + appGetListResult.app.version);
                    }
                    break;
                }
                case TYPE_DEL: {
                    delIdList.add(appGetListResult.delId);
                    AppLogger.info("AppCenterService", "[dealWithAppGetListResponse]appGetListResult.type: " +
                            appGetListResult.type + "; appGetListResult.delId: " + appGetListResult.delId);
                    break;
                }
            }

        }
        //删除App逻辑
        deleteLocalApps(delIdList);

        // 保存或更新App
        saveApps(appList);

        //记录同步过
        try {
            // The SYNC_APP_CENTER entry is saved with empty JSON, and its mere presence is what
            // isAppCenterSynced checks. It is written even if the delete or save step failed,
            // because both helpers only log their errors.
            PersonalConfigureService.save(ConfigureModule.SYNC_APP_CENTER, "");
            AppLogger.info("[dealWithAppGetListResponse]记录同步过应用的状态");
        } catch (Exception e) {
            AppLogger.error("[dealWithAppGetListResponse]记录同步过应用状态失败", e);
        }

        // With a callback, the refreshed local line goes into the result's list field, not data,
        // and isError keeps its default. getAppLine passes null here and reads the line itself.
        if (callback != null) {
            List<App> appLineList = getAppLineLocalSync(true);
            CallbackResult<App> callbackResult = new CallbackResult<App>();
            callbackResult.list = appLineList;
            callback.onResult(callbackResult);
        }
    }


    public static List<App> getAppLineLocalSync(boolean showMomentApps) {
        // Starts as an empty list so that a failing query still returns something non-null.
        List<App> usedApps = new ArrayList<App>();
        try {
            usedApps = AppDao.instance.getAddedApps();
            AppLogger.info("AppCenterService", "AppDaoImpl.mAppDaoImpl.queryUsedApps: " + usedApps);
            // Querying the added apps also refreshes the builtin name cache used by
            // getAppNameByType.
            cacheBuiltinAppNames(usedApps);
            logUsedApps(usedApps);

            // filterApps trims usedApps in place before building its sorted copy.
            return filterApps(usedApps, showMomentApps, false);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.error("[getAppLineLocalSync]queryUsedApps fail!!!", e);
        }
        // Reached only after an exception. It returns an empty list if the query threw, or the
        // queried list, possibly already trimmed by removeHiddenApps, if a later step threw.
        return usedApps;
    }

    private static void logUsedApps(List<App> appList) {
        if (AppLogger.isDebugEnabled()) {
        }
    }

    private static List<App> filterApps(List<App> usedApps, boolean showMomentApps, boolean webApp) {
        // Steps run in this order: hiding mutates the caller's list in place, deduplication copies
        // it into a new list, and only that copy is sorted and grouped.
        removeHiddenApps(usedApps, showMomentApps, webApp);
        List<App> filteredApps = removeDuplicateApps(usedApps);
        //排序分组
        return sortAndGroupApps(filteredApps);
    }

    /**
     * 移除不显示的应用
     *
     * @param app
     */
    public static void removeHiddenApps(List<App> app, boolean showMomentApps, boolean isGetAllApp) {
        // A null list is a no-op, and null entries are skipped and stay in the list. An app with a
        // null appType is removed. A BUILTIN app whose servertype is not in the kept types is
        // removed, but one without builtInAppInfo is kept. Every H5APP is removed.
        if (app != null) {
            List<Integer> types = getHiddenBuiltinTypes();
            // Servertype 69 joins the kept types only when showMomentApps is false. With true, as
            // getAppLine passes, a builtin of type 69 is not in the list and is removed.
            if (!showMomentApps) {
                types.addAll(getMomentTypes());
            }
            List<App> removedApps = new ArrayList<App>();
            for (App a : app) {
                if (a == null) {
                    continue;
                }
                if (a.appType == null) {
                    removedApps.add(a);
                    continue;
                }
                // 去除不在保留类型中的内置应用
                if (a.appType == App.AppType.BUILTIN && a.builtInAppInfo != null && !types.contains(a.builtInAppInfo.servertype)) {
                    removedApps.add(a);
                    continue;
                }
                if (a.appType == App.AppType.H5APP) {
                    removedApps.add(a);
                }
            }
            // 开关关闭的情况下（存本地的值）
            ConfigureItem configureItem = StoreService.getConfigureItem(ConfigureModule.DC_WEB_APP_CONFIG);
            // Favourite web pages (WEBAPP with webAppInfo.type 1) are removed when isGetAllApp is
            // true, or when the locally stored DC_WEB_APP_CONFIG item is missing or disabled. Only
            // with the switch present and enabled do they stay in the added line.
            if (isGetAllApp || configureItem == null || !configureItem.enabled) {
                for (App a : app) {
                    if (a.appType == App.AppType.WEBAPP && a.webAppInfo != null && a.webAppInfo.type == 1) {
                        removedApps.add(a);
                    }
                }
            }
            // Removal waits for one removeAll after both passes, so the list is never changed
            // while it is being iterated. removeAll matches by equals, so every entry equal to a
            // flagged app goes, and an app flagged twice causes no harm.
            app.removeAll(removedApps);
        }
    }

    /**
     * 获取朋友圈的应用的服务器类型，可能有多个
     *
     * @return
     */
    private static List<Integer> getMomentTypes() {
        // This is a new list on each call, so callers such as removeHiddenApps can merge it
        // without changing later results.
        List<Integer> types = new ArrayList<Integer>();
        // 朋友圈
        types.add(69);
        return types;
    }

    /**
     * 判断是否是我的朋友圈应用
     *
     * @return
     */
    public static boolean isMomentApp(App app) {
        // True only for a BUILTIN app with builtInAppInfo whose servertype equals one of the
        // moment types, currently 69 alone.
        if (app.appType == App.AppType.BUILTIN && app.builtInAppInfo != null) {
            List<Integer> types = getMomentTypes();
            if (types != null) {
                for (Integer i : types) {
                    if (app.builtInAppInfo.servertype == i.intValue()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 排序分组
     *
     * @param app
     * @return
     */
    public static List<App> sortAndGroupApps(List<App> app) {
        // Sorts the caller's list in place with AppSortComparator, then groups by className.
        // Groups appear in the order their first member appears, and members keep their sorted
        // order. Example: sorted [A(x), B(y), C(x)] becomes [A, C, B].
        List<App> sortGroupedApps = new ArrayList<App>();

        // 对菜单进行排序
        Collections.sort(app, new AppSortComparator());
        // 按照类型将同类型的菜单拆分

        // 保持按照排序字段排序的序列
        LinkedHashMap<String, ArrayList<App>> appTypeMap = new LinkedHashMap<String, ArrayList<App>>();
        for (App a : app) {
            // A null className is rewritten to "" on the app itself, so it can key the map and all
            // unnamed apps fall into one group.
            a.className = a.className == null ? "" : a.className;
            if (!appTypeMap.containsKey(a.className)) {
                ArrayList<App> sameClassApps = new ArrayList<App>();
                sameClassApps.add(a);
                appTypeMap.put(a.className, sameClassApps);
            } else {
                ArrayList<App> sameClassApps = appTypeMap.get(a.className);
                sameClassApps.add(a);
            }
        }
        // 重新合并列表
        for (ArrayList<App> appls : appTypeMap.values()) {
            sortGroupedApps.addAll(appls);
        }
        return sortGroupedApps;
    }


    /**
     * 对分类排序并分组
     *
     * @param allApp
     * @return
     */
    public static List<AppDisplayItem> sortAndGroupAppCategories(List<AppDisplayItem> allApp) {
        // Applies the same grouping as sortAndGroupApps to display items ordered by
        // AppCategoryComparator. The input is sorted in place, and null class names are rewritten
        // to "" on the items.
        List<AppDisplayItem> sortGroupedApps = new ArrayList<AppDisplayItem>();

        // 对分类进行排序
        Collections.sort(allApp, new AppCategoryComparator());
        // 按照类型将同类型的分类拆分
        // 保持按照排序字段排序的序列
        LinkedHashMap<String, ArrayList<AppDisplayItem>> appTypeMap = new LinkedHashMap<String, ArrayList<AppDisplayItem>>();
        for (AppDisplayItem a : allApp) {
            a.className = a.className == null ? "" : a.className;
            if (!appTypeMap.containsKey(a.className)) {
                ArrayList<AppDisplayItem> sameClassApps = new ArrayList<AppDisplayItem>();
                sameClassApps.add(a);
                appTypeMap.put(a.className, sameClassApps);
            } else {
                ArrayList<AppDisplayItem> sameClassApps = appTypeMap.get(a.className);
                sameClassApps.add(a);
            }
        }
        // 重新合并列表
        for (ArrayList<AppDisplayItem> appls : appTypeMap.values()) {
            sortGroupedApps.addAll(appls);
        }
        return sortGroupedApps;
    }

    //====================app查询======================
    public static boolean isWorkAttendanceAppOpen() {
        // Each of these checks asks whether the local table holds a builtin of one servertype. A
        // query failure is logged and reported as false, so it looks the same as the app not being
        // open.
        boolean isOpen = false;
        try {
            isOpen = AppDao.instance.hasBuiltinOfType(17);
        } catch (Exception e1) {
            AppLogger.error("[AppCenterService.isOpenWorkAttendanceApp]AppDaoImpl.mAppDaoImpl.isOpenBuiltInApp失败", e1);
        }
        return isOpen;
    }

    public static boolean isCloudAppOpen() {
        boolean isOpen = false;
        try {
            isOpen = AppDao.instance.hasBuiltinOfType(66);
        } catch (Exception e1) {
            AppLogger.error("[AppCenterService.isOpenCloudApp]AppDaoImpl.mAppDaoImpl.isOpenBuiltInApp失败", e1);
        }
        return isOpen;
    }


    public static boolean isTaskAppOpen() {
        boolean isOpen = false;
        try {
            isOpen = AppDao.instance.hasBuiltinOfType(52);
        } catch (Exception e1) {
            AppLogger.error("[AppCenterService.isOpenTaskApp]AppDaoImpl.mAppDaoImpl.isOpenBuiltInApp失败", e1);
        }
        return isOpen;
    }

    public static boolean isScheduleAppOpen() {
        boolean isOpen = false;
        try {
            isOpen = AppDao.instance.hasBuiltinOfType(67);
        } catch (Exception e1) {
            AppLogger.error("[AppCenterService.isOpenScheduleApp]AppDaoImpl.mAppDaoImpl.isOpenBuiltInApp失败", e1);
        }
        return isOpen;
    }

    public static boolean isMomentFunctionOpen() throws SQLException {
        boolean isOpen = false;
        try {
            // Unlike the other checks, a SQLException here is logged and rethrown, so callers can
            // tell a failed query from a closed function.
            isOpen = AppDao.instance.hasBuiltinOfType(69);
        } catch (SQLException e1) {
            AppLogger.error("[AppCenterService.isOpenMomentFunction]AppDaoImpl.mAppDaoImpl.isOpenBuiltInApp失败", e1);
            throw e1;
        }
        return isOpen;
    }

    public static boolean containsBuiltinApp(List<App> apps, int serverType) {
        // Searches only the given list, not the database; a null list or no match gives false.
        return findBuiltinApp(apps, serverType) != null;
    }

    //====================保存应用=====================
    private static void saveApps(List<App> appList) {
        // A null list is a no-op. Every app is marked added and not opened before the batch save,
        // overriding those two values from the server. A save failure is only logged, so
        // dealWithAppGetListResponse carries on to mark the sync.
        if (appList == null) {
            return;
        }
        try {
            for (App app : appList) {
                app.isAdd = true;
                app.isOpened = false;
            }
            AppDao.instance.saveApps(appList);
        } catch (Exception e) {
           AppLogger.error("insert or update app fail!!!", e);
        }
    }

    public static void deleteLocalApps(List<Long> appIdList) {
        try {
            // The whole id batch goes to the DAO in one call, and a failure is logged without
            // reaching any caller.
            AppDao.instance.deleteByAppIds(appIdList);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.error("delete locale fail!!!", e);
        }
    }

    //================所有需要刷新数字的入口=======================
    /**
     * 更新应用中心首页应用图标数字
     * -1代表不需要更新
     */
    public static void updateNeedHandleCounts(List<App> apps) {
        // Apps are looked up by builtin servertype. One shared try covers all counts, so an
        // exception in any count skips the remaining ones and the final save.
        try {
            // Each badge is filled only when the list holds the builtin of that servertype: 17, 6,
            // 1, 52 and 28 for the counts named by the variables.
            App workAttendanceApp = findBuiltinApp(apps, 17);
            if (workAttendanceApp != null) {
                workAttendanceApp.needHandleCount = getWorkAttendanceHandleCount();
            }

            App workFlowApp = findBuiltinApp(apps, 6);
            if (workFlowApp != null) {
                workFlowApp.needHandleCount = getWorkflowHandleCount();
            }

            App notifyApp = findBuiltinApp(apps, 1);
            if (notifyApp != null) {
                // getNotifyUnreadCount returns -1 when no count came back. In that case the app
                // and the stored preference both keep their previous values.
                int oaUnreadNum = getNotifyUnreadCount();
                //-1为存在异常的情况,不需要更新
                if (oaUnreadNum >= 0) {
                    notifyApp.needHandleCount = oaUnreadNum;
                    // 将Notify未读数持久化到本地
                    MoaApplication.getInstance().getPreferences().saveInt("untreat_notify_number", oaUnreadNum);
                }
            }

            App taskApp = findBuiltinApp(apps, 52);
            if (taskApp != null) {
                taskApp.needHandleCount = getTaskHandleCount();
            }

            App expenseApp = findBuiltinApp(apps, 28);
            if (expenseApp != null) {
                expenseApp.needHandleCount = getExpenseHandleCount();
            }

            // The whole list is saved, including apps whose counts did not change and apps that
            // got no count.
            AppDao.instance.saveApps(apps);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static List<App> removeDuplicateApps(List<App> apps) {
        // Keeps the first of each run of equal apps by App.equals and preserves order; contains
        // makes it quadratic. A null or empty input gives a new empty list.
        List<App> filteredApps = new ArrayList<App>();
        if (apps != null && apps.size() > 0) {
            for (App app : apps) {
                if (!filteredApps.contains(app)) {
                    filteredApps.add(app);
                }
            }
        }
        return filteredApps;
    }

    /**
     * Returns the first builtin app of this servertype, or null when there is none or apps is null.
     */
    private static App findBuiltinApp(List<App> apps, int serverType) {
        if (apps != null) {
            for (App app : apps) {
                if (app.appType == App.AppType.BUILTIN && app.builtInAppInfo != null && app.builtInAppInfo.servertype == serverType) {
                    return app;
                }
            }
        }
        return null;
    }

    public static App findAppById(List<App> apps, long appId) {
        if (apps != null) {
            for (App app : apps) {
                // The first app with an equal appID wins; a null list or no match gives null.
                if (app.appID == appId) {
                    return app;
                }
            }
        }
        return null;
    }

    private static int getWorkAttendanceHandleCount() {
        // A new AttendanceRecordUtils is created on every call, so no state carries over between
        // counts.
        AttendanceRecordUtils utils = new AttendanceRecordUtils();
        return utils.getUnhandledCount();
    }

    private static int getNotifyUnreadCount() {
        // The list carries the value out of the callback. It is read right after queryUnreadCount
        // returns, so a count is seen only if the callback ran before that point.
        final List<Integer> unreadNumberResults = new ArrayList<Integer>();
        NotifyService service = new NotifyService();
        service.queryUnreadCount(new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                if (!result.isError) {
                    Integer unreadNumber = (Integer) result.data;
                    unreadNumberResults.add(unreadNumber);
                }
            }
        });

        // No result or an error result gives -1, and a successful null count gives 0. Example:
        // data 3 gives 3, and an error gives -1, which updateNeedHandleCounts treats as "do not
        // update".
        int unreadCount = -1;
        if (unreadNumberResults.size() > 0) {
            Integer unreadNum = unreadNumberResults.get(0);
            unreadCount = unreadNum == null ? 0 : unreadNum.intValue();
        }
        return unreadCount;
    }

    private static int getTaskHandleCount() {
        TaskDaoImpl daoImpl = new TaskDaoImpl();
        List<Task> list = daoImpl.queryUnfinishedMainTasks();
        return list != null ? list.size() : 0;
    }

    private static int getExpenseHandleCount() {
        int number = ExpenseStats.getTodoCount();
        BooleanResult bRet = ExpenseStats.checkApprovePermission();
        if (!bRet.failed && bRet.data != null) {
            if ((Boolean) bRet.data) {
                number += ExpenseStats.getApproveTodoCount();
            }
        }

        if (number < 0) {
            number = 0;
        }
        return number;
    }

    private static int getWorkflowHandleCount() {
        // Both counts are summed as a long and cast to int at the end. If countPending throws
        // after countTodo returned 4, the partial total 4 is returned.
        long number = 0;
        try {
            WorkflowDbHelper db = WorkflowDbHelper.getInstance();
            number += db.countTodo("0");
            number += db.countPending("0");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (int) number;
    }

    //=============================H5应用====================================
    /**
     * 准备下载H5应用
     *
     * @param h5appDesc 应用描述
     * @return 是否已经开始或完成
     */
    public static boolean prepareH5AppDownload(String categoryId, H5AppInfo h5appDesc) {
        // Returns true once the download has been queued, not once it has finished. The downloaded
        // zip is verified and extracted later by dealH5AppDownloadSuccess.
        boolean flag = false;

        Uri h5Uri = Uri.parse(h5appDesc.url);

        try {
            // The target file depends on category, client version and the last path segment of the
            // URL. A null result means nothing is downloaded and false is returned.
            File zipFile = H5AppDownloader.getDownloadFile(categoryId, h5appDesc.clientVersion,
                    h5Uri.getLastPathSegment());

            if (zipFile != null) {
                //先清除同一文件夹其他文件,包括index.html及其他内容
                File[] subFiles = zipFile.getParentFile().listFiles();
                if (subFiles != null) {
                    for (File fz : subFiles) {
                        fz.delete();
                    }
                }
                //下载新的
                DownloadManager downloadManager = DownloadManager.getInstance(MoaApplication.getInstance());
                downloadManager.download(h5appDesc.url, zipFile.getParent(), zipFile.getName());

                flag = true;
            }
        } catch (Exception e) {
            // Any failure, such as a missing parent folder, is logged at info level and leaves the
            // result false.
            e.printStackTrace();
            AppLogger.info("app", e);
        }
        return flag;
    }

    public static void dealH5AppDownloadSuccess(long appID) throws Exception {
        try {
            // A missing app or h5AppInfo is turned into a SQLException, so it goes through the
            // SQLException branch below.
            App appDesc = AppDao.instance.findByAppId(appID);
            if (appDesc == null || appDesc.h5AppInfo == null) {
                throw new SQLException("app is null");
            }

            Uri h5Uri = Uri.parse(appDesc.h5AppInfo.url);
            // The zip path is rebuilt from appName, client version and the URL's last segment.
            File zipFile = H5AppDownloader.getDownloadFile(appDesc.appName,
                    appDesc.h5AppInfo.clientVersion, h5Uri.getLastPathSegment());

            //md5检查
            if (appDesc.h5AppInfo.md5 != null) {
                String localFileMd5 = HashUtils.fileMd5(zipFile.getPath());
                if (!appDesc.h5AppInfo.md5.equalsIgnoreCase(localFileMd5)) {
                    throw new IllegalAccessException("h5 file check error! local md5=" + localFileMd5 + "; net md5=" + appDesc.h5AppInfo.md5);
                }
            }

            ZipUtils zip = new ZipUtils();
            // The package is extracted next to the zip, which is the folder getH5AppIndexPath
            // searches for index.html. The zip is deleted only after a successful unzip, and
            // isDownloaded is saved last, so a failed unzip leaves the flag unset.
            zip.unzip(zipFile, zipFile.getParent() + "/");
            zipFile.delete();
            appDesc.h5AppInfo.isDownloaded = true;
            AppDao.instance.saveApp(appDesc);
        } catch (SQLException e) {
            e.printStackTrace();
            AppLogger.error("[dealH5AppDownloadSuccess]queryByServerId or insertOrUpdate fail!", e);
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            AppLogger.error("[dealH5AppDownloadSuccess]unZipFile fail!", e);
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.error("[dealH5AppDownloadSuccess]exception fail!", e);
            throw e;
        }
    }

    public static String getH5AppIndexPath(String categoryId, H5AppInfo holder) {
        // Looks for index.html beside the download file for this category and version. It returns
        // an empty string when the file is absent or the path cannot be built.
        Uri h5Uri = Uri.parse(holder.url);
        try {
            File file = H5AppDownloader.getDownloadFile(categoryId,
                    holder.clientVersion, h5Uri.getLastPathSegment());
            File indexFile = new File(file.getParent(), "index.html");
            if (indexFile.exists()) {
                return indexFile.getPath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    public static boolean isAppCenterSynced() {
        // Becomes true once dealWithAppGetListResponse has stored its marker, and stays true
        // regardless of any later sync result.
        PersonalConfigure configure = PersonalConfigureService.get(ConfigureModule.SYNC_APP_CENTER, "");
        return configure != null;
    }

    /**
     * @return 还没同步过则返回-1
     */
    public static int getH5WhiteListVersion() {
        // The -1 for "never synced" sits below any non-negative server version, so the first
        // response always counts as newer.
        PersonalConfigure configure = PersonalConfigureService.get(ConfigureModule.H5_WHITE_LIST, "");
        return configure != null ? configure.version : -1;
    }

    public static List<String> getH5WhiteList() {
        // Gives an empty list when the whitelist was never synced. Otherwise it parses the JSON
        // array of host strings stored by H5WhiteListCallback.
        List<String> hosts = new ArrayList<String>();
        PersonalConfigure configure = PersonalConfigureService.get(ConfigureModule.H5_WHITE_LIST, "");
        if (configure != null) {
            Gson gson = new Gson();
            hosts = gson.fromJson(configure.configureJson, new TypeToken<List<String>>(){}.getType());
        }
        return hosts;
    }

    /**
     * Stores the server whitelist as JSON together with its version, and only when that version is
     * newer than the local one.
     */
    public static class H5WhiteListCallback implements ResultCallback {
        @Override
        public <T> void onResult(CallbackResult<T> result) {
            if (!result.isError) {
                H5WhiteListResponse response = (H5WhiteListResponse) result.data;
                logResult("AppCenterService", "GetH5WhiteListCallback.callback", "getH5WhiteListResponse=" + response);

                if (response != null) {
                    // The comparison is strict: a local -1 and a server 3 save version 3, while a
                    // local 3 and a server 3 keep the stored list. A failed save is only logged.
                    if (response.version > getH5WhiteListVersion()) {
                        // 服务器版本比本地要新
                        try {
                            Gson gson = new Gson();
                            PersonalConfigureService.save(ConfigureModule.H5_WHITE_LIST, gson.toJson(response.hosts), "", response.version);
                        } catch (SQLException e) {
                            AppLogger.error("PersonalConfigureService.saveConfigure", e);
                        }
                    }
                }
            } else {
                logError("AppCenterService", "GetH5WhiteListCallback.callback", "GetH5WhiteListCallback.callback", result.errorCode);
            }

        }
    }

    /**
     * 获取应用的第三方信息
     *
     * @param packageId
     * @param callback
     */
    public static void getThirdAppInfo(long packageId, final StoreCallback<ThirdAppInfo> callback) {
        // On success the Android fields of the protobuf answer are copied into a ThirdAppInfo. On
        // an error or null data, onError gets result.errorCode and an empty message.
        AppOperator.getThirdAppInfo(packageId, new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                if (result != null) {
                    try {
                        if (!result.isError && result.data != null) {
                            Log.e("AppCenterService", "info=" + new Gson().toJson(result));
                            PB_ACThirdAppAndroidInfo appAndroidInfo = (PB_ACThirdAppAndroidInfo) result.data;
                            ThirdAppInfo third = new ThirdAppInfo();
                            third.packetName = appAndroidInfo.packet_name;
                            third.action = appAndroidInfo.action;
                            third.downloadUrl = appAndroidInfo.download_url;
                            third.jumpInfo = appAndroidInfo.jump_info;
                            callback.onSuccess(third);
                            return;
                        }
                        callback.onError(result.errorCode, "");
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                callback.onError(result.errorCode, "");
            }
        });
    }

    /**
     * 获取应用的第三方包名
     *
     * @param packageId
     * @param callback
     */
    public static void getAppPacketInfo(long packageId, final StoreCallback<String> callback) {
        // Works like getThirdAppInfo, but the successful data is passed on directly as the
        // package-name string.
        AppOperator.getAppPacketInfo(packageId, new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                if (result != null) {
                    try {
                        if (!result.isError && result.data != null) {
                            Log.e("AppCenterService", "info=" + new Gson().toJson(result));
                            //返回包名
                            String packet = (String) result.data;
                            callback.onSuccess(packet);
                            return;
                        }
                        callback.onError(result.errorCode, "");
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                callback.onError(result.errorCode, "");
            }
        });
    }


    /**
     * 设置网页收藏菜单
     *
     * @param webAppStoreSetting
     * @param delIds             删除的ID
     * @param callback
     */
    public static void setWebAppStoreSetting(final List<WebAppStoreItemVo> webAppStoreSetting, final List<Long> delIds, final ResultCallback2<Void> callback) {
        // The request is built and sent on a BackgroundTask, and the callback is answered from
        // within that task's flow.
        logStart(AppCenterService.class.getSimpleName(), "setWebAppStoreSetting", "webAppStoreSetting=" + webAppStoreSetting + ", delIds=" + delIds);
        new BackgroundTask() {
            @Override
            public void doWork() {
                List<App> filterWebApps = new ArrayList<App>();

                //添加
                if (webAppStoreSetting != null) {
                    for (WebAppStoreItemVo vo : webAppStoreSetting) {
                        App app = new App();
                        // A positive serverId keeps the server id, so the entry edits an existing
                        // page. Zero or less becomes appID 0 and marks the entry as new.
                        if (vo.serverId > 0) {
                            //编辑
                            app.appID = vo.serverId;
                        } else {
                            app.appID = 0;
                        }
                        app.appType = App.AppType.WEBAPP;
                        app.appName = vo.name;
                        app.attachment = vo.icon;
                        if (app.attachment != null) {
                            //设置了图片
                            app.attachment.attachInfo = "tips".getBytes();
                        }
                        app.webAppInfo = new WebAppInfo();
                        app.webAppInfo.url = vo.url;
                        //设置类型为收藏
                        app.webAppInfo.type = 1;

                        filterWebApps.add(app);
                    }
                }

                // 删除
                if (delIds != null) {
                    // Each deletion goes into the same request as a bare App with only appID set,
                    // after all additions. Null ids are skipped.
                    for (Long delId : delIds) {
                        if (delId != null) {
                            App app = new App();
                            app.appID = delId;
                            filterWebApps.add(app);
                        }
                    }
                }

                AppOperator.setWebAppStoreApps(filterWebApps, new ResultCallback() {
                    @Override
                    public <T> void onResult(CallbackResult<T> result) {
                        if (result.isError) {
                            logError("AppCenterService", "setWebAppStoreSetting", "AppCenterProtobuf.setWebAppStoreApps", result.errorCode);
                            callback.onFailure(result.errorCode);
                        } else {
                            logResult("AppCenterService", "setWebAppStoreSetting", (Object) null);
                            // 保存后同步我的应用，本地库（管理列表读的）才有服务端给的新ID与排序
                            getAppLine(new ResultCallback() {
                                @Override
                                public <T> void onResult(CallbackResult<T> synced) {
                                    // 网页应用开关（存本地的值）也取最新的，列表才读得到刚保存的网页
                                    StoreService.queryConfigure(ConfigureModule.DC_WEB_APP_CONFIG, new ResultCallback2<ConfigureItem>() {
                                        @Override
                                        public void onSuccess(ConfigureItem item, List<ConfigureItem> all) {
                                            callback.onSuccess(null, null);
                                        }

                                        @Override
                                        public void onFailure(int errorCode) {
                                            callback.onSuccess(null, null);
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * 获取收藏的网页
     *
     * @return
     */
    public static List<WebAppStoreItemVo> getWebAppStoreLine() {
        logStart(AppCenterService.class.getSimpleName(), "getWebAppStoreLine", "");
        // Reading with isGetAllApp false means favourites survive filtering only when the stored
        // DC_WEB_APP_CONFIG item exists and is enabled. Otherwise the result is an empty list.
        List<App> apps = getAppLineLocalSync(false);
        List<App> webApps = new ArrayList<App>();
        if (apps != null) {
            for (int i = 0; i < apps.size(); i++) {
                App app = apps.get(i);
                // Only web apps with webAppInfo.type 1 are kept, in the sorted and grouped order
                // of the app line.
                if (app.appType == App.AppType.WEBAPP && app.webAppInfo != null && app.webAppInfo.type == 1) {
                    // 只返回收藏的菜单
                    webApps.add(app);
                }
            }
        }

        // 转换为vo对象返回
        List<WebAppStoreItemVo> apVos = WebAppStoreItemVo.IdConvertor.fromApps(webApps);

        logResult("AppCenterService", "getWebAppStoreLine", apVos);

        return apVos;
    }

    /**
     * 获取图标主页列表
     *
     * @param callback
     */
    public static void getWebAppIconList(final ResultCallback2<Attachment> callback) {
        logStart(AppCenterService.class.getSimpleName(), "getWebAppIconList", "");
        // Runs on a BackgroundTask. A missing icon list becomes an empty list, so onSuccess never
        // receives null, and the list is cast unchecked to Attachment. An IOException from
        // starting the request is reported as CODE_IO.
        new BackgroundTask() {
            @Override
            public void doWork() {
                try {
                    AppOperator.getWebAppIconList(new ResultCallback() {
                        @Override
                        public <T> void onResult(CallbackResult<T> result) {
                            if (result.isError) {
                                logError("AppCenterService", "getWebAppIconList", "AppCenterProtobuf.getWebAppIconList", result.errorCode);
                                callback.onFailure(result.errorCode);
                            } else {
                                List<T> icons = result.list;
                                if (icons == null) {
                                    icons = new ArrayList<T>();
                                }
                                logResult("AppCenterService", "getWebAppIconList", icons);
                                callback.onSuccess(null, (List<Attachment>) (List<?>) icons);
                            }
                        }
                    });
                } catch (IOException e1) {
                    callback.onFailure(CallbackUtils.CODE_IO);
                }
            }
        }.start();
    }


    public static void syncH5WhiteList() {
        // Sends the local version, -1 if never synced, and leaves it to H5WhiteListCallback to
        // store a newer response.
        logStart(AppCenterService.class.getSimpleName(), "getH5WhiteList", "");
        // 通知服务器版本
        AppOperator.getH5WhiteList(getH5WhiteListVersion(), new H5WhiteListCallback());
    }

    public static LinkedHashMap<Integer, String> getAppNameMap(int[] appTypes) {
        logStart(AppCenterService.class.getSimpleName(), "getAppNames", "serverTypes=" + appTypes);
        // The LinkedHashMap keeps the requested order. Each servertype maps to the name of the
        // first added builtin of that type. Types without a match are absent, repeated types
        // appear once, and a null array or a failed query gives an empty map.
        LinkedHashMap<Integer, String> map = new LinkedHashMap<Integer, String>();
        try {
            List<App> usedApps = AppDao.instance.getAddedApps();
            if (usedApps == null) {
                usedApps = new ArrayList<App>();
            }

            if (appTypes == null) {
                appTypes = new int[0];
            }
            for (int appType : appTypes) {
                for (App usedApp : usedApps) {
                    if (usedApp.appType == App.AppType.BUILTIN && usedApp.builtInAppInfo != null && usedApp.builtInAppInfo.servertype == appType) {
                        map.put(appType, usedApp.appName);
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            logException("AppCenterService", "getAppNames", "AppDaoImpl.mAppDaoImpl.queryUsedApps", e);
        }
        return map;
    }

    public static List<String> getAppNameList(int[] serverTypes, boolean usedOnly) {
        logStart(AppCenterService.class.getSimpleName(), "getAppNames", "");
        List<String> nameList = new ArrayList<String>();

        // A null serverTypes gives an empty list. usedOnly chooses between added and active apps.
        // Unmatched types are skipped, so the list can be shorter than serverTypes and positions
        // need not line up, while a repeated type adds its name again.
        if (serverTypes != null) {
            try {
                List<App> allApps = null;
                if (!usedOnly) {
                    allApps = AppDao.instance.getActiveApps();
                } else {
                    allApps = AppDao.instance.getAddedApps();
                }

                for (int appType : serverTypes) {
                    for (App app : allApps) {
                        if (app.appType == App.AppType.BUILTIN && app.builtInAppInfo != null && app.builtInAppInfo.servertype == appType) {
                            nameList.add(app.appName);
                            break;
                        }
                    }
                }
            } catch (SQLException e) {
                if (!usedOnly) {
                    logException("AppCenterService", "getAppNames", "AppDaoImpl.mAppDaoImpl.queryAllApps", e);
                } else {
                    logException("AppCenterService", "getAppNames", "AppDaoImpl.mAppDaoImpl.queryUsedApps", e);
                }
            }
        }

        return nameList;
    }
}
