/*
 * Hosts the attendance rule screens in one activity, swapping a manager-list fragment or a
 * use-time fragment into the container according to mode. On the first resume it syncs the first
 * 15 rules from the server; later resumes, or a launch flagged to load locally, read the same page
 * from local storage. Both paths end in showList, which fills the current fragment's adapter and
 * keeps selectedItems equal to everything listed. A place picked on the map leads to the
 * department chooser, and a later intent carrying has_choose_type either hands the listed rules to
 * a use-time fragment or, when none are listed, opens TwiceAttendActivity. The loading flag and
 * loadTask keep at most one sync pending.
 */
package com.garsadex.pocket.workattendance.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.acl.service.PrivilegeChecker;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.mine.activity.UnWorkattendanceModifyHintActivity;
import com.garsadex.pocket.protobuf.PB_WaItemSetReq;
import com.garsadex.pocket.protobuf.PB_WaPosition;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.db.GroupManager;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.AttendanceEntity;
import com.garsadex.pocket.utils.AsyncTaskHandle;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.FragmentUtils;
import com.garsadex.pocket.workattendance.fragment.BaseSettingFragment;
import com.garsadex.pocket.workattendance.fragment.WorkAttendanceManagerFragment;
import com.garsadex.pocket.workattendance.fragment.WorkAttendanceUseTimeFragment;
import com.garsadex.pocket.workattendance.model.AttendanceItem;
import com.garsadex.pocket.workattendance.net.SyncMode;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;
import com.garsadex.pocket.workattendance.util.AttendanceTimeUtils;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.TwiceData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 考勤总页面(包括管理模式和工作时间模式)
 */
public class WorkAttendanceSettingActivity extends BaseFragmentActivity implements View.OnClickListener {

    private TitleBar titleBar;

    // 加载失败提示
    private TextView retryView;

    // 获取数据的异步处理
    private AsyncTaskHandle loadTask;

    // 是否在加载数据
    private boolean loading;

    // 页面模式
    public enum ActionMode {
        /**
         * MANAGER_MODE and LOOK_MODE both show WorkAttendanceManagerFragment, created with false
         * and true respectively; USE_TIME_MODE shows WorkAttendanceUseTimeFragment.
         */
        MANAGER_MODE, USE_TIME_MODE, LOOK_MODE
    }

    /**
     * readIntent replaces this default with the action_mode extra, and handleNewIntent switches it
     * to USE_TIME_MODE.
     */
    public ActionMode mode = ActionMode.MANAGER_MODE;

    private LinearLayout contentView;

    private FragmentManager fragmentManager;
    // 当前的fragment
    private BaseSettingFragment currentFragment;

    // 选取的地址
    public String location = "";

    /**
     * Stays -1 until a non-empty place comes back from the map, then becomes 3; handleNewIntent
     * acts only when it is 3.
     */
    private int chooseType = -1;

    // 管理时点的考勤组存下的设置：地图从它的地点开始，选部门时已选它的部门；新建时为 null
    public PB_WaItemSetReq editRule;

    private boolean pendingLoad = false;

    // 是否从本地读取数据
    private boolean isLoadLocal = false;

    /**
     * Mirrors every rule shown in the current list: it is cleared on each fresh load and extended
     * by each page, so its size is the total listed.
     */
    private ArrayList<AttendanceItem> selectedItems = new ArrayList<AttendanceItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_workattendance_setting);

        // Mode and isLoadLocal must be read before onResume, which uses both to choose between the
        // network and local storage.
        readIntent();

        initViews();

        // A local read shows no loading dialog, because only the loadPage callback dismisses it.
        if (!isLoadLocal) {
            showLoading(R.string.load_data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 取消异步请求
        cancelLoad();
        // Both fragments' static caches are emptied here and again in initViews, so each launch
        // starts without them.
        WorkAttendanceManagerFragment.clearCache();
        WorkAttendanceUseTimeFragment.clearCache();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 首次进入时请求网络
        if (currentFragment == null && !isLoadLocal) {
            // First visit without the local flag: build the fragment for the mode, then sync page
            // one from the server.
            updateMode();
            loadPage(0L, false);
            AppLogger.log("WorkAttendanceSettingActivity", "第一次进来刷网络");
        } else if (mode != ActionMode.LOOK_MODE){
            AppLogger.log("WorkAttendanceSettingActivity", "非第一次进来刷本地 isLoadLocal:"+isLoadLocal);
            // The flag only matters while currentFragment is still null, so it is cleared after
            // its first use.
            isLoadLocal = false;
            showLocalItems();
            updateMode();
        }
    }

    /**
     * 设置当前的mode值,并更新title
     */
    private void updateMode() {

        // Each call creates a new fragment, even when the mode has not changed, and commits it.
        // The back button shows in MANAGER and LOOK modes, and the view_title_left2 item shows in
        // USE_TIME mode.
        if (mode == ActionMode.MANAGER_MODE) {
            titleBar.showLeftItem(0);
            titleBar.hideLeftItem(1);
            titleBar.setCenterTextResource(R.string.manager_attendance);
            currentFragment = WorkAttendanceManagerFragment.newInstance(false);
        } else if (mode == ActionMode.USE_TIME_MODE) {
            titleBar.showLeftItem(1);
            titleBar.hideLeftItem(0);
            titleBar.setCenterTextResource(R.string.set_attendance_time);
            currentFragment = WorkAttendanceUseTimeFragment.newInstance();
        } else if (mode == ActionMode.LOOK_MODE) {
            titleBar.showLeftItem(0);
            titleBar.hideLeftItem(1);
            titleBar.setCenterTextResource(R.string.attendance_all);
            //管理员以外显示查看申请入口
            if (!PrivilegeChecker.hasPrivilege(PrivilegeType.PRVLG_MNG_WORKATD)) {
                // The right item opens the look hint; in LOOK_MODE it is shown only to users
                // without the attendance-management privilege.
                titleBar.showRightItem(0);
            }
            // The 15dip text size is applied whether or not the item was just shown.
            View view = titleBar.getRightView();
            if (view != null && view instanceof TextView) {
                ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
            }
            currentFragment = WorkAttendanceManagerFragment.newInstance(true);
        }
        commitFragment();
    }

    /**
     * 添加fragment
     */
    private void commitFragment() {
        // Replace keeps a single fragment in the container, but each commit is still pushed on the
        // back stack under the fragment's class name.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.frg_container, currentFragment);
        transaction.addToBackStack(currentFragment.getClass().getSimpleName());
        FragmentUtils.commit(transaction);
    }

    /**
     * 读取本地数据并刷新列表
     */
    public void showLocalItems() {
        // Reads the first 15 locally stored rules from offset 0 and always replaces the list
        // rather than appending to it.
        AttendanceRecordUtils.loadLocalItems(0L, 15, new ResultCallback() {

            @Override
            public <T> void onResult(final CallbackResult<T> result) {
                // 回到主线程，处理界面显示
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Errors and missing lists are ignored silently, leaving whatever is
                        // already listed.
                        if (isActivityDestroyed()) {
                            return;
                        }
                        if (result == null || result.isError || result.list == null) {
                            return;
                        }
                        ArrayList<AttendanceItem> latestItems = (ArrayList<AttendanceItem>) result.list;
                        showList(true, latestItems, false);
                        isSingleDefaultGroup();
                    }
                });
            }
        });
    }

    /**
     * 加载页面
     *
     * @param lastId     起始位置
     * @param isLoadMore 是否是加载更多
     */
    public void loadPage(long lastId, final boolean isLoadMore) {
        // Ignored while a sync is pending; otherwise any earlier task is cancelled before the new
        // one starts.
        if (loading) {
            return;
        }
        loading = true;
        cancelLoad();
        retryView.setVisibility(View.GONE);

        // Only MANAGER_MODE syncs as manager; LOOK_MODE and USE_TIME_MODE both use SYNC_LOOK.
        SyncMode syncMode = mode == ActionMode.MANAGER_MODE ? SyncMode.SYNC_MANAGER : SyncMode.SYNC_LOOK;
        // The handle is kept so that cancelLoad can stop this task on a later load or on destroy.
        loadTask = AttendanceRecordUtils.syncItems(lastId, 15, syncMode, new ResultCallback() {
            @Override
            public <T> void onResult(final CallbackResult<T> result) {
                // UI线程执行
                AndroidUtils.runOnUiThread(WorkAttendanceSettingActivity.this, new Runnable() {
                    @Override
                    public void run() {

                        dismissLoadingDialog();
                        loading = false;
                        // 没有结果且失败
                        if (result == null || result.isError) {
                            // A null result gets no toast but still goes through updateEmptyState.
                            if (result != null) {
                                Toast.makeText(WorkAttendanceSettingActivity.this, new ErrorHandler().getErrorMessage(WorkAttendanceSettingActivity.this, result.errorCode), Toast.LENGTH_SHORT).show();
                            }
                            updateEmptyState();
                        } else {
                            retryView.setVisibility(View.GONE);
                            // A successful result without a list leaves the shown rules unchanged.
                            if (result.list != null) {
                                ArrayList<AttendanceItem> latestItems = (ArrayList<AttendanceItem>) result.list;
                                // A call with lastId 0 and isLoadMore false replaces the list; a
                                // load-more page appends to it.
                                showList(true, latestItems, isLoadMore);
                            }
                        }

                        // Runs after both outcomes, so the right item reflects the rules now in
                        // selectedItems.
                        isSingleDefaultGroup();
                    }
                });
            }
        });
    }

    /**
     * 读取Intent参数
     */
    private void readIntent() {
        // location keeps its empty default when the extra is missing or empty.
        String locationStr = getIntent().getStringExtra("location");
        if (!TextUtils.isEmpty(locationStr)) {
            location = locationStr;
        }
        // The launcher chooses the mode; for example, the view_title_left2 handler relaunches with
        // MANAGER_MODE.
        mode = (ActionMode) getIntent().getSerializableExtra("action_mode");
        isLoadLocal = getIntent().getBooleanExtra("is_load_local", false);
    }

    /**
     * 加载失败时更新界面
     */
    private void updateEmptyState() {
        // Returns when the current fragment does not match the mode, since its adapter type would
        // not match; showList uses the same guard.
        if (mode != ActionMode.USE_TIME_MODE && currentFragment instanceof WorkAttendanceUseTimeFragment) {
            return;
        }
        if (mode == ActionMode.USE_TIME_MODE && currentFragment instanceof WorkAttendanceManagerFragment) {
            return;
        }
        // With rules already listed, a failed sync keeps them and turns pull loading back on; with
        // none listed, the list is swapped for an enabled retry message.
        if (CollectionUtils.isNotEmpty(selectedItems)) {
            contentView.setVisibility(View.VISIBLE);
            currentFragment.pullListView.onPullUpRefreshComplete();
            currentFragment.pullListView.onPullDownRefreshComplete();
            currentFragment.pullListView.setHasMoreData(true);
            currentFragment.pullListView.setPullLoadEnabled(true);
        } else {
            retryView.setEnabled(true);
            retryView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
        }
    }

    /**
     * isLoadMore decides between replacing the adapter's items and appending to them.
     */
    private void showList(boolean clearData, ArrayList<AttendanceItem> list, boolean isLoadMore) {
        if (mode != ActionMode.USE_TIME_MODE && currentFragment instanceof WorkAttendanceUseTimeFragment) {
            return;
        }
        if (mode == ActionMode.USE_TIME_MODE && currentFragment instanceof WorkAttendanceManagerFragment) {
            return;
        }
        // Also returns before anything is shown if the fragment has not built its adapter yet.
        if (currentFragment == null || currentFragment.adapter == null || list == null) {
            AppLogger.log("WorkAttendanceSettingActivity", "fragment is null");
            return;
        }

        contentView.setVisibility(View.VISIBLE);

        currentFragment.pullListView.onPullUpRefreshComplete();
        currentFragment.pullListView.onPullDownRefreshComplete();

        // A page under 15 rules, such as 7, turns off pull-up loading; a full page of 15 leaves it
        // on so the next page can be requested. hasMoreData is set to true in both cases.
        if (list.size() < 15) {
            currentFragment.pullListView.setHasMoreData(true);
            currentFragment.pullListView.setPullLoadEnabled(false);
        } else {
            currentFragment.pullListView.setHasMoreData(true);
            currentFragment.pullListView.setPullLoadEnabled(true);
        }

        if (mode == ActionMode.USE_TIME_MODE) {
            WorkAttendanceUseTimeFragment.UseTimeAdapter useTimeAdapter = (WorkAttendanceUseTimeFragment.UseTimeAdapter) currentFragment.adapter;
            if (isLoadMore) {
                useTimeAdapter.addItems(list);
            } else {
                useTimeAdapter.setItems(list);
                selectedItems.clear();
            }
        } else {
            WorkAttendanceManagerFragment.ManagerAdapter adapter = (WorkAttendanceManagerFragment.ManagerAdapter) currentFragment.adapter;
            if (isLoadMore) {
                adapter.addItems(list);
            } else {
                adapter.setItems(list);
                // Detaching and reattaching the adapter makes the ListView drop its old rows and
                // rebuild them from the new items.
                currentFragment.listView.setAdapter(null);
                currentFragment.listView.setAdapter(adapter);
                selectedItems.clear();
            }
        }

        // After this line, selectedItems holds every listed rule: it was cleared above on a
        // replace and is extended here by this page.
        selectedItems.addAll(list);
        // When a load-more adds a single rule past the first 15, the list jumps to it: 15 rules
        // plus 1 gives 16, so row 15 is selected.
        if (list.size() == 1 && selectedItems.size() > 15) {
            currentFragment.pullListView.getRefreshableView().setSelection(selectedItems.size() - 1);
        }
    }

    /**
     * 初始化views
     */
    private void initViews() {

        // title
        titleBar = TitleBar.createTitleWithListener(this, R.string.manager_attendance, this, ImageButton.class,
                R.drawable.new_back_btn, TextView.class, R.string.cancel, TitleBar.separatorMarker, TextView.class, R.string.want_more);
        // 刷新按钮
        retryView = (TextView) findViewById(R.id.try_load);
        contentView = (LinearLayout) findViewById(R.id.container);

        // The right item starts hidden; only updateMode in LOOK_MODE shows it.
        titleBar.hideRightItem(0);

        retryView.setOnClickListener(this);
        // The fragment manager must be set before onResume calls updateMode.
        fragmentManager = getSupportFragmentManager();
        WorkAttendanceManagerFragment.clearCache();
        WorkAttendanceUseTimeFragment.clearCache();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.view_title_left:
                finish();
                break;
            case R.id.view_title_left2:
                // The view_title_left2 item, shown only in USE_TIME_MODE, restarts this activity
                // in MANAGER_MODE reading local data and finishes this instance.
                Intent intent = new Intent(WorkAttendanceSettingActivity.this, WorkAttendanceSettingActivity.class);
                intent.putExtra("action_mode", ActionMode.MANAGER_MODE);
                intent.putExtra("is_load_local", true);
                startActivity(intent);
                finish();
                break;
            case R.id.view_title_right:
                // 查看申请 进入免考勤的页面
                openLookHint();
                break;
            case R.id.try_load:
                // Retry stays disabled until updateEmptyState turns it back on after a failure, so
                // repeated taps have no effect.
                retryView.setEnabled(false);
                showLoading(R.string.load_data);
                loadPage(0L, false);
                break;
        }
    }

    /**
     * 打开地图
     */
    public void openMap() {
        // The map starts at the edited rule's place, passed as longitude,latitude,address, or at
        // null when there is no rule or position. The 2 passed here equals the request code that
        // onActivityResult handles.
        PB_WaPosition place = editRule == null ? null : editRule.position;
        IntentLauncher.CommonNavigator.openProcessLocationInfoFull(WorkAttendanceSettingActivity.this, true, 2, getString(R.string.workattendance_map_title),
                place == null ? null : place.longitude + "," + place.latitude + "," + place.address, false);
    }

    public void handleNewIntent(Intent intent) {
        // Acts only when the intent carries has_choose_type 1 after a place was picked, which set
        // chooseType to 3.
        if (intent.getIntExtra("has_choose_type", 0) == 1) {
            if (chooseType == 3) {
                // With no rules listed, setup continues in TwiceAttendActivity with the chosen
                // location.
                if (selectedItems == null || selectedItems.size() <= 0) {
                    Intent twiceAttendIntent = new Intent();
                    twiceAttendIntent.putExtra("location", location);
                    twiceAttendIntent.setClass(this, TwiceAttendActivity.class);
                    startActivity(twiceAttendIntent);
                } else {
                    // 切换fm
                    mode = ActionMode.USE_TIME_MODE;
                    // updateMode builds a new use-time fragment, and selectedItems is handed to it
                    // directly rather than reloaded.
                    updateMode();
                    if (currentFragment != null && currentFragment instanceof WorkAttendanceUseTimeFragment) {
                        WorkAttendanceUseTimeFragment.UseTimeAdapter useTimeAdapter = (WorkAttendanceUseTimeFragment.UseTimeAdapter) currentFragment.adapter;
                        // A fragment created just now may not have built its adapter yet, so in
                        // that case the items go to the fragment itself.
                        if (useTimeAdapter != null) {
                            useTimeAdapter.setItems(selectedItems);
                        } else {
                            currentFragment.setItems(selectedItems);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode为2时返回的是选取的地址
        if (resultCode == Activity.RESULT_OK && data != null && requestCode == 2) {
            // A non-empty place starts department choosing; an empty one shows an error toast and
            // ends here.
            location = data.getStringExtra("location");
            if (!TextUtils.isEmpty(location)) {
                chooseType = 3;
                // The app-wide chosen groups are reset and, when a rule is being edited, filled
                // with its groups, so the chooser opens with them selected. A database error is
                // logged and the chooser then opens with none selected.
                MoaApplication.getInstance().setAllMemberChosen(false);
                MoaApplication.getInstance().getChosenGroups().clear();
                try {
                    if (editRule != null) {
                        MoaApplication.getInstance().getChosenGroups().addAll(GroupManager.dao.queryGroupsByIds(editRule.group_ids));
                    }
                } catch (SQLException e) {
                    AppLogger.log("WorkAttendanceSettingActivity", e);
                }
                AttendanceEntity extra = new AttendanceEntity();
                ChooserParamHolder.Builder builder = new ChooserParamHolder.Builder();
                builder.withIncludeSelf(false).withChooseMode(ChooserType.TYPE_CHOOSE_WORKATTENDANCE).
                        withActivity(this).withExtensionTag(9).withTitleName(getString(R.string.all_choosed)).withAttendanceEntity(extra).
                        withTitleName(getString(R.string.choose_workattendance_dept));
                Intent intent = new Intent(this, CommonChooseActivity.class);
                intent.putExtra("choose_param", builder.build());
                intent.putExtra("animType", false);
                // No result is awaited here; handleNewIntent reacts to a later intent that carries
                // has_choose_type.
                startActivity(intent);
            } else {
                Toast.makeText(this, R.string.location_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void openLookHint() {
        Intent intent = new Intent(this, UnWorkattendanceModifyHintActivity.class);
        intent.putExtra("key_title", getString(R.string.apply_no_workattendance_look_record_title));
        intent.putExtra("key_content", getString(R.string.cur_look));
        intent.putExtra("key_btn", getString(R.string.apply_no_workattendance_look_record_btn));
        startActivity(intent);
    }

    /**
     * 挑选第一个有效数据进入
     *
     * @param list
     * @return
     */
    public TwiceData pickValidData(ArrayList<TwiceData> list) {
        // Returns the first non-null entry whose time items are not invalid per
        // AttendanceTimeUtils, otherwise the first entry even if it is invalid or null. For
        // example, invalid A then valid B gives B; invalid A then invalid C gives A; a null or
        // empty list gives null.
        if (list == null || list.size() == 0) {
            return null;
        }

        for (TwiceData obj : list) {
            if (obj != null && !AttendanceTimeUtils.isInvalid(obj.timeItems)) {
                return obj;
            }
        }
        return list.get(0);
    }

    public boolean isSingleDefaultGroup() {
        // True only when exactly one rule is listed and it has exactly one group whose serverId is
        // 1; the right item is then hidden. Otherwise the title bar is left as it is.
        if (selectedItems != null && selectedItems.size() == 1) {
            List<Group> groups = selectedItems.get(0).groups;
            if (groups != null && groups.size() == 1 && groups.get(0) != null && groups.get(0).serverId == 1L) {
                titleBar.hideRightItem(0);
                return true;
            }
        }
        return false;
    }

    /**
     * 取消异步请求
     */
    private void cancelLoad() {
        // 取消当前任务
        if (loadTask != null && !loadTask.isCancelled()) {
            // The handle is cleared only when it was still live; an already-cancelled handle stays
            // referenced.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the use-time fragment is shown; otherwise the activity finishes
        // directly, without popping the fragments committed to the back stack.
        if (currentFragment != null && currentFragment instanceof WorkAttendanceUseTimeFragment) {
            return;
        }
        finish();
    }
}
