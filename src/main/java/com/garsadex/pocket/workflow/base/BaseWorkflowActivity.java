/*
 * Shared base for workflow screens. It holds the title bar, a main-thread handler, Gson and
 * process-data fields for subclasses. It also follows the result of an apply request that
 * FileNetService runs in the background. listenForApplyResult registers a callback keyed by
 * WORKFLOW type and status; the callback moves to the UI thread, and onApplyResult either opens
 * the finish page or shows a toast. At most one registration is kept; it is removed on the next
 * listen and in onDestroy.
 */
package com.garsadex.pocket.workflow.base;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.callback.FileSendCallback;
import com.garsadex.pocket.utils.filenet.service.FileNetRequest;
import com.garsadex.pocket.utils.filenet.service.FileNetResult;
import com.garsadex.pocket.utils.filenet.service.FileNetService;
import com.garsadex.pocket.workflow.entity.response.StartProcessResp;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * 工作流界面的基类：标题栏、主线程Handler、Gson，以及申请界面共用的流程数据
 */
public class BaseWorkflowActivity extends BaseFragmentActivity {
    /** 标题栏，由子类创建 */
    protected TitleBar titleBar;
    /** 主线程Handler */
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected Gson gson = new Gson();
    /** 出错时显示的对话框，由子类创建 */
    protected Dialog errorDialog;
    /** loadProcessView 返回的流程数据 */
    protected JsonObject processInfo;
    /** 审批步骤一栏 */
    protected TextImageNormalForm approvalStepForm;

    /**
     * The same request and callback objects are kept so that removeCallback gets exactly the pair
     * that was registered.
     */
    private FileNetRequest applyRequest;
    private FileSendCallback applyCallback;

    /**
     * 表单项的 itemId，作为提交参数的键：字符串 itemId 不带引号，没有时为 ""
     */
    protected static String itemIdOf(JsonObject object) {
        JsonElement itemId = object.get("itemId");
        // Example: {"itemId":12} gives "12" and {"itemId":"a"} gives "a" with no quotes, because
        // getAsString is used rather than toString. A missing key or a JSON null gives "".
        return itemId == null || itemId.isJsonNull() ? "" : itemId.getAsString();
    }

    /**
     * 接收以 status 发起的流程（FileNetService 上传图片后 startProcess）的结果：本界面正在提交
     * （加载框显示）时，成功打开提交完成页并关闭本界面，失败时提示
     */
    protected void listenForApplyResult(int status) {
        // Drops any earlier registration, so a second call does not leave two callbacks that both
        // handle the result.
        stopListeningForApplyResult();
        applyRequest = new FileNetRequest();
        applyRequest.type = FileNetRequest.FileSendType.WORKFLOW;
        // The status passed to the apply is the id that matches this callback to its request.
        applyRequest.id = status;
        applyCallback = new FileSendCallback() {
            @Override
            public void onResult(final Object result) {
                // The service may call back on a worker thread, and onApplyResult touches views
                // and dialogs.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onApplyResult(result);
                    }
                });
            }
        };
        FileNetService.getInstance().registerCallback(applyRequest, applyCallback);
    }

    private void onApplyResult(Object result) {
        // A result is ignored if the screen is closing or no loading dialog is showing, that is,
        // when this screen is not waiting on a submit.
        if (isFinishing() || !isProgressShowing()) {
            return;
        }
        dismissLoadingDialog();
        StartProcessResp resp = null;
        // Only a FileNetResultItem whose data is a StartProcessResp counts. Anything else leaves
        // resp null and is handled as a failure.
        if (result instanceof FileNetResult.FileNetResultItem
                && ((FileNetResult.FileNetResultItem) result).data instanceof StartProcessResp) {
            resp = (StartProcessResp) ((FileNetResult.FileNetResultItem) result).data;
        }
        if (resp != null && resp.success && resp.data != null) {
            // Opens the finish page with the new task and process instance ids, then closes this
            // form.
            IntentLauncher.WorkflowNavigator.openApplyFinish(this, resp.data.taskInstID, resp.data.processInstID, "");
            finish();
        } else {
            // Uses the server's message when there is one; otherwise uses the generic failure
            // text.
            showToast(resp == null || resp.msg == null ? getString(R.string.action_fail) : resp.msg);
        }
    }

    private void stopListeningForApplyResult() {
        if (applyRequest != null) {
            FileNetService.getInstance().removeCallback(applyRequest, applyCallback);
            applyRequest = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before teardown so the service holds no callback into a destroyed activity.
        stopListeningForApplyResult();
        super.onDestroy();
    }
}
