/*
 * Shows the user's apps in a RecyclerView, with a header row that opens AppManagerActivity and a
 * footer row that opens AppGuidanceActivity. Each onResume starts a worker thread that reads the
 * local app list, fills in pending counts and shows it. It then queries the web-app configuration
 * and, whatever the outcome, syncs with the server and shows the refreshed local copy. showApps
 * hops to the UI thread and drops updates once the fragment is detached. A click clears the app's
 * "new" flag and then dispatches by app type, and for built-in apps by server type, to the
 * matching screen.
 */
package com.garsadex.pocket.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.app.d.AppDisplayItem;
import com.garsadex.pocket.app.dao.AppDao;
import com.garsadex.pocket.app.pojo.App;
import com.garsadex.pocket.app.service.AppCenterService;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.cloud.CloudNavigator;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.expenses.activity.ExpensesMainActivity;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.moment.activity.MomentMainActivity;
import com.garsadex.pocket.notify.activity.NotifyContentListActivity;
import com.garsadex.pocket.salesopp.activity.SalesOppActivity;
import com.garsadex.pocket.schedule.ScheduleNavigator;
import com.garsadex.pocket.store.service.ConfigureItem;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.workattendance.activity.WorkAttendanceActivity;

import java.sql.SQLException;
import java.util.List;

/**
 * 主界面的“应用”tab：我的应用（先显示本地的，再与服务器同步），图标上是待办数，点开应用。
 * 列表头进入应用管理（开通、关闭应用），列表尾进入功能介绍。
 */
public class AppListFragment extends Fragment implements AppListAdapter.OnAppClickListener {

    private static final String TAG = AppListFragment.class.getSimpleName();

    /**
     * Created in onCreateView; background threads reach it only through showApps, which posts to
     * the UI thread.
     */
    private AppListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_app_list, container, false);
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.app_list_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()) {
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                // 行与分组标题(没有布局参数的)占满整行
                return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        // The header and footer share one entry layout and differ only in text and target. They
        // are inflated against the RecyclerView for layout params but not attached, so the adapter
        // places them.
        View header = inflater.inflate(R.layout.item_app_list_entry, recyclerView, false);
        ((TextView) header.findViewById(R.id.app_list_entry_text)).setText(R.string.app_manage);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AppManagerActivity.class));
            }
        });
        View footer = inflater.inflate(R.layout.item_app_list_entry, recyclerView, false);
        ((TextView) footer.findViewById(R.id.app_list_entry_text)).setText(R.string.feature_intro);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AppGuidanceActivity.class));
            }
        });
        // The adapter receives the RecyclerView along with the header and footer views.
        adapter = new AppListAdapter(getActivity(), recyclerView, header, footer);
        adapter.setOnAppClickListener(this);
        recyclerView.setAdapter(adapter);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including a return from the manager or from a launched app, so the
        // list is rebuilt each time the tab comes back.
        loadApps();
    }

    /**
     * 本地的应用（带待办数）先显示，再查网页应用的开关（收藏的网页只在开通时显示）并向服务器同步我的应用，
     * 同步成功后再显示一次
     */
    private void loadApps() {
        // Runs off the UI thread. The first showApps happens before any network work, so cached
        // apps appear at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Passes false here just as syncApps does, so both displays use the same call.
                List<App> localApps = AppCenterService.getAppLineLocalSync(false);
                AppCenterService.updateNeedHandleCounts(localApps);
                showApps(localApps);
                // Success and failure both lead to syncApps; the configuration query only has to
                // finish, and its result is not read here.
                StoreService.queryConfigure(ConfigureModule.DC_WEB_APP_CONFIG, new ResultCallback2<ConfigureItem>() {
                    @Override
                    public void onSuccess(ConfigureItem item, List<ConfigureItem> all) {
                        syncApps();
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        syncApps();
                    }
                });
            }
        }, "t_app_line").start();
    }

    private void syncApps() {
        AppCenterService.getAppLine(new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                // On a failed sync, the list already shown stays as it is and only a log line is
                // written.
                if (result.isError) {
                    AppLogger.log(TAG, "getAppLine failed: " + result.errorCode);
                    return;
                }
                // 同步后的我的应用，连同朋友圈应用一起显示
                List<App> apps = AppCenterService.getAppLineLocalSync(false);
                AppCenterService.updateNeedHandleCounts(apps);
                showApps(apps);
            }
        });
    }

    /**
     * Safe to call from any thread.
     */
    private void showApps(final List<App> apps) {
        final Activity activity = getActivity();
        // A null activity means the fragment is detached, so the update is dropped.
        if (activity == null || apps == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread because the fragment may have been removed
                // between posting and running.
                if (isAdded()) {
                    adapter.setApps(AppDisplayItem.AppDisplayBuilder.buildDisplayItems(apps));
                }
            }
        });
    }

    @Override
    public void onAppClick(App app) {
        // Apps without a type are ignored.
        if (app == null || app.appType == null) {
            return;
        }
        // Marks the app opened in memory and through AppDao before launching, so the red dot stays
        // gone on the next load. A database failure is only printed, and the in-memory flag stays
        // set.
        if (!app.isOpened) {
            // 去掉“新”的红点
            app.isOpened = true;
            try {
                AppDao.instance.setAppState(app, app.isAdd, true);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            adapter.refresh();
        }
        Activity activity = getActivity();
        switch (app.appType) {
            // Web apps open in AppWebBrowserActivity, with the app id in the key_app_id extra.
            case WEBAPP: {
                Intent intent = new Intent(activity, AppWebBrowserActivity.class);
                intent.putExtra("key_app_id", app.appID);
                startActivity(intent);
                break;
            }
            case THIRD:
                openThirdApp(activity, app);
                break;
            case BUILTIN:
                openBuiltinApp(activity, app);
                break;
            // Any other type does nothing.
            default:
                break;
        }
    }

    /**
     * 已安装时打开第三方应用，否则到它的下载地址
     */
    private void openThirdApp(Activity activity, App app) {
        // Without third-party info, the click does nothing.
        if (app.thirdAppInfo == null) {
            return;
        }
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, which falls through to the download URL.
        Intent launch = app.thirdAppInfo.packetName == null ? null
                : activity.getPackageManager().getLaunchIntentForPackage(app.thirdAppInfo.packetName);
        if (launch != null) {
            startActivity(launch);
        } else if (app.thirdAppInfo.downloadUrl != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.thirdAppInfo.downloadUrl)));
        }
    }

    private void openBuiltinApp(Activity activity, App app) {
        // A missing builtInAppInfo maps to -1, which reaches the default branch.
        int serverType = app.builtInAppInfo == null ? -1 : app.builtInAppInfo.servertype;
        // Each case routes one server type to its screen; any code without a case, for example 30,
        // shows the app_not_supported toast.
        switch (serverType) {
            case 1:
                startActivity(new Intent(activity, NotifyContentListActivity.class));
                break;
            case 17:
                startActivity(new Intent(activity, WorkAttendanceActivity.class));
                break;
            case 28:
                startActivity(new Intent(activity, ExpensesMainActivity.class));
                break;
            case 64:
                startActivity(new Intent(activity, SalesOppActivity.class));
                break;
            case 66:
                CloudNavigator.open(activity);
                break;
            case 67:
                ScheduleNavigator.openStaffMainList(activity);
                break;
            case 69:
                startActivity(new Intent(activity, MomentMainActivity.class));
                break;
            case 6:
                IntentLauncher.WorkflowNavigator.openWorkflowMain(activity, false);
                break;
            case 52:
                IntentLauncher.MissionNavigator.openMissionMainList(activity);
                break;
            case 54:
                IntentLauncher.CustomerNavigator.openCustomerList(activity);
                break;
            case 55:
                IntentLauncher.LegworkNavigator.openLegworkMainList(activity);
                break;
            case 57:
                IntentLauncher.WorkReportNavigator.openWorkReportMainList(activity, false);
                break;
            default:
                Toast.makeText(activity, R.string.app_not_supported, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
