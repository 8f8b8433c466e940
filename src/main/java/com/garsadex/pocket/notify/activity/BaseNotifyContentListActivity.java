/*
 * Shows a pull-to-refresh list of notifications under a header view and keeps it in step with two
 * broadcasts: pushed add, modify or delete events, and send-status updates. The adapter is the one
 * in-memory list that the receiver, onNewIntent, onActivityResult and the long-press favorite
 * toggle all edit, and its reachTime anchors each page query. The add button in the title bar
 * first asks the service for write permission, then opens either the draft editor, the recipient
 * chooser or a "cannot write" hint. Several hooks here (onDataChanged, loadFromLocal,
 * refreshFromServer, getLastSyncTime, onReceiveRefresh) are empty or return 0, so subclasses
 * supply the real loading. onCreate has a fixed order: image loader before adapter, layout before
 * view lookups, and view lookups before listeners.
 */
package com.garsadex.pocket.notify.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.DataCallback;
import com.garsadex.pocket.common.callback.LoadCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.pojo.PersonalConfigure;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.common.service.PersonalConfigureService;
import com.garsadex.pocket.connect.ConnectTracker;
import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.datarefresh.helper.DataRefreshHelper;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.mine.activity.UnModifyAdminActivity;
import com.garsadex.pocket.mine.activity.UnModifyHintActivity;
import com.garsadex.pocket.notify.dao.NotifyDao;
import com.garsadex.pocket.notify.vo.NotifyItem;
import com.garsadex.pocket.notify.net.NotifyNetItem;
import com.garsadex.pocket.notify.pojo.Notification;
import com.garsadex.pocket.notify.pojo.NotifyDraft;
import com.garsadex.pocket.notify.richtext.RichTextParser;
import com.garsadex.pocket.notify.service.NotifyService;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.sangforwidget.dialog.MoaSelectDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.FreeListView;
import com.garsadex.pocket.uin.common.FreePullListView;
import com.uilib.pullrefresh.ui.PullToRefreshBase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BaseNotifyContentListActivity extends BaseFragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, PullToRefreshBase.OnRefreshListener<ListView> {

    /**
     * Read once, through the application singleton, when the class is first used, so the
     * application instance must already exist; it is the page size passed to queryNotifyPage and
     * queryNotifyPageAfter.
     */
    protected static final int pageCount = MoaApplication.getInstance().getResources().getInteger(R.integer.notice_page_count);
    /**
     * The two refresh intervals are copied into refreshConfig in onCreate; refreshNotifies then
     * asks refreshConfig.needRefresh() whether enough time has passed unless it is forced.
     */
    private static final int noWifiRefreshTime = MoaApplication.getInstance().getResources().getInteger(R.integer.notice_reply_refresh_time_no_wifi);
    private static final int wifiRefreshTime = MoaApplication.getInstance().getResources().getInteger(R.integer.notice_reply_refresh_time_has_wifi);

    /**
     * Created and registered in onCreate and unregistered in onDestroy, so it lives for the whole
     * activity lifetime rather than only while visible.
     */
    private NotifyReceiver pushReceiver;
    /**
     * 通知内容列表
     */

    protected FreeListView listView;
    /**
     * Wraps listView; initPullList takes listView from it through getRefreshableView, so the two
     * always refer to the same list.
     */
    protected FreePullListView pullListView;
    /**
     * 通知service
     */

    protected NotifyService notifyService;
    /**
     * 图片加载器
     */

    protected ImageLoader imageLoader;
    /**
     * 列表标题栏
     */

    protected TitleBar titleBar;
    /**
     * The "touch to load" row; onLoadMoreClick hides it before it starts a load.
     */
    protected TextView touchToLoadView;
    /**
     * Both header layouts come from headerView in initPullList and are hidden at once in
     * initTitleBar.
     */
    protected RelativeLayout ownSendLayout;
    protected RelativeLayout receiveLayout;

    /**
     * Shared list model: the receiver, onNewIntent, onActivityResult, refreshNotifies and the
     * long-press menu all change rows through it by local or server id.
     */
    protected NotifyContentAdapter adapter;
    protected int currentPage;
    protected RichTextParser richTextHelper = new RichTextParser();
    /**
     * Inflated only while null, so a second call to initPullList reuses the same header view
     * instead of inflating a new one.
     */
    protected View headerView = null;
    /**
     * Reset to false on each pull-down refresh.
     */
    protected boolean isLastPage = false;

    /**
     * Static, so its value is shared across instances; it starts true and is set by the result for
     * request 4097: true only for RESULT_OK, false for any other result code.
     */
    public static boolean receiverChanged = true;
    protected static String pendingTitle = "";

    /**
     * Carried as the serializable "push_type" extra of NOTIFY_DATA_CHANGED broadcasts and
     * dispatched on in handlePushIntent.
     */
    public enum PushType {
        ADD,

        MODIFY,
        DELETE
    }

    public static String getPendingTitle() {
        return pendingTitle;
    }

    private DataRefreshHelper refreshConfig;

    private ConnectTracker connectTracker = new ConnectTracker();

    private class NotifyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A data-change push is applied to the adapter first, then the subclass gets
            // onReceiveRefresh; the status branch ends with the same hook.
            if (intent.getAction().equals(BroadcastActions.NOTIFY_DATA_CHANGED)) {
                handlePushIntent(intent);
                onReceiveRefresh();
            } else if (intent.getAction().equals(BroadcastActions.NOTIFY_STATUS)) {

                // The status extras are the enum name in "send_status", the local id in
                // "send_notify_id" and the server id in "notify_id", with -1 used when an id is
                // absent; the adapter matches the row by local id and records the server id.
                String sendStatus = intent.getStringExtra("send_status");
                int preId = intent.getIntExtra("send_notify_id", -1);
                long serverId = intent.getLongExtra("notify_id", -1);
                adapter.updateSendResult(preId, serverId, SendStatus.valueOf(sendStatus));
                onReceiveRefresh();
            }
        }

        /**
         * Acts only when extras exist and "push_id" is not -1; extras present with no id do
         * nothing, and an intent with no extras at all falls through to onLoadMoreClick.
         */
        private void handlePushIntent(Intent intent) {
            if (intent != null && intent.getExtras() != null) {
                PushType pushType = (PushType) intent.getSerializableExtra("push_type");
                long recordId = intent.getLongExtra("push_id", -1);
                if (recordId != -1) {
                    switch (pushType) {
                        case ADD:
                            // The service result is used only when it is not an error and comes
                            // from the local source; other results, such as a server answer, are
                            // ignored here. The callback may run off the UI thread, so the adapter
                            // change is posted with runOnUiThread.
                            notifyService.getNotification(recordId, new DataCallback() {

                                @Override
                                public <T> void onResult(DataCallback.DataResult<T> dataResult) {
                                    if (!dataResult.isError && dataResult.source == DataCallback.ResultSource.LOCALE) {
                                        final Notification notification = (Notification) dataResult.data;
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                adapter.addItem(NotifyItem.Factory.fromNotification(notification));
                                                onDataChanged();
                                            }
                                        });
                                    }
                                }
                            });
                            break;
                        // No row is removed locally; the whole list is reloaded through the
                        // subclass's refreshFromServer.
                        case DELETE:
                            refreshFromServer();

                            break;
                        // Replaces the row: any entry with the same server id is removed, then a
                        // fresh item is added. Unlike ADD, onDataChanged is not called afterwards.
                        case MODIFY:
                            notifyService.getNotification(recordId, new DataCallback() {

                                @Override
                                public <T> void onResult(DataCallback.DataResult<T> dataResult) {
                                    if (!dataResult.isError && dataResult.source == DataCallback.ResultSource.LOCALE) {
                                        final Notification notification = (Notification) dataResult.data;
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                // This item is built only to read its server id; the
                                                // second factory call builds the item that is
                                                // actually added.
                                                NotifyItem newNotify = NotifyItem.Factory.fromNotification(notification);
                                                adapter.removeByServerId(newNotify.getServerId());
                                                adapter.addItem(NotifyItem.Factory.fromNotification(notification));
                                            }
                                        });
                                    }
                                }
                            });
                            break;
                        default:
                            break;
                    }
                }
            } else {
                onLoadMoreClick();
            }
        }
    }

    /**
     * 标题栏点击事件
     */

    View.OnClickListener titleClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.view_title_left:
                BaseNotifyContentListActivity.this.finish();
                break;
            case R.id.view_title_right:
                checkWritePrivilege();
                break;
            case R.id.view_title_right2:
                Intent intent = new Intent();
                intent.setClass(BaseNotifyContentListActivity.this, PrivilegeManageActivity.class);
                startActivity(intent);
                break;
            default:
                break;
            }
        }
    };

    //验证是否有“写”的权限
    private void checkWritePrivilege() {
        // A loading dialog is shown when the request starts. A result that arrives after the
        // activity is finishing or destroyed is dropped. Otherwise result.data is a Boolean: true
        // opens the editor or chooser, false shows the hint. An error is passed to ErrorHandler
        // with its code. Every handled branch dismisses the dialog on the UI thread.
        notifyService.checkWritePermission(new LoadCallback() {

            @Override
            public void onStart() {
                showLoading(R.string.loading);

            }

            @Override
            public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                if (isFinishing() || isActivityDestroyed()) return;
                if (!result.isError) {
                    final boolean success = (Boolean) result.data;
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            dismissLoadingDialog();
                            if (success) {
                                openEditOrChooser();
                            } else {
                                showCannotWriteHint();
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            dismissLoadingDialog();
                            new ErrorHandler().showError(BaseNotifyContentListActivity.this, result.errorCode);
                        }
                    });
                }
            }
        });
    }

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Sets the wifi and no-wifi intervals that later decide whether refreshNotifies should
        // reach the server.
        refreshConfig = new DataRefreshHelper();
        refreshConfig.noWifiInterval = noWifiRefreshTime;
        refreshConfig.wifiInterval = wifiRefreshTime;

        // The loader must exist before the adapter, which receives it in its constructor.
        initImageLoader();
        adapter = new NotifyContentAdapter(this, imageLoader);
        notifyService = new NotifyService();
        pushReceiver = new NotifyReceiver();

        // The layout must be set before initTitleBar, because that method and initPullList look up
        // views by id.
        setContentView(R.layout.activity_notify_content_list);

        initTitleBar();

        // Must follow initTitleBar, which assigns listView and touchToLoadView; called earlier,
        // both would still be null.
        bindListeners();

        // Registered once here and unregistered in onDestroy, so resuming again does not add it
        // twice and broadcasts sent while another screen is on top still arrive.
        registerPushReceiver();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resumes image loading and redraws the rows, so changes made on other screens while this
        // one was paused show up on return.
        imageLoader.setPauseWork(false);

        refreshAdapter();

    }

    /**
     * 绑定事件
     */
    private void bindListeners() {
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // A tap on this row runs the same path as a push that carries no extras.
        touchToLoadView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onLoadMoreClick();
            }
        });
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        // initPullList runs first because it assigns ownSendLayout and receiveLayout, which are
        // hidden a few lines below. The title gets a back button, a separator, then two right
        // items: the add icon and the privilege text. The cast shows that right item 1 is the
        // TextView, which is recolored.
        initPullList();
        titleBar = TitleBar.createTitleWithListener(this, R.string.notice, titleClickListener, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker,
                ImageButton.class, R.drawable.title_add, TextView.class, R.string.privilege);
        ((TextView) titleBar.getRightItem(1)).setTextColor(getResources().getColor(R.color.manager_deep_red));
        ownSendLayout.setVisibility(View.GONE);
        receiveLayout.setVisibility(View.GONE);

        touchToLoadView = (TextView) findViewById(R.id.txt_touch_to_load);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as the one in onLoadMoreClick, see this
        // intent's extras.
        setIntent(intent);
        if (intent.getBooleanExtra("is_delete", false)) {

            long serverId = intent.getLongExtra("serverid", -1);
            // A delete request removes the row by server id and clears both extras, so a later
            // read of the same intent does not remove it again; without a server id nothing
            // happens.
            if (serverId != -1) {
                adapter.removeByServerId(serverId);
                intent.removeExtra("is_delete");
                intent.removeExtra("serverid");
                onDataChanged();
            }
        } else {
            startNewNotifyWithTargets(intent);
        }
    }

    /**
     * Acts only when "has_choose_type" is 1. It reads the current contact and group selections
     * held by the application and starts the editor with groups as "target" and contacts as
     * "target_contact", using request code 4097, which onActivityResult handles.
     */
    public void startNewNotifyWithTargets(Intent intent) {
        if (intent.getIntExtra("has_choose_type", 0) == 1) {
            List<Contact> cs = MoaApplication.getInstance().getContactSelection().getSelectedContacts();
            List<Group> gs = MoaApplication.getInstance().getChosenGroups();
            Intent it = new Intent(BaseNotifyContentListActivity.this, NotifyNewAndEditActivity.class);
            it.putParcelableArrayListExtra("target", (ArrayList) gs);
            it.putParcelableArrayListExtra("target_contact", (ArrayList) cs);
            startActivityForResult(it, 4097);
        }
    }

    private void openEditOrChooser() {
        // A stored draft under NOTIFY_DRAFT that parses to a non-null NotifyDraft sends the user
        // straight to the editor. A missing entry, JSON that fails to parse, or JSON that yields
        // null all leave nd null, and the recipient chooser opens instead.
        PersonalConfigure configure = PersonalConfigureService.get(ConfigureModule.NOTIFY_DRAFT, "");
        NotifyDraft nd = null;
        if (configure != null) {
            try {
                nd = new Gson().fromJson(configure.configureJson, NotifyDraft.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        if (nd != null) {
            Intent intent = new Intent(BaseNotifyContentListActivity.this, NotifyNewAndEditActivity.class);
            startActivity(intent);
        } else {

            // 跳转至选人页选择通知接收人
            ChooserParamHolder.resetAll();
            // resetAll clears earlier chooser state first. The params select mixed contact and
            // group mode, exclude the current user, hide the header, and set extension tag 12 and
            // the receiver-chooser title.
            ChooserParamHolder.Builder builder = new ChooserParamHolder.Builder();
            builder.withChooseMode(ChooserType.TYPE_CHOOSE_MIX).withIncludeSelf(false).withActivity(this).withShowHeader(false)
                    .withExtensionTag(12).withTitleName(getString(R.string.notice_receiver_chooser_title));
            Intent intent = new Intent(BaseNotifyContentListActivity.this, CommonChooseActivity.class);
            intent.putExtra("choose_param", builder.build());
            intent.putExtra("animType", true);
            startActivity(intent);
        }
    }

    private void showCannotWriteHint() {
        // Admins get a screen with a title and message string. Everyone else, including the case
        // where no current contact is set, gets a screen that receives the content as a string
        // resource id rather than text, plus title and button text and contact_action 1.
        Contact c = MoaApplication.getInstance().getCurrentContact();
        if (c != null && c.pidType == PidType.ADMIN) {
            Intent intent = new Intent(this, UnModifyAdminActivity.class);
            intent.putExtra("msg_extra", getString(R.string.admin_notice_cannot_write_tip));
            intent.putExtra("title_extra", getString(R.string.notice_cannot_write_title));
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, UnModifyHintActivity.class);
            intent.putExtra("key_title", getString(R.string.notice_cannot_write_title));
            intent.putExtra("key_content_id", R.string.notice_cannot_write_tip);
            intent.putExtra("key_btn", getString(R.string.notice_cannot_write_btn));
            intent.putExtra("contact_action", 1);
            startActivity(intent);
        }
    }

    @SuppressLint("InflateParams")
    private void initPullList() {
        pullListView = (FreePullListView) findViewById(R.id.pullrefresh_swipe_container);
        // Pull-down refresh and pull-up load are on and scroll-triggered loading is off; this
        // activity receives both pull callbacks.
        pullListView.setPullRefreshEnabled(true);
        pullListView.setScrollLoadEnabled(false);
        pullListView.setPullLoadEnabled(true);
        pullListView.setOnRefreshListener(this);

        listView = pullListView.getRefreshableView();
        // The header container is passed only for layout params (attach is false); the view is
        // attached below through addToHeader.
        if (headerView == null) headerView = getLayoutInflater().inflate(R.layout.view_refresh_notify_content_list_header, listView.getHeaderContainer(), false);
        ownSendLayout = (RelativeLayout) headerView.findViewById(R.id.rl_own_send);
        receiveLayout = (RelativeLayout) headerView.findViewById(R.id.rl_receive);
        // An existing header is removed before adding, so repeated calls leave exactly one copy of
        // headerView instead of stacking duplicates.
        if (listView.getHeaderViewsCountFake() > 0) {
            listView.removeFromHeader(headerView);
        }
        listView.addToHeader(headerView);
    }

    /**
     * 初始化图片加载器
     */
    protected void initImageLoader() {
        imageLoader = new ImageLoaderBuilder(this).build();
    }

    /**
     * 加载从指定位置开始的通知
     * @param cb 回调函数
     */
    protected void loadNotifyPage(long reachTime, ResultCallback cb) {
        // With a null callback no query is sent. reachTime is the anchor time and pageCount the
        // page size; the Range variants take a type and a DataCallback instead of a page size.
        if (cb != null) {
            notifyService.queryNotifyPage(reachTime, pageCount, cb);
        }
    }

    protected void loadNotifyRange(long reachTime, int type, DataCallback cb) {
        if (cb != null) {
            notifyService.queryNotifyRange(reachTime, type, cb);
        }
    }

    protected void loadNotifyPageAfter(long reachTime, ResultCallback cb) {
        if (cb != null) {
            notifyService.queryNotifyPageAfter(reachTime, pageCount, cb);
        }
    }

    protected void loadNotifyRangeAfter(long reachTime, int type, DataCallback cb) {
        if (cb != null) {
            notifyService.queryNotifyRangeAfter(reachTime, type, cb);
        }
    }

    /**
     * 存档通知
     * @param note 需要归档的notify
     */
    protected void archiveNotify(NotifyItem note, final boolean isFavorite, final ResultCallback cb) {
        // A null callback is only logged. Otherwise the favorite flag is set on the server by the
        // item's server id; the caller has already flipped the item locally.
        if (cb == null) {
            AppLogger.log("BaseNotifyContentListActivity", "call back is null on execute archiveNotifyWithThread");
        } else {
            notifyService.setFavorite(note.getServerId(), isFavorite, cb);
        }
    }

    protected void archiveNotifies(final List<NotifyItem> nes, final ResultCallback cb) {
        try {
            // Server ids are collected in list order and sent in one archive request.
            List<Long> serverIds = new ArrayList<Long>();
            for (NotifyItem noteItem : nes) {
                serverIds.add(noteItem.getServerId());
            }
            notifyService.archiveByIds(serverIds, cb);

        } catch (Exception e) {
        }
    }

    public void onClick(View v) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 选择接收人返回
        if (4097 == requestCode) {
            // Any result code other than RESULT_OK, for example RESULT_CANCELED, sets the flag to
            // false.
            if (resultCode == RESULT_OK) {
                receiverChanged = true;
            } else {
                receiverChanged = false;
            }
        } else if (4098 == requestCode) {
            // Reads the row's new completion, reply and read counts and favorite flag, with reply
            // and read defaulting to -1. The adapter row is updated only when "serverid" is
            // present.
            if (resultCode == RESULT_OK && data != null) {
                long serverId = data.getLongExtra("serverid", -1);
                boolean isComplete = data.getBooleanExtra("is_complete", false);
                int replyNum = data.getIntExtra("reply_num", -1);
                int readNum = data.getIntExtra("read_num", -1);
                boolean isFavorite = data.getBooleanExtra("is_favorite", false);
                if (serverId != -1) {
                    adapter.updateItem(serverId, isComplete, replyNum, readNum, isFavorite);
                }
            }
        }
    }

    protected void onPause() {
        super.onPause();

        imageLoader.setPauseWork(false);

    }

    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; an unregister failure, such as for a receiver
        // that was never registered, is printed and not rethrown.
        unregisterPushReceiver();
    }

    /**
     * “显示更多”按钮触发方法
     */
    protected void onLoadMoreClick() {
        // Does nothing when the current intent carries a "notify_id". Otherwise it hides the load
        // row and picks the source by age: a last sync time older than the expire time goes to the
        // server, a newer one to local data. With the base getLastSyncTime of 0 and, for example,
        // an expire time of 5000, 0 < 5000 picks refreshFromServer.
        Intent intent = getIntent();
        if (intent == null || intent.getLongExtra("notify_id", -1) == -1) {
            touchToLoadView.setVisibility(View.GONE);
            if (getLastSyncTime() < DataRefreshHelper.getExpireTime()) {
                refreshFromServer();
            } else {
                loadFromLocal();
            }
        }
    }

    protected void refreshNotifies(final boolean force) {
        // Runs on a new thread. Unless forced, it skips the query when refreshConfig says the
        // interval has not passed. The returned page, anchored at adapter.reachTime, only updates
        // the read and reply counts of rows already in the list; it never adds or removes rows.
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (force || refreshConfig.needRefresh()) {
                    loadNotifyPage(adapter.reachTime, (new ResultCallback() {

                        @Override
                        public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                            // Results that arrive while the activity is finishing are dropped
                            // before any UI work is posted.
                            if (isFinishing()) return;

                            if (!result.isError) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        List records = result.list;
                                        if (records != null && records.size() > 0) {
                                            for (NotifyNetItem record : (List<NotifyNetItem>) records) {
                                                adapter.updateCounts(record.serverId, record.readNum, record.replyNum);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }));
                }
            }
        }).start();
    }

    /**
     * 刷新通知列表
     */
    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    protected void registerPushReceiver() {
        if (pushReceiver != null) {
            // Both actions share one filter, so one receiver instance handles data pushes and
            // send-status updates.
            IntentFilter filter = new IntentFilter();
            filter.addAction(BroadcastActions.NOTIFY_DATA_CHANGED);
            filter.addAction(BroadcastActions.NOTIFY_STATUS);
            registerReceiver(pushReceiver, filter);
        }
    }

    protected void unregisterPushReceiver() {
        if (pushReceiver != null) {
            try {
                unregisterReceiver(pushReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Resets the end-of-list state: the last-page flag is cleared, pull-up is enabled again,
        // any pending pull-up animation is finished and more data is assumed, then the subclass
        // reloads from the server.
        isLastPage = false;
        pullListView.setPullLoadEnabled(true);
        pullListView.onPullUpRefreshComplete();
        pullListView.setHasMoreData(true);
        refreshFromServer();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
    }

    public void updateSendStatus(long preId, SendStatus stateType) {
        // Reads the stored notification by local id, saves the new status, then updates the row. A
        // SQLException is printed, and because it is thrown before the adapter call, the row keeps
        // its old status.
        try {
            NotifyDao dao = new NotifyDao();
            saveSendStatus(dao.queryById(preId), stateType);
            adapter.setSendStatus(preId, stateType);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存发送状态
     * @param msg
     * @param type
     */
    public void saveSendStatus(Notification msg, SendStatus type) throws SQLException {
        // The status is set on the passed object before it is written through NotifyDao.INSTANCE,
        // so msg must not be null. An update count of 0 or less is only logged, not thrown.
        msg.setSendStatus(type);
        long flag = NotifyDao.INSTANCE.updateNotification(msg);
        if (flag <= 0) {
            AppLogger.log("BaseNotifyContentListActivity", "update notification error!");

        }
    }

    /**
     * Empty hook, called after a pushed ADD and after a delete from onNewIntent.
     */
    protected void onDataChanged() {
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    protected void loadFromLocal() {

    }

    protected void refreshFromServer() {

    }

    protected void onRemoteChanged(int errType) {
    }

    /**
     * Returning 0 makes onLoadMoreClick choose the server whenever the expire time is positive,
     * unless a subclass overrides it.
     */
    protected long getLastSyncTime() {
        return 0;
    }

    /**
     * Empty hook, called after every broadcast the receiver handles.
     */
    protected void onReceiveRefresh() {

    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position counts header rows, so they are subtracted. With one header, position
        // 3 maps to adapter index 2. A press on the header gives a negative index and returns
        // false, so no menu is shown.
        final int index = position - listView.getHeaderViewsCount();
        if (index < 0 || index >= adapter.getCount()) return false;
        final NotifyItem item = (NotifyItem) adapter.getItem(index);
        if (item == null) return false;
        String[] items = null;
        if (item.isFavorite()) {
            items = new String[] { getString(R.string.cancel_favorite) };
        } else {
            items = new String[] { getString(R.string.favorite) };
        }

        MoaSelectDialog dialog = new MoaSelectDialog(this, R.string.tip, items, new MoaSelectDialog.OnItemSelectListener() {

            @Override
            public void onItemSelected(int at, String title) {
                if (at == 0) {
                    // The flag is flipped before the request and flipped back on error, so the row
                    // always shows the requested state until the server rejects it; on success the
                    // row is redrawn and, for a new favorite, the tip may appear.
                    item.setFavorite(!item.isFavorite());
                    archiveNotify(item, item.isFavorite(), new ResultCallback() {

                        @Override
                        public <T> void onResult(ResultCallback.CallbackResult<T> result) {
                            if (!result.isError) {
                                if (item.isFavorite()) {
                                    showFavoriteTip();
                                }
                                adapter.refreshItem(item);
                            } else {
                                item.setFavorite(!item.isFavorite());
                            }
                        }
                    });
                }
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return true;
    }

    private void showFavoriteTip() {
        // Shown at most once: the preference flag is saved right after showing, so later favorites
        // skip it. The dialog cannot be cancelled, and only its single button dismisses it.
        if (!MoaApplication.getInstance().getPreferences().getBoolean("is_show_favorite_tip")) {
            final MoaAlertDialog dialog = new MoaAlertDialog(this, MoaAlertDialog.ButtonMode.ONE);
            dialog.setTitle(getString(R.string.archive_sucess));
            dialog.setMessage(getString(R.string.notice_tip_archive_success));
            dialog.setPositiveText(getString(R.string.know));
            dialog.setCancelable(false);
            dialog.setPositiveListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            MoaApplication.getInstance().getPreferences().saveBoolean("is_show_favorite_tip", true);
        }
    }
}
