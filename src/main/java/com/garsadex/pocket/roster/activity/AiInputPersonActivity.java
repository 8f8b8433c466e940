/*
 * Shows the user's batch-import tasks from photos as a paged list and lets the user add more by
 * camera or gallery. Pages come from AiInputService into the persons list that PersonAdapter
 * renders. nextHash holds the cursor for the next page, and pull-up loading is turned off once a
 * page comes back with no cursor. The header opens a photo source dialog. A camera result is
 * scaled, cached under a key computed from its bytes and sent through FileNetService, while
 * gallery picks go through the same steps in PhotoPickListener on its own thread. A successful
 * upload, or a successful return from the picker, reloads the list from the first page.
 */
package com.garsadex.pocket.roster.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garsadex.moa.MOA_JNI;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser.ImPictureOrFile;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.bitmapfun.DefaultImageProvider;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.bitmapfun.PictureInfo.Type;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.notepad.activity.PhotoPickerActivity;
import com.garsadex.pocket.roster.activity.AiInputService.OprtCallbackListener;
import com.garsadex.pocket.uin.common.PullListView;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.ui.widget.ListDialog;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.BitmapUtils;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DensityUtils;
import com.garsadex.pocket.utils.NetworkUtils;
import com.garsadex.pocket.utils.ProgressUtils;
import com.garsadex.pocket.utils.callback.FileSendCallback;
import com.garsadex.pocket.utils.filenet.model.FileInfo;
import com.garsadex.pocket.utils.filenet.service.FileNetRequest;
import com.garsadex.pocket.utils.filenet.service.FileNetResult;
import com.garsadex.pocket.utils.filenet.service.FileNetService;
import com.garsadex.pocket.utils.filenet.service.FileNetStatus;
import com.garsadex.pocket.utils.BackgroundTask;
import com.uilib.pullrefresh.ui.PullToRefreshBase;
import com.uilib.pullrefresh.ui.PullToRefreshBase.OnRefreshListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * 拍照批量导入页面
 */
public class AiInputPersonActivity extends BaseImageCacheActivity implements OnClickListener {

    /**
     * Backing list owned here and shared by reference with PersonAdapter. It is changed only
     * inside AiInputService callbacks, which run on the UI thread, and each change is followed by
     * notifyDataSetChanged.
     */
    private List<PictureUploadTask> persons;

    private PersonAdapter adapter;

    private PullListView pullList;
    private ListView listView;
    private TextView emptyView;

    /**
     * Server cursor for the next page. It is empty until the first page arrives, and a first-page
     * load that reports no further page leaves it null.
     */
    private String nextHash;

    /**
     * initListView must run before loadPersons, which uses pullList, emptyView and the adapter.
     * The first load shows the progress dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultEnabled = false;
        setContentView(R.layout.activity_ai_input);
        nextHash = "";
        initListView();
        imageWorker.setLoadingImage(DefaultImageProvider.getInstance().getLoadingBitmap(getResources()));
        initTitleBar();
        loadPersons(true);
    }

    /**
     * 加载数据
     */
    public void loadPersons(boolean isFlush) {
        // Without a network the empty view becomes a tap-to-retry button and no request is sent.
        // The error callback below installs the same retry hook.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    loadPersons(true);
                }
            });
            return;
        }
        // isFlush only chooses between showing a progress dialog and re-enabling pull-up. The rows
        // are always replaced, because AiInputService.load always reports isFlush as true to the
        // callback. For example, loadPersons(false) after an upload keeps none of the old rows.
        if (isFlush) {
            ProgressUtils.showProgress(this, 0);
        } else {
            pullList.setPullLoadEnabled(true);
        }
        AiInputService.load(this, new OprtCallbackListener() {

            @Override
            public void onOPrtCallback(String hash, List<PictureUploadTask> person, boolean isFlush, int total) {
                ProgressUtils.dismissProgress();
                emptyView.setVisibility(View.GONE);
                // Stored even when null; pull-up is then disabled below, so loadNextPage is
                // not reached with it.
                nextHash = hash;
                // This isFlush is the callback parameter, which shadows the method's argument.
                if (isFlush) {
                    persons.clear();
                }
                persons.addAll(person);
                adapter.notifyDataSetChanged();
                // A null cursor means the last page has arrived. Pull-up stays off until a later
                // loadPersons(false) turns it back on.
                if (hash == null) {
                    pullList.setPullLoadEnabled(false);
                }
            }

            @Override
            public void onError() {
                ProgressUtils.dismissProgress();
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        loadPersons(true);
                    }
                });
            }
        });
    }

    /**
     * 加载后面的数据
     */
    public void loadNextPage() {
        // Requests the page after nextHash and appends it, so isFlush false keeps the existing
        // rows. The pull-up indicator is completed on both success and error so the user can pull
        // again. On error nextHash is unchanged, so the next pull retries the same page.
        AiInputService.fetchPage(this, nextHash, false, new OprtCallbackListener() {

            @Override
            public void onOPrtCallback(String hash,
                                       List<PictureUploadTask> person,
                                       boolean isFlush,
                                       int total) {
                pullList.onPullUpRefreshComplete();
                persons.addAll(person);
                adapter.notifyDataSetChanged();
                // On the last page the previous cursor is kept and paging is switched off instead.
                if (hash == null) {
                    pullList.setPullLoadEnabled(false);
                } else {
                    nextHash = hash;
                }

            }

            @Override
            public void onError() {
                pullList.onPullUpRefreshComplete();
            }
        });
    }

    /**
     * list相关初始化
     */
    public void initListView() {
        // Only pull-up paging is used; pull-down is disabled and its handler is empty. The header
        // is added before setAdapter, since older Android versions reject addHeaderView after an
        // adapter is set.
        pullList = (PullListView) findViewById(R.id.pull);
        emptyView = (TextView) findViewById(R.id.null_data_load);
        listView = pullList.getRefreshableView();
        pullList.setPullRefreshEnabled(false);
        pullList.setPullLoadEnabled(true);

        pullList.setOnRefreshListener(new OnRefreshListener<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 无下拉更新
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadNextPage();
            }
        });
        addHeaderView();
        persons = new ArrayList<PictureUploadTask>();
        adapter = new PersonAdapter(this, persons);
        listView.setAdapter(adapter);
    }

    public void addHeaderView() {
        // The first three characters of the header text are drawn at 29sp. The text must have at
        // least three characters, or setSpan throws. Tapping the header image opens the photo
        // source dialog.
        View view = LayoutInflater.from(this).inflate(R.layout.view_ai_header, listView, false);
        TextView tv_top_alert = (TextView) view.findViewById(R.id.tv_top_alert);

        SpannableStringBuilder builder = new SpannableStringBuilder(tv_top_alert.getText());
        AbsoluteSizeSpan span = new AbsoluteSizeSpan(((int) DensityUtils.spToPx(getResources(), 29)));
        builder.setSpan(span, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_top_alert.setText(builder);
        tv_top_alert.setTypeface(null, Typeface.ITALIC);

        ImageView img_layer = (ImageView) view.findViewById(R.id.layer_fg);
        img_layer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showPhotoSourceDialog();
            }
        });
        listView.addHeaderView(view);

    }

    public void initTitleBar() {
        TitleBar.createTitleWithListener(this,
                R.string.photo_batch_input,
                this,
                ImageButton.class,
                R.drawable.new_back_btn,
                TitleBar.separatorMarker);
    }

    public void openGalleryPicker() {
        // Opens the multi-photo picker with request code 10020. Picked photos go to a new
        // PhotoPickListener, which keeps no reference to this activity.
        IntentLauncher.PhotoPickerNavigator.openMultiPhotoPickerDefault(this, 3, 3,
                new PhotoPickListener(), 10020);
    }

    public void showPhotoSourceDialog() {
        // Item 0 takes a photo and item 1 opens the gallery picker, so the order of this list must
        // match the switch below. Because the dialog is not cancelable, the back key does not
        // close it.
        List<String> sources = Arrays.asList(getString(R.string.take_photo),
                getString(R.string.select_grally));
        ListDialog dialog = new ListDialog(this, sources, getString(R.string.photo));
        dialog.setCancelable(false);
        dialog.setMode(1);
        dialog.setOnItemClickListener(new ListDialog.ItemClickListener() {

            @Override
            public void onItemClick(int which, String title) {
                switch (which) {
                    case 0:
                        AppLogger.info("AiInputPersonActivity", "导入用户拍照.");
                        takePhoto();
                        break;
                    case 1:
                        openGalleryPicker();
                        break;
                    default:
                        break;
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored for both request codes.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // 拍照填写
            case 3:
                // Camera result: scaling and caching run on a BackgroundTask, and only uploadBatch
                // is posted back to the UI thread. If either step fails, the progress is dismissed
                // and the failure toast is shown, and nothing is sent.
                AppLogger.info("AiInputPersonActivity", "拍照结束开始处理图片:" + photoPath);
                ProgressUtils.showProgress(this, R.string.uploading);
                new BackgroundTask() {

                    @Override
                    public void doWork() {
                        final UploadBatch batch = new UploadBatch();
                        List<ImPictureOrFile> files = new ArrayList<ImPictureOrFile>();
                        // 把图片进行缩放并缓存
                        ScaledBitmap scaledBitmap = BitmapUtils.scaleBaseOprtBitmap(photoPath);
                        if (scaledBitmap == null) {
                            System.gc();
                            dismissProgressOnUi();
                            showCenterToastRes(R.string.upload_fail);
                            return;
                        }
                        ImPictureOrFile pic = cacheScaledImage(scaledBitmap);
                        if (pic == null) {
                            System.gc();
                            dismissProgressOnUi();
                            showCenterToastRes(R.string.upload_fail);
                            return;
                        }
                        files.add(pic);
                        // The random id goes on the batch and, in uploadBatch, on the request
                        // whose callback is registered. This ties the upload's result to that
                        // callback.
                        batch.requestId = new Random().nextInt();
                        batch.images = files;
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                uploadBatch(batch);
                            }
                        });
                    }
                }.start();
                break;
            // 相册批量上传后刷新
            case 10020:
                // The gallery batch was already sent by PhotoPickListener, so only a reload is
                // needed here.
                loadPersons(false);
                break;
        }

    }

    public void uploadBatch(UploadBatch batch) {
        // The callback is registered under the batch's id before upload is called. A successful
        // result reloads the list from the first page, any other status shows the failure toast,
        // and results of another type are only logged.
        FileNetRequest request = new FileNetRequest();
        request.id = batch.requestId;
        request.type = FileNetRequest.FileSendType.BATCH_INPUT;
        FileNetService.getInstance().registerCallback(request, new FileSendCallback() {

            @Override
            public void onResult(Object obj) {
                ProgressUtils.dismissProgress();
                if (obj instanceof FileNetResult.FileNetResultItem) {
                    if (((FileNetResult.FileNetResultItem) obj).status == FileNetStatus.SUCCESS) {
                        loadPersons(false);
                    } else {
                        showCenterToastRes(R.string.upload_fail);
                    }
                } else {
                    AppLogger.info("AiInputPersonActivity", "callback data is not notifyData class");
                }
            }
        });
        // 传输文件信息
        Set<FileInfo> allFiles = new LinkedHashSet<FileInfo>();
        // Builds one FileInfo per image, locating its file in the image cache by key. An image
        // whose cache file is gone is skipped, and the set is passed to upload even when it ends
        // up empty.
        for (ImPictureOrFile pic : batch.images) {
            // 准备原始图片文件
            String key = pic.getFileKey();
            FileInfo compressedfileInfo = new FileInfo();
            File originalFile = ImageLoader.getCacheFile(Type.IMAGE, key);
            if (!originalFile.exists()) {
                AppLogger.info("AiInputPersonActivity",
                        "file:" + originalFile.getAbsolutePath() + " is not exists");
                continue;
            }
            compressedfileInfo.fileType = 1;
            compressedfileInfo.width = pic.getWidth();
            compressedfileInfo.height = pic.getHeight();
            compressedfileInfo.size = pic.getSize();
            compressedfileInfo.fileKey = key;
            compressedfileInfo.filePath = originalFile.getPath();
            allFiles.add(compressedfileInfo);
        }
        // 提交
        FileNetService.getInstance().upload(allFiles, batch);
    }

    private void dismissProgressOnUi() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ProgressUtils.dismissProgress();
            }
        });
    }

    public ImPictureOrFile cacheScaledImage(ScaledBitmap scaledBitmap) {
        ImPictureOrFile pic = null;
        // The cache key is computed from the scaled bytes by MOA_JNI, and uploadBatch later uses
        // the same key to find the cache file. Returns null if the bytes could not be written to
        // the cache.
        String key = new MOA_JNI().getStreamHash(scaledBitmap.data);
        File originalFile = imageWorker.cacheBytes(Type.IMAGE, key, scaledBitmap.data);
        if (originalFile == null || !originalFile.exists()) {
            AppLogger.info("AiInputPersonActivity", "originalFile:" + originalFile
                    + " is null or not exist.");
            return null;
        }

        System.gc();
        pic = new ImPictureOrFile();
        pic.setFileKey(key);
        pic.setSize(originalFile.length());
        pic.setHeight(scaledBitmap.height);
        pic.setWidth(scaledBitmap.width);
        // 释放图片数据内存
        scaledBitmap.data = null;
        return pic;

    }

    /**
     * Static, so it works only on the activity the picker passes in and holds no reference to
     * AiInputPersonActivity. The loading dialog is shown first, then scaling, caching and sending
     * run on a plain Thread.
     */
    private static class PhotoPickListener implements PhotoPickerActivity.PickAction {

        @Override
        public void onPhotosPicked(final BaseFragmentActivity activity, final List<String> photoPaths) {
            activity.showLoading(R.string.submitting);
            new Thread() {

                @Override
                public void run() {
                    super.run();
                    uploadPhotos(activity, photoPaths);
                }

            }.start();

        }

        private void uploadPhotos(final BaseFragmentActivity activity, final List<String> photoPaths) {
            // Photos that fail to scale or cache are dropped one at a time. The batch is still
            // sent when none remain, or when photoPaths is null or empty. For example, three paths
            // with one that cannot be scaled give a batch of two images.
            UploadBatch batch = new UploadBatch();
            List<ImPictureOrFile> files = new ArrayList<ImPictureOrFile>();
            if (CollectionUtils.isNotEmpty(photoPaths)) {
                // A separate ImageLoader is built for the passed activity, since this static class
                // cannot reach the page's imageWorker.
                ImageLoader imageWorker = new ImageLoaderBuilder(activity, false).build();
                for (String imagePath : photoPaths) {
                    // 压缩图片。
                    ScaledBitmap scaledBitmap = BitmapUtils.scaleBaseOprtBitmap(imagePath);
                    if (scaledBitmap == null) {
                        System.gc();
                        continue;
                    }

                    ImPictureOrFile pic = cacheImage(activity, scaledBitmap, imageWorker);
                    if (pic != null) {
                        files.add(pic);
                    }
                }
            }
            batch.requestId = new Random().nextInt();
            batch.images = files;
            // 提交 新建批量请求 , setId,setType
            FileNetRequest request = new FileNetRequest();
            request.id = batch.requestId;
            request.type = FileNetRequest.FileSendType.BATCH_INPUT;
            FileNetService.getInstance().registerCallback(request, new FileSendCallback() {

                @Override
                public void onResult(Object obj) {
                    // The result may arrive after the passed activity has gone, so nothing is
                    // touched in that case.
                    if (activity.isFinishing() || activity.isActivityDestroyed()) {
                        return;
                    }
                    activity.dismissLoadingDialog();
                    if (obj instanceof FileNetResult.FileNetResultItem) {
                        if (((FileNetResult.FileNetResultItem) obj).status == FileNetStatus.SUCCESS) {
                            // Success closes the passed activity with RESULT_OK. When that
                            // activity is the picker started with request code 10020,
                            // onActivityResult then reloads the list.
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();
                        } else {
                            activity.showCenterToastRes(R.string.upload_fail);
                        }
                    } else {
                        AppLogger.info("AiInputPersonActivity", "callback data is not notifyData class");
                    }
                }
            });

            // 传输文件信息
            Set<FileInfo> allFiles = new LinkedHashSet<FileInfo>();
            // Same FileInfo building as in uploadBatch: images whose cache file is missing are
            // skipped, and LinkedHashSet keeps the upload order.
            for (ImPictureOrFile pic : files) {
                // 准备原始图片文件
                String key = pic.getFileKey();
                FileInfo compressedfileInfo = new FileInfo();
                File originalFile = ImageLoader.getCacheFile(Type.IMAGE, key);
                if (!originalFile.exists()) {
                    AppLogger.info("AiInputPersonActivity",
                            "file:" + originalFile.getAbsolutePath() + " is not exists");
                    continue;
                }
                compressedfileInfo.fileType = 1;
                compressedfileInfo.width = pic.getWidth();
                compressedfileInfo.height = pic.getHeight();
                compressedfileInfo.size = pic.getSize();
                compressedfileInfo.fileKey = key;
                compressedfileInfo.filePath = originalFile.getPath();
                allFiles.add(compressedfileInfo);
            }
            // 提交
            FileNetService.getInstance().upload(allFiles, batch);
        }

        public ImPictureOrFile cacheImage(final BaseFragmentActivity activity,
                                          ScaledBitmap scaledBitmap,
                                          ImageLoader imageWorker) {
            ImPictureOrFile pic = null;
            // Same steps as cacheScaledImage but writes through the given loader. On success it
            // clears scaledBitmap.data, and on a failed write it returns null.
            String key = new MOA_JNI().getStreamHash(scaledBitmap.data);
            File originalFile = imageWorker.cacheBytes(Type.IMAGE, key, scaledBitmap.data);
            if (originalFile == null || !originalFile.exists()) {
                AppLogger.info("AiInputPersonActivity",
                        "originalFile:" + originalFile + " is null or not exist.");
                return null;
            }

            System.gc();
            pic = new ImPictureOrFile();
            pic.setFileKey(key);
            pic.setSize(originalFile.length());
            pic.setHeight(scaledBitmap.height);
            pic.setWidth(scaledBitmap.width);
            // 释放图片数据内存
            scaledBitmap.data = null;
            return pic;

        }
    }

    /**
     * Reads the activity's persons list directly, so rows follow its changes once
     * notifyDataSetChanged is called.
     */
    private class PersonAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;

        private List<PictureUploadTask> persons;

        private Gson gson = new Gson();

        public PersonAdapter(Context context, List<PictureUploadTask> persons) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.persons = persons;
        }

        @Override
        public int getCount() {
            return persons.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflated rows are reused through an ItemViewHolder stored in the view's tag, so
            // findViewById runs only once per row view.
            ItemViewHolder holder;
            if (convertView == null) {
                holder = new ItemViewHolder();
                convertView = inflater.inflate(R.layout.item_ai_list, parent, false);
                holder.photo = (ImageView) convertView.findViewById(R.id.img_photo);
                holder.title = (TextView) convertView.findViewById(R.id.tv_state);
                holder.stateIcon = (ImageView) convertView.findViewById(R.id.img_state);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            final PictureUploadTask person = persons.get(position);
            // A null remote path is replaced by "" on the task itself, so the title never receives
            // null.
            if (person.getRemotePath() == null) {
                person.setRemotePath("");
            }
            holder.title.setText(person.getRemotePath());
            // Tasks still initialising or being processed show a loading text in place of the
            // remote path. Successful and failed tasks keep the path and only change the icon.
            switch (person.getStatus()) {
                case OMDS_INIT:
                case OMDS_HANDING:
                    holder.stateIcon.setImageResource(R.drawable.batch_handing);

                    holder.title.setText(R.string.cute_loading);
                    break;
                case OMDS_SUCCESS:
                    holder.stateIcon.setImageResource(R.drawable.batch_success);
                    break;
                case OMDS_FAILED:
                    holder.stateIcon.setImageResource(R.drawable.batch_fail);
                    break;
                default:
                    break;
            }

            // The thumbnail is loaded by the picture's string form through the page's imageWorker,
            // while a tap opens the full viewer with the picture's file key.
            PictureInfo info = PictureInfo.newImageSmall(person.getPicture().toString(), false);
            imageWorker.loadImage(info, holder.photo);
            holder.photo.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ArrayList<String> urls = new ArrayList<String>();
                    urls.add(person.getPicture().getFileKey());
                    IntentLauncher.CommonNavigator.openImageShow(context, urls, false);
                    AndroidUtils.applyEnterAnimation(AiInputPersonActivity.this);
                }
            });
            return convertView;
        }

        private class ItemViewHolder {

            ImageView photo;
            TextView title;
            ImageView stateIcon;
        }

    }

    public static class Counter {
        public int index;
    }

    @Override
    public void onClick(View v) {
        // Only the title bar's left button is handled, and it closes the page.
        switch (v.getId()) {
            case R.id.view_title_left:
                finish();
                break;

            default:
                break;
        }

    }

    /**
     * Holds one scaled image; data is cleared once the bytes have been written to the cache.
     */
    public static class ScaledBitmap {
        // 缩放后的图片
        public byte[] data;
        // 图片宽
        public int width;
        // 图片高
        public int height;
    }

    /**
     * images keeps the order in which the pictures were cached, and that order is the upload
     * order.
     */
    public static class UploadBatch {
        // 请求编号
        public int requestId;
        public List<ImPictureOrFile> images;
    }
}
