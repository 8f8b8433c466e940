/*
 * Turns a deep-link URI into a pending module name and later opens the screen for that module.
 * handleUri checks the scheme, finds the first path segment that begins with mod= and stores the
 * rest in SessionState.pendingModule. jump or jumpToModule later reads that shared value, starts
 * the matching activity, navigator or main tab, and clears it. The two calls can happen at
 * different times, and the value waits in between, so one handleUri leads to at most one jump.
 */
package com.garsadex.pocket.main.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentTabHost;
import android.text.TextUtils;
import android.util.Log;

import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.cloud.CloudNavigator;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.main.MainIntentManager;
import com.garsadex.pocket.moment.activity.MomentMainActivity;
import com.garsadex.pocket.notify.activity.NotifyContentListActivity;
import com.garsadex.pocket.roster.activity.recommend.RecommendActivity;
import com.garsadex.pocket.salesopp.activity.SalesOppActivity;
import com.garsadex.pocket.workattendance.activity.WorkAttendanceActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UriJumper {

    /**
     * 跳转链接的 Scheme 前缀，路径中以 mod= 开头的一段是模块标识。
     *
     * <p>mod=appstore?id=... 传递需要打开推荐界面的 id（以 | 分隔，URL 编码），mod=appstore?tag=... 传递应用中心商店标签。</p>
     */
    private final String scheme = "sangforpocket://";


    /**
     * 判断给出的 URI 路径是否是一个合法的 Scheme 地址，如果格式正确则记录需要跳转的模块。
     *
     * @param uri
     * @return 是否记录了需要跳转的模块
     */
    public boolean handleUri(Uri uri) {
        // 路径为空不处理
        if (uri == null) return false;
        // uri 格式不正确不需要处理路径
        if (!scheme.equals(uri.getScheme() + "://")) return false;

        // Removes scheme and authority from the full string, so lastPath keeps the path and any
        // query; for host home and path /x/mod=notify, lastPath is /x/mod=notify.
        String head = uri.getScheme() + "://" + uri.getAuthority();
        String lastPath = uri.toString().replace(head, "");

        // 如果传递来的路径为空，则解析失败
        if (TextUtils.isEmpty(lastPath)) return false;

        // 按分隔符拆分路径，逐段查找模块标识
        String[] paths = lastPath.split("/");

        // Splitting /x/mod=notify gives "", "x" and "mod=notify"; empty pieces from leading or
        // doubled slashes are skipped, and only the first mod= segment counts.
        for (String path : paths) {
            // 为空的直接跳过
            if (TextUtils.isEmpty(path)) continue;

            // 模块标识，达到模块有可能还有其他参数，继续拆分可以处理。
            if (path.startsWith("mod=")) {
                // replace strips every mod= in the segment, and a query stays attached, so
                // mod=appstore?id=a%7Cb stores appstore?id=a%7Cb.
                String value = path.replace("mod=", "");
                // Shared static state read by jumpToModule; a later handleUri overwrites a value
                // not yet used.
                SessionState.pendingModule = value;
                return true;
            }
        }
        return false;
    }

    public void jump(BaseFragmentActivity baseFragmentActivity) {
        // With no tab host, the roster and app cases start the main activity through
        // MainIntentManager instead of switching tabs.
        jumpToModule(baseFragmentActivity, null);
    }

    /**
     * 跳转模块，跳转到指定的模块
     */
    public void jumpToModule(BaseFragmentActivity baseFragmentActivity, FragmentTabHost fragmentTabHost) {
        // Null means nothing is pending and the method does nothing; an unknown name opens nothing
        // but is still cleared.
        String tab = SessionState.pendingModule;
        if (tab != null) {
            if (tab.equals("notify")) {
                Intent intent = new Intent(baseFragmentActivity, NotifyContentListActivity.class);
                baseFragmentActivity.startActivity(intent);
            } else if (tab.equals("workattendance")) {
                Intent intent = new Intent(baseFragmentActivity, WorkAttendanceActivity.class);
                intent.putExtra("back_to_from", true);
                baseFragmentActivity.startActivity(intent);

            } else if (tab.equals("workflow")) {
                IntentLauncher.WorkflowNavigator.openWorkflowMain(baseFragmentActivity, true);
            } else if (tab.equals("task")) {
                IntentLauncher.MissionNavigator.openMissionMainList(baseFragmentActivity);
            } else if (tab.equals("legwork")) {
                IntentLauncher.LegworkNavigator.openLegworkMainList(baseFragmentActivity);

            } else if (tab.equals("customer")) {
                IntentLauncher.CustomerNavigator.openCustomerList((Context) baseFragmentActivity);

            } else if (tab.equals("salesopp")) {
                Intent intent = new Intent(baseFragmentActivity, SalesOppActivity.class);
                baseFragmentActivity.startActivity(intent);
            } else if (tab.equals("cloud")) {
                CloudNavigator.open(baseFragmentActivity);
            } else if (tab.equals("moment")) {
                Intent intent = new Intent(baseFragmentActivity, MomentMainActivity.class);
                baseFragmentActivity.startActivity(intent);
            } else if (tab.equals("friend")) {
                Intent intent = new Intent(baseFragmentActivity, RecommendActivity.class);
                baseFragmentActivity.startActivity(intent);
            } else if (tab.equals("roster")) {
                if (fragmentTabHost != null) {
                    // Roster uses index 2 and app uses index 1, set on the given host or passed to
                    // startMainActivity.
                    fragmentTabHost.setCurrentTab(2);
                } else {
                    MainIntentManager manager = new MainIntentManager();
                    manager.startMainActivity((Activity) baseFragmentActivity, 2, (String) null);
                }
            } else if (tab.equals("app")) {

                // 功能内容跳转
                if (fragmentTabHost != null) {
                    fragmentTabHost.setCurrentTab(1);
                } else {
                    MainIntentManager manager = new MainIntentManager();
                    manager.startMainActivity((Activity) baseFragmentActivity, 1, (String) null);
                }
            } else if (tab.equals("workreport")) {
                IntentLauncher.WorkReportNavigator.openWorkReportMainList(baseFragmentActivity, false);
            } else if (tab instanceof String && tab.startsWith("appstore?")) {
                // The text after appstore? is read as one parameter, either id= or tag=; anything
                // else opens nothing.
                String params = tab.substring("appstore?".length());
                if (params.startsWith("id=")) {
                    String idsStr = params.substring("id=".length());
                    try {
                        // If decoding fails, the raw text is split instead; a%7Cb decodes to a|b
                        // and yields ids a and b.
                        idsStr = URLDecoder.decode(idsStr, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    // split takes a regex, so the pipe is escaped; an empty id string gives a list
                    // holding one empty string.
                    String[] idsArray = idsStr.split("\\|");
                    ArrayList<String> ids = new ArrayList<String>();
                    if(idsArray!=null){
                        Collections.addAll(ids, idsArray);
                    }
                    IntentLauncher.StoreNavigator.openRecommendService(baseFragmentActivity, ids);
                } else if (params.startsWith("tag=")) {
                    String tagStr = params.substring("tag=".length());
                    short tag;
                    try {
                        // A non-numeric or out-of-range tag, such as 40000, falls back to -1000,
                        // which is still passed to the store screen.
                        tag = Short.parseShort(tagStr);
                    } catch (Exception e) {
                        AppLogger.write("JumpToHelp", Log.getStackTraceString(e));
                        tag = -1000;
                    }
                    IntentLauncher.StoreNavigator.openStoreMainListWithTag(baseFragmentActivity, tag);
                }
            }
            // 置空直接路径
            SessionState.pendingModule = null;
        }
    }
}
