/*
 * Shows one file's name, size and type icon, then drives its download, online playback and cloud
 * actions for a file opened from a detail page or from the cloud drive. Intent extras fill
 * annexItem, sourceType and cloudLine; onCreate then binds views, listeners and data, but only
 * when cloud data is present. Download events reach downloadHandler through the shared
 * DownloadManager and move annexItem.status through ACTIVE, DOWNLOADING and SUCCESS, FAIL or
 * DEFAULT, with updateViewsByStatus redrawing after each change. Cloud edits report back to the
 * list screen through the static CloudMainListActivity.pendingOperation, and SaveToCloudConfigure
 * turns a chosen folder into a new cloud file record.
 */
package com.garsadex.pocket.ui.common;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.app.service.AppCenterService;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.cloud.FilterFileConfigure;
import com.garsadex.pocket.cloud.constants.CloudFileTypes;
import com.garsadex.pocket.cloud.activity.CloudChooseConfigure;
import com.garsadex.pocket.cloud.activity.CloudCommonMethod;
import com.garsadex.pocket.cloud.activity.CloudMainListActivity;
import com.garsadex.pocket.cloud.activity.presenter.FileFilterPresenter;
import com.garsadex.pocket.cloud.activity.presenter.MediaOpener;
import com.garsadex.pocket.cloud.pojo.Cloud;
import com.garsadex.pocket.cloud.service.CloudService;
import com.garsadex.pocket.cloud.vo.CloudLineVo;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.vo.AnnexViewItemVo;
import com.garsadex.pocket.constants.FileIcons;
import com.garsadex.pocket.download.service.DownloadManager;
import com.garsadex.pocket.download.service.DownloadService;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.uin.common.ActionPopupMenu;
import com.garsadex.pocket.uin.widget.progressbar.RoundCornerProgressBar;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.LongArrayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件详情Activity
 */
public class FileDetailActivity extends BaseFragmentActivity implements MediaOpener.PlayerView, CloudService.CloudServiceListener {

    /**
     * The file being shown; its status, progress, current and totle fields are this page's
     * download state, and finish() uses current and totle to work out the bytes still to load.
     */
    private AnnexViewItemVo annexItem;
    /**
     * Source of the file; it picks the title bar buttons, the save button's visibility, whether
     * the cloud record is loaded and what chooseSaveLocation does.
     */
    private FileSource sourceType;

    private TextView tryText;
    private ImageView iconView;
    private ImageView cancelButton;
    private Button saveButton;
    private Button actionButton;
    private TextView progressText;

    private TextView failTipView;
    private DownloadManager downloadManager;

    private RoundCornerProgressBar progressBar;
    private RoundCornerProgressBar redProgressBar;

    private TextView nameText;
    private TextView sizeText;

    private TitleBar titleBar;
    private ActionPopupMenu menu;
    /**
     * Cloud record for CLOUD sources; its id drives reload, rename, move, delete and share, and it
     * is replaced after a rename or a refreshed fetch.
     */
    private CloudLineVo cloudLine;

    private View emptyView;
    private View contentView;
    private View retryView;
    private TextView headlineView;
    private MediaOpener presenter;

    private long maxLoaded;

    /**
     * Receives every message the DownloadManager posts while this handler is registered; args[0]
     * holds the task hash, and messages for any other file are dropped so only annexItem's task
     * moves this page.
     */
    private Handler downloadHandler = new Handler() {
        @Override
        public void dispatchMessage(@NonNull Message msg) {
            DownloadService.DownloadServiceParam handle = (DownloadService.DownloadServiceParam) msg.obj;
            Object[] args = handle.getArgs();
            // Messages with no args carry no task hash and are ignored.
            if (args != null && args.length > 0) {
                String arg = (String) args[0];
                boolean isCurrentTask = arg.equals(annexItem.hashCode);
                if (!isCurrentTask) {
                    return;
                }
                switch (handle.getAction()) {
                    // ADD only moves an ACTIVE item to DOWNLOADING; FINISH is handled as a cancel,
                    // which changes nothing once the item has reached SUCCESS or FAIL.
                    case ADD:
                        onDownloadQueued();
                        break;
                    case LOADING:
                        long loaded = (Long) args[2];
                        // Keeps the shown progress from moving backwards. A late or out-of-order
                        // LOADING event with a smaller byte count is replaced by the highest count
                        // seen so far. maxLoaded is reset whenever this page starts a download.
                        if (loaded >= maxLoaded) {
                            maxLoaded = loaded;
                        } else {
                            loaded = maxLoaded;
                        }
                        long totle = (Long) args[1];
                        // Percent from bytes, truncated by the int cast: 2,621,440 of 10,485,760
                        // gives 25.0 and then 25, and 99.9 becomes 99. A total of 0 makes the
                        // double division give NaN or infinity instead of throwing.
                        double pecent = (((double) loaded) / ((double) totle)) * 100.0d;
                        int progress = (int) pecent;
                        updateProgress(progress, loaded, totle);
                        break;
                    case SUCCESS:
                        onDownloadSuccess();
                        break;
                    case FAILURE:
                        String errMsg = (String) args[1];
                        onDownloadFailed(errMsg);
                        break;
                    case FINISH:
                        onDownloadCancelled();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloadManager = DownloadManager.getInstance(this);
        setContentView(R.layout.activity_file_detail);
        readIntentExtras();
        // For a CLOUD source without cloudLine, isCloudDataValid has already called finish(), so
        // views and listeners are never set up.
        if (isCloudDataValid()) {
            findViews();
            bindListeners();
            initData();
        }
    }

    /**
     * Takes a View so it can act as a click handler. It works only for cloud sources: it hides
     * content, empty and retry panels and reloads the record, after which showContent or
     * showEmptyView decides which panel to show.
     */
    public void retry(View v) {

        if (cloudLine != null && sourceType == FileSource.CLOUD) {
            showLoading("");
            contentView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            retryView.setVisibility(View.GONE);
            CloudService.loadCloud(this, Long.valueOf(cloudLine.id), this);
        }

    }

    @Override
    public void finish() {
        // If no progress has arrived, current and totle are both 0, so the remaining size is 0 and
        // the task is left running.
        if (annexItem != null) {
            NetChangeReciver.NetworkType type = NetChangeReciver.getNetworkType(this);
            // Works out to: on Wi-Fi, cancel when more than 10 MB (10,485,760 bytes) remain; off
            // Wi-Fi, cancel when more than 3 MB remain. For example, 50 MB total with 45 MB loaded
            // leaves 5 MB, so it keeps running on Wi-Fi and is cancelled on mobile data.
            if ((type != NetChangeReciver.NetworkType.NETWORK_WIFI
                    || (annexItem.totle - annexItem.current) > 10 * 1024 * 1024)
                    && (type == NetChangeReciver.NetworkType.NETWORK_WIFI
                    || (annexItem.totle - annexItem.current) > 3 * 1024 * 1024)) {
                downloadManager.cancelTask(annexItem.hashCode);
            }
        }
        super.finish();
    }

    private void bindListeners() {
        // Checks run in this order: online-playable video, then other media, then the two built-in
        // cloud file names, and only then a plain download. The two media cases call back playUrl
        // once the URL is resolved.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnlinePlayable()) {
                    presenter.resolveVideoUrl(annexItem.hashCode, FileDetailActivity.this);
                } else if (isMediaFile(annexItem)) {
                    presenter.resolveAudioUrl(annexItem.hashCode, FileDetailActivity.this);
                } else if (sourceType == FileSource.CLOUD && isCloudBuiltinType()) {
                    refreshCloudThenDownload();
                } else {
                    downloadFile(annexItem.hashCode);
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseSaveLocation();
            }
        });

        tryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 手动回退状态
                onDownloadCancelled();
                downloadManager.cancelTask(annexItem.hashCode);
            }
        });
    }

    /**
     * Runs when the download reaches SUCCESS; downloadFile then passes the hash to tryDownload a
     * second time.
     */
    private void playOrDownload() {
        if (isOnlinePlayable()) {
            IntentLauncher.playVideo(this, annexItem.hashCode);
        } else {
            downloadFile(annexItem.hashCode);
        }
    }

    /**
     * Setting ACTIVE first matters because the queue, success, failure and cancel handlers ignore
     * events unless the status is ACTIVE or DOWNLOADING. Resetting maxLoaded lets a new attempt
     * start with lower progress than an earlier one.
     */
    private void startDownload() {
        annexItem.status = AnnexViewItemVo.Status.ACTIVE;
        maxLoaded = 0;
        downloadManager.setHandler(downloadHandler);
        downloadManager.addTask(annexItem.hashCode, annexItem.name);
    }

    private boolean isOnlinePlayable() {
        return annexItem != null && annexItem.name != null && FileIcons.isInTypes(annexItem.name, FileIcons.ONLINE_PLAYABLE_EXTS);
    }

    public static boolean isMediaFile(AnnexViewItemVo entity) {
        return entity != null && entity.name != null && FileIcons.isInTypes(entity.name, FileIcons.MEDIA_EXTS);
    }

    /**
     * Matches the whole file name exactly against the two constants; it does not look at the
     * extension.
     */
    private boolean isCloudBuiltinType() {
        return annexItem != null && annexItem.name != null
                && (annexItem.name.equals(CloudFileTypes.BUILTIN_FIRST) || annexItem.name.equals(CloudFileTypes.BUILTIN_SECOND));
    }

    /**
     * Fetches the latest cloud record before downloading. On success with an attachment, the new
     * hash and record are adopted and the list is flagged for update. On error or a missing
     * attachment, the download still goes ahead with the old hash.
     */
    private void refreshCloudThenDownload() {
        ResultCallback callback = new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                if (!result.isError) {
                    CloudLineVo imported = (CloudLineVo) result.data;
                    if (imported != null && imported.attachment != null) {
                        annexItem.hashCode = imported.attachment.hashCode;
                        cloudLine = imported;
                        flagUpdatedCloudList();
                    }
                }
                downloadFile(annexItem.hashCode);
            }
        };
        CloudService.getCloudInfo(cloudLine.id, callback);
    }

    /**
     * The handler is registered before tryDownload so any events it triggers reach this page. When
     * tryDownload returns false, a cloud record with id 0 is treated as deleted and only a toast
     * is shown; otherwise, including detail sources where cloudLine is null, a new task is queued.
     */
    private void downloadFile(String hash) {
        downloadManager.setHandler(downloadHandler);
        if (!downloadManager.tryDownload(this, hash)) {
            // 文件刚刚删除
            if (cloudLine != null && cloudLine.id == 0) {
                Toast.makeText(this, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
            } else {
                startDownload();
            }
        }
    }

    private void initData() {
        // The presenter must exist before the action button is used, since both media branches
        // call it.
        presenter = new MediaOpener(this, "download");

        StoreService.queryConfigure(ConfigureModule.DC_File_SIZE_UNLIMIT, null);

        if (annexItem == null) {
            showCenterToastRes(R.string.data_error);
        } else {
            // Cloud sources start hidden behind a loading dialog until the loadCloud callbacks
            // choose the content or empty panel; detail sources show content at once.
            if (sourceType == FileSource.CLOUD) {
                showLoading();// 第一次显示等待提示，其余时间手动刷新
                CloudService.loadCloud(this, Long.valueOf(cloudLine.id), this);
            } else if (sourceType == FileSource.DETAIL) {
                contentView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
            // 文件名
            nameText.setText(TextUtils.isEmpty(annexItem.name) ? "" : annexItem.name);

            // 文件大小
            sizeText.setText(String.format(getString(R.string.file_size),
                    TextUtils.isEmpty(annexItem.size) ? "" : annexItem.size));

            // The default branch comes first in the switch but applies only when no listed kind
            // matches.
            FileIcons.ContentKind kind = FileIcons.getContentKind(annexItem.name);
            // 文件图片
            switch (kind) {
                default:
                    iconView.setImageResource(R.drawable.unknownmax);
                    break;
                case APK:
                    iconView.setImageResource(R.drawable.apkmax);
                    break;
                case DESIGN:
                    iconView.setImageResource(R.drawable.designmax);
                    break;
                case ZIP:
                    iconView.setImageResource(R.drawable.compressmax);
                    break;
                case VIDEO:
                    iconView.setImageResource(R.drawable.icon_avi_file_max);
                    break;
                case AUDIO:
                    iconView.setImageResource(R.drawable.icon_audio_file_max);
                    break;
                case PDF:
                    iconView.setImageResource(R.drawable.pdfmax);
                    break;
                case TXT:
                    iconView.setImageResource(R.drawable.txtmax);
                    break;
                case UNKNOW_IMG:
                    iconView.setImageResource(R.drawable.imagesmax);
                    break;
                case EXCEL:
                    iconView.setImageResource(R.drawable.xlsmax);
                    break;
                case WORD:
                    iconView.setImageResource(R.drawable.docmax);
                    break;
                case PPT:
                    iconView.setImageResource(R.drawable.pptmax);
                    break;
                case VSD:
                    iconView.setImageResource(R.drawable.vsdmax);
                    break;
                case WIN_EXE:
                    iconView.setImageResource(R.drawable.exemax);
                    break;
                case XPC:
                    iconView.setImageResource(R.drawable.xpcmax);
                    break;
            }

            // annexItem.updateStatus runs on a background thread; onPostExecute only calls super.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    annexItem.updateStatus();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                }
            }.execute();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the handler set by startDownload or downloadFile, so the manager no longer holds
        // this page's handler after it is destroyed.
        downloadManager.setHandler(null);
        super.onDestroy();
    }

    private void findViews() {
        nameText = (TextView) findViewById(R.id.txt_file_name);
        sizeText = (TextView) findViewById(R.id.txt_file_size);

        actionButton = (Button) findViewById(R.id.btn_action);
        saveButton = (Button) findViewById(R.id.btn_save);
        progressBar = (RoundCornerProgressBar) findViewById(R.id.pg_file_progress);
        redProgressBar = (RoundCornerProgressBar) findViewById(R.id.pg_file_progress_red);
        progressText = (TextView) findViewById(R.id.txt_file_progress);
        cancelButton = (ImageView) findViewById(R.id.imgvi_cancel);
        iconView = (ImageView) findViewById(R.id.imgvi_icon);
        tryText = (TextView) findViewById(R.id.txt_try);
        failTipView = (TextView) findViewById(R.id.txt_fail_tip);
        emptyView = findViewById(R.id.null_view);
        contentView = findViewById(R.id.content_view);
        retryView = findViewById(R.id.tv_retry);
        headlineView = (TextView) findViewById(R.id.textViewHeadline);

        // Both bars use a maximum of 100 to match the whole-number percent the handler computes.
        progressBar.setMax(100);
        redProgressBar.setMax(100);

        // 特殊类型在文件中心有播放功能
        if (isOnlinePlayable() || isMediaFile(annexItem)) {
            actionButton.setText(R.string.play_online);
        }
        switch (sourceType) {
            case CLOUD:
                // Only a saved cloud record (id > 0) gets the right-side menu button. The other
                // title bars share the same listener, but they have no right item, so its menu
                // branch is never reached from them.
                if (cloudLine != null && cloudLine.id > 0) {
                    titleBar = TitleBar.createTitleWithListener(this, R.string.file_detail_title, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.view_title_left:
                                    FileDetailActivity.this.finish();
                                    break;
                                case R.id.view_title_right:
                                    showMenu(v);
                                    break;
                            }
                        }
                    }, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker,
                            ImageButton.class, R.drawable.menu_shrink);
                } else {
                    titleBar = TitleBar.createTitleWithListener(this, R.string.file_detail_title, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.view_title_left:
                                    FileDetailActivity.this.finish();
                                    break;
                                case R.id.view_title_right:
                                    showMenu(v);
                                    break;
                            }
                        }
                    }, ImageButton.class, R.drawable.new_back_btn);
                }
                // Cloud files hide this button; for them, moving is offered as menu item 2
                // instead.
                saveButton.setVisibility(View.GONE);
                break;
            case DETAIL:
                titleBar = TitleBar.createTitleWithListener(this, R.string.file_detail_title, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.view_title_left:
                                FileDetailActivity.this.finish();
                                break;
                        }
                    }
                }, ImageButton.class, R.drawable.new_back_btn);
                // Detail files offer save-to-cloud only when the cloud app is enabled.
                if (AppCenterService.isCloudAppOpen()) {
                    saveButton.setVisibility(View.VISIBLE);
                }
                break;
        }

    }

    /**
     * Switches the title icon to its expanded form while the menu is open; dismissing or choosing
     * an item switches it back.
     */
    private void showMenu(View v) {
        titleBar.setRightTextResource(0, R.drawable.menu_expand);
        // The popup is built once and reused. Positions 0 to 3 mean share, rename, move and
        // delete, so the order of R.array.cloud_detail_menu must match this switch.
        if (menu == null) {
            String[] menus = getResources().getStringArray(R.array.cloud_detail_menu);
            menu = new ActionPopupMenu(FileDetailActivity.this, menus);
            menu.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    titleBar.setRightTextResource(0, R.drawable.menu_shrink);
                }
            });
            menu.setOnMenuItemClickListener(new ActionPopupMenu.OnMenuItemClickListener() {

                @Override
                public void onMenuItemClick(int position, String text) {
                    switch (position) {
                        case 0:
                            shareFile();
                            break;
                        case 1:
                            // Rename, move and delete go through checkPermissionThenRun; share at
                            // position 0 does not.
                            CloudCommonMethod.checkPermissionThenRun(FileDetailActivity.this, cloudLine, new ResultCallback() {
                                @Override
                                public <T> void onResult(CallbackResult<T> result) {
                                    refreshCloudInfo();
                                }
                            });
                            break;
                        case 2:
                            CloudCommonMethod.checkPermissionThenRun(FileDetailActivity.this, cloudLine, new ResultCallback() {
                                @Override
                                public <T> void onResult(CallbackResult<T> result) {
                                    chooseSaveLocation();
                                }
                            });
                            break;
                        case 3:
                            CloudCommonMethod.checkPermissionThenRun(FileDetailActivity.this, cloudLine, new ResultCallback() {
                                @Override
                                public <T> void onResult(CallbackResult<T> result) {
                                    deleteCloudFile();
                                }
                            });
                            break;
                    }
                    titleBar.setRightTextResource(0, R.drawable.menu_shrink);
                    if (menu != null && menu.isShowing()) {
                        menu.dismiss();
                    }
                }
            });
        }
        // Lines the menu's right edge up with the anchor's right edge, then shifts it 14 pixels
        // further left; for example, a 300-wide menu on a 48-wide anchor gives -266.
        int xOffset = -menu.getWidth() + v.getWidth() - 14;
        menu.showAsDropDown(v, xOffset, 0);
    }

    /**
     * FILE_DELETED counts as already done: the page shows a toast and closes without flagging the
     * list. Success flags the id for removal and then closes. Any other error is shown and the
     * page stays open.
     */
    private void deleteCloudFile() {
        CloudCommonMethod.deleteFile(this, cloudLine.id, new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                if (result.isError) {
                    if (result.errorCode == ErrorCodes.FILE_DELETED) {
                        dismissLoadingDialog();
                        showCenterToastRes(R.string.file_has_delete);
                        finish();
                    } else {
                        new ErrorHandler().showError(FileDetailActivity.this, result.errorCode);
                    }
                } else {
                    flagDeletedCloudList();
                    finish();
                }
            }
        });
    }

    /**
     * Pending operation type 2 carries the deleted id for the list screen. Each flag call replaces
     * whatever operation was pending before, so only the latest change is carried.
     */
    private void flagDeletedCloudList() {
        CloudMainListActivity.pendingOperation = new CloudMainListActivity.PendingOperation();
        CloudMainListActivity.pendingOperation.type = 2;
        List<Long> ids = new ArrayList<Long>();
        ids.add(cloudLine.id);
        CloudMainListActivity.pendingOperation.ids = ids;
    }

    /**
     * Cloud files are moved to a new folder; detail files are saved as a new cloud copy through
     * SaveToCloudConfigure.
     */
    private void chooseSaveLocation() {
        if (sourceType == FileSource.CLOUD) {
            CloudCommonMethod.startMoveTo(this, cloudLine.id, cloudLine.parentId, cloudLine.cloudType, cloudLine.lineType);
        } else {
            CloudCommonMethod.startSaveToCloud(this, annexItem);
        }
    }

    /**
     * Renames through renameCloudItem, and every UI change in the callback is posted with
     * runOnUiThread. FILE_DELETED flags the item and closes the page; DIR_DELETED flags it but
     * keeps the page open. On success, the shown name, annexItem.name and cloudLine all take the
     * new values.
     */
    private void refreshCloudInfo() {
        CloudCommonMethod.renameCloudItem(this, cloudLine, new ResultCallback() {

            @Override
            public <T> void onResult(CallbackResult<T> result) {
                if (result.isError) {
                    if (result.errorCode == ErrorCodes.FILE_DELETED) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showCenterToastRes(cloudLine.cloudType == Cloud.CloudType.FILE ? R.string.file_has_delete : R.string.dir_has_delete);
                                flagDeletedCloudList();
                                finish();
                            }
                        });
                    } else if (result.errorCode == ErrorCodes.DIR_DELETED) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showCenterToastRes(cloudLine.cloudType == Cloud.CloudType.FILE ? R.string.file_has_delete : R.string.dir_has_delete);
                                flagDeletedCloudList();
                            }
                        });
                    } else {
                        ErrorHandler handler = new ErrorHandler();
                        String message = handler.getErrorMessage(FileDetailActivity.this, result.errorCode);
                        showCenterToast(message);
                    }
                } else {
                    final Cloud cloud = (Cloud) result.data;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            nameText.setText(cloud.name);
                            annexItem.name = cloud.name;
                            // cloudLine must be replaced before flagUpdatedCloudList, which sends
                            // the current cloudLine.
                            cloudLine = CloudLineVo.CloudLineVoMapper.fromCloud(cloud);
                            flagUpdatedCloudList();
                        }
                    });
                }
            }
        });
    }

    /**
     * Pending operation type 3 carries the current cloudLine for the list screen to update in
     * place, replacing any earlier pending operation.
     */
    private void flagUpdatedCloudList() {
        CloudMainListActivity.pendingOperation = new CloudMainListActivity.PendingOperation();
        CloudMainListActivity.pendingOperation.type = 3;
        List<CloudLineVo> vos = new ArrayList<CloudLineVo>();
        vos.add(cloudLine);
        CloudMainListActivity.pendingOperation.vos = vos;
    }

    private void shareFile() {
        CloudCommonMethod.sendCloudToIm(this, cloudLine.id, annexItem.name, annexItem.value);
    }

    /**
     * 解析 intent extras
     */
    private void readIntentExtras() {
        // Reads annex_data, type, cloud_data and cloud_id; when there is no intent, all of them
        // keep their defaults.
        Intent i = getIntent();
        if (i != null) {
            annexItem = i.getParcelableExtra("annex_data");
            sourceType = (FileSource) i.getSerializableExtra("type");
            cloudLine = i.getParcelableExtra("cloud_data");
            cloudId = i.getLongExtra("cloud_id", -1);
        }
    }

    /**
     * Set from the cloud_id extra, and -1 when that extra is missing.
     */
    private long cloudId;

    /**
     * Only a CLOUD source without cloudLine fails; that case shows a data-error toast and finishes
     * the page before returning false.
     */
    private boolean isCloudDataValid() {
        if (sourceType == FileSource.CLOUD && cloudLine == null) {
            showCenterToastRes(R.string.data_error);
            finish();
            return false;
        } else {
            return true;
        }
    }

    /**
     * 文件详情来源方式
     */
    public enum FileSource {
        /**
         * 详情
         */
        DETAIL,
        /**
         * 云盘
         */
        CLOUD,
    }

    /**
     * DEFAULT (the user cancelled) or SUCCESS means this progress is out of date, so the task is
     * cancelled again and nothing is drawn. Otherwise the byte counts are stored, which finish()
     * uses to decide whether to keep the download running.
     */
    private void updateProgress(int progress, long loaded, long totle) {
        // 已成功或主动停止
        if (annexItem.status == AnnexViewItemVo.Status.DEFAULT || annexItem.status == AnnexViewItemVo.Status.SUCCESS) {
            downloadManager.cancelTask(annexItem.hashCode);
        } else {
            annexItem.status = AnnexViewItemVo.Status.DOWNLOADING;
            annexItem.progress = progress;
            annexItem.current = loaded;
            annexItem.totle = totle;
            updateViewsByStatus();
        }
    }

    /**
     * Only an item that is ACTIVE or DOWNLOADING can succeed, so a repeated SUCCESS event does not
     * open the file twice.
     */
    private void onDownloadSuccess() {
        if (annexItem.status == AnnexViewItemVo.Status.DOWNLOADING || annexItem.status == AnnexViewItemVo.Status.ACTIVE) {
            annexItem.status = AnnexViewItemVo.Status.SUCCESS;
            updateViewsByStatus();
        }
    }

    private void onDownloadCancelled() {
        if (annexItem.status == AnnexViewItemVo.Status.DOWNLOADING || annexItem.status == AnnexViewItemVo.Status.ACTIVE) {
            annexItem.status = AnnexViewItemVo.Status.DEFAULT;
            updateViewsByStatus();
        }
    }

    /**
     * Failure shows the red bar and the retry text; tapping the retry text calls startDownload
     * again.
     */
    private void onDownloadFailed(String errMsg) {
        if (annexItem.status == AnnexViewItemVo.Status.DOWNLOADING || annexItem.status == AnnexViewItemVo.Status.ACTIVE) {
            annexItem.status = AnnexViewItemVo.Status.FAIL;
            updateViewsByStatus();
            showCenterToast(errMsg);
        }
    }

    /**
     * Moves only from ACTIVE; an ADD that arrives after LOADING has already set DOWNLOADING
     * changes nothing.
     */
    private void onDownloadQueued() {
        if (annexItem.status == AnnexViewItemVo.Status.ACTIVE) {
            annexItem.status = AnnexViewItemVo.Status.DOWNLOADING;
            updateViewsByStatus();
        }
    }

    /**
     * A null status leaves the views as they are. The default branch covers DEFAULT, ACTIVE and
     * any status not listed, and shows only the action button.
     */
    private void updateViewsByStatus() {
        if (annexItem.status != null) {
            switch (annexItem.status) {
                default:
                    actionButton.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    redProgressBar.setVisibility(View.GONE);
                    failTipView.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                    tryText.setVisibility(View.GONE);
                    break;
                case PAUSE:
                case FAIL:
                    actionButton.setVisibility(View.GONE);
                    progressText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    redProgressBar.setVisibility(View.VISIBLE);
                    failTipView.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.GONE);
                    tryText.setVisibility(View.VISIBLE);
                    // The red bar keeps the last reached percent, so a failure at 40% still shows
                    // 40.
                    redProgressBar.setProgress(annexItem.progress);
                    progressText.setText("");
                    break;
                case DOWNLOADING:
                    actionButton.setVisibility(View.GONE);
                    progressText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    redProgressBar.setVisibility(View.GONE);
                    failTipView.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.VISIBLE);
                    tryText.setVisibility(View.GONE);
                    progressBar.setProgress(annexItem.progress);
                    progressText.setText(annexItem.progress + "%");
                    break;
                case SUCCESS:
                    actionButton.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    redProgressBar.setVisibility(View.GONE);
                    failTipView.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                    tryText.setVisibility(View.GONE);
                    // Reaching SUCCESS opens the file right away through playOrDownload, but only
                    // if the activity passes CollectionUtils.isAlive.
                    if (CollectionUtils.isAlive(this)) {
                        playOrDownload();
                    }
                    break;
            }
        }
    }

    /**
     * Listener for the folder chooser that saves a detail attachment into the chosen cloud folder.
     * The attachment arrives as JSON so the listener carries no live object.
     */
    public static class SaveToCloudConfigure extends CloudChooseConfigure.ChooseListener {

        private String annexJson;

        /**
         * Kept in a field so the dialog's own button can dismiss it.
         */
        MoaAlertDialog alertDialog = null;

        public SaveToCloudConfigure(String annexJson) {
            this.annexJson = annexJson;
        }

        @Override
        public void onChoose(final BaseFragmentActivity activity, CloudChooseConfigure configure, List<CloudLineVo> vos) {
            if (CollectionUtils.isNotEmpty(vos)) {
                CloudLineVo dir = vos.get(0);
                Cloud cloud = new Cloud();
                AnnexViewItemVo annex = new Gson().fromJson(annexJson, AnnexViewItemVo.class);
                // The name is fixed and then truncated to 200 characters before it is used.
                cloud.name = CloudService.fixFileName(annex.name);
                cloud.name = CloudService.truncateName(cloud.name, 200);
                cloud.cloudType = Cloud.CloudType.FILE;
                cloud.parentId = dir.id;
                // size
                double fileSize = annex.totle;
                // A non-zero code from the size check stops the save; the callback shows the limit
                // value in a one-button dialog.
                int errCode = new FileFilterPresenter(new FilterFileConfigure(), null).applySizeLimit(fileSize, new FileFilterPresenter.LimitCallback() {
                    @Override
                    public void onLimitChanged(int limitValue) {
                        alertDialog = new MoaAlertDialog.Builder(activity, MoaAlertDialog.ButtonMode.ONE).setMessage(
                                activity.getString(R.string.file_size_out_of_limit_inwifi, limitValue))
                                .setPositiveText(activity.getString(R.string.sure)).setPositiveListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alertDialog.dismiss();
                                        alertDialog = null;

                                    }
                                }).create();
                        alertDialog.show();
                    }
                });
                if (errCode != 0) {
                    return;
                }
                // end size
                Attachment attach = new Attachment();
                attach.attachName = annex.name;
                attach.attachType = 10000;
                attach.attachInfo = "file".getBytes();
                attach.attachSize = annex.totle;
                // When the annex has no value, a JSON entity holding its hash and size is stored
                // as the attachment value instead.
                if (TextUtils.isEmpty(annex.value)) {
                    ImJsonParser.FileHashEntity entity = new ImJsonParser.FileHashEntity();
                    entity.fileKey = annex.hashCode;
                    entity.size = annex.totle;
                    attach.attachValue = new Gson().toJson(entity).getBytes();
                } else {
                    attach.attachValue = annex.value.getBytes();
                }
                cloud.attachment = attach;
                activity.showLoading(R.string.save_now);
                // On success the loading dialog is closed and the chooser activity finishes;
                // errors are shown through ErrorHandler. Both are skipped if the activity is no
                // longer alive.
                CloudService.createCloud(cloud, new ResultCallback() {
                    @Override
                    public <T> void onResult(CallbackResult<T> result) {
                        if (CollectionUtils.isAlive(activity)) {
                            if (result.isError) {
                                new ErrorHandler().showError(activity, result.errorCode);
                            } else {
                                activity.dismissLoadingDialog();
                                activity.finish();
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void showContent() {
        dismissLoadingDialog();
        emptyView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        retryView.setVisibility(View.GONE);
        // The right item exists only for saved records (id > 0), matching how the title bar was
        // built in findViews.
        if (cloudLine != null && cloudLine.id > 0) {
            titleBar.showRightItem(0);
        }
    }

    @Override
    public void showEmptyView() {
        dismissLoadingDialog();
        emptyView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
        retryView.setVisibility(View.GONE);
        if (cloudLine != null && cloudLine.id > 0) {
            titleBar.hideAllRightItems();
        }
    }

    @Override
    public void showContentOnResult(int fileListSize) {
        dismissLoadingDialog();
        emptyView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        retryView.setVisibility(View.GONE);
        if (cloudLine != null && cloudLine.id > 0) {
            titleBar.showRightItem(0);
        }
    }

    @Override
    public boolean isAlive() {
        // The page counts as alive until it starts finishing.
        return this != null && !isFinishing();
    }

    @Override
    public void showTranscoding() {
        showCenterToastRes(R.string.hint_transfer_coding);
    }

    @Override
    public void showNoVideoPlayer() {
        String[] audioPlayers = getResources().getStringArray(R.array.video_player_list);
        StringBuilder builder = new StringBuilder("");
        // Joins player names with "、" and adds no separator after the last one: ["A","B","C"]
        // gives "A、B、C", and a single entry skips the loop.
        for (int i = 0; i < audioPlayers.length - 1; i++) {
            builder.append(audioPlayers[i]).append("、");
        }
        builder.append(audioPlayers[audioPlayers.length - 1]);
        headlineView.setText(getString(R.string.promote_please_install_player, builder.toString()));
        headlineView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showError() {
        new ErrorHandler().showMessage(this, getString(R.string.hint_media_net_error));
    }

    @Override
    public void showNoAudioPlayer() {
        headlineView.setVisibility(View.VISIBLE);
        headlineView.setText(getString(R.string.hint_no_audio_resolver_found));
    }

    @Override
    public void showLoading() {
        showLoading("");
    }

    @Override
    public void hideLoading() {
        dismissLoadingDialog();
    }

    @Override
    public void showAudioError() {
        showCenterToastRes(R.string.hint_transfer_coding);
    }

    /**
     * The resolved URL goes to tryDownload in place of a hash; if tryDownload returns false,
     * startDownload queues annexItem.hashCode, not the URL.
     */
    @Override
    public void playUrl(String url) {
        downloadFile(url);
    }

    @Override
    public Context getContext() {
        return this;
    }
}
