/*
 * Wraps each App for the workbench grid with its order, group name and a flag marking the first
 * item of a group. The constructor fills an empty name and description of a built-in app from
 * string resources chosen by its server type, and normalizes app.className. AppDisplayBuilder then
 * compares that className between neighbours to set firstInGroup, so the input list must already
 * be ordered by group.
 */
package com.garsadex.pocket.app.d;

import android.text.TextUtils;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.app.pojo.App;
import com.garsadex.pocket.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 工作台界面，App展示的部件的实体。封装按照类别分组排列的所有应用，可以不用修改App的数据结构
 */
public class AppDisplayItem {
    /**
     * 应用Pojo的实体
     */
    public App app;
    /**
     * 当前Item所处的位置
     */
    public int position;
    /**
     * 当前Item标识是否第一个，是否显示类别
     */
    public boolean firstInGroup;
    /**
     * 顺序
     */
    public long sortNo;

    /**
     * 类别
     */
    public String className;


    /**
     * Changes the passed App in place: appName, appDesc and className may be rewritten. sortNo and
     * className are copied before the className clean-up, so this item's className can still be
     * null or untrimmed while app.className is not. A null app throws NullPointerException.
     */
    public AppDisplayItem(App app) {
        this.app = app;
        position = 0;
        firstInGroup = false;
        sortNo = app.no;
        className = app.className;


        //应用名称的安全矫正
        if (app.appType == App.AppType.BUILTIN && app.builtInAppInfo != null) {

            //client 根据servertype 控制
            String servertypeName = app.appName;
            // A server type not listed in the switch keeps the app's own name and description as
            // the fallback values.
            String servertypeDesc = app.appDesc;
            switch (app.builtInAppInfo.servertype) {
                case 66:
                    servertypeName = MoaApplication.getInstance().getString(R.string.app_name_cloud);
                    servertypeDesc = MoaApplication.getInstance().getString(R.string.app_desc_cloud);
                    break;
                case 64:
                    servertypeName = MoaApplication.getInstance().getString(R.string.app_name_sales_opp);
                    servertypeDesc = MoaApplication.getInstance().getString(R.string.app_desc_sales_opp);
                    break;
                case 57:
                    servertypeName = MoaApplication.getInstance().getString(R.string.app_name_work_report);
                    servertypeDesc = MoaApplication.getInstance().getString(R.string.app_desc_workflow);
                    break;
                case 55:
                    servertypeName = MoaApplication.getInstance().getString(R.string.app_name_legwork);
                    servertypeDesc = MoaApplication.getInstance().getString(R.string.app_desc_legwork);
                    break;
                case 52:
                    servertypeName = MoaApplication.getInstance().getString(R.string.app_name_task);
                    servertypeDesc = MoaApplication.getInstance().getString(R.string.work_task_desc);
                    break;
                case 54:
                    servertypeName = MoaApplication.getInstance().getString(R.string.app_name_customer);
                    servertypeDesc = MoaApplication.getInstance().getString(R.string.app_desc_customer);
                    break;
                case 6:
                    servertypeName = MoaApplication.getInstance().getString(R.string.app_name_workflow);
                    servertypeDesc = MoaApplication.getInstance().getString(R.string.app_desc_workflow);
                    break;
                case 17:
                    servertypeName = MoaApplication.getInstance().getString(R.string.app_name_work_attendance);
                    servertypeDesc = MoaApplication.getInstance().getString(R.string.app_desc_attendence);
                    break;
                case 1:
                    servertypeName = MoaApplication.getInstance().getString(R.string.app_name_notify);
                    servertypeDesc = MoaApplication.getInstance().getString(R.string.app_desc_notice);
                    break;
            }
            // Resource text only fills an empty field; a non-empty name or description from the
            // server is kept.
            if (TextUtils.isEmpty(app.appName)) {
                app.appName = servertypeName;
            }
            if (TextUtils.isEmpty(app.appDesc)) {
                app.appDesc = servertypeDesc;
            }
        }


        // Turning null into "" lets buildDisplayItems call equals on every className without a
        // null check, and trimming puts "Sales " and "Sales" in one group.
        if (this.app.className == null) {
            app.className = "";
        } else {
            app.className = app.className.trim();
        }
    }

    /**
     * 根据App Pojo构建 AppDisplayItem对象
     */
    public static class AppDisplayBuilder {
        /**
         * Returns an empty list for null or empty input. position equals the index of the item
         * just added, so result.get(position) is the current item. Example: class names "A", "A",
         * "B", "A" give firstInGroup true, false, true, true, since groups are detected only
         * between neighbours.
         */
        public static List<AppDisplayItem> buildDisplayItems(List<App> apps) {
            List<AppDisplayItem> result = new ArrayList<>();

            if (CollectionUtils.isNotEmpty(apps)) {
                int position = 0;

                for (App app : apps) {
                    AppDisplayItem item = new AppDisplayItem(app);
                    result.add(item);

                    if (position == 0 || !result.get(position).app.className.equals(result.get(position - 1).app.className)) {
                        item.firstInGroup = true;
                    }

                    position++;
                }
            }
            return result;
        }
    }

}
