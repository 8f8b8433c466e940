/*
 * Base for workflow application screens. onCreate reads the intent extras into the mode, the type,
 * process and task ids, and loadParams. Subclasses then call initLayout, which builds the title
 * bar, runs initViews, shows a loading dialog and starts loader 0; subclasses route that loader's
 * result into handleLoadResult. The title bar's right button either chooses an approver or
 * submits, depending on its tag. Validation, parameters, submit and detail are hooks that do
 * nothing here. The get*Value helpers read the loosely typed Map that Gson builds from server
 * data. collectImages turns an ImageGridView's images into upload tasks and picture entries that
 * share keys.
 */
package com.garsadex.pocket.workflow.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputFilter;
import android.text.Spanned;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.notepad.activity.TransTypeJsonParser;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.filenet.model.FileInfo;
import com.garsadex.pocket.workreport.wedgit.ImageGridView;
import com.google.gson.JsonArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 流程申请界面的基类：打开方式（新建/编辑）、流程与任务的id、加载流程视图（loader 0）、
 * 读取服务器返回的表单 Map，以及把证明图片整理成上传任务
 */
public abstract class BaseApplyActivity extends BaseWorkflowActivity implements
        LoaderManager.LoaderCallbacks<String> {

    /** 申请界面的打开方式，以 name() 放在 extra "extra_create_or_edit_mode" 里 */
    public enum ApplyMode {
        /**
         * The extra must hold exactly one of these names, because valueOf throws
         * IllegalArgumentException for any other non-empty string.
         */
        CREATE, EDIT
    }

    protected static final int LOADER_PROCESS_VIEW = 0;

    /** loadProcessView 的参数 */
    public static class ProcessViewParams {
        public long processDefineId;
        public long processId;
        public String taskId;
        /** 1：同时返回扩展信息（步骤、说明等） */
        public int needExtInfo;
    }

    /**
     * Stays CREATE when the mode extra is missing or empty.
     */
    protected ApplyMode applyMode = ApplyMode.CREATE;
    /** 服务器的 allowSkip：非0时可以跳过审批步骤 */
    protected int allowSkip;
    /** 流程类型（定义）id，extra "extra_workflow_type_id" */
    protected long workflowTypeId;
    /**
     * Always set to the same value as workflowTypeId in parseIntentExtras.
     */
    protected long processDefineId;
    /** 流程实例id，extra "extra_workflow_process_id"（编辑时） */
    protected long processId;
    /** 任务实例id，extra "extra_workflow_task_id"（编辑时） */
    protected String taskInstId;
    /** loadProcessView 返回的流程数据 */
    protected Map<String, Object> processData;
    /**
     * Filled from the extras in parseIntentExtras before any load starts.
     */
    protected ProcessViewParams loadParams = new ProcessViewParams();
    /** 已有流程的明细（showProcessDetail 收到的数组），有明细时界面是查看已有的申请 */
    protected JsonArray detailArray;
    /** 流程说明一栏（有说明时显示） */
    protected LinearLayout descLayout;
    /** 本类申请提交时的 status（子类在 onCreate 中登记，与提交参数的 status 相同） */
    protected int applyStatus;
    /** 内容只读：为true时不还原已填写的表单值 */
    protected boolean readOnly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are parsed right after super.onCreate, so a subclass's code that follows its own
        // super call can already use the ids.
        parseIntentExtras();
    }

    /** 读取打开界面时带来的参数 */
    protected void parseIntentExtras() {
        Intent intent = getIntent();
        // Without an intent, every field keeps its default: CREATE, zero ids and a null task id.
        if (intent == null) {
            return;
        }
        String mode = intent.getStringExtra("extra_create_or_edit_mode");
        if (!TextUtils.isEmpty(mode)) {
            applyMode = ApplyMode.valueOf(mode);
        }
        // Missing numeric extras read as 0.
        workflowTypeId = intent.getLongExtra("extra_workflow_type_id", 0L);
        processDefineId = workflowTypeId;
        processId = intent.getLongExtra("extra_workflow_process_id", 0L);
        taskInstId = intent.getStringExtra("extra_workflow_task_id");
        loadParams.processDefineId = processDefineId;
        loadParams.processId = processId;
        loadParams.taskId = taskInstId;
        // Extended information is always requested.
        loadParams.needExtInfo = 1;
    }

    /** 子类 setContentView 之后调用：标题栏、控件，然后加载流程视图 */
    /** 登记本类申请的 status，并接收以它发起的流程的结果 */
    protected void registerApplyStatus(int status) {
        // The status is stored before being handed to listenForApplyResult.
        applyStatus = status;
        listenForApplyResult(status);
    }

    protected void initLayout() {
        // The title bar and views are set up before loading starts, so the loader result has views
        // to fill.
        setupTitleBar();
        initViews();
        showLoading(R.string.loading);
        // initLoader reuses an existing loader 0 and its result. reload uses restartLoader
        // instead, which discards the old one and fetches again.
        getSupportLoaderManager().initLoader(LOADER_PROCESS_VIEW, null, this);
    }

    /** 标题栏：取消与完成，完成在流程视图加载成功后才显示 */
    protected void setupTitleBar() {
        titleBar = TitleBar.createTitleWithListener(this, R.string.apply_workflow, titleListener(),
                TextView.class, R.string.cancel, TitleBar.separatorMarker, TextView.class, R.string.finish);
        // The right (finish) item is hidden when the title bar is created.
        titleBar.hideRightItem(0);
    }

    /** 标题栏左键为 onClickTitleLeftTv，右键为 onClickTitleRightTv */
    protected View.OnClickListener titleListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Anything other than the right item, the left cancel included, is treated as a
                // left click.
                if (v.getId() == R.id.view_title_right) {
                    onClickTitleRightTv(v);
                } else {
                    onClickTitleLeftTv(v);
                }
            }
        };
    }

    protected void initViews() {
    }

    /** 重新加载流程视图 */
    protected void reload() {
        showLoading(R.string.loading);
        getSupportLoaderManager().restartLoader(LOADER_PROCESS_VIEW, null, this);
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
    }

    /** 流程视图加载的结果（子类的 onLoadFinished 转到这里） */
    public abstract void handleLoadResult(Loader<String> loader, String data);

    /** 已有流程的明细（data 为明细数组，name 为其名称） */
    protected void showProcessDetail(JsonArray data, String name) {
    }

    /** 校验输入，通过时为 true */
    protected boolean validateInput() {
        return true;
    }

    /** 填写提交参数 */
    protected void fillParams() {
    }

    /** 提交申请 */
    public void submit() {
    }

    /** 选择下一步审批人 */
    public void chooseApprover() {
    }

    public void onClickTitleLeftTv(View v) {
        onBackPressed();
    }

    /** 标题栏右键：tag 2222（下一步）选审批人，其他（1111 完成）提交 */
    public void onClickTitleRightTv(View v) {
        // A null view or a tag that is not the Integer 2222, such as 1111 or no tag at all, leads
        // to submit.
        Object tag = v == null ? null : v.getTag();
        if (tag instanceof Integer && ((Integer) tag).intValue() == 2222) {
            chooseApprover();
        } else {
            submit();
        }
    }

    protected void showErrorTip(int resId) {
        showToastRes(resId);
    }

    protected void showErrorTip(String message) {
        // An empty message falls back to the generic load_failed text.
        if (TextUtils.isEmpty(message)) {
            showToastRes(R.string.load_failed);
        } else {
            showToast(message);
        }
    }

    protected void hideKeyboard(IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when both the service and a window token are available.
        if (imm != null && windowToken != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    /** processData 的 actExts 里 taskID 等于 taskId 的步骤，没有时为 null */
    protected Map<String, Object> findStepByTaskId(String taskId) {
        // A null processData or a missing or non-list actExts gives null here, and so a null
        // result.
        ArrayList<Map<String, Object>> steps = getListValue(processData, "actExts");
        if (steps == null || taskId == null) {
            return null;
        }
        for (Map<String, Object> step : steps) {
            // The comparison goes through getStringValue, so a numeric taskID that Gson read as
            // 12.0 matches the string "12".
            if (taskId.equals(getStringValue(step, "taskID"))) {
                return step;
            }
        }
        return null;
    }

    /** 字符串值；没有时为 ""，整数值的数字不带小数（Gson 把数字读成 Double） */
    protected String getStringValue(Map<String, Object> map, String key) {
        if (map == null) {
            return "";
        }
        Object value = map.get(key);
        if (value == null) {
            return "";
        }
        // Whole doubles lose their fraction: 3.0 gives "3", while 3.5 stays "3.5". Infinity is
        // excluded explicitly, and NaN fails the rint comparison, so both keep String.valueOf's
        // form.
        if (value instanceof Double) {
            double d = (Double) value;
            if (d == Math.rint(d) && !Double.isInfinite(d)) {
                return String.valueOf((long) d);
            }
        }
        return String.valueOf(value);
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> getMapValue(Map<String, Object> map, String key) {
        if (map == null) {
            return null;
        }
        Object value = map.get(key);
        // Any value that is not a Map, including a missing key, gives null.
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    @SuppressWarnings("unchecked")
    protected <T> ArrayList<T> getListValue(Map<String, Object> map, String key) {
        if (map == null) {
            return null;
        }
        Object value = map.get(key);
        // An ArrayList is returned as the same instance, so changes to it also change the map. Any
        // other List is copied.
        if (value instanceof ArrayList) {
            return (ArrayList<T>) value;
        }
        if (value instanceof List) {
            return new ArrayList<T>((List<T>) value);
        }
        return null;
    }

    /** 字符串列表；单个值时为只含它的列表 */
    protected List<String> getStringListValue(Map<String, Object> map, String key) {
        // Never null: a null map or value gives a new empty list.
        if (map == null || map.get(key) == null) {
            return new ArrayList<String>();
        }
        Object value = map.get(key);
        List<String> result = new ArrayList<String>();
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item != null) {
                    // Nulls are skipped and other items are stringified as-is. Gson numbers stay
                    // in double form, so [1, "a"] becomes ["1.0", "a"].
                    result.add(String.valueOf(item));
                }
            }
        } else if (!TextUtils.isEmpty(String.valueOf(value))) {
            // A single non-list value becomes a one-element list, unless its text is empty.
            result.add(String.valueOf(value));
        }
        return result;
    }

    /** true、"true"、"1" 和非0数字为 true */
    protected boolean getBooleanValue(Map<String, Object> map, String key) {
        if (map == null) {
            return false;
        }
        Object value = map.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        // Strings match only "true" in any case, or exactly "1". "TRUE" is true, while "yes" and
        // "1.0" are false. For numbers, 0.0 is false and 2 is true.
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    /** 数值；没有或不是数字时为 null */
    protected Long getLongValue(Map<String, Object> map, String key) {
        if (map == null) {
            return null;
        }
        Object value = map.get(key);
        if (value instanceof Number) {
            // Numbers are truncated toward zero, so 12.9 gives 12.
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                // Strings are trimmed and parsed as double, then truncated: " 7 " gives 7, "12.9"
                // gives 12, and "abc" gives null.
                return (long) Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** 把上次提交的图片（文件 key）放回图片栏 */
    protected void showImages(List<String> images, ImageGridView grid) {
        // Nothing is restored for a null grid or an empty list of keys.
        if (grid == null || images == null || images.isEmpty()) {
            return;
        }
        grid.restoreSentKeys(images);
    }

    /**
     * 图片栏里的每张图片：一个上传任务（files）和一条随表单提交的图片信息（pictures），
     * 两者以文件哈希为 key，顺序与图片相同；已上传的图片只带其 key，不再上传
     */
    protected void collectImages(ImageGridView grid, Set<FileInfo> files,
                                 List<TransTypeJsonParser.TransTypePicture> pictures) {
        if (grid == null) {
            return;
        }
        List<String> paths = grid.getImageLabelList();
        // Labels and hash keys are parallel lists: the key at index i belongs to the path at index
        // i.
        List<String> keys = grid.getImageHashKeyList();
        for (int i = 0; i < paths.size(); i++) {
            String path = paths.get(i);
            // A non-null sentKey marks an already uploaded image. Such an image is neither decoded
            // nor added to files, but still gets a picture entry.
            boolean sent = ImageGridView.sentKey(path) != null;
            File file = new File(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds, decodeFile only fills outWidth and outHeight and allocates
            // no pixels. Sent images skip the decode and keep the Options defaults.
            options.inJustDecodeBounds = true;
            if (!sent) {
                BitmapFactory.decodeFile(path, options);
            }

            FileInfo info = new FileInfo();
            info.filePath = path;
            info.fileKey = keys.get(i);
            info.fileName = file.getName();
            // File.length gives 0 for a path that does not exist.
            info.size = file.length();
            info.width = options.outWidth;
            info.height = options.outHeight;
            // Only unsent images become upload tasks. Every image, sent or not, gets a picture
            // entry below, in grid order.
            if (files != null && !sent) {
                files.add(info);
            }

            TransTypeJsonParser.TransTypePicture picture = new TransTypeJsonParser.TransTypePicture();
            picture.fileKey = info.fileKey;
            picture.size = info.size;
            picture.width = info.width;
            picture.height = info.height;
            picture.flag = 0;
            if (pictures != null) {
                pictures.add(picture);
            }
        }
    }

    /** 金额、天数输入：只允许一个小数点，小数点后最多两位 */
    public static class DecimalInputFilter implements InputFilter {
        private static final int DECIMAL_DIGITS = 2;

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                int dstart, int dend) {
            // Builds the text as it would read after this edit: the part before the change, the
            // inserted text, then the rest.
            String result = dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length());
            int dot = result.indexOf('.');
            if (dot < 0) {
                return null;
            }
            // For example, with "12.3" in the field, typing 4 gives "12.34" and is kept. Typing 5
            // next gives "12.345", three decimals, so the empty return rejects it. A second dot is
            // rejected the same way.
            if (result.indexOf('.', dot + 1) >= 0 || result.length() - dot - 1 > DECIMAL_DIGITS) {
                return "";
            }
            // Returning null accepts the input unchanged; text without a dot is always accepted.
            return null;
        }
    }
}
