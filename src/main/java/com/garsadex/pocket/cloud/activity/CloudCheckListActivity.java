/*
 * Shows a cloud folder tree and lets the user tick files, or take the folder being viewed, then
 * passes the result to the ChooseListener that came with the Intent. onCreate reads the Intent,
 * sets up the title strip and bottom bar, and enters the root, possibly after a permission lookup
 * or a server query on a single background thread. The base class shows one fragment per folder
 * and calls the adapter hooks below with that folder node. The presenter loads pages and reports
 * back through the CloudOperationCallback methods, which fill the per-folder child lists in map.
 * depth and selectedItems are saved and restored across recreation.
 */
package com.garsadex.pocket.cloud.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.cloud.activity.base.CloudListAbsActivity;
import com.garsadex.pocket.cloud.activity.listener.CloudOperationCallback;
import com.garsadex.pocket.cloud.activity.presenter.CloudLinePresenter;
import com.garsadex.pocket.cloud.activity.presenter.CloudLoadPresenter;
import com.garsadex.pocket.cloud.pojo.Cloud;
import com.garsadex.pocket.cloud.service.CloudService;
import com.garsadex.pocket.cloud.vo.CloudLineVo;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.constants.FileIcons;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.DomainService;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DensityUtils;
import com.garsadex.pocket.utils.ProgressUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudCheckListActivity extends CloudListAbsActivity implements CloudOperationCallback {
    /**
     * Log tag passed to AppLogger when a folder is entered, refreshed or paged.
     */
    private static final String TAG = "CloudCheckListActivity";
    private CloudLoadPresenter presenter;
    /**
     * Cached children of each folder node, filled lazily by getListFor. onFolderClosed removes a
     * node's entry, so the adapter finds an empty list for it until new callbacks fill it again.
     */
    private Map<CloudLineVo, List<CloudLineVo>> map = new HashMap<CloudLineVo, List<CloudLineVo>>();
    private LayoutInflater inflater;
    /**
     * Single-thread executor created in initData and used by loadFromServer and the retry click.
     * finish and onDestroy shut it down, after which the retry click returns without doing
     * anything.
     */
    private ExecutorService executor;
    /**
     * Converted from 11dp in initData; buildItemView uses it as the icon's left margin only when
     * the row's checkbox container is hidden.
     */
    private int indentPx;// 文件或文件夹图标距离左边的长度
    private CloudLineVo pendingVo;

    private CloudLineVo currentDir;// 当前所在的目录
    private TextView titleView;
    /**
     * Read from the "configure" Parcelable extra; almost every branch below reads its fields, and
     * onCreate stops early when it is null.
     */
    private CloudChooseConfigure configure;
    /**
     * Deserialized from the "action" extra and called with the current selection by the bottom bar
     * and by the right title item.
     */
    private CloudChooseConfigure.ChooseListener chooseAction;
    // 选中的条目
    private List<CloudLineVo> selectedItems;
    /**
     * Stays -1 unless the permission callback in onCreate sets it; when it is 0, DOMAIN lines are
     * shown with the permit text and ignore clicks.
     */
    private int mode = -1;

    /**
     * 获取Intent参数
     */
    public void readIntentArgs() {
        // onCreate calls this before super.onCreate, so configure and chooseAction are already set
        // when anything run during super.onCreate reads them.
        try {
            Intent intent = getIntent();
            configure = intent.getParcelableExtra("configure");
            chooseAction = (CloudChooseConfigure.ChooseListener) intent.getSerializableExtra("action");
            // A missing configure only shows a toast; onCreate then returns right after creating
            // the inflater, leaving the title bar and root unset.
            if (configure == null) {
                Toast.makeText(this, "参数非法", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onTopLayoutReady(FrameLayout topContainer) {
        // The dark title strip, 36dp tall, is built only when layoutType is 0; updateSelectionHint
        // and updateTitleHint do nothing without it.
        if (configure != null && configure.layoutType == 0) {
            titleView = new TextView(this);
            int h = DensityUtils.dpToPx(getResources(), 36);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
            titleView.setLayoutParams(lp);
            titleView.setBackgroundColor(Color.parseColor("#322a33"));
            updateTitleHint();
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextColor(Color.WHITE);
            topContainer.addView(titleView);
            if (configure != null) {
                titleView.setText(configure.title);
            }
        }
    }

    /** 底部按钮容器 */
    private FrameLayout layoutContainer;

    /**
     * 初始化底部移动按钮
     */
    public void updateBottomBar() {
        // This is reached from both onBottomLayoutReady and onCreate, and returns until both the
        // container and configure exist.
        if (layoutContainer == null || configure == null) {
            return;
        }
        // When layoutType is 1, a move view with an optional icon and the configured title is
        // centred in a 54dp orange bar.
        if (configure.layoutType == 1) {
            if (inflater == null) {
                inflater = LayoutInflater.from(this);
            }
            View moveView = inflater.inflate(R.layout.view_file_move, layoutContainer, false);
            ImageView img = (ImageView) moveView.findViewById(R.id.img_icon);
            if (configure.iconRes > 0) {
                img.setImageResource(configure.iconRes);
            }
            TextView txtTips = (TextView) moveView.findViewById(R.id.txt_tips);
            txtTips.setText(configure.title);
            // 设置底部文字的高度
            ViewGroup.LayoutParams lp = layoutContainer.getLayoutParams();
            int h = DensityUtils.dpToPx(getResources(), 54);
            lp.height = h;
            FrameLayout.LayoutParams moveParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            moveParam.gravity = Gravity.CENTER;
            moveView.setLayoutParams(moveParam);
            layoutContainer.addView(moveView);
            layoutContainer.setBackgroundColor(Color.parseColor("#ff7f00"));
        }
    }

    @Override
    protected void onBottomLayoutReady(FrameLayout parentView) {
        // The whole bottom container becomes the click target; onNodeEntered and onFolderClosed
        // may later clear or restore this listener.
        layoutContainer = parentView;
        updateBottomBar();
        layoutContainer.setOnClickListener(chooseClickListener);
    }

    // 是否需要重新加载
    private boolean needReload = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Intent has to be read before super.onCreate; see readIntentArgs.
        readIntentArgs();
        super.onCreate(savedInstanceState);
        if (inflater == null) {
            inflater = LayoutInflater.from(this);
        }
        if (configure == null)
            return;

        titleBar.setCenterLabel(configure.rootTitle);
        // The title is normalised to an empty string, so later setText calls and updateTitleHint
        // never receive null.
        if (configure.title == null)
            configure.title = "";

        updateBottomBar();
        if (titleView != null) {
            titleView.setText(configure.title);
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);
        }

        // depth falls back to the fragment back-stack count when it was not saved. The restored
        // selection replaces the list made in initData.
        if (savedInstanceState != null) {
            depth = savedInstanceState.getInt(STATE_DEPTH, getSupportFragmentManager().getBackStackEntryCount());
            selectedItems = savedInstanceState.getParcelableArrayList(SELECTED_ITEMS);
        }

        // The root is entered only on first creation. On recreation only depth and the selection
        // are restored here.
        if (savedInstanceState == null) {
            if (configure.checkPermission) {
                // With checkPermission, entering the root waits until the callback delivers the
                // mode that later controls DOMAIN rows.
                CloudCommonMethod.loadPermission(this, new CloudCommonMethod.ContactPermissionCallback() {
                    @Override
                    public void onPermissionResult(int mode, Contact contact) {
                        CloudCheckListActivity.this.mode = mode;
                        enterRoot();
                    }
                });
            } else {
                enterRoot();
            }
        }
        titleBar.hideLeftItem(0);
        // Unless bottomMode is 8, the right title item starts disabled and is enabled once
        // something is selected. With 8 it is hidden, and the hint code leaves it alone.
        if (configure.bottomMode != 8) {
            titleBar.disableRightItem(0);
        } else {
            titleBar.hideRightItem(0);
        }
        if (!TextUtils.isEmpty(configure.bottomText)) {
            titleBar.setRightItemText(0, configure.bottomText);
        }
        // After recreation the title strip is rebuilt from the restored selection.
        if (savedInstanceState != null) {
            updateSelectionHint(selectedItems);
        }
    }

    private static final String STATE_DEPTH = "STATE_DEPTH";
    private static final String SELECTED_ITEMS = "SELECTED_ITEMS";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putInt(STATE_DEPTH, depth);
            if (selectedItems != null) {
                // putParcelableArrayList needs an ArrayList, so the selection is copied into one.
                outState.putParcelableArrayList(SELECTED_ITEMS, new ArrayList<CloudLineVo>(selectedItems));
            }
        }
    }

    /**
     * Goes up in onNodeEntered and down in onFolderClosed. openFolder reads it to pick which left
     * title item to show.
     */
    private int depth = 0;// 当前的层级

    private List<CloudLineVo> getCurrentList() {
        return getListFor(currentDir);
    }

    /**
     * Never returns null: the first lookup for a node stores a new empty list. For example,
     * counting the children of an unvisited folder creates its entry and returns 0.
     */
    private List<CloudLineVo> getListFor(CloudLineVo vo) {
        List<CloudLineVo> rs = map.get(vo);
        if (rs == null) {
            rs = new ArrayList<CloudLineVo>();
            map.put(vo, rs);
        }
        return rs;
    }

    /**
     * Adapter hooks from the base class; each receives the folder node shown by the fragment and
     * reads that folder's cached list.
     */
    @Override
    protected int getItemCount(Parcelable data) {
        return countChildren((CloudLineVo) data);
    }

    @Override
    protected Object getItem(int position, Parcelable data) {
        return getItemAt(position, (CloudLineVo) data);
    }

    @Override
    protected long getItemId(int position, Parcelable data) {
        return getItemIdAt(position, (CloudLineVo) data);
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent, Parcelable data) {
        return buildItemView(position, convertView, parent, (CloudLineVo) data);
    }

    @Override
    protected void onItemClicked(AdapterView parent, int position, Parcelable data) {
        // Routes to the typed overload, which looks the row up in this folder's list.
        onItemClicked(parent, position, (CloudLineVo) data);
    }

    /**
     * Calls super.showFragment directly because this class's showFragment override calls back into
     * this method. If disabledId is non-zero, entering that node turns the bar grey and removes
     * its click listener; entering any other node restores orange and the choose listener.
     */
    protected void onNodeEntered(final CloudLineVo vo, boolean isDelay) {
        super.showFragment(vo, isDelay);
        depth++;
        AppLogger.log(TAG, "当前层数" + depth);
        if (layoutContainer != null && configure.disabledId != 0) {
            // 判断当前是否禁用选择按钮
            layoutContainer.setBackgroundColor(Color.parseColor(vo.id == configure.disabledId ? "#cccccc" : "#ff7f00"));
            layoutContainer.setOnClickListener(vo.id == configure.disabledId ? null : chooseClickListener);
        }
    }

    protected int countChildren(CloudLineVo parent) {
        return getListFor(parent).size();
    }

    protected Object getItemAt(int position, CloudLineVo parent) {
        return getListFor(parent).get(position);
    }

    protected long getItemIdAt(int position, CloudLineVo parent) {
        // Every row reports id 0.
        return 0L;
    }

    @Override
    protected void onFragmentStart(Parcelable data) {
        // When the base class starts a folder's fragment, this opens that folder and starts
        // loading its contents.
        openFolder((CloudLineVo) data);
    }

    @Override
    protected void onBackToItem(Parcelable data) {
        onFolderClosed((CloudLineVo) data);
    }

    @Override
    protected void showFragment(Parcelable data, boolean ischeck) {
        CloudLineVo c = (CloudLineVo) data;
        onNodeEntered(c, ischeck);
    }

    @Override
    protected void onPullUpRefresh(Parcelable data) {
        loadNextPage((CloudLineVo) data);
    }

    @Override
    protected void onPullDownRefresh(Parcelable data) {
        pullRefresh((CloudLineVo) data);
    }

    @Override
    protected void retry(Parcelable data) {
        retry((CloudLineVo) data);
    }

    @Override
    public void initData() {
        // The presenter gets this activity as both arguments; the activity implements
        // CloudOperationCallback, whose methods below receive the loaded data.
        executor = Executors.newSingleThreadExecutor();
        presenter = new CloudLinePresenter(this, this);
        AndroidUtils.applyEnterAnimation(this);
        selectedItems = new ArrayList<CloudLineVo>();
        indentPx = DensityUtils.dpToPx(this.getResources(), 11);
    }

    /**
     * If no folder has been opened yet, currentDir is null and a fresh root is entered; otherwise
     * the given node is loaded again, with needReload passed through. The retry view is hidden in
     * both cases.
     */
    protected void retry(CloudLineVo vo) {
        if (currentDir == null) {
            enterDirectory(CloudLineVo.CloudLineVoMapper.createRoot());
        } else {
            // 加载数据
            if (vo.id == 1) {
                presenter.loadFolder(false, 0);
            } else {
                presenter.loadPageFor(vo, needReload, configure.loadType, 0, false, 4097, false);
            }
        }
        setRetryVisible(false);
    }

    /**
     * When loadMode is 10, the root lines are fetched through loadFromServer first; otherwise a
     * newly created root node is entered at once.
     */
    public void enterRoot() {
        if (configure.loadMode == 10) {
            loadFromServer();
        } else {
            onNodeEntered(CloudLineVo.CloudLineVoMapper.createRoot(), false);
        }
    }

    /**
     * 从服务器加载数据
     */
    public void loadFromServer() {
        // The progress dialog is shown on the calling UI thread and the local query runs on the
        // executor. A non-empty result goes to autoSelectForPickType; an empty one continues with
        // a remote query on the same worker thread.
        ProgressUtils.showProgress(this, 0);
        executor.execute(new Runnable() {

            @Override
            public void run() {
                final CallbackResult result = CloudService.queryRootLocal();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ProgressUtils.dismissProgress();
                    }
                });
                // Only the error branch hops to the UI thread; both success branches post their
                // own UI work.
                if (!result.isError) {
                    List<CloudLineVo> data = (List<CloudLineVo>) result.data;
                    if (CollectionUtils.isNotEmpty(data)) {
                        autoSelectForPickType(data);
                    } else {
                        loadSelectedItems(null);
                    }
                } else {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            new ErrorHandler().showError(CloudCheckListActivity.this, result.errorCode);
                        }
                    });
                }
            }
        });
    }

    /**
     * Blocks on CloudService.queryRootRemote on the calling thread, which is the executor worker
     * in both shown call paths. UI updates are posted with runOnUiThread. A null argument becomes
     * an empty list, and that same snapshot is reused by every retry.
     */
    public void loadSelectedItems(final List<CloudLineVo> ids) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ProgressUtils.showProgress(CloudCheckListActivity.this, 0);
            }
        });
        final List<CloudLineVo> snapshot = ids == null ? new ArrayList<CloudLineVo>() : ids;
        CallbackResult result = CloudService.queryRootRemote(snapshot);
        if (!result.isError) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ProgressUtils.dismissProgress();
                }
            });
            autoSelectForPickType((List<CloudLineVo>) result.data);
        } else {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ProgressUtils.dismissProgress();
                    // On failure, a retry click hides the view and resubmits the same query to the
                    // executor, unless the executor has already been shut down.
                    retryView.setVisibility(View.VISIBLE);
                    retryView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (executor.isShutdown() || executor.isTerminated()) {
                                return;
                            }
                            retryView.setVisibility(View.GONE);
                            executor.execute(new Runnable() {

                                @Override
                                public void run() {
                                    loadSelectedItems(snapshot);
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Runs on the UI thread. pickType 4 opens the first DOMAIN line. pickType 5 opens the root and
     * then the first PERSON line, so two levels are pushed. Other values do nothing. For example,
     * data [DOMAIN a, PERSON b] with pickType 5 enters root, then b, and depth ends at 2.
     */
    public void autoSelectForPickType(final List<CloudLineVo> data) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                switch (configure.pickType) {
                // 默认
                    default:
                        break;
                    // 公司文件
                    case 4:
                        for (CloudLineVo vo : data) {
                            if (vo.lineType == Cloud.LineType.DOMAIN) {
                                onNodeEntered(vo, false);
                                break;
                            }
                        }
                        break;
                    // 个人文件
                    case 5:
                        for (CloudLineVo vo : data) {
                            if (vo.lineType == Cloud.LineType.PERSON) {
                                onNodeEntered(CloudLineVo.CloudLineVoMapper.createRoot(), false);
                                onNodeEntered(vo, false);
                                break;
                            }
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        AndroidUtils.applyExitAnimation(this);
        try {
            // Stopping the executor here also makes later retry clicks return early.
            executor.shutdownNow();
        } catch (Exception e) {
            executor.shutdownNow();
            e.printStackTrace();
        }
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.none_dir);
    }

    @Override
    protected Object[] getTitleBarArgs() {
        // Title bar layout: an image back button and a cancel label on the left, then a separator,
        // then a finish label on the right.
        return new Object[] { ImageButton.class, R.drawable.new_back_btn, TextView.class, R.string.cancel,
                TitleBar.separatorMarker, TextView.class, R.string.finish };
    }

    /**
     * Does nothing unless the title strip exists, which requires layoutType 0. In single-select
     * mode it shows the first item's name; otherwise it shows the size of the selectedItems field,
     * not of the argument. An empty list disables the right item and restores the plain hint.
     */
    public void updateSelectionHint(List<CloudLineVo> items) {
        if (configure == null || titleView == null)
            return;
        if (CollectionUtils.isNotEmpty(items)) {
            if (configure.bottomMode != 8)
                titleBar.enableRightItem(0);
            titleView.setBackgroundColor(Color.parseColor("#ef7510"));
            if (configure.singleSelect == 1) {
                titleView.setText(getString(R.string.has_choose_alert, items.get(0).name));
            } else {
                titleView.setText(getString(R.string.has_choose_file_alert,
                        (selectedItems == null ? 0 : selectedItems.size()) + ""));
            }

        } else {
            if (configure.bottomMode != 8)
                titleBar.disableRightItem(0);
            titleView.setBackgroundColor(Color.parseColor("#322a33"));
            updateTitleHint();
        }
    }

    /**
     * Shows the generic choose-a-folder text when configure.title is empty, otherwise the
     * configured title.
     */
    public void updateTitleHint() {
        if (configure == null || titleView == null)
            return;
        if (TextUtils.isEmpty(configure.title)) {
            titleView.setText(R.string.please_choose_dir);
        } else {
            titleView.setText(configure.title);
        }
    }

    /**
     * Positions outside the folder's list are ignored. In mode 0, DOMAIN lines cannot be clicked.
     * Folders are entered, files toggle selection unless loadMode is 10, and other cloud types do
     * nothing.
     */
    protected void onItemClicked(AdapterView<?> parent, int position, CloudLineVo vo) {
        List<CloudLineVo> list = getListFor(vo);
        if (CollectionUtils.isValidIndex(list, position)) {
            CloudLineVo item = list.get(position);
            if (mode == 0 && item.lineType == Cloud.LineType.DOMAIN) {
                return;
            }
            if (item.cloudType == Cloud.CloudType.DIR) {
                enterDirectory(item);
            } else {
                if (item.cloudType == Cloud.CloudType.FILE) {
                    if (configure.loadMode != 10) {
                        toggleSelect(item);
                    }
                }
            }
        }
    }

    protected void openFolder(final CloudLineVo vo) {
        if (configure == null || vo == null)
            return;
        setEmptyVisible(false);
        // A node whose id is 1 is loaded through loadFolder right away. Any other node is
        // requested 200 ms later through a Handler created on this thread.
        if (vo.id == 1) {
            presenter.loadFolder(false, 0);
        } else {
            // 加载数据
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    presenter.loadPageFor(vo, needReload, configure.loadType, 0, false, 4097, false);
                }
            }, 200);
        }
        // With layoutType 1, the bottom bar is hidden at the id-1 node and shown everywhere else.
        if (layoutContainer != null && configure.layoutType == 1) {
            layoutContainer.setVisibility(vo.id == 1 ? View.GONE : View.VISIBLE);
        }

        // Callbacks compare their parentId against this field, so results for any other folder are
        // ignored from now on.
        currentDir = vo;
        if (currentDir.id != 1) {
            if (CloudService.isCompanyRoot(currentDir)) {
                titleBar.setCenterLabel(getString(R.string.root_company_file_name, DomainService.getDomainType()));
            } else {
                titleBar.setCenterLabel(currentDir.name);
            }
        } else {
            titleBar.setCenterLabel(configure.rootTitle);
        }
        // At depth 1 or less, left item 1 is shown in place of left item 0; deeper levels show
        // item 0.
        if (depth <= 1) {
            titleBar.hideLeftItem(0);
            titleBar.showLeftItem(1);
        } else {
            titleBar.hideLeftItem(1);
            titleBar.showLeftItem(0);
        }
        needReload = false;
    }

    protected void onFolderClosed(CloudLineVo vo) {
        // depth and the cached children of the node passed in are dropped together, so reopening
        // that node starts from an empty list. needReload is set for the next retry or delayed
        // load.
        super.onBackToItem(vo);
        depth--;
        setRetryVisible(false);
        map.remove(vo);
        notifyDataChanged();
        needReload = true;
        if (layoutContainer != null && configure.disabledId != 0) {
            // 判断当前是否禁用选择按钮
            layoutContainer.setBackgroundColor(Color.parseColor(vo.id == configure.disabledId ? "#cccccc" : "#ff7f00"));
            layoutContainer.setOnClickListener(vo.id == configure.disabledId ? null : chooseClickListener);
        }
    }

    /**
     * Replaces the whole selection with the folder currently open before calling chooseAction. For
     * example, with [f1, f2] ticked, the listener receives [currentDir] only.
     */
    private View.OnClickListener chooseClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            selectedItems.clear();
            selectedItems.add(currentDir);
            chooseAction.onChoose(CloudCheckListActivity.this, configure, selectedItems);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_left2:
                goBack();
                break;
            case R.id.view_title_right:
                chooseAction.onChoose(CloudCheckListActivity.this, configure, selectedItems);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Rows reuse their ViewHolder through the view tag, so every visual property set below is set
     * on both branches and cannot carry over from a recycled row.
     */
    protected View buildItemView(int position, View convertView, ViewGroup parent, CloudLineVo vo) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_cloud_list_check, parent, false);
            holder = new ViewHolder();
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_choose);
            holder.checkContainer = (FrameLayout) convertView.findViewById(R.id.check_container);
            holder.fileTypeIcon = (ImageView) convertView.findViewById(R.id.img_file_type);
            holder.fileNameText = (TextView) convertView.findViewById(R.id.txt_file_name);
            holder.permitText = (TextView) convertView.findViewById(R.id.txt_permit);
            holder.arrowIcon = (ImageView) convertView.findViewById(R.id.img_arrow);
            holder.lineNotMarginIcon = (ImageView) convertView.findViewById(R.id.img_line_not_margin);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CloudLineVo item = (CloudLineVo) getItemAt(position, vo);
        if (CloudService.isCompanyRoot(item)) {
            holder.fileNameText.setText(getString(R.string.root_company_file_name, DomainService.getDomainType()));
        } else {
            holder.fileNameText.setText(item.name);
        }
        holder.checkBox.setChecked(selectedItems.contains(item));
        // The check container is shown when typeFilter is ALL or matches the item's cloud type,
        // and hidden otherwise. A forceVisibility other than -1 overrides that. For example, with
        // filter FILE and a DIR item it is GONE, unless forceVisibility is VISIBLE.
        int priorityVisible = holder.checkContainer.getVisibility();
        if (configure != null) {
            if (configure.typeFilter == Cloud.CloudType.ALL) {
                priorityVisible = View.VISIBLE;
            } else if (configure.typeFilter == item.cloudType) {
                priorityVisible = View.VISIBLE;
            } else {
                priorityVisible = View.GONE;
            }
        }

        holder.arrowIcon.setVisibility(View.GONE);
        if (mode == 0 && item.lineType == Cloud.LineType.DOMAIN) {
            holder.permitText.setVisibility(View.VISIBLE);
        } else {
            holder.permitText.setVisibility(View.GONE);
        }

        // Under a FILE filter, every non-file row shows the extra line image.
        if (configure != null && configure.typeFilter == Cloud.CloudType.FILE && item.cloudType != Cloud.CloudType.FILE) {
            holder.lineNotMarginIcon.setVisibility(View.VISIBLE);
        } else {
            holder.lineNotMarginIcon.setVisibility(View.GONE);
        }
        if (configure.forceVisibility != priorityVisible && configure.forceVisibility != -1) {
            priorityVisible = configure.forceVisibility;
        }
        holder.checkContainer.setVisibility(priorityVisible);
        // 修正文字向右偏移的问题
        ViewGroup.LayoutParams imgPar = holder.fileTypeIcon.getLayoutParams();
        if (imgPar instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) imgPar;
            // With no checkbox, the icon is shifted right by indentPx so it lines up with rows
            // that do have one.
            p.leftMargin = priorityVisible == View.VISIBLE ? 0 : indentPx;
        }
        // Rows without an attachment or content kind, or that are not files, get the company icon
        // for domain lines and the folder icon otherwise. Image files load a small thumbnail
        // through the base class's imageWorker.
        if (item.attachment == null || item.cloudType != Cloud.CloudType.FILE || item.contentKind == null) {
            holder.fileTypeIcon.setImageResource(isDomainLine(item) ? R.drawable.company_file : R.drawable.icon_dir);
        } else {
            switch (item.contentKind) {
                case IMG:
                    PictureInfo smallPhoto = PictureInfo.newImageSmall(item.attachment.value, false);
                    imageWorker.loadImage(smallPhoto, holder.fileTypeIcon);
                    break;
                default:
                    holder.fileTypeIcon.setImageResource(FileIcons.getIconRes(item.contentKind));
                    break;
            }
        }
        // With layoutType 1, files are dimmed and folders drawn normally.
        // ImageView.setAlpha(float) exists only from API 12, so older devices change only the text
        // colour.
        if (configure.layoutType == 1) {
            if (item.cloudType == Cloud.CloudType.FILE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    holder.fileTypeIcon.setAlpha(0.6f);
                }
                holder.fileNameText.setTextColor(Color.parseColor("#bbbbbb"));
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    holder.fileTypeIcon.setAlpha(1f);
                }
                holder.fileNameText.setTextColor(Color.BLACK);
            }
        }
        return convertView;
    }

    /**
     * Tapping a ticked item unticks it, except in single-select mode, where it stays ticked. A new
     * item is refused with a toast once maxCount (when positive) is reached; for example, with
     * maxCount 3 and three ticked, a fourth tap changes nothing. In single-select mode the list is
     * cleared before the add, so it holds one item.
     */
    public void toggleSelect(CloudLineVo vo) {
        if (vo == null || configure == null)
            return;
        if (selectedItems.contains(vo)) {
            if (configure.singleSelect != 1) {
                selectedItems.remove(vo);
            }
        } else {
            if (configure.maxCount > 0 && selectedItems.size() >= configure.maxCount) {
                showToast(getString(R.string.most_picture_alert, configure.maxCount));
                return;
            }
            if (configure.singleSelect == 1) {
                selectedItems.clear();
            }
            selectedItems.add(vo);
        }
        updateSelectionHint(selectedItems);
        if (CollectionUtils.isNotEmpty(selectedItems)) {
            titleBar.enableRightItem(0);
        } else {
            titleBar.disableRightItem(0);
        }
        notifyDataChanged();
    }

    /**
     * 过滤掉需要被隐藏的数据
     */
    public void filterHidden(List<CloudLineVo> list) {
        if (configure != null) {
            long[] excludes = configure.excludeIds;
            if (excludes != null) {
                for (Iterator<CloudLineVo> tim = list.iterator(); tim.hasNext();) {
                    CloudLineVo ttv = tim.next();
                    for (long id : excludes) {
                        if (ttv.id == id) {
                            tim.remove();
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onItemsAdded(long parentId, List<CloudLineVo> list) {
        // Only items for the folder being viewed are merged. Items already cached, including
        // repeats within the same list, are skipped.
        if (parentId == currentDir.id) {// 如果是当前目录
            filterHidden(list);
            List<CloudLineVo> child = getCurrentList();
            for (CloudLineVo vo : list) {
                if (child.contains(vo)) {
                    continue;
                } else {
                    child.add(vo);
                }
            }
            notifyDataChanged();
        }
    }

    @Override
    public void onItemsReplaced(long parentId, List<CloudLineVo> list, List<CloudLineVo> keep) {
        // Replaces the current folder's cache, shows the empty view when nothing is left, and ends
        // both refresh animations.
        if (parentId == currentDir.id) {// 如果是当前目录
            filterHidden(list);
            List<CloudLineVo> child = getCurrentList();
            child.clear();
            child.addAll(list);
            notifyDataChanged();
            boolean hasData = CollectionUtils.isNotEmpty(child);
            setEmptyVisible(!hasData);
            completeUpRefresh(currentDir);
            completeDownRefresh(currentDir);
        }
    }

    @Override
    public void onCloudListLoaded(long cursor, long parentId, List<CloudLineVo> list, int offset) {
        // The presenter passes the folder id first (cursor here) and the page time second.
        if (cursor != currentDir.id) {
            return;
        }
        // When the cache is non-empty, a page is dropped unless the last cached item's cursor
        // equals the received cursor.
        List<CloudLineVo> child = getCurrentList();
        if (CollectionUtils.isNotEmpty(child)) {
            CloudLineVo last = child.get(child.size() - 1);
            if (cursor != last.cursor) {// 该数据不是当前页的数据,丢!
                return;
            }
        }
        filterHidden(list);
        child.addAll(list);
        completeUpRefresh(currentDir);
        // setScrollLoad receives true only when this page is empty and offset is 0.
        boolean hasNext = !CollectionUtils.isNotEmpty(list);
        setScrollLoad(hasNext && offset == 0, currentDir);
    }

    @Override
    protected boolean isSupportDir() {
        return false;
    }

    @Override
    public void onCloudChanged(long parentId, long version, int count) {
        // A version of 0 or less shows the retry view only when the folder has no cached rows.
        // Otherwise count is passed to ErrorHandler as the error code. The pull-down animation is
        // ended either way.
        if (parentId == currentDir.id) {// 如果是当前目录
            if (version <= 0) {
                boolean noData = !CollectionUtils.isNotEmpty(getCurrentList());
                setRetryVisible(noData);
            } else {
                new ErrorHandler().showError(this, count);
            }
            completeDownRefresh(currentDir);
        }
    }

    @Override
    public List<CloudLineVo> getSelectedItems() {
        return getCurrentList();
    }

    @Override
    public void onItemSelected(CloudLineVo vo) {
        pendingVo = vo;
    }

    @Override
    public void clearSelection() {

    }

    /**
     * Scroll loading is switched off before the reload. The id-1 node goes through loadFolder, as
     * in openFolder.
     */
    protected void pullRefresh(CloudLineVo data) {
        if (configure == null)
            return;
        setScrollLoad(false, data);
        AppLogger.log(TAG, "开始下拉刷新:" + data);
        if (data.id == 1) {
            presenter.loadFolder(false, 0);
        } else {
            presenter.loadPageFor(data, false, configure.loadType, 0, false, 4097, true);
        }
    }

    /**
     * A next page is requested only when rows are already cached. An empty folder just ends the
     * pull-up animation so it does not keep spinning.
     */
    protected void loadNextPage(CloudLineVo d) {
        if (configure == null)
            return;
        List<CloudLineVo> list = getListFor(d);
        if (CollectionUtils.isNotEmpty(list)) {
            CloudLineVo lastVo = list.get(list.size() - 1);
            AppLogger.log(TAG, "开始分页加载:" + d);
            presenter.loadPageFor(d, false, configure.loadType, 1, false, 4097, false);
        } else {
            completeUpRefresh(d);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending presenter task and the background executor are both stopped, since their
        // results would target a destroyed activity.
        if (presenter != null) {
            presenter.cancelTask();
        }
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    /**
     * Caches one row's view lookups so buildItemView can skip findViewById when a row is reused.
     */
    private class ViewHolder {
        CheckBox checkBox;
        FrameLayout checkContainer;
        ImageView fileTypeIcon;
        TextView fileNameText;
        TextView permitText;
        ImageView arrowIcon;
        ImageView lineNotMarginIcon;
    }

}
