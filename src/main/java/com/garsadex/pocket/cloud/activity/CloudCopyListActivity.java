/*
 * Takes a file path handed over by another app, lets the user browse cloud folders, and copies the
 * file into the folder currently shown. The path comes from the intent's data Uri, the shared
 * stream or the "transfor_data" extra. It is read before the base activity is created, and paths
 * inside the app's own data directory are dropped. onResume either sends the user to log in or
 * loads contact permission and opens the root folder. Each folder shown raises depth and each
 * return lowers it, while presenter callbacks fill childrenMap for currentLine. A footer click
 * checks the file and then, on the single-thread executor, saves a local record, starts the upload
 * and reopens CloudMainListActivity.
 */
package com.garsadex.pocket.cloud.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.moa.MOA_JNI;
import com.garsadex.natgas.R;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.app.service.AppCenterService;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.cloud.FilterFileConfigure;
import com.garsadex.pocket.cloud.activity.CloudCommonMethod.ContactPermissionCallback;
import com.garsadex.pocket.cloud.activity.base.CloudListAbsActivity;
import com.garsadex.pocket.cloud.activity.listener.CloudOperationCallback;
import com.garsadex.pocket.cloud.activity.presenter.CloudLinePresenter;
import com.garsadex.pocket.cloud.activity.presenter.CloudLoadPresenter;
import com.garsadex.pocket.cloud.activity.presenter.FileFilterPresenter;
import com.garsadex.pocket.cloud.pojo.Cloud;
import com.garsadex.pocket.cloud.service.CloudService;
import com.garsadex.pocket.cloud.service.CloudUploadFileService;
import com.garsadex.pocket.cloud.vo.CloudLineVo;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.DefaultCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.pojo.RichAttachment;
import com.garsadex.pocket.constants.FileIcons;
import com.garsadex.pocket.file.path.FilePathResolver;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.login.handler.LoginFailHandler;
import com.garsadex.pocket.main.MainIntentManager;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.DomainService;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.DialogHelper;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.BitmapUtils;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DensityUtils;
import com.garsadex.pocket.utils.ProgressUtils;
import com.garsadex.pocket.utils.filenet.model.FileInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 从其他应用拷贝文件到自己的云盘
 */
public class CloudCopyListActivity
        extends CloudListAbsActivity<CloudLineVo>
        implements CloudOperationCallback, FileFilterPresenter.FileListener {
    /**
     * Folder on screen. Set in onFragmentStart and used as the parent id of the new record and
     * upload; presenter callbacks whose parent id differs from its id are ignored.
     */
    private CloudLineVo currentLine;
    /**
     * Loaded rows per folder, filled lazily through getChildren. Lookups rely on CloudLineVo's
     * equals and hashCode, and onBackToItem drops a folder's entry so it is filled again.
     */
    private Map<CloudLineVo, List<CloudLineVo>> childrenMap = new HashMap<CloudLineVo, List<CloudLineVo>>();
    private CloudLoadPresenter loadPresenter;
    private FileFilterPresenter filterPresenter;
    /**
     * copyClickListener resets this to hold only currentLine; getItemView reads it to tick row
     * checkboxes.
     */
    private List<CloudLineVo> checkedLines;
    private FilterFileConfigure filterConfigure;
    private LayoutInflater inflater;
    /**
     * Single-thread executor created in initData, so the cloud-open check and copy jobs run one at
     * a time in submission order; shut down in finish and onDestroy.
     */
    private ExecutorService executor;
    // 联系人权限类型
    private int permissionType = -1;

    private FrameLayout footerLayout;
    // 目录层数, 满2层才显示底部拷贝到当前目录栏
    private int depth = 0;
    /**
     * Makes the open check and permission load in onResume run once per instance, although
     * onResume runs again on every return to the screen.
     */
    private boolean loginChecked = false;// 标识是否执行了登录操作
    /**
     * True when recreated from saved state; that skips the first-load block in onResume.
     */
    private boolean restored = false;// 标识是否是销毁后的恢复
    // 外部应用传入的文件路径
    private String filePath;
    /**
     * Footer click: the target is always the folder on screen, not a row chosen in the list.
     */
    private View.OnClickListener copyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            checkedLines.clear();
            checkedLines.add(currentLine);
            // The copy starts only if the file filter passes; otherwise nothing is copied here.
            if (canStartCopy()) {
                startCopy();
            }
        }
    };
    // 标识是否从子目录返回
    private boolean backFromChild = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The path is read before super.onCreate; an empty path shows the invalid-parameter toast
        // and closes the screen.
        readIntentPath();
        // super.onCreate runs in both branches, so the base activity is set up before finish is
        // called for a missing path.
        if (TextUtils.isEmpty(filePath)) {
            super.onCreate(savedInstanceState);
            Toast.makeText(this, "参数非法", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            super.onCreate(savedInstanceState);
            if (inflater == null) {
                inflater = LayoutInflater.from(this);
            }
            titleBar.setCenterTextResource(R.string.copy_to);
            if (savedInstanceState != null) {
                // A missing key falls back to the back-stack size: with two fragments stacked,
                // depth becomes 2, matching one increment per showFragment.
                depth = savedInstanceState.getInt(STATE_DEPTH, getSupportFragmentManager().getBackStackEntryCount());
                restored = true;
            } else {
                restored = false;
            }
            titleBar.showLeftItem(0);
            titleBar.showRightItem(0);
        }
    }

    private final static String STATE_DEPTH = "STATE_DEPTH";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved depth is read back in onCreate, so the footer and title buttons match the restored
        // folder level.
        if (outState != null) {
            outState.putInt(STATE_DEPTH, depth);
        }
    }

    private List<CloudLineVo> getCurrentChildren() {
        return getChildren(currentLine);
    }

    /**
     * Never returns null: an absent entry is created and stored first, so rows added to the
     * returned list land in the map.
     */
    private List<CloudLineVo> getChildren(CloudLineVo parent) {
        List<CloudLineVo> children = childrenMap.get(parent);
        if (children == null) {
            children = new ArrayList<CloudLineVo>();
            childrenMap.put(parent, children);
        }
        return children;
    }

    @Override
    protected void showFragment(CloudLineVo item, boolean checked) {
        super.showFragment(item, checked);
        // Incremented for every fragment, root included, so the root sits at depth 1 and its first
        // subfolder at depth 2.
        depth++;
        Log.i("CloudCopyList", "当前层数" + depth);
    }

    public void openRoot() {
        // Entry point once permission is known; depth goes to 1 through showFragment.
        showFragment(CloudLineVo.CloudLineVoMapper.createRoot(), false);
    }

    /**
     * 11dp converted to pixels once in initData and set as each row icon's left margin.
     */
    private int iconIndent;// 图标缩进

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.info("CloudCopyList", "isLaunched:" + isLaunched);
        // When not launched, this class and the file path are stored in SessionState so the
        // post-login flow can reopen this screen. The path reaches it as "transfor_data", and this
        // instance finishes.
        if (!isLaunched) {
            // 记录这个类以及启动参数
            AppLogger.info("CloudCopyList", "[拷贝到]检测到没有登录,给MoaConfigure赋值.filePath:" + filePath);
            SessionState.ActivityRef ref = new SessionState.ActivityRef();
            ref.activityClass = CloudCopyListActivity.class;
            ref.title = filePath;// 取文件路径作为title
            SessionState.getInstance().activityRef = ref;
            // 先登录, 登录后的主界面带着 transfor_data 再打开这里
            new LoginFailHandler().gotoLoginPage();
            finish();
        } else {
            // Only in this branch do the open check, permission load and unlimited-status query
            // run.
            if (new LoginFailHandler().needRelogin()) {
                if (!loginChecked && !restored) {
                    loginChecked = true;
                    // The cloud-app check runs on the executor; its result comes back through
                    // runOnUiThread, and the dialog appears only if the activity is not finishing.
                    executor.execute(new Runnable() {

                        @Override
                        public void run() {
                            // 判断云盘是否开启
                            final boolean isOpen = AppCenterService.isCloudAppOpen();
                            AppLogger.info("CloudCopyList", "云盘是否开启:" + isOpen);
                            if (!isOpen) {
                                CloudCopyListActivity.this.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (!CloudCopyListActivity.this.isFinishing()) {
                                            DialogHelper.showAlert(CloudCopyListActivity.this, R.string.cloud_not_open_alert, R.string.ok,
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            // 返回首页
                                                            MainIntentManager manager = new MainIntentManager();
                                                            // Leaving through this dialog returns to the main
                                                            // screen and closes this one, as there is nowhere to
                                                            // copy to.
                                                            manager.startMainActivity(CloudCopyListActivity.this, 0, "from_im_activity");
                                                            CloudCopyListActivity.this.finish();
                                                        }
                                                    }, false);
                                        }
                                    }
                                });
                            }

                        }
                    });
                    // Runs alongside the executor check. The callback stores permissionType, which
                    // decides whether DOMAIN rows can be opened and show a permission label, then
                    // opens the root.
                    CloudCommonMethod.loadPermission(this, new ContactPermissionCallback() {

                        @Override
                        public void onPermissionResult(int type, Contact permissionRoot) {
                            try {
                                if (!CloudCopyListActivity.this.isFinishing()) {
                                    permissionType = type;
                                    openRoot();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                        }
                    });
                }
                // 判断是否无限制
                filterPresenter.queryUnlimitStatus();
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 停止刷新
        if (loadPresenter != null) {
            // Stops pending presenter loads so their callbacks do not reach a destroyed screen.
            loadPresenter.cancelTask();
        }
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    @Override
    public void initData() {
        // onResume, retry, canStartCopy and startCopy use the filter, presenters, executor and
        // list created here.
        filterConfigure = new FilterFileConfigure();
        filterPresenter = new FileFilterPresenter(filterConfigure, this);
        executor = Executors.newSingleThreadExecutor();
        // 初始化网络操作presenter
        loadPresenter = new CloudLinePresenter(this, this);
        AndroidUtils.applyEnterAnimation(this);
        checkedLines = new ArrayList<CloudLineVo>();

        iconIndent = DensityUtils.dpToPx(getResources(), 11);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void retry(CloudLineVo cloudVo) {
        // With no folder yet shown, the root is entered afresh. The line with id 1 is reloaded
        // with loadFolder plus the unlimited-status query, and any other folder is reloaded as a
        // page.
        if (currentLine == null) {
            enterDirectory(CloudLineVo.CloudLineVoMapper.createRoot());
        } else {
            if (cloudVo.id == 1l) {
                loadPresenter.loadFolder(false, 0l);
                // 请求文件无限制
                filterPresenter.queryUnlimitStatus();
            } else {
                loadPresenter.loadPageFor(cloudVo, backFromChild, Cloud.CloudType.ALL, 0l, false, 4097, false);
            }
        }
        setRetryVisible(false);
    }

    @Override
    public void finish() {
        super.finish();
        AndroidUtils.applyExitAnimation(this);
        // 销毁线程
        try {
            // shutdownNow drops jobs not yet started and interrupts a running one, so anything
            // queued when the screen closes does not run.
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
        // Items and their resources alternate: back image button, cancel text, a separator, then
        // finish text.
        return new Object[] { ImageButton.class, R.drawable.new_back_btn, TextView.class,
                R.string.cancel, TitleBar.separatorMarker, TextView.class, R.string.finish };
    }

    /**
     * 获取从外部传入的地址
     */
    public void readIntentPath() {
        Intent intent = getIntent();
        Uri shareUri = intent.getData();
        // A VIEW-style launch carries the Uri as data; a share carries it in EXTRA_STREAM.
        if (shareUri == null) {
            // 系统分享(ACTION_SEND)的文件在 EXTRA_STREAM 里
            shareUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        // A data Uri (or the shared stream) from the sharing app takes precedence. The
        // "transfor_data" extra is the path handed back after login.
        if (shareUri != null) {
            filePath = shareUri.getPath();
            AppLogger.info("CloudCopyList", "外部传入的uri:" + shareUri + " 获得path:" + filePath);
        } else {
            Bundle extra = intent.getExtras();
            if (extra.containsKey("transfor_data")) {
                Object data = extra.get("transfor_data");
                if (data instanceof String) {
                    filePath = data.toString();
                    AppLogger.info("CloudCopyList", "登录后传入path:" + filePath);
                }
            }
        }
        // A path that resolves into this app's own data directory is cleared, so onCreate sees an
        // empty path and closes with the invalid-parameter toast.
        if (!TextUtils.isEmpty(filePath) && isInsideAppData(filePath)) {
            AppLogger.info("CloudCopyList", "传入的path位于应用私有目录:" + filePath);
            filePath = null;
        }
    }

    /**
     * 判断路径是否位于本应用的私有数据目录内
     */
    private boolean isInsideAppData(String path) {
        try {
            // Canonical paths resolve ".." and symbolic links before comparing, so
            // "dataDir/../<dataDir's name>/x" still counts as inside. A path that cannot be
            // resolved is treated as inside and rejected.
            String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The separator suffix keeps a sibling such as "dataDir-other" from matching just
            // because it shares the prefix.
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    @Override
    protected void onBottomLayoutReady(FrameLayout bottomLayout) {
        // The whole bottom area, not only the inflated view, is the click target.
        footerLayout = bottomLayout;
        inflateFooter();
        footerLayout.setOnClickListener(copyClickListener);
    }

    /**
     * Missing or empty files return false. Otherwise applyFilter gets whether the network type
     * string equals the localized wifi label, and only FilterFileConfigure.OK allows the copy.
     * This activity was given to the presenter as its FileListener in initData.
     */
    public boolean canStartCopy() {
        File file = new File(filePath);
        if (filterPresenter.checkFileExists(file)) {
            if (!filterPresenter.isEmptyFile(file)) {
                // 先检查大文件
                String wifiState = AndroidUtils.getNetworkType(this);
                boolean isWifi = getString(R.string.wifi_net).equals(wifiState);
                int actionCode = filterPresenter.applyFilter(file, isWifi);
                // 0代表通过
                return actionCode == FilterFileConfigure.OK;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Rechecks existence because the file may vanish between filter and click. The work runs on
     * the executor: optional image compression, local record, upload start. Then, on the UI
     * thread, it shows a toast, replaces the cloud main list and closes.
     */
    public void startCopy() {
        try {
            // 检查文件
            final File file = new File(filePath);
            if (!file.exists()) {
                Toast.makeText(this, "文件不存在", Toast.LENGTH_SHORT).show();
                return;
            }
            ProgressUtils.showProgress(this, R.string.handling);
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    // 处理图片
                    FileIcons.ContentKind kind = FileIcons.getContentKind(filePath);
                    if (kind == FileIcons.ContentKind.IMG) {
                        List<String> list = new ArrayList<String>();
                        list.add(filePath);
                        // Results are looked up by the same path; a null entry is only logged and
                        // the copy goes on with the original file.
                        BitmapUtils.CompResult[] results = BitmapUtils.compressSeries(list, 1, false).get(filePath);
                        if (results == null) {
                            AppLogger.info("CloudCopyList", "图片处理失败.继续上传:" + filePath);
                        }
                    }
                    // 保存于数据库
                    final Cloud cloud = buildCloud(file);
                    if (cloud != null) {
                        uploadFile(cloud, file);
                        CloudCopyListActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                showToastRes(R.string.copy_to_success);
                                // 关闭两个activity
                                if (CloudMainListActivity.instance != null) {
                                    CloudMainListActivity.instance.finish();
                                }
                                // 弹出MainList
                                Intent intent = new Intent(CloudCopyListActivity.this, CloudMainListActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                startActivity(intent);
                                CloudCopyListActivity.this.finish();
                            }
                        });
                    } else {
                        CloudCopyListActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(CloudCopyListActivity.this, "数据库异常.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            AppLogger.info("CloudCopyList", "拷贝到" + getString(R.string.app_name) + "异常." + Log.getStackTraceString(e));
            Toast.makeText(this, "未知错误,请重新选择需要拷贝的文件。", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pairs one FileInfo, keyed by the record's hash, with one DefaultCallback. The LinkedHashMap
     * yields values and keys in the same order, so the two lists handed to uploadFiles line up
     * index by index. The upload goes into currentLine's id.
     */
    public void uploadFile(Cloud cloud, final File file) {
        // 开启后台任务
        // 准备上传
        Map<ResultCallback, FileInfo> map = new LinkedHashMap<ResultCallback, FileInfo>();
        Set<Integer> failIds = new HashSet<Integer>();
        FileInfo fileInfo = new FileInfo();
        fileInfo.fileKey = cloud.hashcode;
        fileInfo.filePath = filePath;
        fileInfo.fileType = 1;
        fileInfo.size = file.length();
        failIds.add(cloud.id);
        ResultCallback result = new DefaultCallback();
        CloudUploadFileService service = new CloudUploadFileService();
        map.put(result, fileInfo);
        service.uploadFiles(currentLine.id, new ArrayList<FileInfo>(map.values()), new ArrayList<ResultCallback>(map.keySet()));
    }

    /**
     * 创建云盘文件记录并保存到数据库 失败返回null
     */
    public Cloud buildCloud(final File file) {
        // The name is fixed, then cut to 200 characters, and hashed by the native getFileHash. The
        // hash is bound to the path, and the record is marked UPLOADING at server time. Attachment
        // metadata is added before the record is saved locally; it returns null on a save error,
        // otherwise the record with its new id.
        Cloud cloud = new Cloud();
        // 将父亲置为选中云盘
        cloud.parentId = currentLine.id;
        cloud.name = CloudService.fixFileName(file.getName());
        cloud.name = CloudService.truncateName(cloud.name, 200);
        FileIcons.ContentKind kind = FileIcons.getContentKind(file.getName());
        cloud.cloudType = Cloud.CloudType.FILE;
        // 计算哈希
        cloud.filePath = filePath;
        MOA_JNI moa = new MOA_JNI();
        cloud.hashcode = moa.getFileHash(filePath);
        // 添加文件关联
        FilePathResolver resolver = new FilePathResolver();
        resolver.bindAttachment(cloud.hashcode, filePath, RichAttachment.RichAttachmentType.FILE);
        AppLogger.info("CloudCopyList", "[拷贝到] 添加文件关联 hashcode:" + cloud.hashcode + " filePath:" + filePath);
        cloud.status = Cloud.CloudStatus.UPLOADING;
        cloud.createdTime = ServerClock.getServerTime();
        // 创建附件
        Attachment attachment = new Attachment();
        attachment.attachType = 10000;
        attachment.attachName = cloud.name;
        attachment.attachSize = file.length();
        ImJsonParser.ImPictureOrFile pictureInfo = new ImJsonParser.ImPictureOrFile();
        pictureInfo.setFileKey(cloud.hashcode);
        pictureInfo.setSize(file.length());
        BitmapFactory.Options img_options = new BitmapFactory.Options();
        // Only the bounds are decoded, no pixels, so this is cheap even for large files; width and
        // height are set only when positive, so files that do not decode leave them unset.
        img_options.inJustDecodeBounds = true;
        BitmapUtils.decodeFile(file.getAbsolutePath(), img_options);
        if (img_options.outWidth > 0) {
            pictureInfo.setWidth(img_options.outWidth);
        }
        if (img_options.outHeight > 0) {
            pictureInfo.setHeight(img_options.outHeight);
        }
        pictureInfo.flag = 1;
        // The same metadata string goes into the attachment bytes and the record's expand field.
        attachment.attachValue = pictureInfo.toString().getBytes();
        // Kind comes from the file name, so a picture is labelled "picture" and everything else
        // "file".
        if (kind == FileIcons.ContentKind.IMG) {
            attachment.attachInfo = "picture".getBytes();
        } else {
            attachment.attachInfo = "file".getBytes();
        }
        cloud.expand = pictureInfo.toString();
        cloud.attachment = attachment;
        ResultCallback.CallbackResult result = CloudService.createOrModifyCloudLocal(cloud);
        if (result.isError) {
            cloud = null;
        } else {
            // On success the result data is the id of the saved row, later added to the upload's
            // failIds set.
            cloud.id = (Integer) result.data;
        }
        return cloud;
    }

    /**
     * 初始化底部Footer
     */
    public void inflateFooter() {
        // Does nothing until onBottomLayoutReady has supplied the layout; sets the bar to 54dp
        // with the tip view centred on an orange background.
        if (footerLayout != null) {
            if (inflater == null) {
                inflater = LayoutInflater.from(this);
            }
            View v = inflater.inflate(R.layout.view_file_move, footerLayout, false);
            ImageView imgIcon = (ImageView) v.findViewById(R.id.img_icon);
            TextView txtName = (TextView) v.findViewById(R.id.txt_tips);
            txtName.setText(R.string.copy_to_curdir);

            // 设置底部栏高度
            int dpToPx = DensityUtils
                    .dpToPx(getResources(), 54);
            footerLayout.getLayoutParams().height = dpToPx;
            FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            fp.gravity = Gravity.CENTER;
            v.setLayoutParams(fp);
            footerLayout.addView(v);
            footerLayout.setBackgroundColor(Color.parseColor("#ff7f00"));
        }
    }

    @Override
    protected void onItemClicked(AdapterView<?> parent, int position, CloudLineVo parentItem) {
        // The index is checked against the loaded rows. Only DIR rows open, files are inert, and
        // with permissionType 0 DOMAIN rows cannot be entered.
        List<CloudLineVo> children = getChildren(parentItem);
        if (CollectionUtils.isValidIndex(children, position)) {
            CloudLineVo sub = children.get(position);
            if (permissionType == 0 && sub.lineType == Cloud.LineType.DOMAIN) {
                return;
            }
            if (sub.cloudType == Cloud.CloudType.DIR) {
                enterDirectory(sub);
            }
        }
    }

    /**
     * 进入文件夹，刷新文件夹、展示文件夹title(文件夹树最后一项名字)、controller显示
     */
    @Override
    protected void onFragmentStart(final CloudLineVo cont) {
        // 刷新数据
        if (cont != null) {
            setEmptyVisible(false);
            // Footer shows only past the root: at depth 1 it is hidden, after opening one folder
            // (depth 2) it appears, so the root itself is never a copy target.
            footerLayout.setVisibility(depth > 1 ? View.VISIBLE : View.GONE);
            // 进入域根目录重新加载数据
            if (cont.id == 1l) {
                loadPresenter.loadFolder(false, 0l);
            } else {
                // Folders other than id 1 load after a 200 ms delay on a Handler bound to the
                // calling thread's looper; the runnable reads backFromChild when it runs.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        loadPresenter.loadPageFor(cont, backFromChild, Cloud.CloudType.ALL, 0l, false, 4097, false);
                    }
                }, 200l);
            }
            // 刷新title,因为navi中文件名字没存
            currentLine = cont;
            // 是否是委派
            if (currentLine.id != 1l) {
                if (CloudService.isCompanyRoot(currentLine)) {
                    titleBar.setCenterTitle(getString(R.string.root_company_file_name, DomainService.getDomainType()));
                } else {
                    titleBar.setCenterTitle(currentLine.name);
                }
            } else {
                titleBar.setCenterTextResource(R.string.copy_to);
            }
            // At root level the first left item is shown and the second hidden; deeper levels swap
            // them.
            if (depth <= 1) {
                titleBar.showLeftItem(0);
                titleBar.hideLeftItem(1);
            } else {
                titleBar.showLeftItem(1);
                titleBar.hideLeftItem(0);
            }
            // 将此标识关闭
            backFromChild = false;
        }
    }

    @Override
    protected void onBackToItem(CloudLineVo cont) {
        // Depth falls by one to match the increment in showFragment. cont's cached rows are
        // dropped so the next load refills them, and backFromChild is set for retry and
        // onFragmentStart.
        super.onBackToItem(cont);
        depth--;
        setRetryVisible(false);
        childrenMap.remove(cont);
        notifyDataChanged();
        backFromChild = true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The second left title item means go up one folder, handled here before the base
            // class sees it.
            case R.id.view_title_left2:
                goBack();
                return;
            default:
                break;
        }
        super.onClick(v);
    }

    @Override
    protected int getItemCount(CloudLineVo parent) {
        return getChildren(parent).size();
    }

    @Override
    protected Object getItem(int position, CloudLineVo parent) {
        return getChildren(parent).get(position);
    }

    @Override
    protected long getItemId(int position, CloudLineVo parent) {
        return 0;
    }

    /**
     * Rows are reused through a view holder. Names, checkbox and permission label come from the
     * row. Images load as thumbnails via imageWorker, other files get an icon by kind, and
     * everything else gets a domain or folder icon. Files are dimmed to 0.6 alpha and grey text
     * since only folders can be targets.
     */
    @Override
    protected View getItemView(int position, View contentView, ViewGroup container, CloudLineVo parentItem) {
        CheckViewHolder holder;
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.item_cloud_list_check, container, false);
            holder = new CheckViewHolder();
            holder.checkBox = (CheckBox) contentView.findViewById(R.id.check_choose);
            holder.container = (FrameLayout) contentView.findViewById(R.id.check_container);
            holder.iconView = (ImageView) contentView.findViewById(R.id.img_file_type);
            holder.nameView = (TextView) contentView.findViewById(R.id.txt_file_name);
            holder.permitView = (TextView) contentView.findViewById(R.id.txt_permit);
            holder.arrowView = (ImageView) contentView.findViewById(R.id.img_arrow);
            holder.lineView = (ImageView) contentView.findViewById(R.id.img_line_not_margin);
            contentView.setTag(holder);
        } else {
            holder = (CheckViewHolder) contentView.getTag();
        }

        CloudLineVo cont = (CloudLineVo) getItem(position, parentItem);
        if (CloudService.isCompanyRoot(cont)) {
            holder.nameView.setText(getString(R.string.root_company_file_name, DomainService.getDomainType()));
        } else {
            holder.nameView.setText(cont.name);
        }
        // 非常重要 影响回显的打勾情况
        holder.checkBox.setChecked(this.checkedLines.contains(cont));
        holder.arrowView.setVisibility(View.GONE);
        // 委派标识 委派根只现实权限 其他不显示权限
        if (permissionType == 0 && cont.lineType == Cloud.LineType.DOMAIN) {
            holder.permitView.setVisibility(View.VISIBLE);
        } else {
            holder.permitView.setVisibility(View.GONE);
        }
        // 复用文件List的 不显示小条 [左右各11]
        holder.container.setVisibility(View.GONE);
        ViewGroup.LayoutParams imgParams = holder.iconView.getLayoutParams();
        if (imgParams instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) imgParams).leftMargin = iconIndent;
        }

        if (cont.attachment != null && cont.cloudType == Cloud.CloudType.FILE && cont.contentKind != null) {
            switch (cont.contentKind) {
                case IMG:
                    PictureInfo pi = PictureInfo.newImageSmall(cont.attachment.value, false);
                    imageWorker.loadImage(pi, holder.iconView);
                    break;
                default:
                    holder.iconView.setImageResource(FileIcons.getIconRes(cont.contentKind));
                    break;
            }
        } else {
            holder.iconView.setImageResource(isDomainLine(cont) ? R.drawable.company_file : R.drawable.icon_dir);
        }
        if (cont.cloudType == Cloud.CloudType.FILE) {
            // View.setAlpha needs API 12, so older devices only get the grey text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                holder.iconView.setAlpha(0.6f);
            }
            holder.nameView.setTextColor(Color.parseColor("#bbbbbb"));
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                holder.iconView.setAlpha(1.0f);
            }
            holder.nameView.setTextColor(Color.BLACK);
        }
        return contentView;
    }

    private class CheckViewHolder {
        CheckBox checkBox;
        FrameLayout container;
        ImageView iconView;
        TextView nameView;
        TextView permitView;
        ImageView arrowView;// 箭头
        ImageView lineView;// 下方line
    }

    // 对话框
    MoaAlertDialog alertDialog;
    // 找规律做的缓存
    private CloudLineVo cachedLine;

    /**
     * One-button dialog naming the size limit in MB from the presenter; the field is cleared on
     * dismiss.
     */
    @Override
    public void onActionResult(File file, int actionCode) {
        // 文件超出限制[仅能在后台-仅能在wifi 环境下拷贝]
        alertDialog = new MoaAlertDialog.Builder(this, MoaAlertDialog.ButtonMode.ONE)
                .setMessage(getString(R.string.file_size_out_of_limit_inwifi, filterPresenter.getLimitMb()))
                .setPositiveText(getString(R.string.sure)).setPositiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Choosing continue calls startCopy directly, so the filter in canStartCopy is not run again.
     */
    @Override
    public void onCountLimit(File file, int actionCode) {
        // 超出文件上传数量
        // 文件超出限制
        alertDialog = new MoaAlertDialog.Builder(this)
                .setPositiveText(getString(R.string.daialog_continue))
                .setNegativeText(getString(R.string.cancel))
                .setMessage(getString(R.string.file_size_out_of_limit_no_wifi, filterPresenter.getLimitCount()))
                .setNegativeListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                }).setPositiveListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        startCopy();
                    }
                }).create();
        alertDialog.show();
    }

    @Override
    public void onEmptyFile(File file) {
        // 文件为空的情况下.
        showWarning(R.string.file_size_zero_warnning);
    }

    @Override
    public void onFileMissing(File file) {
        // 文件不存在
        showWarning(R.string.path_unreachable);
    }

    @Override
    public String getLogTag() {
        return "CloudCopyListActivity";
    }

    @Override
    public void onItemsAdded(long parent, List<CloudLineVo> items) {
        // Rows for any other folder are ignored; rows already present, by equals, are skipped to
        // avoid duplicates.
        if (parent == currentLine.id) {
            // 1.获取目录数据
            List<CloudLineVo> children = getCurrentChildren();
            for (CloudLineVo item : items) {
                if (!children.contains(item)) {
                    children.add(item);
                }
            }
            notifyDataChanged();
        }
    }

    @Override
    public void onItemsReplaced(long parent, List<CloudLineVo> added, List<CloudLineVo> removed) {
        // Swaps the whole list for the added rows, shows the empty view when none remain and ends
        // both refresh indicators.
        if (parent == currentLine.id) {
            // 1.获取目录数据
            List<CloudLineVo> children = getCurrentChildren();
            children.clear();
            children.addAll(added);
            notifyDataChanged();
            setEmptyVisible(!CollectionUtils
                    .isNotEmpty(children));
            completeUpRefresh(currentLine);
            completeDownRefresh(currentLine);
        }
    }

    /**
     * Appends only for the current folder and only if the list is empty or its last row belongs to
     * this folder, which stops a late page from another folder being appended.
     */
    @Override
    public void onCloudListLoaded(long childId, long parentId, List<CloudLineVo> items, int count) {
        // 1.获取目录数据
        List<CloudLineVo> children = getCurrentChildren();
        // 从尾部添加
        if (childId == currentLine.id && (!CollectionUtils
                .isNotEmpty(children) || childId == children.get(children.size() - 1).parentId)) {
            children.addAll(items);
            completeUpRefresh(currentLine);
            // 如果是0的情况 禁止下拉刷新
            setScrollLoad(!CollectionUtils
                    .isNotEmpty(items) && count == 0, currentLine);
        }
    }

    @Override
    public List<CloudLineVo> getSelectedItems() {
        // Every row of the current folder is reported as selected; nothing is tracked per row.
        return getCurrentChildren();
    }

    @Override
    public void clearSelection() {
    }

    @Override
    public void onItemSelected(CloudLineVo id) {
        cachedLine = id;
    }

    @Override
    public void onCloudChanged(long childId, long parentId, int errorCode) {
        // For the current folder, a non-positive parentId shows retry only when no rows are
        // loaded. Any other parentId shows the error for errorCode, and the pull-down refresh ends
        // either way.
        if (childId == currentLine.id) {
            if (parentId <= 0l) {
                setRetryVisible(!CollectionUtils
                        .isNotEmpty(this.getCurrentChildren()));
            } else {
                ErrorHandler handler = new ErrorHandler();
                handler.showError(this, errorCode);
            }
            completeDownRefresh(currentLine);
        }
        // 错误的话隐藏进度条.成功的话ListAdapter会自动隐藏的
    }

    @Override
    protected void onPullUpRefresh(CloudLineVo parentItem) {
        // Paging needs at least one loaded row; with none, the pull-up indicator is simply closed.
        List<CloudLineVo> children = this.getChildren(parentItem);
        if (CollectionUtils
                .isNotEmpty(children)) {
            CloudLineVo child = children.get(children.size() - 1);
            AppLogger.info("CloudCopyList", "开始分页加载:" + parentItem);
            loadPresenter.loadPageFor(parentItem, false, Cloud.CloudType.ALL, 1l, false, 4097, false);
        } else {
            completeUpRefresh(parentItem);
        }
    }

    @Override
    protected boolean isSupportDir() {
        return false;
    }

    protected void refreshFolder(CloudLineVo folder) {
        // Scroll loading is turned off before the reload. The line with id 1 uses loadFolder;
        // other folders reload with the last loadPageFor flag true, unlike the other calls here.
        setScrollLoad(false, folder);
        AppLogger.info("CloudCopyList", "开始下拉刷新:" + folder);
        // 请求数据库
        if (folder.id == 1l) {
            // 最顶层不加载limit
            loadPresenter.loadFolder(false, 0l);
        } else {
            // 下拉刷新
            loadPresenter.loadPageFor(folder, false, Cloud.CloudType.ALL, 0l, false, 4097, true);
        }
    }
}
