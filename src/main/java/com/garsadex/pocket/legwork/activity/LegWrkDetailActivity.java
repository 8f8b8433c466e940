/*
 * Shows the detail screen for one field-work record. It fetches the record by server id from
 * LegWorkService, binds it into an inflated item view through LegwrkItemController, and passes the
 * record and creator ids to the inherited comment fragment. The title bar's right button depends
 * on who created the record: the creator gets a drop-down menu with share, edit and delete, and
 * anyone else gets a direct share to chat. Voice attachments are downloaded with a FileDownloader
 * and played through one MediaPlayer, with playingPath marking the active url. Pull-to-refresh,
 * returning from the edit screen and EventBus update events all rebind the same detail field.
 */
package com.garsadex.pocket.legwork.activity;

import com.garsadex.pocket.MoaApplication;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ChatMessageFactory;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.DataCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.interfaces.ContactResultListener;
import com.garsadex.pocket.file.transfer.FileDownloader;
import com.garsadex.pocket.legwork.LegworkUtils;
import com.garsadex.pocket.legwork.service.LegWorkService;
import com.garsadex.pocket.legwork.vo.LegWrkDetailVo;
import com.garsadex.pocket.legwork.vo.LegWrkVo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.reply.pojo.Reply;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.sangforwidget.dialog.MoaSelectDialog;
import com.garsadex.pocket.uin.common.ActionPopupMenu;
import com.garsadex.pocket.uin.common.BaseCommentActivity;
import com.garsadex.pocket.uin.common.BaseCommentFragment;
import com.garsadex.pocket.uin.common.RecordDeleteNotifier;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.ClipboardUtils;
import com.garsadex.pocket.utils.DateUtils;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 外勤详情
 */
public class LegWrkDetailActivity extends BaseCommentActivity implements
        View.OnClickListener,
        BaseCommentFragment.RefreshListener {
    /**
     * Request code for the edit screen; onActivityResult reloads the detail when a result arrives
     * with this code.
     */
    private static final int EDIT_LEGWRK = 1;
    private TitleBar titleBar;
    /**
     * Read from the "serverid" intent extra in setupViews, and -1 when the extra is absent; used
     * for loading, sharing and editing.
     */
    private long legWrkServerId;
    /**
     * Replaced only when a callback delivers non-null data, so an empty successful result keeps
     * the previously shown record.
     */
    private LegWrkDetailVo detail;
    /**
     * Creator's server id, -1 until a detail with a creator has been stored; compared with
     * currentUserId to choose the title-bar action.
     */
    private long linkedServerId = -1;
    private long currentUserId;
    private ActionPopupMenu actionSheet;
    private ImageLoader imageLoader;
    private MediaPlayer mediaPlayer;
    /**
     * Empty or null means nothing is playing; holds the remote url, not the local file path, and
     * is set only after playback has started.
     */
    private String playingPath;//播放的音频地址
    private LegwrkItemController itemController;
    private View contentView;
    private FileDownloader voiceLoader;
    /**
     * Read from the intent in readIntent and forwarded to the comment fragment in setupViews.
     */
    protected boolean showKeyboardFirst;
    /**
     * Permission value from LegWorkService; only the value 1 turns on the controller's right flag.
     */
    private int userRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unregistered in onDestroy, and only if it is still registered at that point.
        EventBus.getDefault().register(this);
//        下载声音文件
        voiceLoader = new FileDownloader();
        initImageLoader();
        loadDetail();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Runs on the main thread. Only a successful event whose legWrkId equals the shown record's
     * serverId marks the record updated and rebinds the existing view; any Exception or Error
     * thrown while rebinding is printed and swallowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBus(LegworkUtils.UpdateEvent contactUpdate) {
        try {
            if (contactUpdate.success && detail != null && detail.legWrk != null && contactUpdate.legWrkId == detail.legWrk.serverId) {
                detail.legWrk.updated = true;
                itemController.bindView(contentView, detail.legWrk);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    @Override
    protected View createContentView() {
        // Inflated with no parent; the view is kept in contentView so rebinds, the long-press
        // listener and setupViews all work on this same instance.
        contentView = LayoutInflater.from(this).inflate(R.layout.view_legwrk_details_item, null);
        //根布局的背景设为白色
        View llBg = contentView.findViewById(R.id.ll_bg);
        if (llBg != null) {
            llBg.setBackgroundColor(Color.WHITE);
        }
        return contentView;
    }

    @Override
    protected long getLegWrkServerId() {
        return legWrkServerId;
    }

    @Override
    protected void readIntent(Intent intent) {
        super.readIntent(intent);
        showKeyboardFirst = intent.getBooleanExtra("extra_show_keyboard_at_first", false);
    }

    @Override
    protected void initView() {
        super.initView();
        setupViews();
    }

    private void updateTitleBar() {
        // With a known creator, the right item shows the menu icon for the current user's own
        // record and the forward icon for anyone else's; with no creator, every right item is
        // hidden.
        if (linkedServerId != -1) {
            titleBar.showRightItem(0);
            titleBar.setRightTextResource(0, linkedServerId == currentUserId ? R.drawable.menu_shrink : R.drawable.forward);
        } else {
            titleBar.hideAllRightItems();
        }
    }

    private void loadDetail() {
        // The boolean flag is passed as true, and result.source tells a local-cache result apart
        // from a network one.
        LegWorkService.getLegWrkDetail(legWrkServerId, new DataCallback() {
            @Override
            public <T> void onResult(DataCallback.DataResult<T> result) {
                // Drops results that arrive after the screen has started finishing or has been
                // destroyed.
                if (isFinishing() || isActivityDestroyed()) {
                    return;
                }
                dismissLoadingDialog();
                if (result.isError) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (LegWrkDetailActivity.this == null || isFinishing()) {
                                return;
                            }
                            // A deleted record switches to the error view, whose text is set in
                            // setupViews; any other code is shown through ErrorHandler.
                            if (result.errorCode == ErrorCodes.RECORD_DELETED) {
                                onLoadFailed();
                            } else {
                                new ErrorHandler().showError(LegWrkDetailActivity.this, result.errorCode);

                            }
                        }
                    });
                } else {
                    if (result.data != null) {
                        detail = (LegWrkDetailVo) result.data;
                    }
                    // A local-cache result that leaves no detail keeps a loading indicator up
                    // instead of binding an empty screen.
                    if (detail == null && result.source == DataCallback.ResultSource.LOCALE) {
                        showLoading(R.string.load_data);
                    } else {
                        if (detail != null && detail.legWrk.creator != null) {
                            linkedServerId = detail.legWrk.creator.serverId;
                        }
                        // Read before the UI-thread bind so that setHasRight in bindDetail sees
                        // the current value.
                        userRight = LegWorkService.getUserRight();
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // true marks this as the first load for the comment fragment;
                                // onRefresh passes false.
                                bindDetail(true);
                                refreshUi();
                            }
                        });
                    }
                }

            }
        }, true);
    }

    /**
     * 初始化ImageLoader
     */
    public void initImageLoader() {
        ImageLoaderBuilder builder = new ImageLoaderBuilder(this);
        imageLoader = builder.build();
    }

    /**
     * 点赞+评论
     */
    private void bindDetail(boolean cacheOnly) {
        // With no detail, shows the reload view and hides the comments. Otherwise it builds a
        // fresh controller on each call and binds the record. It hides the controller's own
        // attitude and reply rows, because attitude is bound through bindAttitude below and the
        // comment fragment shows the replies.
        if (detail == null) {
            showReloadView();
            commentFragment.hideComments();
        } else {
            //itemController初始化
            itemController = new LegwrkItemController(this, itemHost);
            itemController.setImageLoader(imageLoader);
            itemController.setHasRight(userRight == 1);
            itemController.bindView(contentView, detail.legWrk);
            itemController.setAttitudeVisibility(View.GONE);
            itemController.setReplyVisibility(View.GONE);
            itemController.setOnItemActionListener(new LegwrkItemController.OnItemActionListener() {
                @Override
                public void onItemClick(LegWrkVo detail) {
                    //无操作
                }

                @Override
                public void onItemLongClick(LegWrkVo detail) {
                    //无操作
                }

                @Override
                public void onVoiceClick(String voicePath) {
                    onVoiceClicked(itemController, voicePath);
                }
            });
            showContentView();
            commentFragment.setFirstLoad(cacheOnly);
            if (detail.legWrk != null) {
                if (detail.legWrk.creator != null) {
                    commentFragment.setCreatorId(detail.legWrk.creator.serverId);
                }
                commentFragment.setRecordId(detail.legWrk.serverId);
            }
            // Holds the creator's server id, or 0 when the record has no creator.
            long departmentId = detail.legWrk.creator != null ? detail.legWrk.creator.serverId : 0L;
            bindAttitude(detail.legWrk.attitude, Reply.ReplyType.LEGWORK, detail.legWrk.serverId, departmentId);
        }
    }

    /**
     * Toggles playback. If nothing is playing, the url is played. If the same url is playing, the
     * player is stopped, released and playingPath cleared. If another url is playing, that one is
     * stopped and the new one starts. Example: tap A plays A; tapping A again stops it; tapping B
     * while A plays stops A and plays B.
     */
    public void onVoiceClicked(LegwrkItemController controller, String voicePath) {
        if (!TextUtils.isEmpty(playingPath)) {
            // Resets the icon before any stop, so a switch shows NONE briefly until playVoice sets
            // LOADING.
            controller.setVoiceState(LegwrkItemController.VoiceState.NONE);
            if (!playingPath.equals(voicePath)) {
                mediaPlayer.stop();
                mediaPlayer.release();
                playingPath = "";
                playVoice(controller, voicePath);
            } else {
                mediaPlayer.stop();
                mediaPlayer.release();
                playingPath = "";
            }
        } else {
            playVoice(controller, voicePath);
        }
    }

    /**
     * 停止播放
     */
    protected void stopVoice() {
        // Releases the player only when it is actually playing; the controller's icon is reset in
        // either case, and an IllegalStateException from the player is ignored.
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                playingPath = "";
            }
            if (itemController != null) {
                itemController.setVoiceState(LegwrkItemController.VoiceState.NONE);
            }
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Activity的停止
     * <p/>
     * 需要将正在播放的语音给停止掉
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stops playback whenever the screen leaves the foreground, so audio never continues
        // behind another screen.
        stopVoice();
    }

    @Override
    public String getPageName() {
        return getString(R.string.umengpage_legwrk_detail);
    }

    /**
     * Sets LOADING before the download. A download error is shown while the screen is active, and
     * otherwise the state and playingPath are reset. On success, result.data is the local file
     * path; any old player is released before a new one is created from that file.
     */
    public void playVoice(final LegwrkItemController controller, final String voiceUrl) {
        controller.setVoiceState(LegwrkItemController.VoiceState.LOADING);
//        下载声音文件,根据决定播放
        voiceLoader.download(voiceUrl, new ContactResultListener(0) {
            @Override
            public void onResult(int type, ResultCallback.CallbackResult<?> result) {
                if (result.isError) {
                    if (!LegWrkDetailActivity.this.isFinishing()) {
                        new ErrorHandler().showError(LegWrkDetailActivity.this, result.errorCode);
                    } else {
                        controller.setVoiceState(LegwrkItemController.VoiceState.NONE);
                        playingPath = "";
                    }
                } else {
                    if (LegWrkDetailActivity.this.isFinishing()) {
                        return;
                    }
                    String voiceFile = (String) result.data;
                    AppLogger.log("LegWrkDetailActivity", "play voice :" + voiceFile);
                    if (!TextUtils.isEmpty(voiceFile)) {
                        File file = new File(voiceFile);
                        if (file.exists()) {
                            if (mediaPlayer != null) {
                                mediaPlayer.release();
                            }
                            mediaPlayer = MediaPlayer.create(LegWrkDetailActivity.this, Uri.fromFile(new File(voiceFile)));
                            // MediaPlayer.create returns null when the file cannot be prepared, so
                            // a toast is shown and nothing is played.
                            if (mediaPlayer == null) {
                                Toast.makeText(LegWrkDetailActivity.this, R.string.voice_init_fail, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    // On natural completion the player releases itself and clears
                                    // the shared state, so the next tap takes the "nothing
                                    // playing" branch in onVoiceClicked.
                                    mp.release();
                                    mediaPlayer = null;
                                    playingPath = "";
                                    controller.setVoiceState(LegwrkItemController.VoiceState.NONE);
                                }
                            });
                            mediaPlayer.start();
                            controller.setVoiceState(LegwrkItemController.VoiceState.PLAYING);
                            playingPath = voiceUrl;
                        }
                    }
                }
            }
        });
    }

    private void setupViews() {
        // -1 when the extra is missing.
        legWrkServerId = getIntent().getLongExtra("serverid", -1L);
        // Built with a back button and one right ImageButton; updateTitleBar later shows or hides
        // that right item.
        titleBar = TitleBar.createTitleWithListener(this, R.string.leg_wrk_detail_title, this, ImageButton.class,
                R.drawable.new_back_btn, TitleBar.separatorMarker, ImageButton.class,
                R.drawable.menu_shrink);
        // 点赞布局不可见
        View attitudeLayout = contentView.findViewById(R.id.linear_attitude_container);
        attitudeLayout.setVisibility(View.GONE);
//        分割线显示
        contentView.findViewById(R.id.bottom_divider).setVisibility(View.VISIBLE);
        // 设置记录已删除的提示和重新加载操作
        setErrorText(R.string.error_legwork_recode_not_del);
        setOnReloadListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The reload button shows the loading indicator and repeats the whole initial
                // load.
                showLoading(R.string.load_data);
                loadDetail();
            }
        });
        contentView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Offers copying only when the record has content; returning false leaves the long
                // press unconsumed.
                if (detail != null && detail.legWrk != null && detail.legWrk.content != null)
                    showCopyDialog(detail.legWrk.content.getText());
                return false;
            }
        });
        initComment();
        //获取当前登录用户id
        currentUserId = MoaApplication.getInstance().getCurrentUserId();
        // Hides the right item while linkedServerId is still -1; refreshUi shows it once a detail
        // with a creator has been loaded.
        updateTitleBar();
        commentFragment.setPullRefreshEnabled(true);
        commentFragment.setRefreshListener(this);
        commentFragment.setHorizontalMargin(getResources().getDimensionPixelSize(R.dimen.public_form_margin));
        commentFragment.setShowKeyboardAtFirst(showKeyboardFirst);
        commentFragment.setReplyType(Reply.ReplyType.LEGWORK);
    }

    private void onLoadFailed() {
        commentFragment.hideComments();
        showErrorView();
    }

    @Override
    public void onClick(View v) {
        // The left button closes the screen. The right button opens the menu only when the current
        // user created the record; with linkedServerId still -1 it falls through to sharing.
        switch (v.getId()) {
            case R.id.view_title_left:
                finish();
                break;
            case R.id.view_title_right:
                if (currentUserId == linkedServerId) {
                    showMoreMenu(v);
                } else {
                    shareToChat();
                }
                break;
        }
    }

    /**
     * Builds an ImLegWrk message carrying the server id. Its content text is formatted from the
     * creator's name and creation time only when a creator is known, and it is wrapped in a
     * one-element list for the share navigator.
     */
    public void shareToChat(){
        ImJsonParser.ImLegWrk imLegWrk = new ImJsonParser.ImLegWrk();
        imLegWrk.legWorkSid = legWrkServerId;
        if (detail != null && detail.legWrk != null && detail.legWrk.creator != null) {
            imLegWrk.content = getString(R.string.transform_legwrk, detail.legWrk.creator.getName(), DateUtils.formatTime(detail.legWrk.createdTime));
        }
        IMBaseChatMessage creatMessage = ChatMessageFactory.create(imLegWrk);
        ArrayList<IMBaseChatMessage> list = new ArrayList<IMBaseChatMessage>();
        list.add(creatMessage);
        IntentLauncher.ShareNavigator.shareChatMessages(this, list);
    }

    public void refreshUi() {
        // Only the title bar depends on the loaded record here; the content itself is bound in
        // bindDetail.
        if (detail != null) {
            updateTitleBar();
        }
    }

    private void deleteLegWrk() {
        // Does nothing before a record is loaded. On success it broadcasts the "legwrk" deletion,
        // stores the id in LegWrkVisitListActivity's static field and closes this screen.
        if (detail != null && detail.legWrk != null) {
            showLoading(R.string.deleting_wait);
            LegWorkService.deleteLegWrk(detail.legWrk.serverId, new ResultCallback() {
                @Override
                public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                    LegWrkDetailActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The server callback is moved to the UI thread and ignored once the
                            // screen is finishing or destroyed.
                            if (isFinishing() || isActivityDestroyed()) {
                                return;
                            }
                            dismissLoadingDialog();
                            if (result.isError) {
                                new ErrorHandler().showError(LegWrkDetailActivity.this, result.errorCode);
                            } else {
                                RecordDeleteNotifier.notifyDeleted(LegWrkDetailActivity.this, "legwrk", detail.legWrk.serverId);
                                LegWrkVisitListActivity.deletedLegWrkId = detail.legWrk.serverId;
                                LegWrkDetailActivity.this.finish();
                            }
                        }
                    });
                }
            });
        }
    }

    private void showDeleteConfirm() {
        MoaAlertDialog.Builder deleteDialog = new MoaAlertDialog.Builder(this);
        // Only the positive button has a listener, so "no" just dismisses without deleting.
        deleteDialog.setMessage(getString(R.string.sure_to_delete_legwrk)).setPositiveText(getString(R.string.yes)).setNegativeText(getString(R.string.no))
                .setPositiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //删除外勤记录
                        deleteLegWrk();
                    }
                });
        deleteDialog.show();
    }

    private void showMoreMenu(View v) {
        // The menu is built once and reused. Indexes follow the legwrk_transfer_delete array: 0
        // shares, 1 opens the editor with EDIT_LEGWRK so returning reloads, 2 asks for delete
        // confirmation; the menu is dismissed after any choice.
        if (actionSheet == null) {
            actionSheet = new ActionPopupMenu(this, R.array.legwrk_transfer_delete);
            actionSheet.setOnMenuItemClickListener(new ActionPopupMenu.OnMenuItemClickListener() {
                @Override
                public void onMenuItemClick(int index, String value) {
                    switch (index) {
                        case 0:
                            shareToChat();
                            break;
                        case 1:
                            IntentLauncher.LegworkNavigator.openEditLegwork(LegWrkDetailActivity.this, legWrkServerId,
                                    EDIT_LEGWRK);
                            break;
                        case 2:
                            showDeleteConfirm();
                            break;
                    }
                    actionSheet.dismiss();
                }
            });

        }
        actionSheet.showAsDropDown(v);
    }

    //	复制对话框
    private void showCopyDialog(final CharSequence copy) {
        // A single-item list, so any selection copies the text.
        MoaSelectDialog dialog = new MoaSelectDialog(this, R.string.operation, new String[]{getString(R.string.copy)}, new MoaSelectDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(int id, String result) {
                ClipboardUtils.copy(copy);
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * 从编辑外勤页面返回后,重新加载详情
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads for any resultCode, including a cancelled edit.
        if (requestCode == EDIT_LEGWRK) {
            loadDetail();
        }
    }

    @Override
    public void onRefresh() {
        // Unlike loadDetail, only network results rebind here; a cache result just ends the
        // pull-to-refresh indicator.
        LegWorkService.getLegWrkDetail(legWrkServerId, new DataCallback() {
            @Override
            public <T> void onResult(DataCallback.DataResult<T> result) {
                // Called on the callback's thread before any UI-thread hop, for error and success
                // results alike.
                commentFragment.finishRefresh();
                if (result.isError) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (LegWrkDetailActivity.this == null || isFinishing()) {
                                return;
                            }
                            if (result.errorCode == ErrorCodes.RECORD_DELETED) {
                                onLoadFailed();
                            } else {
                                new ErrorHandler().showError(LegWrkDetailActivity.this, result.errorCode);

                            }
                        }
                    });
                } else if (result.source == DataCallback.ResultSource.NET) {
                    if (result.data != null) {
                        detail = (LegWrkDetailVo) result.data;
                    }
                    if (detail != null && detail.legWrk.creator != null) {
                        linkedServerId = detail.legWrk.creator.serverId;
                    }
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // false tells the comment fragment this is not the first load.
                            bindDetail(false);
                            refreshUi();
                        }
                    });
                }

            }
        }, true);

    }

    /**
     * Left empty: the detail screen only supports pull-to-refresh, with no paging.
     */
    @Override
    public void onLoadMore() {
    }


}
