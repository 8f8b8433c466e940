package com.garsadex.pocket.workflow.activity.approval;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garsadex.moa.MOA_JNI;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.ChatLauncher;
import com.garsadex.pocket.IM.message.GroupChatMessageService;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.constants.StoragePaths;
import com.garsadex.pocket.expenses.activity.EditExpensesActivity;
import com.garsadex.pocket.expenses.activity.manager.WorkFlowEditExpensesAddStepActivity;
import com.garsadex.pocket.expenses.vo.ApprovalStepVo;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission;
import com.garsadex.pocket.loader.HttpAsyncThread;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.service.GroupService;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.utils.ToastUtils;
import com.garsadex.pocket.uin.common.BubbleTip;
import com.garsadex.pocket.uin.common.PullListView;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.BackgroundTask;
import com.garsadex.pocket.utils.BitmapUtils;
import com.garsadex.pocket.utils.filenet.model.FileInfo;
import com.garsadex.pocket.utils.prefs.SharePreferenceUtil;
import com.garsadex.pocket.workflow.activity.apply.EditApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.account.CreateAccountApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.ApplyBulkSmsActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.ApplyChangeBindPhoneActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.ApplyChangeNameActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.ApplyDeleteExpensesActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.ApplyDeleteWorkflowActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.ApplyModifyDepartPosActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.ApplyNotifyPrivilegeActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.ApplyStorePrivilegeActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.CreateOutattendResultApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.CreateWorkattendResultApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.NewNotifyPrivilegeActivity;
import com.garsadex.pocket.workflow.activity.apply.goout.CreateGoOutApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.leave.CreateLeaveApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.leave.CreateNewLeaveApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.office.CreateLeaveOfficeApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.office.CreateOfficeArticleApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.office.CreateRegularWorkApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.office.CreateUseCarApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.office.CreateUseSealApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.overtime.CreateNewOverTimeApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.overtime.CreateOverTimeApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.travel.CreateNewTravelApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.travel.CreateTravelApplyActivity;
import com.garsadex.pocket.workflow.adapter.ApprovalRecordAdapter;
import com.garsadex.pocket.workflow.base.BaseApplyActivity;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.custom.CustomWorkflowApplyActivity;
import com.garsadex.pocket.workflow.entity.ApplyMsgEntity;
import com.garsadex.pocket.workflow.entity.ApprovalRecordEntity;
import com.garsadex.pocket.workflow.entity.ProcessDetail;
import com.garsadex.pocket.workflow.entity.ProcessShortInfo;
import com.garsadex.pocket.workflow.entity.request.UploadSignImageReq;
import com.garsadex.pocket.workflow.event.ApprovalEvent;
import com.garsadex.pocket.workflow.parsejson.ContactParser;
import com.garsadex.pocket.workflow.pojo.WorkflowEntity;
import com.garsadex.pocket.expenses.service.ApprovalSubmitter;
import com.garsadex.pocket.workflow.widget.ApprovalFooterView;
import com.garsadex.pocket.workflow.widget.ApprovalHeaderView;
import com.garsadex.pocket.workflow.widget.SignaturePadView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 流程审批界面
 */
public class NewWorkFlowApprovalActivity extends BaseFragmentActivity implements View.OnClickListener {
    public static final String TAG = NewWorkFlowApprovalActivity.class.getSimpleName();
    protected TitleBar titleBar;
    /**
     * Shared with the adapter. It is changed in place and never reassigned.
     */
    protected LinkedList<ApprovalRecordEntity> approvalRecords = new LinkedList<ApprovalRecordEntity>();

    protected LinearLayout bottomLayout;
    protected LinearLayout modifyLayout;
    protected PullListView pullListView;
    protected ListView listView;
    protected ApprovalRecordAdapter adapter;
    protected ApprovalHeaderView headerView;
    protected ApprovalFooterView footerView;
    protected WorkflowEntity workflowEntity;
    protected String requestUrl;
    protected String taskInstId;
    protected String processInstId;
    protected String processTypeId;
    protected String taskOrigin;
    private BubbleTip discussBubble;
    protected ProcessDetail detailEntity;
    protected String owner;
    protected String subject;
    protected Handler handler = new Handler();
    private RelativeLayout maskLayout;
    protected boolean showDiscussIcon;
    private boolean fromDeleteFlag = false;
    private boolean fromDeleteList = false;
    private boolean shouldReload;
    private boolean created;

    // 电子签名控件与按钮
    private RelativeLayout signatureLayout;
    private SignaturePadView signaturePad;
    private ImageButton signatureLeftButton;
    private ImageButton signatureRightButton;
    private ImageButton signatureClearButton;

    /**
     * Reimbursement steps returned for request code 19. Once set, attachReimburseData adds them to
     * every later approval.
     */
    private ApprovalStepVo stepVo = null;
    /**
     * True only between onSigned and the next clear, start of signing, or submit. The confirm
     * button refuses to save until then.
     */
    private boolean signatureReady = false;

    /**
     * Signature upload request handed to the chooser or reject-list screen. While it is non-null,
     * upload events are ignored.
     */
    private UploadSignImageReq pendingSignature = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workflow_approval_layout);
        // Order matters. readExtras must run before initTitleBar and buildRequestUrl,
        // because refreshDiscussCount reads workflowEntity, taskOrigin and showDiscussIcon, and
        // the URL needs the ids and fromDeleteList.
        initViews();
        readExtras();
        initTitleBar();
        requestUrl = buildRequestUrl();
        EventBus.getDefault().register(this);
        AppLogger.log(TAG, "==========onCreate进入流程审批界面=========");
        showProgressDialog(null, "");
        loadApprovalData();
        showWorkflowBubble();
        // Set last so that the onStart call that follows creation sees created=true and skips the
        // discussion refresh.
        created = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The count is refreshed only when returning to the screen after openDiscussion set
        // shouldReload. Both flags are cleared on every start.
        if (!created && shouldReload) {
            refreshDiscussCount();
        }
        created = false;
        shouldReload = false;
    }

    /**
     * 显示工作流提示语bubble
     */
    private void showWorkflowBubble() {
        try {
            SharePreferenceUtil s = MoaApplication.getInstance().getPreferences();
            // The bubble is shown at most once per install, because the preference flag is saved
            // as soon as it is shown.
            if (!s.getBoolean("is_show_new_workflow_bubble")) {
                discussBubble = new BubbleTip(this);
                discussBubble.setTipText(getString(R.string.workflow_bubble_desc));
                discussBubble.show(false, 40, 8);
                s.saveBoolean("is_show_new_workflow_bubble", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch removes the bubble before the event is dispatched.
        dismissBubble();
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 去掉bubble
     */
    private void dismissBubble() {
        // The field is nulled after removal, so removeView runs only once.
        if (discussBubble != null) {
            getWindowManager().removeView(discussBubble.getView());
            discussBubble = null;
        }
    }

    private void initViews() {
        bottomLayout = (LinearLayout) findViewById(R.id.ll_approval_layout_bottom);
        modifyLayout = (LinearLayout) findViewById(R.id.ll_modify_layout);
        pullListView = (PullListView) findViewById(R.id.plv_steps_list);
        // Pull-to-refresh and load-more are off. Reloading happens only through reloadData or the
        // refresh button.
        pullListView.setPullRefreshEnabled(false);
        pullListView.setPullLoadEnabled(false);

        listView = pullListView.getRefreshableView();
        listView.setBackgroundColor(Color.parseColor("#f6f6f6"));
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // The adapter shares approvalRecords, so changing that list and calling
        // notifyDataSetChanged is what updates the rows.
        adapter = new ApprovalRecordAdapter(this, approvalRecords); // 步骤列表

        headerView = new ApprovalHeaderView(this); // 填报信息

        footerView = new ApprovalFooterView(this); // 删除按钮

        maskLayout = (RelativeLayout) findViewById(R.id.rl_mask_layout);
    }

    protected void readExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            workflowEntity = intent.getParcelableExtra("dataitem");
            taskInstId = intent.getStringExtra("EXTRA_TASKINSTID");
            processInstId = intent.getStringExtra("EXTRA_PROCESSINSTID");
            taskOrigin = intent.getStringExtra("EXTRA_TASKORIGIN");
            showDiscussIcon = intent.getBooleanExtra("extra_show_discuss_icon", false);
            fromDeleteFlag = intent.getBooleanExtra("extra_from_delete_flag", false);
            fromDeleteList = intent.getBooleanExtra("extra_from_delete_list", false);
            // Values from the parcelled entity override the three id extras. processTypeId is only
            // ever set from the entity and stays null otherwise.
            if (workflowEntity != null) {
                taskInstId = workflowEntity.taskInstanceId;
                processInstId = workflowEntity.processInstanceId;
                taskOrigin = workflowEntity.taskOrigin;
                processTypeId = workflowEntity.processTypeId;
            }
            // Only taskInstId is normalised to "". processInstId and taskOrigin may stay null and
            // are later concatenated into URLs as they are.
            if (TextUtils.isEmpty(taskInstId)) {
                taskInstId = "";
            }

        }

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @SuppressWarnings("unchecked")
    private void initTitleBar() {
        titleBar = TitleBar.createTitleWithListener(this, R.string.workflow_approval_title, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.view_title_left) {
                    onClickLeftTitleBtn();

                } else if (v.getId() == R.id.view_title_right) {
                    openDiscussion();
                }

            }
        }, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker, RelativeLayout.class,
                new TitleBar.TitleItemInitializer() {

                    @Override
                    public void onApply(View item) {
                        RelativeLayout rl = (RelativeLayout) item;
                        rl.setGravity(Gravity.CENTER);
                        TextView textView = new TextView(NewWorkFlowApprovalActivity.this);
                        textView.setGravity(Gravity.CENTER);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                        textView.setTextColor(0xff676c70);
                        int px = getResources().getDimensionPixelSize(R.dimen.discuss_top_right_padding_left_right);
                        textView.setPadding(px, 0, px, 0);
                        textView.setBackgroundResource(R.drawable.public__discuss_bubble);
                        textView.setText(R.string.work_discuss);
                        // refreshDiscussCount looks the label up with findViewWithTag(parent), so
                        // the tag must stay the parent view.
                        textView.setTag(rl);
                        rl.addView(textView);

                        rl.setPadding(rl.getPaddingLeft(), rl.getPaddingTop(), getResources().getDimensionPixelOffset(
                                R.dimen.discuss_top_right_margin_right), rl.getPaddingBottom());
                    }
                });
        refreshDiscussCount();
    }

    private void refreshDiscussCount() {
        // The discussion item is hidden for "garsadex" origin. The entity's origin is checked
        // first, then the intent's.
        if (workflowEntity != null && "garsadex".equals(workflowEntity.taskOrigin)) {
            titleBar.hideRightItem(0);
        } else if ("garsadex".equals(taskOrigin)) {
            titleBar.hideRightItem(0);
        }

        // A true showDiscussIcon hides the right item and skips the count fetch entirely.
        if (showDiscussIcon) {
            titleBar.hideRightItem(0);
        } else {
            if (workflowEntity != null && workflowEntity.jobRelatedId != null) {
                // A jobRelatedId that is not a decimal long skips the count fetch.
                long groupId;
                try {
                    groupId = Long.parseLong(workflowEntity.jobRelatedId);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                    return;
                }
                new GroupChatMessageService().fetchLatestMsgId(groupId, new ResultCallback() {
                    @Override
                    public <T> void onResult(ResultCallback.CallbackResult<T> resultCallback) {
                        // The callback may run off the UI thread. A finished activity is skipped,
                        // and view changes are posted with runOnUiThread.
                        if (!isFinishing() && !isActivityDestroyed()) {
                            if (!resultCallback.isError) {
                                final Long count = (Long) resultCallback.data;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        View v = titleBar.getRightItem(0);
                                        // Finds the label by the tag set in initTitleBar, where
                                        // the TextView's tag is its parent RelativeLayout, which
                                        // is the same object as v.
                                        TextView textView = (TextView) v.findViewWithTag(v);
                                        // Example: a count of 3 shows the label followed by " 3".
                                        // A null or non-positive count resets it to the bare
                                        // label.
                                        if (count != null && count > 0) {
                                            if (textView != null) {
                                                textView.setText(getString(R.string.work_discuss) + " "
                                                        + String.valueOf(count));
                                            }
                                        } else {
                                            if (textView != null) {
                                                textView.setText(getString(R.string.work_discuss));
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
    }

    public void loadApprovalData() {
        HttpAsyncThread.Builder builder = new HttpAsyncThread.Builder();
        builder.setUrl(requestUrl);
        builder.setMethod(HttpAsyncThread.RequestMethod.GET);
        builder.setCallback(new HttpAsyncThread.Callback() {

            @Override
            public void onResult(final String result) {
                AppLogger.log(TAG, "data=" + result);
                if (isFinishing() || isActivityDestroyed()) {
                    return;
                }
                // Parsing and bindContacts run on the callback thread. Only the binding is moved
                // to the UI thread. A null d, for example from a failed parse, is handled by
                // bindApprovalData.
                final ProcessDetail d = ContactParser.parse(NewWorkFlowApprovalActivity.this, result);
                if (d != null) {
                    d.bindContacts();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bindApprovalData(d);
                    }
                });

            }

            @Override
            public void onStart() {
            }
        });
        builder.execute();
    }

    protected void onClickLeftTitleBtn() {
        finish();
    }

    /**
     * 打开互动
     */
    public void openDiscussion() {
        // Makes the next onStart refresh the discussion count when the user returns from the chat.
        shouldReload = true;
        String discussName = null;
        // The discussion gets a name only when both owner and subject are non-empty; otherwise
        // null is passed.
        if (!TextUtils.isEmpty(owner) && !TextUtils.isEmpty(subject)) {
            String nameTemplate = getString(R.string.de);
            discussName = owner + nameTemplate + subject;
        }
        // Without an entity, the chat is keyed by the intent's process instance id. With a numeric
        // jobRelatedId and a locally known group, the group chat is opened. Every other case is
        // keyed by the entity's processInstanceId.
        if (workflowEntity == null) {
            new ChatLauncher().startGroupChatWithOptions(this, null, processInstId, false, true,
                    ChatLauncher.DiscussType.WORKFLOW, discussName);
            return;
        }

        if (!TextUtils.isEmpty(workflowEntity.jobRelatedId)) {
            try {
                long id = Long.parseLong(workflowEntity.jobRelatedId);
                Group group = new GroupService().getGroup(id);
                if (group != null) {
                    new ChatLauncher().startGroupChatWithOptions(this, group, null, false, true,
                            ChatLauncher.DiscussType.WORKFLOW, discussName);
                } else {
                    new ChatLauncher().startGroupChatWithOptions(this, null, workflowEntity.processInstanceId, false,
                            true, ChatLauncher.DiscussType.WORKFLOW, discussName);
                }

            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
                // A non-numeric jobRelatedId falls back to opening the discussion by process
                // instance id.
                new ChatLauncher().startGroupChatWithOptions(this, null, workflowEntity.processInstanceId, false, true,
                        ChatLauncher.DiscussType.WORKFLOW, discussName);
            }
        } else {
            new ChatLauncher().startGroupChatWithOptions(this, null, workflowEntity.processInstanceId, false, true,
                    ChatLauncher.DiscussType.WORKFLOW, discussName);
        }
    }

    /** 构建详情url */
    private String buildDetailUrl() {
        String path = "";
        if (workflowEntity != null) {
            // For "garsadex" origin, typeId "101" selects the overtime URL, any other all-digit
            // typeId selects the leave URL, and a non-digit typeId selects the generic instance
            // URL.
            if ("garsadex".equals(workflowEntity.taskOrigin)) {
                if (workflowEntity.typeId != null && TextUtils.isDigitsOnly(workflowEntity.typeId)
                        && "101".equals(workflowEntity.typeId)) {
                    path = WorkflowUrls.getOvertimeApproveUrl(workflowEntity.taskInstanceId,
                            workflowEntity.processInstanceId, workflowEntity.taskOrigin);
                } else if (workflowEntity.typeId != null && TextUtils.isDigitsOnly(workflowEntity.typeId)) {
                    path = WorkflowUrls.getLeaveApproveUrl(workflowEntity.taskInstanceId,
                            workflowEntity.processInstanceId, workflowEntity.taskOrigin);
                } else {
                    path = WorkflowUrls.getInstanceUrl(workflowEntity.taskInstanceId, workflowEntity.processInstanceId,
                            workflowEntity.taskOrigin);
                }

            } else {
                path = WorkflowUrls.getComFlowApproveUrl(workflowEntity.taskInstanceId, workflowEntity.processInstanceId,
                        workflowEntity.taskOrigin);
            }

        } else {
            path = WorkflowUrls.getComFlowApproveUrl(taskInstId, processInstId, taskOrigin);
        }
        if (!TextUtils.isEmpty(path)) {
            String source = "file:///android_asset/comflow/approve.html?";
            path = path.replace(source, "");
            String reqId = System.currentTimeMillis() + "";
            String remoteUrl = "srv.action?reqId=" + reqId + "&" + path + "&isNeedExtInfo=1";
            return remoteUrl;
        } else {
            // An empty path is returned unchanged, so callers end up with a URL that starts with
            // "&method=".
            return path;
        }
    }

    /** 构建详情url */
    private String buildApprovalUrl(String taskInstId, String procInstId, String taskOrigin) {
        String path = "";
        path = WorkflowUrls.getComFlowApproveUrl(taskInstId, procInstId, taskOrigin);
        if (!TextUtils.isEmpty(path)) {
            String source = "file:///android_asset/comflow/approve.html?";
            path = path.replace(source, "");
            String reqId = System.currentTimeMillis() + "";
            String remoteUrl = "srv.action?reqId=" + reqId + "&" + path + "&isNeedExtInfo=1";
            return remoteUrl;
        } else {
            return path;
        }
    }

    protected String buildRequestUrl() {
        if (fromDeleteList) {
            // Applications opened from the deleted list are fetched with type=del.
            return buildDetailUrl() + "&method=getApplyMsg&type=del";
        } else {
            return buildDetailUrl() + "&method=getApplyMsg";
        }
    }

    /**
     * Always rebuilds requestUrl from the current taskInstId, processInstId and taskOrigin,
     * replacing whatever was stored. After the first load every request uses the comflow approve
     * URL, whatever the origin or typeId.
     */
    private void reloadData() {
        if (fromDeleteList) {
            requestUrl = buildApprovalUrl(taskInstId, processInstId, taskOrigin) + "&method=getApplyMsg&type=del";
        } else {
            requestUrl = buildApprovalUrl(taskInstId, processInstId, taskOrigin) + "&method=getApplyMsg";
        }
        AppLogger.log(TAG, "mUrlPath=" + requestUrl);
        showProgressDialog(null, "");
        loadApprovalData();

    }

    private void bindApprovalData(final ProcessDetail d) {
        // 数据获取完成，移除进度条。。
        AppLogger.log(TAG, "==========onLoadFinished请求任务王成=========");
        dismissProgressDialog();
        // 显示刷新按钮
        if (!NetChangeReciver.isNetworkAvailable()) {
            showRefreshButton();
        } else {
            hideRefreshButton();
            detailEntity = d;
            if (d != null) {
                // 工作讨论以"申请人的流程名"命名
                owner = d.applicant == null ? null : d.applicant.name;
                subject = d.processName;
            }
            // Only a pending detail is bound to the screen. Otherwise a toast shows the server
            // note if there is one, or else the generic failure text.
            if (detailEntity != null && detailEntity.pending) {
                // Contacts may finish loading after binding. This callback then redraws the list,
                // but only once an adapter is attached.
                detailEntity.callback = new ProcessDetail.ContactLoadListener() {

                    @Override
                    public void onLoaded() {
                        // 联系人在后台线程取到，列表回到界面线程刷新
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listView != null && listView.getAdapter() != null) {
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        });
                    }
                };

                // 设置电子签名标识
                adapter.setSignatureValid(detailEntity.signatureValid);
                // ApprovalHeaderView监听点击
                headerView.setOnApprovalSubmitListener(new ApprovalHeaderView.ApprovalSubmitListener() {

                    @Override
                    public void submit(EditText etReason, int itemId, String submitType) {
                        if ("agree".equals(submitType)) { // 同意
                            String reason = etReason.getText().toString();
                            // An empty approval reason is allowed and sent as "". A refusal reason
                            // is required and must be non-blank after trimming.
                            if (TextUtils.isEmpty(reason == null ? null : reason.trim())) {
                                reason = "";
                            }
                            reason = reason == null ? "" : reason.trim();
                            if (detailEntity != null) {
                                // When signatureValid is set, a decision is never sent directly.
                                // It goes through the signature pad, then uploadSignatureImage.
                                if (!detailEntity.signatureValid) {
                                    submitApproval(detailEntity, taskInstId, reason, "");
                                } else {
                                    showSignaturePad(reason, "agree");
                                }
                            }

                        } else if ("refuse".equals(submitType)) { // 拒绝
                            String reason = etReason.getText().toString();
                            if (TextUtils.isEmpty(reason == null ? null : reason.trim())) {
                                // 显示拒绝理由为必填项
                                showCenterToastRes(R.string.workflow_refuse_reason);
                            } else {
                                reason = reason == null ? "" : reason.trim();
                                if (detailEntity != null) {
                                    if (!detailEntity.signatureValid) {
                                        submitRefusal(detailEntity, taskInstId, reason, "");
                                    } else {
                                        showSignaturePad(reason, "refuse");
                                    }
                                }
                            }

                        } else if ("modify".equals(submitType)) { // 修改
                            try {
                                // processInstId must parse as a long. If it does not, the
                                // exception is swallowed and no edit page opens. The type comes
                                // from detailEntity, not from the activity field.
                                long pIId = Long.parseLong(processInstId);
                                openEditPage(pIId, taskInstId, detailEntity.processTypeId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                // 设置监听
                footerView.setDeleteOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDelete();
                    }
                });

                headerView.setTaskInstId(taskInstId);
                headerView.setProcessInstanceId(processInstId);
                headerView.bindData(detailEntity, bottomLayout, modifyLayout);
                // Header, footer and adapter are detached before being added again, so repeated
                // reloads do not stack duplicate header or footer views.
                if (listView.getHeaderViewsCount() > 0) {
                    listView.removeHeaderView(headerView);
                }
                if (listView.getFooterViewsCount() > 0) {
                    listView.removeFooterView(footerView);
                }
                if (listView.getAdapter() != null) {
                    listView.setAdapter(null);
                }
                // On older platforms a header must be added before setAdapter, which is why it is
                // added here and the adapter is set below.
                listView.addHeaderView(headerView);
                String myid = MoaApplication.getInstance().getCurrentUserId() + "";

                // With state other than 2, delete shows only when the current user is
                // detailEntity.uid, there is exactly one record, and either applyRecord is null or
                // its uid differs from detailEntity.uid. With state 2, delete always shows.
                if (detailEntity.state != 2
                        && (!myid.equals(detailEntity.uid) || detailEntity.records == null || detailEntity.records
                                .size() != 1)) {
                    footerView.setDeleteVisibility(View.GONE);
                } else if (detailEntity.state != 2 && (detailEntity.applyRecord != null)
                        && (detailEntity.uid != null && detailEntity.uid.equals(detailEntity.applyRecord.uid))) {
                    footerView.setDeleteVisibility(View.GONE);
                } else {
                    footerView.setDeleteVisibility(View.VISIBLE);
                }
                // The use-help entry needs state 3, the current user as uid, not innerProcess, and
                // not opened with the delete flag.
                if (detailEntity.state == 3 && myid.equals(detailEntity.uid)
                        && !detailEntity.innerProcess && !fromDeleteFlag) {
                    footerView.setUseHelpVisibility(View.VISIBLE, new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            ProcessShortInfo p = new ProcessShortInfo();
                            // A missing id, or the literal string "null", is replaced with the
                            // activity's processInstId before it is copied into ProcessShortInfo.
                            if ("null".equals(detailEntity.processInstId) || TextUtils.isEmpty(detailEntity.processInstId)) {
                                detailEntity.processInstId = processInstId;
                            }
                            p.fillFromDetail(detailEntity);
                            Intent intent = new Intent(NewWorkFlowApprovalActivity.this, WorkflowUseHelpActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("EXTRA_PROCESSINSTID", processInstId);
                            intent.putExtra("extra_process_short_info", p);
                            NewWorkFlowApprovalActivity.this.startActivity(intent);
                        }
                    });
                } else {
                    footerView.setUseHelpVisibility(View.GONE, null);
                }

                adapter.setState(detailEntity.state);
                listView.setAdapter(adapter);
                listView.addFooterView(footerView);
                // The apply record goes first in the list. When records is null the previous rows
                // stay, because the list is not cleared.
                if (d.records != null) {
                    approvalRecords.clear();
                    approvalRecords.addAll(d.records);
                    if (d.applyRecord != null) {
                        approvalRecords.addFirst(d.applyRecord);
                    }
                    adapter.notifyDataSetChanged();
                }
            } else {
                if (detailEntity == null) { // 请求失败
                    showCenterToastRes(R.string.workflow_failed_msg);
                } else if (!detailEntity.pending) {
                    if (!TextUtils.isEmpty(detailEntity.note)) {
                        showCenterToast(detailEntity.note);
                    } else {
                        showCenterToastRes(R.string.workflow_failed_msg);
                    }
                } else {
                    showCenterToastRes(R.string.workflow_failed_msg);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_null_refresh:
                // The null-state refresh rebuilds the URL from the current ids through reloadData.
                hideRefreshButton();
                reloadData();
                break;
            default:
                break;
        }
    }

    private void openEditPage(Long processInstId, String taskInstId, String processTypeId) {
        // Maps processTypeId to the screen that edits that application type. An unknown type is
        // only logged, and any exception while starting is logged rather than thrown.
        try {
            // 如果是0的话，并且需要跳转到自定义流程的话，应该走自定义流程的url
            if ("0".equals(processTypeId) && "1".equals(detailEntity.useCustom)) {
                // 代表自定义流程
                Intent intent = new Intent(NewWorkFlowApprovalActivity.this, CustomWorkflowApplyActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                intent.putExtra("extra_create_or_edit_mode",
                        BaseApplyActivity.ApplyMode.EDIT.name());
                NewWorkFlowApprovalActivity.this.startActivity(intent);
            } else if ("0".equals(processTypeId)) {
                Intent intent = new Intent(NewWorkFlowApprovalActivity.this, EditApplyActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                NewWorkFlowApprovalActivity.this.startActivity(intent);
            } else if ("2".equals(processTypeId)) {
                Intent intent = new Intent(NewWorkFlowApprovalActivity.this, ApplyNotifyPrivilegeActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                NewWorkFlowApprovalActivity.this.startActivity(intent);
            } else if ("1".equals(processTypeId)) {
                // 修改部门岗位
                Intent intent = new Intent(NewWorkFlowApprovalActivity.this, ApplyModifyDepartPosActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                NewWorkFlowApprovalActivity.this.startActivity(intent);
            } else if ("13".equals(processTypeId)) {
                // 修改姓名
                Intent intent = new Intent(NewWorkFlowApprovalActivity.this, ApplyChangeNameActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                NewWorkFlowApprovalActivity.this.startActivity(intent);
            } else if ("14".equals(processTypeId)) {
                Intent intent = new Intent(NewWorkFlowApprovalActivity.this, CreateNewLeaveApplyActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                intent.putExtra("extra_create_or_edit_mode",
                        BaseApplyActivity.ApplyMode.EDIT.name());
                NewWorkFlowApprovalActivity.this.startActivity(intent);
            } else if ("3".equals(processTypeId)) {
                // 人事休假申请
                Intent intent = new Intent(NewWorkFlowApprovalActivity.this, CreateLeaveApplyActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                intent.putExtra("extra_create_or_edit_mode",
                        BaseApplyActivity.ApplyMode.EDIT.name());
                NewWorkFlowApprovalActivity.this.startActivity(intent);
            } else if ("4".equals(processTypeId)) {
                // 加班申请
                Intent intent = new Intent(NewWorkFlowApprovalActivity.this, CreateOverTimeApplyActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                intent.putExtra("extra_create_or_edit_mode",
                        BaseApplyActivity.ApplyMode.EDIT.name());
                NewWorkFlowApprovalActivity.this.startActivity(intent);
            } else if ("5".equals(processTypeId)) {
                Intent intent = new Intent(NewWorkFlowApprovalActivity.this, CreateAccountApplyActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                intent.putExtra("extra_create_or_edit_mode",
                        BaseApplyActivity.ApplyMode.EDIT.name());
                NewWorkFlowApprovalActivity.this.startActivity(intent);
            } else if ("6".equals(processTypeId)) {
                // 出差申请
                Intent intent = new Intent(NewWorkFlowApprovalActivity.this, CreateTravelApplyActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                intent.putExtra("extra_create_or_edit_mode",
                        BaseApplyActivity.ApplyMode.EDIT.name());
                NewWorkFlowApprovalActivity.this.startActivity(intent);
            } else if ("7".equals(processTypeId)) {
                // 补签到申请
                Intent intent = new Intent(NewWorkFlowApprovalActivity.this, CreateWorkattendResultApplyActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                intent.putExtra("extra_create_or_edit_mode",
                        BaseApplyActivity.ApplyMode.EDIT.name());
                NewWorkFlowApprovalActivity.this.startActivity(intent);
            } else if ("8".equals(processTypeId) || "-24".equals(processTypeId) || "-25".equals(processTypeId)
                    || "-26".equals(processTypeId)) {
                LegWorkPermission.PermissionType permissionType = null;
                if ("-24".equals(processTypeId)) {
                    permissionType = LegWorkPermission.PermissionType.PERMISSION_CUSTOMER;
                } else if ("-25".equals(processTypeId)) {
                    permissionType = LegWorkPermission.PermissionType.PERMISSION_SALES_CHANGE;
                } else if ("-26".equals(processTypeId)) {
                    permissionType = LegWorkPermission.PermissionType.PERMISSION_LEG_WRK;
                } else {
                    permissionType = LegWorkPermission.PermissionType.PERMISSION_CUSTOMER;
                }
                Intent intent = new Intent(this, CreateOutattendResultApplyActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                intent.putExtra("extra_create_or_edit_mode",
                        BaseApplyActivity.ApplyMode.EDIT.name());
                intent.putExtra("data", permissionType);
                startActivity(intent);

            } else if ("-23".equals(processTypeId)) {
                Intent intent = new Intent(this, CreateOutattendResultApplyActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                intent.putExtra("extra_create_or_edit_mode",
                        BaseApplyActivity.ApplyMode.EDIT.name());
                intent.putExtra("data", LegWorkPermission.PermissionType.PERMISSION_WRK_REPORT);
                startActivity(intent);
            } else if ("9".equals(processTypeId)) {
                Intent intent = new Intent(NewWorkFlowApprovalActivity.this, CreateNewOverTimeApplyActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                intent.putExtra("extra_create_or_edit_mode",
                        BaseApplyActivity.ApplyMode.EDIT.name());
                NewWorkFlowApprovalActivity.this.startActivity(intent);
            } else if ("10".equals(processTypeId)) {
                Intent intent = new Intent(NewWorkFlowApprovalActivity.this, CreateNewTravelApplyActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                intent.putExtra("extra_create_or_edit_mode",
                        BaseApplyActivity.ApplyMode.EDIT.name());
                NewWorkFlowApprovalActivity.this.startActivity(intent);
            } else if ("22".equals(processTypeId)) {
                Intent intent = new Intent(this, NewNotifyPrivilegeActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                intent.putExtra("data", LegWorkPermission.PermissionType.PERMISSION_NOTIFY);
                startActivity(intent);

            } else if ("11".equals(processTypeId)) {
                // 报销单：流程即报销单本身（流程id即报销单id），改的是报销单本身（标题、消费记录、补助、备注），
                // 编辑界面自己载入它；提交后重新走它的审批步骤
                Intent intent = new Intent(this, EditExpensesActivity.class);
                intent.putExtra("extra_expense_serverid", String.valueOf(processInstId));
                startActivity(intent);
            } else if ("-27".equals(processTypeId)) {
                // 申请网盘
                Intent intent = new Intent(this, NewNotifyPrivilegeActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                intent.putExtra("data", LegWorkPermission.PermissionType.PERMISSION_CLOUD_DISK);
                startActivity(intent);

            } else if ("12".equals(processTypeId)) {
                // 外出
                Intent intent = new Intent(NewWorkFlowApprovalActivity.this, CreateGoOutApplyActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                intent.putExtra("extra_create_or_edit_mode",
                        BaseApplyActivity.ApplyMode.EDIT.name());
                NewWorkFlowApprovalActivity.this.startActivity(intent);
            } else if ("15".equals(processTypeId)) {
                // 办公用品领用
                Intent intent = new Intent(NewWorkFlowApprovalActivity.this, CreateOfficeArticleApplyActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                intent.putExtra("extra_create_or_edit_mode",
                        BaseApplyActivity.ApplyMode.EDIT.name());
                NewWorkFlowApprovalActivity.this.startActivity(intent);
            } else if ("16".equals(processTypeId)) {
                // 印章使用
                Intent intent = new Intent(NewWorkFlowApprovalActivity.this, CreateUseSealApplyActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                intent.putExtra("extra_create_or_edit_mode",
                        BaseApplyActivity.ApplyMode.EDIT.name());
                NewWorkFlowApprovalActivity.this.startActivity(intent);
            } else if ("17".equals(processTypeId)) {
                // 车辆使用
                Intent intent = new Intent(NewWorkFlowApprovalActivity.this, CreateUseCarApplyActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                intent.putExtra("extra_create_or_edit_mode",
                        BaseApplyActivity.ApplyMode.EDIT.name());
                NewWorkFlowApprovalActivity.this.startActivity(intent);
            } else if ("18".equals(processTypeId)) {
                Intent intent = new Intent(NewWorkFlowApprovalActivity.this, CreateRegularWorkApplyActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                intent.putExtra("extra_create_or_edit_mode",
                        BaseApplyActivity.ApplyMode.EDIT.name());
                NewWorkFlowApprovalActivity.this.startActivity(intent);
            } else if ("19".equals(processTypeId)) {
                Intent intent = new Intent(NewWorkFlowApprovalActivity.this, CreateLeaveOfficeApplyActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                intent.putExtra("extra_create_or_edit_mode",
                        BaseApplyActivity.ApplyMode.EDIT.name());
                NewWorkFlowApprovalActivity.this.startActivity(intent);
            } else if ("99".equals(processTypeId)) {
                // 自定义表单
                Intent intent = new Intent(NewWorkFlowApprovalActivity.this, CustomWorkflowApplyActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                intent.putExtra("extra_create_or_edit_mode",
                        BaseApplyActivity.ApplyMode.EDIT.name());
                NewWorkFlowApprovalActivity.this.startActivity(intent);

            } else if ("-28".equals(processTypeId)) {
                // 群发短信
                Intent intent = new Intent(NewWorkFlowApprovalActivity.this, ApplyBulkSmsActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                NewWorkFlowApprovalActivity.this.startActivity(intent);
            } else if ("20".equals(processTypeId)) {
                Intent intent = new Intent(NewWorkFlowApprovalActivity.this, WorkFlowEditExpensesAddStepActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                // 设置步骤传递的信息
                if (detailEntity.applyMsgs != null) {
                    for (int i = 0; i < detailEntity.applyMsgs.size(); i++) {
                        ApplyMsgEntity applyMsgEntity = detailEntity.applyMsgs.get(i);
                        if ("reimburse".equals(applyMsgEntity.id)) {

                            ApprovalStepVo applyVo = new ApprovalStepVo();
                            applyVo.approvers = applyMsgEntity.approvalPersons;
                            applyVo.cashier = applyMsgEntity.cashier;
                            applyVo.member = applyMsgEntity.reimPerson;
                            // 设置签名标志
                            intent.putExtra("data_sign_flag", detailEntity.signatureValid);
                            intent.putExtra("data", applyVo);
                            // 传递原始步骤信息
                            intent.putExtra("old_data", applyVo);
                            break;
                        }
                    }

                }
                NewWorkFlowApprovalActivity.this.startActivity(intent);
            } else if ("21".equals(processTypeId)) {
                // 删除工作流
                Intent intent = new Intent(NewWorkFlowApprovalActivity.this, ApplyDeleteWorkflowActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                startActivity(intent);
            } else if ("23".equals(processTypeId)) {
                // 删除报销
                Intent intent = new Intent(NewWorkFlowApprovalActivity.this, ApplyDeleteExpensesActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                startActivity(intent);
            } else if ("24".equals(processTypeId)) {
                // 申请变更绑定手机
                Intent intent = new Intent(NewWorkFlowApprovalActivity.this, ApplyChangeBindPhoneActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                startActivity(intent);
            } else if ("-29".equals(processTypeId)) {
                // 申请门店权限
                Intent intent = new Intent(NewWorkFlowApprovalActivity.this, ApplyStorePrivilegeActivity.class);
                intent.putExtra("extra_workflow_task_id", taskInstId);
                intent.putExtra("extra_workflow_process_id", processInstId);
                startActivity(intent);
            } else {
                AppLogger.log(TAG, "toModify--->undefined processTypeId");
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.log(TAG, "toModify--->" + e.toString());
        }
    }

    /**
     * 同意
     */
    private void submitApproval(final ProcessDetail wfae, final String taskInstId, String reason, String signature) {
        // Always sends without the notifyReimburse URL flag. Reimburse data, if any, goes in the
        // body through attachReimburseData.
        submitApprovalRequest(wfae, taskInstId, reason, signature, false);
    }

    /**
     * 是否要转交
     */
    private boolean needsAssignNext(final ProcessDetail wfae) {
        // Null-safe: a missing detail or next task means no executor has to be chosen.
        if (wfae != null && wfae.nextTask != null && wfae.nextTask.needAssign) {
            return true;
        }
        return false;
    }

    /**
     * 同意，需要指定下一步执行人时先去选择
     */
    private void submitApprovalRequest(final ProcessDetail wfae, final String taskInstId, String reason, String signature,
            boolean notifyReimburse) {
        // wfae is dereferenced here and below, so callers must pass a non-null detail.
        AppLogger.log(TAG, "wfae.needAssignNext=" + wfae.nextTask + ", start=" + System.currentTimeMillis());
        if (!NetChangeReciver.isNetworkAvailable()) {
            showCenterToastRes(R.string.workflow_network_failed_msg);
        } else {

            String uri = null;
            if (notifyReimburse) {
                uri = buildApprovalUrl(taskInstId, processInstId, taskOrigin)
                        + "&method=submitOpinion&notifyReimburse="
                        + String.valueOf(true);
            } else {
                uri = buildApprovalUrl(taskInstId, processInstId, taskOrigin) + "&method=submitOpinion";
            }
            try {
                // Approval that needs a next executor is not posted here. The full request,
                // including the signature and reimburse data, is handed to
                // ApprovalChooseApprovalerActivity, and its result comes back as code 7.
                if (wfae.nextTask != null && wfae.nextTask.needAssign) {
                    // 下一步执行人为空
                    JsonObject requestBody = new JsonObject();
                    requestBody.addProperty("action", "locationNextExecutor");
                    requestBody.addProperty("url", uri);

                    JsonObject pageCfg = new JsonObject();
                    pageCfg.addProperty("value", "");
                    pageCfg.addProperty("tip", wfae.nextTask.tip);
                    pageCfg.addProperty("title", getString(R.string.select_approval_person));
                    requestBody.add("pageCfg", pageCfg);

                    JsonObject jsonData = new JsonObject();
                    jsonData.addProperty("nextTaskID", wfae.nextTask.nextTaskId);
                    jsonData.addProperty("opinion", "pass");
                    jsonData.addProperty("tid", taskInstId);
                    jsonData.addProperty("cid", "pre");
                    jsonData.addProperty("reason", reason);
                    jsonData.addProperty("signature", signature);
                    attachReimburseData(jsonData);
                    requestBody.add("jsonData", jsonData);

                    Intent intent = new Intent(this, ApprovalChooseApprovalerActivity.class);
                    intent.putExtra("extra_param", requestBody.toString());
                    if (pendingSignature != null) {
                        intent.putExtra("extra_signature_param", pendingSignature);
                    }
                    startActivityForResult(intent, 7);
                    AppLogger.log(TAG, "end=" + System.currentTimeMillis());
                } else {
                    showProgressDialogRes(null, R.string.workflow_submiting_msg);
                    JsonObject object = new JsonObject();
                    object.addProperty("cid", "pre");
                    object.addProperty("reason", reason);
                    object.addProperty("opinion", "pass");
                    object.addProperty("tid", taskInstId);
                    object.addProperty("signature", signature);
                    attachReimburseData(object);
                    HttpAsyncThread.Builder builder = new HttpAsyncThread.Builder();
                    builder.setUrl(uri);
                    builder.setBody(object.toString());

                    builder.setMethod(HttpAsyncThread.RequestMethod.JSON);
                    builder.setCallback(new HttpAsyncThread.Callback() {

                        @Override
                        public void onResult(String resultValue) {
                            if (isFinishing() || isActivityDestroyed()) {
                                return;
                            }
                            dismissProgressDialog();
                            if (!TextUtils.isEmpty(resultValue)) {
                                try {
                                    JsonParser jp = new JsonParser();
                                    JsonObject result = jp.parse(resultValue).getAsJsonObject();

                                    // A reply without "success", "data" or "msg" throws, and lands
                                    // in the catch as action_fail.
                                    if (result.get("success").getAsBoolean()) {
                                        JsonObject jData = result.get("data").getAsJsonObject();
                                        String processInstId = null;
                                        if (jData.has("processInstID")) {
                                            processInstId = jData.get("processInstID").getAsString();
                                        }

                                        // Later reloads and submits use the task id returned by
                                        // the server when there is one.
                                        if (jData.has("taskInstID")) {
                                            String curTaskInstId = jData.get("taskInstID").getAsString();
                                            NewWorkFlowApprovalActivity.this.taskInstId = curTaskInstId;
                                        }
                                        // The handled todo of this process is marked read in
                                        // the local list.
                                        WorkflowRejectToListActivity.markTodoRead(processInstId);
                                        // taskInstId was just updated from the response, so the
                                        // reload shows the task that follows this one.
                                        reloadData();

                                    } else {
                                        showCenterToast(result.get("msg").getAsString());
                                    }
                                } catch (Exception e) {
                                    showCenterToastRes(R.string.action_fail);
                                    AppLogger.log(TAG, Log.getStackTraceString(e));

                                }
                            } else {
                                showCenterToastRes(R.string.action_fail);
                            }
                        }

                        @Override
                        public void onStart() {

                        }
                    });
                    builder.execute();
                }

            } catch (Exception e) {
                e.printStackTrace();
                showCenterToastRes(R.string.action_fail);
                AppLogger.log(TAG, "end=" + e.toString());
            }

        }

    }

    /**
     * 拒绝
     */
    private void submitRefusal(final ProcessDetail wfae, final String taskInstId, final String reason, String signature) {

        if (!NetChangeReciver.isNetworkAvailable()) {
            showCenterToastRes(R.string.workflow_network_failed_msg);
        } else {
            submitRejection(wfae, taskInstId, reason, signature);
        }
    }

    /**
     * 是否可以去列表
     */
    private boolean canRejectToList(final ProcessDetail wfae) {
        if (wfae == null || wfae.records == null) {
            return false;
        }
        int seqnoOfCur = -1;
        try {
            seqnoOfCur = wfae.applyRecord == null ? -1 : Integer.parseInt(wfae.applyRecord.seqNo);
        } catch (NumberFormatException nfe) {
            // ignore
        }
        LinkedList<ApprovalRecordEntity> rejectTos = new LinkedList<ApprovalRecordEntity>();
        for (int i = 0; i < wfae.records.size(); i++) {
            ApprovalRecordEntity e = wfae.records.get(i);
            int seqNo = -1;
            try {
                seqNo = Integer.parseInt(e.seqNo);
            } catch (Exception exc) {
                exc.printStackTrace();
            }

            if (!"reject".equals(e.opinion) && !"jump".equals(e.opt) && !rejectTos.contains(e)) {
                if (seqNo != -1 && seqnoOfCur != -1) {
                    if (seqNo < seqnoOfCur) {
                        rejectTos.addLast(e);
                    }
                }

            }
            // 发起
            if ("1".equals(e.seqNo)) {
                break;
            }
        }
        // Worked example: current seqNo 4 and records with seqNo 3, 2, 1, none of them rejected or
        // jumped, gives [3, 2, 1], so this returns true. Records 2, 1 with current 3 also give
        // true. Records 1 alone, or a first entry of "1", give false.
        return rejectTos.size() > 1 && !"1".equals(rejectTos.get(0).seqNo);
    }

    /**
     * 拒绝
     */
    private void submitRejection(final ProcessDetail wfae, final String taskInstId, String reason, String signature) {
        if (!NetChangeReciver.isNetworkAvailable()) {
            showCenterToastRes(R.string.workflow_network_failed_msg);
        } else {

            final String uri = buildApprovalUrl(taskInstId, processInstId, taskOrigin) + "&method=submitOpinion";
            // Refusal body: the default cid "pre" may be replaced below with the chosen target's
            // cid.
            JsonObject jsonData = new JsonObject();
            jsonData.addProperty("tid", taskInstId);
            jsonData.addProperty("opinion", "reject");
            jsonData.addProperty("reason", reason);
            // Default target. It is replaced below only when there is exactly one reject
            // destination.
            jsonData.addProperty("cid", "pre");
            jsonData.addProperty("signature", signature);

            if (wfae != null && wfae.records != null) {

                int seqnoOfCur = -1;
                try {
                    seqnoOfCur = wfae.applyRecord == null ? -1 : Integer.parseInt(wfae.applyRecord.seqNo);
                } catch (NumberFormatException nfe) {
                }

                LinkedList<ApprovalRecordEntity> rejectTos = new LinkedList<ApprovalRecordEntity>();
                for (int i = 0; i < wfae.records.size(); i++) {
                    ApprovalRecordEntity e = wfae.records.get(i);
                    int seqNo = -1;
                    try {
                        seqNo = Integer.parseInt(e.seqNo);
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                    // Duplicates are judged by ApprovalRecordEntity.equals. Rejected or jumped
                    // steps can never be reject targets.
                    if (!"reject".equals(e.opinion) && !"jump".equals(e.opt) && !rejectTos.contains(e)) {
                        if (seqNo != -1 && seqnoOfCur != -1) {
                            if (seqNo < seqnoOfCur) {
                                rejectTos.addLast(e);
                            }
                        }

                    }
                    // 发起
                    if ("1".equals(e.seqNo)) {
                        break;
                    }
                }
                // Two or more candidates whose first entry is not seqNo "1" go to the list screen.
                // There the user picks the target, and the serialised candidates and this jsonData
                // go along in extra_param.
                if (rejectTos.size() > 1 && !"1".equals(rejectTos.get(0).seqNo)) {
                    // 拒绝到列表
                    JsonObject requestBody = new JsonObject();
                    requestBody.addProperty("action", "locationRejectList");
                    JsonObject pageCfg = new JsonObject();
                    pageCfg.add("list", new Gson().toJsonTree(rejectTos));
                    pageCfg.addProperty("title", getString(R.string.workflow_refuse_to_title));
                    requestBody.add("pageCfg", pageCfg);
                    requestBody.addProperty("url", uri);
                    requestBody.add("jsonData", jsonData);

                    Intent intent = new Intent(this, WorkflowRejectToListActivity.class);
                    intent.putExtra("extra_param", requestBody.toString());
                    if (pendingSignature != null) {
                        intent.putExtra("extra_signature_param", pendingSignature);
                    }
                    // The list screen's result comes back with the same code 7 as the approver
                    // chooser, and is handled by the same reload.
                    startActivityForResult(intent, 7);
                    return;
                } else if (!rejectTos.isEmpty()
                        && (rejectTos.size() == 1 || "1".equals(rejectTos.get(0).seqNo))) {
                    jsonData.addProperty("cid", rejectTos.get(0).cid);
                }
            }

            // Posted directly when there is no reject list, or when a single reject target was
            // resolved above.
            showProgressDialogRes(null, R.string.workflow_submiting_msg);
            HttpAsyncThread.Builder builder = new HttpAsyncThread.Builder();
            builder.setUrl(uri);
            builder.setBody(jsonData.toString());
            builder.setMethod(HttpAsyncThread.RequestMethod.JSON);
            builder.setCallback(new HttpAsyncThread.Callback() {

                @Override
                public void onResult(String result) {
                    if (isFinishing() || isActivityDestroyed()) {
                        return;
                    }
                    dismissProgressDialog();
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JsonParser jp = new JsonParser();
                            JsonObject json = jp.parse(result).getAsJsonObject();

                            if (json.get("success").getAsBoolean()) {
                                JsonObject jData = json.get("data").getAsJsonObject();

                                String processInstId = null;
                                if (jData.has("processInstID")) {
                                    processInstId = jData.get("processInstID").getAsString();
                                }

                                if (jData.has("taskInstID")) {
                                    String taskInstId = jData.get("taskInstID").getAsString();
                                    NewWorkFlowApprovalActivity.this.taskInstId = taskInstId;
                                }
                                // Same as after approval: the handled todo is marked read.
                                WorkflowRejectToListActivity.markTodoRead(processInstId);
                                reloadData();
                            } else {
                                showCenterToast(json.get("msg").getAsString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showCenterToastRes(R.string.action_fail);
                        }
                    } else {
                        showCenterToastRes(R.string.action_fail);
                    }
                }

                @Override
                public void onStart() {

                }
            });
            builder.execute();
        }

    }

    /**
     * 二次确认删除申请
     */
    private void confirmDelete() {
        final MoaAlertDialog.Builder dialog = new MoaAlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.workflow_delete_apply_title));
        dialog.setPositiveText(getString(R.string.yes));
        dialog.setNegativeText(getString(R.string.no));
        dialog.setPositiveListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // The network is checked when the user confirms, not when the dialog opens.
                if (!NetChangeReciver.isNetworkAvailable()) {
                    showCenterToastRes(R.string.workflow_network_failed_msg);
                } else {
                    deleteProcess();
                }
            }
        });
        dialog.setNegativeListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.create();
        dialog.show();
    }

    /**
     * 删除流程请求网络
     */
    private void deleteProcess() {
        showProgressDialogRes(null, R.string.workflow_deleting_msg);
        String url = buildApprovalUrl(taskInstId, processInstId, taskOrigin) + "&method=deleteProcessInstanceById";
        HttpAsyncThread.Builder builder = new HttpAsyncThread.Builder();
        builder.setUrl(url);
        builder.setMethod(HttpAsyncThread.RequestMethod.GET);
        builder.setCallback(new HttpAsyncThread.Callback() {

            @Override
            public void onResult(final String result) {
                if (isFinishing() || isActivityDestroyed()) {
                    return;
                }
                // Moved to the UI thread through the activity's handler, which was created while
                // the activity was being constructed.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // 数据获取完成，移除进度条。。
                        dismissProgressDialog();
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JsonParser jp = new JsonParser();
                                JsonObject json = jp.parse(result).getAsJsonObject();

                                if (json.get("success").getAsBoolean()) {
                                    // A successful delete closes the screen instead of reloading
                                    // it.
                                    finish();
                                } else {
                                    showCenterToast(json.get("msg").getAsString());
                                }
                            } catch (Exception e) {
                                showCenterToastRes(R.string.action_fail);
                                AppLogger.log(TAG, Log.getStackTraceString(e));
                            }
                        } else {
                            showCenterToastRes(R.string.action_fail);
                        }
                    }
                });
            }

            @Override
            public void onStart() {
            }
        });
        builder.execute();
    }

    public void showRefreshButton() {
        final View v = findViewById(R.id.tv_null_refresh);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    v.setVisibility(View.GONE);
                    NewWorkFlowApprovalActivity.this.showProgressDialog(null, "");
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            loadApprovalData();
                        }
                    }, 500);
                }
            });
        }
    }

    public void hideRefreshButton() {
        View v = findViewById(R.id.tv_null_refresh);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the chooser and reject-list screens, both started with code 7. The screen
        // always reloads, even when data is null, for example after a cancel.
        if (requestCode == 7) {
            // For "all"-origin entries the new task id is paired with the entity's process id.
            // Other cases need all three current ids to be non-empty before the task id is
            // replaced.
            if (workflowEntity != null && "all".equals(workflowEntity.taskOrigin)
                    && data != null) {
                String newTaskInstId = data.getStringExtra("extra_workflow_task_id");
                String requestUrl = WorkflowUrls.getComFlowApproveUrl(newTaskInstId, workflowEntity.processInstanceId,
                        workflowEntity.taskOrigin);
                this.taskInstId = newTaskInstId;
                this.requestUrl = requestUrl;
                System.out.println("111:" + this.requestUrl);
            } else {
                if (!TextUtils.isEmpty(taskInstId) && !TextUtils.isEmpty(processInstId)
                        && !TextUtils.isEmpty(taskOrigin) && data != null) {
                    String newTaskInstId = data.getStringExtra("extra_workflow_task_id");
                    String requestUrl = WorkflowUrls.getComFlowApproveUrl(newTaskInstId, processInstId, taskOrigin);
                    this.taskInstId = newTaskInstId;
                    this.requestUrl = requestUrl;
                    System.out.println("222:" + this.requestUrl);
                }
            }
            reloadData();
        } else if (requestCode == 19) {

            if (data != null) {
                stepVo = data.getParcelableExtra("data");
                String reason = data.getStringExtra("data_content");

                if (stepVo != null && detailEntity != null) {
                    // 设置签名信息
                    if (detailEntity.signatureValid) {
                        String fileName = data.getStringExtra(SignaturePadActivity.EXTRA_FILE_NAME);
                        String signInfo = data.getStringExtra(SignaturePadActivity.EXTRA_SIGN_INFO);
                        FileInfo fileInfo = (FileInfo) data.getSerializableExtra(SignaturePadActivity.EXTRA_FILE_INFO);
                        UploadSignImageReq req = new UploadSignImageReq();
                        req.reason = reason;
                        req.taskInstId = taskInstId;
                        req.decision = "agree";
                        req.fileInfo = fileInfo;
                        req.signature = signInfo;
                        req.notifyReimburse = false;
                        showProgressDialogRes(null, R.string.workflow_submiting_msg);
                        new ApprovalSubmitter().submit(req);

                    } else {
                        submitApprovalRequest(detailEntity, taskInstId, reason == null ? "" : reason, "", false);

                    }

                }
            }
        } else if (requestCode == 257) {
            if (data != null) {
                String fileName = data.getStringExtra(SignaturePadActivity.EXTRA_FILE_NAME);
                String signInfo = data.getStringExtra(SignaturePadActivity.EXTRA_SIGN_INFO);
                FileInfo fileInfo = (FileInfo) data.getSerializableExtra(SignaturePadActivity.EXTRA_FILE_INFO);
                String reason = data.getStringExtra(SignaturePadActivity.EXTRA_REASON);
                String taskInstId = data.getStringExtra(SignaturePadActivity.EXTRA_TASK_INST_ID);
                String decision = data.getStringExtra(SignaturePadActivity.EXTRA_DECISION);
                UploadSignImageReq req = new UploadSignImageReq();
                req.reason = reason;
                req.taskInstId = taskInstId;
                req.decision = decision;
                req.fileInfo = fileInfo;
                req.signature = signInfo;
            }

        }

    }

    private void showSignaturePad(String reason, String decision) {
        // The listener captures the reason, task id and decision at the moment the pad opens.
        MyOnClickListener onClickListener = new MyOnClickListener(reason, this.taskInstId, decision);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.animation_signature);

        signaturePad = (SignaturePadView) findViewById(R.id.signature_pad_view);

        signatureLayout = (RelativeLayout) findViewById(R.id.signature_pad_layout);
        signatureLeftButton = (ImageButton) findViewById(R.id.ibtn_left);
        signatureRightButton = (ImageButton) findViewById(R.id.ibtn_right);
        signatureClearButton = (ImageButton) findViewById(R.id.ibtn_clear);
        // Clears any earlier request, so a stale upload cannot be handed to the next screen.
        pendingSignature = null;
        signatureLayout.setVisibility(View.VISIBLE);

        signaturePad.setOnSignedListener(new SignaturePadView.SignaturePadListener() {

            @Override
            public void onStartSigning() {
                signatureReady = false;
            }

            @Override
            public void onSigned() {
                signatureRightButton.setEnabled(true);
                signatureClearButton.setEnabled(true);
                signatureReady = true;
            }

            @Override
            public void onClear() {
                signatureClearButton.setEnabled(false);
                signatureReady = false;
            }
        });

        signatureLayout.startAnimation(animation);

        // The overlay takes clicks itself, so taps on it fall to the default case and never reach
        // the views underneath.
        signatureLayout.setOnClickListener(onClickListener);
        signatureLeftButton.setOnClickListener(onClickListener);
        signatureRightButton.setOnClickListener(onClickListener);
        signatureClearButton.setOnClickListener(onClickListener);
    }

    private class MyOnClickListener implements View.OnClickListener {
        private String reason;
        private String taskInstId;
        private String decision;

        public MyOnClickListener(String reason, String taskInstId, String decision) {
            this.reason = reason;
            this.taskInstId = taskInstId;
            this.decision = decision;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            // Cancel: clears the strokes and hides the pad without submitting.
            case R.id.ibtn_left: {
                signaturePad.clear();
                if (signatureLayout != null) {
                    signatureLayout.setVisibility(View.GONE);
                }
                break;
            }
            case R.id.ibtn_right: {
                if (!signatureReady) {
                    ToastUtils.showToast(NewWorkFlowApprovalActivity.this, R.string.workflow_not_sign_hint);
                } else {
                    new BackgroundTask<Void, Void, File>() {
                        @Override
                        protected void onPreExecute() {
                            showProgressDialog(null, "");
                        }

                        @Override
                        protected File doInBackground(Void... params) {
                            File file = null;
                            try {
                                Bitmap bitmap = signaturePad.getSignatureBitmap();
                                // A fixed temp path, overwritten on each signature. A directory
                                // with that name is removed first; File.delete only succeeds on an
                                // empty one.
                                String path = StoragePaths.PICTURE_DIR + File.separator + "temp_sign_img.jpg";
                                file = new File(path);
                                // 如果有同名文件夹，则删除
                                if (file.exists() && file.isDirectory()) {
                                    file.delete();
                                    file = new File(path);
                                }
                                // 文件不存在，则新建
                                if (!file.exists()) {
                                    file.getParentFile().mkdirs();
                                    file.createNewFile();
                                }
                                SignaturePadActivity.saveBitmap(bitmap, file);
                            } catch (Exception e) {
                                e.printStackTrace();
                                file = null;
                            }
                            return file;

                        }

                        @Override
                        protected void onPostExecute(File result) {
                            if (isFinishing() || isActivityDestroyed()) {
                                return;
                            }
                            dismissProgressDialog();
                            if (result != null) {
                                uploadSignatureImage(result, reason, taskInstId, decision);
                            } else {
                                // 文件为空
                                showToastRes(R.string.create_sign_image_fail);
                            }

                            // The pad is reset and hidden whether or not saving succeeded.
                            if (signatureLayout != null) {
                                signaturePad.clear();
                                signatureReady = false;
                                signatureLayout.setVisibility(View.GONE);
                            }

                        }
                    }.start();
                }
                break;
            }
            case R.id.ibtn_clear: {
                signaturePad.clear();
                signatureReady = false;
                break;
            }
            default:
                break;
            }
        }

    }

    private void uploadSignatureImage(final File file, final String reason, final String taskInstId, final String decision) {
        MOA_JNI mjni = new MOA_JNI();
        String fileHash = mjni.getFileHash(file.getAbsolutePath());
        BitmapFactory.Options option = new BitmapFactory.Options();
        // 不生成缩略图，直接获取原始尺寸
        option.inJustDecodeBounds = true;
        BitmapUtils.decodeFile(file.getAbsolutePath(), option);
        final FileInfo fileInfo = new FileInfo();
        fileInfo.fileKey = fileHash;
        fileInfo.filePath = file.getAbsolutePath();
        fileInfo.width = option.outWidth;
        fileInfo.height = option.outHeight;
        fileInfo.size = file.length();
        fileInfo.fileType = 1;
        // The signature sent with the opinion looks like
        // {"fileKey":"<hash>","size":2048,"width":600,"height":300,"flag":1}.
        JsonObject json = new JsonObject();
        json.addProperty("fileKey", "" + fileInfo.fileKey);
        json.addProperty("size", fileInfo.size);
        json.addProperty("width", fileInfo.width);
        json.addProperty("height", fileInfo.height);
        json.addProperty("flag", 1);
        AppLogger.log(TAG, json.toString());

        UploadSignImageReq req = new UploadSignImageReq();
        req.reason = reason;
        req.taskInstId = taskInstId;
        req.decision = decision;
        req.fileInfo = fileInfo;
        req.signature = json.toString();

        // Decides whether the signature goes with the submit right now or is uploaded first. If
        // approval needs a next executor, or refusal will go through the reject-to list, the
        // request is kept in pendingSignature and the opinion is submitted at once with the
        // signature JSON; the screen that opens then receives the request. Otherwise the image is
        // uploaded first and onEventMainThread submits the opinion when the ApprovalEvent arrives.
        if (("agree".equals(decision) && needsAssignNext(detailEntity))
                || ("refuse".equals(decision) && canRejectToList(detailEntity))) {
            pendingSignature = req;
            if ("agree".equals(decision)) {
                submitApproval(detailEntity, req.taskInstId, req.reason, req.signature);
            } else if ("refuse".equals(decision)) {
                submitRefusal(detailEntity, req.taskInstId, req.reason, req.signature);
            }
        } else {
            pendingSignature = null;
            showProgressDialogRes(null, R.string.workflow_submiting_msg);
            new ApprovalSubmitter().submit(req);
        }

    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the signature pad is visible. The pad closes only through its own
        // cancel button.
        if (signatureLayout == null || signatureLayout.getVisibility() != View.VISIBLE) {
            super.onBackPressed();
        }
    }

    /**
     * Adds notifyReimburse=true and a "data" property holding the map as a JSON string, for
     * example data = "{\"reimPid\":5,\"approve\":[7,8],\"cashier\":9}". Nothing is added while
     * stepVo is null.
     */
    private void attachReimburseData(JsonObject obj) {
        try {
            if (stepVo != null) {
                // Both properties are added only after the whole map is built. A null person or
                // list inside stepVo lands in the catch, and the object is left without reimburse
                // fields.
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("reimPid", stepVo.member.serverId);
                ArrayList<Long> al = new ArrayList<Long>();
                for (int i = 0; i < stepVo.approvers.size(); i++) {
                    al.add(stepVo.approvers.get(i).serverId);
                }
                map.put("approve", al);
                map.put("cashier", stepVo.cashier.serverId);
                obj.addProperty("notifyReimburse", true);
                obj.addProperty("data", new Gson().toJson(map));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 同步图片返回结果
     */
    @Subscribe
    public void onEventMainThread(final ApprovalEvent event) {
        AppLogger.log(TAG, "======" + TAG + "==>onEventMainThread======event=" + event);
        // The body is posted with runOnUiThread before it reads or changes view state.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A non-null pendingSignature means the opinion was already sent through the
                // chooser or reject-list screen, so upload events are ignored here. Without this
                // check the same decision would be submitted twice.
                if (event != null && pendingSignature == null) {

                    if (event.success) { // 上传成功
                        // 执行流程同意或拒绝流程
                        if ("agree".equals(event.request.decision)) {
                            submitApproval(detailEntity, event.request.taskInstId, event.request.reason,
                                    event.request.signature);
                        } else if ("refuse".equals(event.request.decision)) {
                            submitRefusal(detailEntity, event.request.taskInstId, event.request.reason,
                                    event.request.signature);
                        }

                    } else { // 上传失败
                        dismissProgressDialog();
                        showCenterToastRes(R.string.image_upload_error);
                    }
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        dismissBubble();
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
