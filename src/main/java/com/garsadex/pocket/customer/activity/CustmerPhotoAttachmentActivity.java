/*
 * Shows one customer's photo attachments as a paged, pull-to-refresh list, and lets the user add
 * photos by camera or gallery and save to cloud, rename or delete each entry. The customer sid
 * comes from the launching intent. LoadTask fetches a page in the background and hands it to one
 * of three StoreCallbacks (initial load, refresh, load more); these update the list on the UI
 * thread and move lastSid, the cursor where the next load-more starts. Camera and gallery results
 * are turned into Attachment objects and uploaded, and the returned entries go to the top of the
 * list. Rows, photo studio and photo pocket are kept across restore through the @SaveInstance
 * fields, with cachedList carrying the rows from onSaveInstanceState to restoreListData.
 */
package com.garsadex.pocket.customer.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IM.activity.transform.ImFileConverter;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.cloud.activity.CloudCommonMethod;
import com.garsadex.pocket.cloud.pojo.Cloud;
import com.garsadex.pocket.cloud.vo.CloudLineVo;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.annotation.CollectionItemType;
import com.garsadex.pocket.common.annotation.CollectionType;
import com.garsadex.pocket.common.annotation.SaveInstance;
import com.garsadex.pocket.common.callback.BooleanResult;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.common.comparator.IndexComparator;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.vo.AnnexViewItemVo;
import com.garsadex.pocket.common.service.AttachmentService;
import com.garsadex.pocket.common.validator.ValidationCallback;
import com.garsadex.pocket.common.validator.Validator;
import com.garsadex.pocket.common.service.AttachmentConverter;
import com.garsadex.pocket.constants.FileIcons;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.notepad.activity.TransTypeJsonParser;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.sangforwidget.dialog.LoadingDialog;
import com.garsadex.pocket.sangforwidget.dialog.MoaSelectDialog;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.ui.common.DialogHelper;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.BaseListActivity;
import com.garsadex.pocket.uin.widget.RingProgressbar;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.BackgroundTask;
import com.garsadex.pocket.utils.BitmapUtils;
import com.garsadex.pocket.utils.CollectionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds on BaseListActivity, which owns the list, adapter, pull view and empty, retry and loading
 * views. The protected hooks isPhotoStudioEnabled, canTakePhoto, getPickQuality, getMaxPickCount
 * and getCompressRules return fixed values here, and a subclass can override them to change camera
 * and gallery behaviour.
 */
public class CustmerPhotoAttachmentActivity extends BaseListActivity<CloudLineVo> {
    /**
     * Read from the "customer_sid" extra in parseIntent and -1 when that extra is absent. It is
     * sent with every page query, upload and delete.
     */
    @SaveInstance
    private long customerSid;
    /**
     * Built in initData, or in onRestoreComplete after a restore, and only while
     * isPhotoStudioEnabled returns true. openCamera logs and does nothing while it is null.
     */
    @SaveInstance(deep = true)
    private com.garsadex.pocket.photo.PhotoStudio photoStudio = null;
    /**
     * Created on the first camera or gallery result and then kept. It gathers every picture taken
     * or picked on this screen, and removeDeletedPhotos removes entries from it by position.
     */
    @SaveInstance
    private com.garsadex.pocket.photo.PhotoPocket photoPocket = null;
    /**
     * Id of the last non-null row of the latest page, found by getLastSid. Load-more passes it as
     * the paging cursor, while the initial load and refresh start from 0.
     */
    @SaveInstance
    long lastSid = 0;
    /**
     * Filled from the current rows only in onSaveInstanceState. restoreListData moves it back into
     * the list and then empties it.
     */
    @SaveInstance
    @CollectionType(collectionClass = ArrayList.class, itemType = {@CollectionItemType(type = CloudLineVo.class)})
    private List<CloudLineVo> cachedList = new ArrayList();
    /**
     * Read through isPhotoStudioEnabled. A change only takes effect if it is made before initData
     * or onRestoreComplete builds the studio.
     */
    public boolean photoStudioEnabled = true;
    /**
     * Receives the first page. A null or empty page shows the empty view and leaves lastSid
     * unchanged. Otherwise the cursor is moved to that page's last row and the list is replaced
     * with it.
     */
    private StoreCallback<List<CloudLineVo>> loadCallback = new StoreCallback<List<CloudLineVo>>() {
        @Override
        public void onSuccess(final List<CloudLineVo> result) {
            CustmerPhotoAttachmentActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The page arrives later from a background task, so the views are only touched
                    // while the activity is still alive.
                    if (!CustmerPhotoAttachmentActivity.this.isActivityDestroyed() && !CustmerPhotoAttachmentActivity.this.isFinishing()) {
                        CustmerPhotoAttachmentActivity.this.hideLoadingView();
                        if (result == null || result.size() <= 0) {
                            CustmerPhotoAttachmentActivity.this.setEmptyViewVisible(true);
                            return;
                        }
                        CustmerPhotoAttachmentActivity.this.lastSid = CustmerPhotoAttachmentActivity.this.getLastSid(result);
                        CustmerPhotoAttachmentActivity.this.setItems(result);
                        if (result.size() == 15) {
                        }
                    }
                }
            });
        }

        // The retry view shown here leads to onRetry, which runs loadInitialData again.
        @Override
        public void onError(final int errCode, final String errMsg) {
            CustmerPhotoAttachmentActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!CustmerPhotoAttachmentActivity.this.isActivityDestroyed() && !CustmerPhotoAttachmentActivity.this.isFinishing()) {
                        CustmerPhotoAttachmentActivity.this.hideLoadingView();
                        CustmerPhotoAttachmentActivity.this.setRetryViewVisible(true);
                    }
                }
            });
        }
    };
    /**
     * Handles a pull-to-refresh page. The list is cleared before the result is checked, so an
     * empty refresh leaves an empty list with the empty view. Pull-to-load is switched back on
     * because loadMoreCallback switches it off at the end of the data.
     */
    private StoreCallback<List<CloudLineVo>> refreshCallback = new StoreCallback<List<CloudLineVo>>() {
        @Override
        public void onSuccess(final List<CloudLineVo> result) {
            CustmerPhotoAttachmentActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!CustmerPhotoAttachmentActivity.this.isActivityDestroyed() && !CustmerPhotoAttachmentActivity.this.isFinishing()) {
                        CustmerPhotoAttachmentActivity.this.onRefreshComplete();
                        CustmerPhotoAttachmentActivity.this.clearItems();
                        CustmerPhotoAttachmentActivity.this.getPullView().setPullLoadEnabled(true);
                        if (result == null || result.size() <= 0) {
                            CustmerPhotoAttachmentActivity.this.setEmptyViewVisible(true);
                            return;
                        }
                        CustmerPhotoAttachmentActivity.this.lastSid = CustmerPhotoAttachmentActivity.this.getLastSid(result);
                        CustmerPhotoAttachmentActivity.this.setItems(result);
                    }
                }
            });
        }

        // On error the current rows stay. LoadTask always passes a null message, so through it the
        // text comes from ErrorHandler for the error code.
        @Override
        public void onError(final int errCode, final String errMsg) {
            CustmerPhotoAttachmentActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!CustmerPhotoAttachmentActivity.this.isActivityDestroyed() && !CustmerPhotoAttachmentActivity.this.isFinishing()) {
                        CustmerPhotoAttachmentActivity.this.onRefreshComplete();
                        if (!TextUtils.isEmpty(errMsg)) {
                            CustmerPhotoAttachmentActivity.this.showToast(errMsg);
                        } else {
                            ErrorHandler errorHandler = new ErrorHandler();
                            errorHandler.showError(CustmerPhotoAttachmentActivity.this, errCode);
                        }
                    }
                }
            });
        }
    };
    /**
     * Handles the next page after lastSid. A null or empty page marks the end: has-more and
     * pull-to-load are switched off until a refresh or initial load turns pull-to-load on again. A
     * non-empty page is appended and moves the cursor.
     */
    private StoreCallback<List<CloudLineVo>> loadMoreCallback = new StoreCallback<List<CloudLineVo>>() {
        @Override
        public void onSuccess(final List<CloudLineVo> result) {
            CustmerPhotoAttachmentActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!CustmerPhotoAttachmentActivity.this.isActivityDestroyed() && !CustmerPhotoAttachmentActivity.this.isFinishing()) {
                        CustmerPhotoAttachmentActivity.this.onLoadMoreComplete();
                        if (result == null || result.size() <= 0) {
                            CustmerPhotoAttachmentActivity.this.setHasMore(false);
                            CustmerPhotoAttachmentActivity.this.getPullView().setPullLoadEnabled(false);
                            return;
                        }
                        CustmerPhotoAttachmentActivity.this.lastSid = CustmerPhotoAttachmentActivity.this.getLastSid(result);
                        CustmerPhotoAttachmentActivity.this.appendItems(result);
                    }
                }
            });
        }

        @Override
        public void onError(final int errCode, final String errMsg) {
            CustmerPhotoAttachmentActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!CustmerPhotoAttachmentActivity.this.isActivityDestroyed() && !CustmerPhotoAttachmentActivity.this.isFinishing()) {
                        CustmerPhotoAttachmentActivity.this.onLoadMoreComplete();
                        if (!TextUtils.isEmpty(errMsg)) {
                            CustmerPhotoAttachmentActivity.this.showToast(errMsg);
                        } else {
                            ErrorHandler errorHandler = new ErrorHandler();
                            errorHandler.showError(CustmerPhotoAttachmentActivity.this, errCode);
                        }
                    }
                }
            });
        }
    };
    /**
     * Choice 0 opens the camera and 1 the gallery, matching the order of the camera and gallery
     * strings passed to the dialog in onRightClicked.
     */
    MoaSelectDialog.OnItemSelectListener dialogListener = new MoaSelectDialog.OnItemSelectListener() {
        @Override
        public void onItemSelected(int which, String text) {
            switch (which) {
                case 0:
                    CustmerPhotoAttachmentActivity.this.openCamera();
                    return;
                case 1:
                    CustmerPhotoAttachmentActivity.this.openGallery();
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * The sid is read before the base class handles the intent, so it is set before any loading
     * starts.
     */
    @Override
    protected Intent parseIntent(Intent intent) {
        this.customerSid = intent.getLongExtra("customer_sid", -1L);
        return super.parseIntent(intent);
    }

    /**
     * A new studio is built after a restore and replaces the value of the saved field, so it is
     * tied to this activity instance and its imageWorker.
     */
    @Override
    protected void onRestoreComplete() {
        super.onRestoreComplete();
        if (isPhotoStudioEnabled()) {
            this.photoStudio = new com.garsadex.pocket.photo.PhotoStudio(this, imageWorker, true);
        }
    }

    /**
     * The base list is emptied and filled from cachedList. cachedList is then cleared so its rows
     * are not carried into a later save. If getItems() returns null, nothing is restored and
     * cachedList keeps its rows.
     */
    @Override
    protected void restoreListData() {
        super.restoreListData();
        if (getItems() != null) {
            getItems().clear();
            if (CollectionUtils.isNotEmpty(this.cachedList)) {
                setItems(this.cachedList);
                this.cachedList.clear();
            }
        }
    }

    /**
     * The rows are copied before super is called, so the copy is in place when the saved state is
     * written. With no rows, cachedList keeps whatever it already held.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (CollectionUtils.isNotEmpty(getItems())) {
            this.cachedList.clear();
            this.cachedList.addAll(getItems());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.photo_attachment);
    }

    /**
     * Class and resource pairs describe the title bar: a back image button, a separator marker, an
     * add image button and a privilege text.
     */
    @Override
    protected Object[] getLoadingArgs() {
        return new Object[]{ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker, ImageButton.class, R.drawable.title_add, TextView.class, R.string.privilege};
    }

    /**
     * Offers camera or gallery. The choice goes to dialogListener.
     */
    @Override
    protected void onRightClicked() {
        super.onRightClicked();
        new MoaSelectDialog(this, R.string.expense_purchase_photo_model, new int[]{R.string.camera, R.string.gallery}, this.dialogListener).show();
    }

    /**
     * Hides the retry view and starts again from the first page with the loading view.
     */
    @Override
    protected void onRetry() {
        super.onRetry();
        setRetryViewVisible(false);
        loadInitialData();
    }

    @Override
    protected void initData() {
        super.initData();
        // On a restore this is skipped, because onRestoreComplete creates the studio.
        if (isPhotoStudioEnabled() && !isRestored()) {
            this.photoStudio = new com.garsadex.pocket.photo.PhotoStudio(this, imageWorker, true);
        }
    }

    /**
     * Decides whether a photo studio is built. Without one, the camera option only logs.
     */
    protected boolean isPhotoStudioEnabled() {
        return this.photoStudioEnabled;
    }

    /**
     * The tip header is added before the first load. After a restore no load is started, because
     * restoreListData has already supplied the rows.
     */
    @Override
    protected void setupAdapter() {
        super.setupAdapter();
        showTopTip();
        LoadingIndicator.setMode(1);
        resetListView();
        if (!isRestored()) {
            loadInitialData();
        }
    }

    @Override
    protected boolean isPullRefreshEnabled() {
        return true;
    }

    /**
     * Uses the ViewHolder pattern, so views are looked up once per inflated row. The icon is
     * chosen as follows: rows without an attachment, rows that are not FILE, or rows without a
     * content kind get the generic company_file icon. IMG rows get a small thumbnail loaded from
     * attachment.value by imageWorker. Any other kind gets its FileIcons icon.
     */
    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_cloud_list, parent, false);
            holder = new ViewHolder();
            holder.sectionView = (RelativeLayout) convertView.findViewById(R.id.section_view);
            holder.fileContainer = (ViewGroup) convertView.findViewById(R.id.file_container);
            holder.sectionName = (TextView) convertView.findViewById(R.id.section_name);
            holder.fileNameText = (TextView) convertView.findViewById(R.id.txt_file_name);
            holder.fileTypeIcon = (ImageView) convertView.findViewById(R.id.img_file_type);
            holder.controlIcon = (ImageView) convertView.findViewById(R.id.img_controll);
            holder.deleteText = (TextView) convertView.findViewById(R.id.txt_delete);
            holder.resendText = (TextView) convertView.findViewById(R.id.txt_resend);
            holder.progressBar = (RingProgressbar) convertView.findViewById(R.id.progressBar);
            holder.failContainer = (LinearLayout) convertView.findViewById(R.id.fail_container);
            holder.lineIcon = (ImageView) convertView.findViewById(R.id.img_line);
            holder.searchLayout = convertView.findViewById(R.id.ll_search);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CloudLineVo vo = getItemAt(position);
        // Rows are recycled, so parts of the shared cloud row layout not used here are reset on
        // every bind.
        holder.searchLayout.setVisibility(View.GONE);
        holder.sectionView.setVisibility(View.GONE);
        holder.lineIcon.setVisibility(View.VISIBLE);
        holder.failContainer.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        holder.controlIcon.setVisibility(View.VISIBLE);
        holder.controlIcon.setImageResource(R.drawable.cloud_menu);
        // A new listener is set on each bind, so the menu always acts on the item currently shown
        // in this recycled row.
        holder.controlIcon.setOnClickListener(new MenuClickListener(vo));
        holder.fileNameText.setText(vo.name);
        if (vo.attachment == null || vo.cloudType != Cloud.CloudType.FILE || vo.contentKind == null) {
            holder.fileTypeIcon.setImageResource(R.drawable.company_file);
        } else {
            switch (vo.contentKind) {
                case IMG:
                    PictureInfo info = PictureInfo.newImageSmall(vo.attachment.value, false);
                    imageWorker.loadImage(info, holder.fileTypeIcon);
                    break;
                default:
                    holder.fileTypeIcon.setImageResource(FileIcons.getIconRes(vo.contentKind));
                    break;
            }
        }
        return convertView;
    }

    /**
     * Holds the row item given at bind time and opens its action menu.
     */
    private class MenuClickListener implements View.OnClickListener {
        private CloudLineVo item;

        public MenuClickListener(CloudLineVo cloudLineVo) {
            this.item = cloudLineVo;
        }

        @Override
        public void onClick(View v) {
            CustmerPhotoAttachmentActivity.this.showItemMenu(this.item);
        }
    }

    /**
     * Caches the views of the shared item_cloud_list row layout so that binding does not repeat
     * findViewById.
     */
    private static class ViewHolder {
        TextView deleteText;
        ViewGroup fileContainer;
        TextView fileNameText;
        ImageView fileTypeIcon;
        LinearLayout failContainer;
        ImageView lineIcon;
        ImageView controlIcon;
        TextView resendText;
        RingProgressbar progressBar;
        RelativeLayout sectionView;
        TextView sectionName;
        View searchLayout;

        ViewHolder() {
        }
    }

    /**
     * The menu title is the name cut at its first dot: "site.photo.jpg" gives "site". The choices
     * map by position: 0 saves the attachment to cloud, 1 renames and 2 deletes, so this order has
     * to match the photoattachment_file_share array. A null item does nothing.
     */
    public void showItemMenu(final CloudLineVo item) {
        if (item != null) {
            String[] menuItems = getResources().getStringArray(R.array.photoattachment_file_share);
            String title = item.name;
            if (title.indexOf(".") != -1) {
                title = title.substring(0, title.indexOf("."));
            }
            DialogHelper.showSelectDialog(this, title, menuItems, new MoaSelectDialog.OnItemSelectListener() {
                @Override
                public void onItemSelected(int which, String text) {
                    switch (which) {
                        case 0:
                            CloudCommonMethod.startSaveToCloud(CustmerPhotoAttachmentActivity.this, item.attachment);
                            return;
                        case 1:
                            CustmerPhotoAttachmentActivity.this.renameItem(item);
                            return;
                        case 2:
                            CustmerPhotoAttachmentActivity.this.deleteItem(item);
                            return;
                        default:
                            return;
                    }
                }
            });
        }
    }

    /**
     * For a FILE the name is split at its last dot: "site.photo.jpg" is edited as "site.photo" and
     * ".jpg" is added back on confirm, so the extension cannot be changed. Other types, and names
     * without a dot, are edited whole. Items without an attachment are only logged.
     */
    private void renameItem(CloudLineVo renmaeVo) {
        if (renmaeVo == null || renmaeVo.attachment == null) {
            AppLogger.info("CustmerPhotoAttachmentActivity", "renameWithDialog renmaeVo == null || renmaeVo.attachment");
            return;
        }
        final Cloud.CloudType type = renmaeVo.cloudType;
        final CloudLineVo item = renmaeVo;
        String name = renmaeVo.name;
        final String originalName = renmaeVo.name;
        String suffix = "";
        if (type == Cloud.CloudType.FILE && name.lastIndexOf(".") != -1) {
            String ext = name.substring(name.lastIndexOf("."), name.length());
            name = name.substring(0, name.lastIndexOf("."));
            suffix = ext;
        }
        final String extension = suffix == null ? "" : suffix;
        DialogHelper.showInputDialog(this, getString(R.string.rename_dir), name, getString(type == Cloud.CloudType.FILE ? R.string.enter_file_name_hint : R.string.enter_dir_name_hint), new DialogHelper.InputCallback() {
            @Override
            public void onConfirm(final Dialog dialog, String newName) {
                // The trimmed input is checked, so leading or trailing spaces never reach the
                // server.
                Validator validator = CustmerPhotoAttachmentActivity.createNameValidator(CustmerPhotoAttachmentActivity.this, type);
                validator.setText(newName.trim());
                validator.setCallback(new ValidationCallback() {
                    @Override
                    public void onValid(String validName) {
                        String fullName = validName + extension;
                        // An unchanged full name closes the dialog without sending a request.
                        if (fullName.equals(originalName)) {
                            dialog.dismiss();
                            return;
                        }
                        final LoadingDialog loadingDialog = LoadingDialog.showLoading(CustmerPhotoAttachmentActivity.this, R.string.modifying);
                        AnnexViewItemVo attachment = item.attachment;
                        // The old attachment name is kept so that a failed rename can put it back.
                        final String previousName = attachment.name;
                        // The new name is written into the item's own attachment object, and the item
                        // holding it is what gets sent to the server.
                        attachment.name = fullName;
                        // Success and failure may arrive off the UI thread, so both are posted to
                        // it, and only while the activity is alive.
                        AttachmentService.renameAttachment(item, new ResultCallback2<CloudLineVo>() {
                            @Override
                            public void onSuccess(final CloudLineVo result, List<CloudLineVo> list) {
                                if (!CustmerPhotoAttachmentActivity.this.isFinishing() && !CustmerPhotoAttachmentActivity.this.isActivityDestroyed()) {
                                    CustmerPhotoAttachmentActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadingDialog.dismiss();
                                            AppLogger.info("CustmerPhotoAttachmentActivity", "[客户--照片附件] 重命名 结果:" + result);
                                            if (result != null) {
                                                List<CloudLineVo> lineList = CustmerPhotoAttachmentActivity.this.getItems();
                                                // The returned item replaces the row that matches it
                                                // by CloudLineVo.equals. Rows without a match are
                                                // left as they are, but the attachment they share
                                                // already holds the new name.
                                                if (CollectionUtils.isNotEmpty(lineList) && lineList.contains(result)) {
                                                    AppLogger.info("CustmerPhotoAttachmentActivity", "[客户--照片附件] 列表包含数据:" + result);
                                                    lineList.set(lineList.indexOf(result), result);
                                                }
                                                CustmerPhotoAttachmentActivity.this.adapter.notifyDataSetChanged();
                                            }
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            }

                            // The dialog stays open on failure. The old name is restored, and the
                            // error code is handled like a delete error: a deleted or missing file
                            // removes the row, and other codes show a toast.
                            @Override
                            public void onFailure(final int errCode) {
                                if (!CustmerPhotoAttachmentActivity.this.isFinishing() && !CustmerPhotoAttachmentActivity.this.isActivityDestroyed()) {
                                    CustmerPhotoAttachmentActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadingDialog.dismiss();
                                            item.attachment.name = previousName;
                                            CustmerPhotoAttachmentActivity.this.handleDeleteResult(errCode, item);
                                        }
                                    });
                                }
                            }
                        });
                    }

                    // The dialog stays open so the user can correct the name.
                    @Override
                    public void onInvalid(String message) {
                        CustmerPhotoAttachmentActivity.this.showToast(message);
                    }
                });
                validator.validate();
            }
        });
    }

    /**
     * Each Validation pairs a regular expression with the message shown when it fails: ".{1,}"
     * asks for a name, a class that excludes / \ : < > * ? | and the double quote rejects illegal
     * characters, and "(.|\s){1,200}" limits the length to 200 characters.
     */
    public static Validator createNameValidator(Context context, Cloud.CloudType type) {
        List<Validator.Validation> validationList = new ArrayList<>();
        validationList.add(new Validator.Validation(".{1,}", context.getString(R.string.please_enter_name)));
        validationList.add(new Validator.Validation("[^/\\\\:<>*?|\"]+", context.getString(R.string.file_or_dir_error_alert)));
        validationList.add(new Validator.Validation("(.|\\s){1,200}", context.getString(R.string.dir_name_cannot_excceed_200_words)));
        Validator validator = new Validator();
        validator.setValidations(validationList);
        return validator;
    }

    /**
     * FILE_DELETED and FILE_NOT_FOUND both remove the row, show "file deleted" for a FILE or
     * "folder deleted" for any other type, and show the empty view if the list becomes empty.
     * NO_PERMISSION and NAME_REPEATED get their own messages, and any other code gets the text
     * from ErrorHandler.
     */
    public void handleDeleteResult(int errCode, final CloudLineVo item) {
        int id = R.string.file_has_delete;
        if (errCode == ErrorCodes.FILE_DELETED) {
            if (item.cloudType != Cloud.CloudType.FILE) {
                id = R.string.dir_has_delete;
            }
            showToastRes(id);
            getItems().remove(item);
            checkEmptyState();
            this.adapter.notifyDataSetChanged();
        } else if (errCode == ErrorCodes.FILE_NOT_FOUND) {
            getItems().remove(item);
            if (item.cloudType != Cloud.CloudType.FILE) {
                id = R.string.dir_has_delete;
            }
            showToastRes(id);
            checkEmptyState();
            this.adapter.notifyDataSetChanged();
        } else if (errCode == ErrorCodes.NO_PERMISSION) {
            showToastRes(R.string.error_cloud_no_permit);
        } else if (errCode == ErrorCodes.NAME_REPEATED) {
            showToastRes(R.string.error_cloud_repeated_name);
        } else {
            ErrorHandler errorHandler = new ErrorHandler();
            showToast(errorHandler.getErrorMessage(this, errCode));
        }
    }

    /**
     * After the user confirms, the attachment is deleted on the server. On success the row is
     * removed only when the returned id equals this item's id. On FILE_DELETED failure the row is
     * also removed, without a toast, and other failures only show the error text.
     */
    public void deleteItem(final CloudLineVo item) {
        if (item != null) {
            confirmAndDelete(this, this.customerSid, item.id, item.cloudType, true, new ResultCallback2<Long>() {
                @Override
                public void onSuccess(final Long result, List<Long> list) {
                    if (!CustmerPhotoAttachmentActivity.this.isFinishing() && !CustmerPhotoAttachmentActivity.this.isActivityDestroyed()) {
                        CustmerPhotoAttachmentActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CustmerPhotoAttachmentActivity.this.dismissProgressDialog();
                                List<CloudLineVo> items = CustmerPhotoAttachmentActivity.this.getItems();
                                if (CollectionUtils.isNotEmpty(items) && item.id == result.longValue()) {
                                    items.remove(item);
                                }
                                CustmerPhotoAttachmentActivity.this.checkEmptyState();
                                CustmerPhotoAttachmentActivity.this.adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(final int errCode) {
                    if (!CustmerPhotoAttachmentActivity.this.isFinishing() && !CustmerPhotoAttachmentActivity.this.isActivityDestroyed()) {
                        CustmerPhotoAttachmentActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CustmerPhotoAttachmentActivity.this.dismissProgressDialog();
                                if (errCode == ErrorCodes.FILE_DELETED) {
                                    CustmerPhotoAttachmentActivity.this.getItems().remove(item);
                                    CustmerPhotoAttachmentActivity.this.checkEmptyState();
                                    CustmerPhotoAttachmentActivity.this.adapter.notifyDataSetChanged();
                                    return;
                                }
                                ErrorHandler errorHandler = new ErrorHandler();
                                String msg = errorHandler.getErrorMessage(CustmerPhotoAttachmentActivity.this, errCode);
                                CustmerPhotoAttachmentActivity.this.showToast(msg);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Only FILE entries are handled: for any other type nothing is sent and the callback is never
     * called. With needDialog the user confirms first and the progress dialog is shown. The cast
     * means activity has to be this class. Without needDialog the delete is sent at once, with no
     * progress dialog.
     */
    private static void confirmAndDelete(final Activity activity, final long customerSid, final long attachSid, final Cloud.CloudType type, boolean needDialog, final ResultCallback2<Long> callback) {
        if (type == Cloud.CloudType.FILE) {
            if (needDialog) {
                DialogHelper.showConfirmDialog(activity, R.string.if_delete_file, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((CustmerPhotoAttachmentActivity) activity).showProgressDialog(null, activity.getString(R.string.deleting_1));
                        AttachmentService.deleteAttachment(0, customerSid, attachSid, callback);
                    }
                });
            } else {
                AttachmentService.deleteAttachment(0, customerSid, attachSid, callback);
            }
        }
    }

    /**
     * Only ever shows the empty view. Hiding it is left to loadInitialData and uploadAttachments.
     */
    public void checkEmptyState() {
        if (getItems() != null && getItems().size() == 0) {
            setEmptyViewVisible(true);
        }
    }

    /**
     * Adds a static tip above the rows. It counts as a header view, which onItemClick subtracts.
     */
    public void showTopTip() {
        TextView tip = (TextView) inflateView(R.layout.top_static_tip, null, false);
        tip.setText(R.string.customer_photo_attachment_tip);
        addTopView(tip, null);
    }

    /**
     * The list position counts the header views, so with one tip header a tap at position 3 picks
     * item 2. Positions at or past the item count are only logged.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
        List<CloudLineVo> items = getItems();
        int headerViewsCount = getHeaderViewCount();
        if (position - headerViewsCount >= getItemCount()) {
            AppLogger.info("CustmerPhotoAttachmentActivity", "headerViewsCount = " + headerViewsCount + ",  position = " + position + ", getCount() = " + getItemCount());
            return;
        }
        CloudLineVo cloudLineVo = getItemAt(position - headerViewsCount);
        if (cloudLineVo != null) {
            // For an image, the viewer gets the attachment values of all image rows in list order
            // and opens at the tapped one. An index of -1 falls back to 0. The viewer is opened
            // only if the row has a server id above 0 or a cached file exists.
            if (cloudLineVo.contentKind == FileIcons.ContentKind.IMG) {
                ArrayList<String> paths = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    CloudLineVo line = items.get(i);
                    if (line.contentKind == FileIcons.ContentKind.IMG && line.attachment != null) {
                        paths.add(line.attachment.value);
                    }
                }
                int targetIndex = 0;
                File imageFile = null;
                if (cloudLineVo.attachment != null) {
                    targetIndex = paths.indexOf(cloudLineVo.attachment.value);
                    imageFile = ImageLoader.getCacheFile(cloudLineVo.attachment.value);
                }
                if (cloudLineVo.id > 0 || (imageFile != null && imageFile.exists())) {
                    IntentLauncher.CommonNavigator.openImageShowPos(this, paths, true, targetIndex != -1 ? targetIndex : 0);
                    AndroidUtils.applyEnterAnimation(this);
                } else {
                    Toast.makeText(this, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
                }
            } else if (cloudLineVo.id > 0) {
                if (cloudLineVo.contentKind == FileIcons.ContentKind.VIDEO) {
                    IntentLauncher.startFileDetail(this, cloudLineVo.attachment);
                } else {
                    IntentLauncher.startFileDetail(this, cloudLineVo.attachment);
                }
            }
        }
    }

    /** Loads one page of the customer's photo attachments, starting after the given sid. */
    class LoadTask extends BackgroundTask {
        /**
         * Receives the page or the error, and decides whether the page replaces, refreshes or
         * extends the list.
         */
        StoreCallback<List<CloudLineVo>> callback;
        /**
         * Paging cursor: 0 for the first page, otherwise the lastSid passed by loadMoreFromServer.
         */
        long sid;

        /**
         * The background result is passed on to onFinished, which picks the callback.
         */
        @Override
        protected void onPostExecute(Object value) {
            onFinished((BooleanResult<List<CloudLineVo>>) value);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadPage(params);
        }

        public LoadTask(StoreCallback<List<CloudLineVo>> callback, long sid) {
            this.sid = sid;
            this.callback = callback;
        }

        /**
         * Runs off the UI thread and queries the service with this customer's sid, the cursor and
         * the constant 15. A null service result gives null.
         */
        protected BooleanResult<List<CloudLineVo>> loadPage(Object... args) {
            BooleanResult<List<CloudLineVo>> result = AttachmentService.queryAttachments(0, CustmerPhotoAttachmentActivity.this.customerSid, this.sid, 15);
            if (result == null) {
                return null;
            }
            return result;
        }

        /**
         * A failed result calls onError with its code and a null message. A null result calls
         * neither callback. Nothing is delivered once the activity is finishing or destroyed.
         */
        protected void onFinished(BooleanResult<List<CloudLineVo>> result) {
            if (!CustmerPhotoAttachmentActivity.this.isFinishing() && !CustmerPhotoAttachmentActivity.this.isActivityDestroyed()) {
                if (result != null) {
                    if (!result.failed) {
                        this.callback.onSuccess(result.data);
                    } else {
                        this.callback.onError(result.errorCode, null);
                    }
                }
                super.onPostExecute(result);
            }
        }
    }

    /**
     * The pull-down gesture reloads from the first page through refreshCallback.
     */
    @Override
    protected void onPullRefresh() {
        refreshFromServer();
    }

    /**
     * The pull-up gesture fetches the page after lastSid through loadMoreCallback.
     */
    @Override
    protected void onPullLoadMore() {
        loadMoreFromServer();
    }

    private void refreshFromServer() {
        new LoadTask(this.refreshCallback, 0L).start();
    }

    private void loadMoreFromServer() {
        new LoadTask(this.loadMoreCallback, this.lastSid).start();
    }

    /**
     * Hides the empty view, shows the loading view and switches pull-to-load back on before the
     * first page is requested with cursor 0.
     */
    private void loadInitialData() {
        if (isEmptyViewVisible()) {
            setEmptyViewVisible(false);
        }
        showLoadingView();
        getPullView().setPullLoadEnabled(true);
        new LoadTask(this.loadCallback, 0L).start();
    }

    // sid of the last non-null item, used as the paging cursor
    private long getLastSid(List<CloudLineVo> data) {
        // Walks backward to the first non-null row: for ids [9, 7, null] the null at index 2 is
        // skipped and 7 is returned.
        long resultSid = 0;
        CloudLineVo vo = null;
        int i = data.size() - 1;
        while (true) {
            if (i >= 0) {
                vo = data.get(i);
                if (vo != null) {
                    resultSid = vo.id;
                    break;
                }
                i--;
            } else {
                break;
            }
        }
        // i is below 0 only when every entry is null, or the list is empty. Then 0 is returned, so
        // the next load-more starts from the first page.
        if (i < 0) {
            AppLogger.info("CustmerPhotoAttachmentActivity", "Data error  data =  " + data);
        }
        return resultSid;
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.photo_attachment_no);
    }

    /**
     * Request code 1002 brings the photo back to onActivityResult, which hands it to
     * handleCameraResult.
     */
    protected void openCamera() {
        if (canTakePhoto()) {
            if (this.photoStudio != null) {
                this.photoStudio.takePhoto(1002);
            } else {
                AppLogger.info("CustmerPhotoAttachmentActivity", "photoStudio == null");
            }
        }
    }

    /**
     * Opens the compressing picker with at most getMaxPickCount photos. Request code 1003 routes
     * the result to handleGalleryResult.
     */
    protected void openGallery() {
        if (canTakePhoto()) {
            int maxSelectCount = getMaxPickCount();
            int requestCode = 1003;
            IntentLauncher.PhotoPickerNavigator.openCompressPhotoPicker(this, maxSelectCount, false, getPickQuality(), requestCode);
        }
    }

    /**
     * Checked before both camera and gallery. It always allows them here.
     */
    protected boolean canTakePhoto() {
        return true;
    }

    /**
     * Quality passed to the photo picker.
     */
    protected int getPickQuality() {
        return 0;
    }

    /**
     * Most photos one gallery pick may return.
     */
    protected int getMaxPickCount() {
        return 9;
    }

    /**
     * Image loading is resumed before any result is handled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result but RESULT_OK is passed straight to the base class.
        if (resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        imageWorker.setPauseWork(false);
        switch (requestCode) {
            case 1002:
                handleCameraResult(data);
                return;
            case 1003:
                handleGalleryResult(data);
                return;
            // Results for 10001 carry the deleted paths and their indexes, and only the indexes
            // are used to trim photoPocket. A null intent is ignored.
            case 10001:
                if (data != null) {
                    List<String> deleteImages = data.getStringArrayListExtra("delete_image");
                    List<Integer> deleteImagesIndex = data.getIntegerArrayListExtra("delete_image_index");
                    removeDeletedPhotos(deleteImages, deleteImagesIndex);
                    return;
                }
                return;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }
    }

    /**
     * The studio fills a new pocket from the camera intent, and a failure shows a toast. Only the
     * first picture is converted and uploaded. A failed conversion still calls uploadAttachments
     * with an empty list. Afterwards the whole pocket is added to photoPocket.
     */
    private void handleCameraResult(Intent data) {
        com.garsadex.pocket.photo.PhotoPocket pocket = new com.garsadex.pocket.photo.PhotoPocket();
        if (!this.photoStudio.handleResult(data, pocket, getCompressRules())) {
            showToastRes(R.string.fail_to_get_pics);
            AppLogger.info("CustmerPhotoAttachmentActivity", "failed to get pic from taking photo");
            return;
        }
        TransTypeJsonParser.TransTypePicture pic = pocket.pictures.get(0);
        if (pic != null) {
            ImJsonParser.ImPictureOrFile imPf = ImFileConverter.toPictureOrFile(pic);
            List<Attachment> cas = new ArrayList<>();
            Attachment ca = AttachmentConverter.toAttachment(imPf);
            if (ca != null) {
                cas.add(ca);
            }
            uploadAttachments(cas);
        }
        if (this.photoPocket == null) {
            this.photoPocket = new com.garsadex.pocket.photo.PhotoPocket();
        }
        this.photoPocket.addAll(pocket);
    }

    /**
     * Compression rules passed to the studio for camera photos. Null here.
     */
    protected BitmapUtils.Rules getCompressRules() {
        return null;
    }

    /**
     * The quality extra decides each picture's flag: 1 gives flag 1, and any other value, such as
     * 0 or 2, gives 0. Null entries and failed conversions are skipped, every picture is added to
     * photoPocket, and the whole batch goes out in one upload.
     */
    private void handleGalleryResult(Intent data) {
        int quality = data.getIntExtra("extra_photo_quality", 0);
        List<BitmapUtils.CompResult> comps = data.getParcelableArrayListExtra("extra_photo_comp_result");
        if (comps == null || comps.size() <= 0) {
            showToastRes(R.string.fail_to_get_pics);
            AppLogger.info("CustmerPhotoAttachmentActivity", "failed to get pic from selecting photos");
            return;
        }
        if (this.photoPocket == null) {
            this.photoPocket = new com.garsadex.pocket.photo.PhotoPocket();
        }
        List<Attachment> attachs = new ArrayList<>();
        for (BitmapUtils.CompResult comp : comps) {
            if (comp != null) {
                TransTypeJsonParser.TransTypePicture pic = TransTypeJsonParser.TransTypePicture.fromCompResult(comp);
                pic.flag = quality == 1 ? 1 : 0;
                this.photoPocket.add(pic);
                Attachment attachment = AttachmentConverter.toAttachment(ImFileConverter.toPictureOrFile(pic));
                if (attachment != null) {
                    attachs.add(attachment);
                }
            }
        }
        uploadAttachments(attachs);
    }

    /**
     * Removing by position shifts the entries after it, so the indexes are sorted with
     * IndexComparator first, and the outcome depends on the order that comparator gives.
     */
    private void removeDeletedPhotos(List<String> imagePath, List<Integer> imagePathIndex) {
        Collections.sort(imagePathIndex, new IndexComparator());
        for (Integer index : imagePathIndex) {
            if (this.photoPocket != null) {
                this.photoPocket.remove(index.intValue());
            } else {
                AppLogger.info("CustmerPhotoAttachmentActivity", "Cannot remove photo from photoPocket when photoPocket is null.");
            }
        }
    }

    /**
     * Without a network only a toast is shown and nothing is sent. Otherwise the returned entries
     * are sorted by their natural order, inserted at the top of the list, and the list scrolls to
     * them. The empty view comes back when the list is still empty afterwards, or after a failure
     * while the retry view is hidden.
     */
    void uploadAttachments(final List<Attachment> added) {
        if (!NetChangeReciver.isNetworkAvailable()) {
            showToastRes(R.string.network_is_not_currently_available);
            return;
        }
        setEmptyViewVisible(false);
        showProgressDialog(null, getString(R.string.uploading));
        AttachmentService.uploadAttachments(new AttachmentService.AttachmentRequest(0, this.customerSid, added), new ResultCallback2<CloudLineVo>() {
            @Override
            public void onSuccess(final CloudLineVo result, final List<CloudLineVo> list) {
                if (!CustmerPhotoAttachmentActivity.this.isFinishing() && !CustmerPhotoAttachmentActivity.this.isActivityDestroyed()) {
                    CustmerPhotoAttachmentActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CustmerPhotoAttachmentActivity.this.dismissProgressDialog();
                            if (list != null) {
                                if (CustmerPhotoAttachmentActivity.this.getItems() != null && list.size() > 0) {
                                    Collections.sort(list);
                                    CustmerPhotoAttachmentActivity.this.getItems().addAll(0, list);
                                    CustmerPhotoAttachmentActivity.this.notifyDataChanged();
                                    CustmerPhotoAttachmentActivity.this.scrollToPositionSoon(0);
                                }
                                if (CustmerPhotoAttachmentActivity.this.getItems() == null || CustmerPhotoAttachmentActivity.this.getItems().size() == 0) {
                                    CustmerPhotoAttachmentActivity.this.setEmptyViewVisible(true);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(final int errCode) {
                if (!CustmerPhotoAttachmentActivity.this.isFinishing() && !CustmerPhotoAttachmentActivity.this.isActivityDestroyed()) {
                    CustmerPhotoAttachmentActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CustmerPhotoAttachmentActivity.this.dismissProgressDialog();
                            ErrorHandler errorHandler = new ErrorHandler();
                            CustmerPhotoAttachmentActivity.this.showToast(errorHandler.getErrorMessage(CustmerPhotoAttachmentActivity.this, errCode));
                            if (!CustmerPhotoAttachmentActivity.this.isRetryViewVisible() && (CustmerPhotoAttachmentActivity.this.getItems() == null || CustmerPhotoAttachmentActivity.this.getItems().size() == 0)) {
                                CustmerPhotoAttachmentActivity.this.setEmptyViewVisible(true);
                            }
                        }
                    });
                }
            }
        });
    }
}
