/*
 * Lets the approver pick the next assignee from a list of colleagues, then sends the approval with
 * that choice. The request config and optional signature come from the Intent. A tap records the
 * contact and either submits at once, or first uploads the signature through ApprovalSubmitter and
 * waits for an ApprovalEvent on EventBus. submitRequest adds the choice to the stored jsonData and
 * posts it. requestCallback parses the reply and, on success, returns the new task id and closes
 * the screen. The EventBus registration lasts from onCreate to onDestroy.
 */
package com.garsadex.pocket.workflow.activity.approval;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.expenses.service.ApprovalSubmitter;
import com.garsadex.pocket.loader.HttpAsyncThread;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.workflow.base.BaseWorkflowActivity;
import com.garsadex.pocket.workflow.common.ActiveContactListTask;
import com.garsadex.pocket.workflow.entity.request.UploadSignImageReq;
import com.garsadex.pocket.workflow.event.ApprovalEvent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * 审批通过时指定下一步执行人：从在职同事中选一人，写入 jsonData 的 assignUserID 后提交审批意见
 * （有签名时先上传签名图片），成功时以 RESULT_OK 返回新的 extra_workflow_task_id。
 * Intent：extra_param（{"url","jsonData","pageCfg":{"title","tip"}}）、extra_signature_param。
 */
public class ApprovalChooseApprovalerActivity extends BaseWorkflowActivity {
    private JsonObject requestConfig;
    private UploadSignImageReq signatureReq;
    private ListView listView;
    private final List<Contact> contacts = new ArrayList<Contact>();
    private Contact chosen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_simple_list);
        // Registered before any upload can start, so the ApprovalEvent that follows reaches this
        // screen.
        EventBus.getDefault().register(this);
        titleBar = TitleBar.createTitleWithListener(this, R.string.select_approval_person, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.view_title_left) {
                    finish();
                }
            }
        }, ImageButton.class, R.drawable.new_back_btn);
        String tip = null;
        // Bad JSON, a non-object root or a non-string title or tip is caught and logged here, and
        // the screen still opens. If the root itself does not parse, requestConfig stays null and
        // taps send nothing.
        try {
            String param = getIntent().getStringExtra("extra_param");
            if (!TextUtils.isEmpty(param)) {
                requestConfig = JsonParser.parseString(param).getAsJsonObject();
                JsonObject pageCfg = requestConfig.getAsJsonObject("pageCfg");
                if (pageCfg != null) {
                    if (pageCfg.has("title")) {
                        titleBar.setCenterTitle(pageCfg.get("title").getAsString());
                    }
                    if (pageCfg.has("tip")) {
                        tip = pageCfg.get("tip").getAsString();
                    }
                }
            }
        } catch (RuntimeException e) {
            AppLogger.error("ApprovalChooseApprovalerActivity", "bad extra_param " + e);
        }
        // Null when no signature was passed. This decides whether a tap submits directly or
        // uploads the signature first.
        signatureReq = (UploadSignImageReq) getIntent().getSerializableExtra("extra_signature_param");
        TextView tipView = (TextView) findViewById(R.id.tv_workflow_list_tip);
        if (!TextUtils.isEmpty(tip)) {
            tipView.setText(tip);
            tipView.setVisibility(View.VISIBLE);
        }
        listView = (ListView) findViewById(R.id.lv_workflow_simple_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The contact is kept in chosen because, on the signature path, the submit happens
                // later from the event handler.
                chosen = contacts.get(position);
                if (signatureReq == null) {
                    submitRequest();
                } else {
                    // 先上传签名图片，结果通过 ApprovalEvent 返回
                    showProgressDialogRes(null, R.string.workflow_submiting_msg);
                    new ApprovalSubmitter().submit(signatureReq);
                }
            }
        });
        loadContacts();
    }

    private void loadContacts() {
        // The click handler reads contacts by list position, so it relies on this task filling
        // contacts in the same order the list shows them.
        new ActiveContactListTask(this, listView, contacts, android.R.layout.simple_list_item_1, true,
                "[ApprovalChooseApprovalerActivity.loadContacts]").start();
    }

    /** 带上所选执行人提交审批意见 */
    private void submitRequest() {
        // Without a config, a url, jsonData or a chosen contact, nothing is sent and no message is
        // shown.
        if (requestConfig == null || chosen == null || !requestConfig.has("url") || !requestConfig.has("jsonData")) {
            return;
        }
        JsonObject jsonData = requestConfig.getAsJsonObject("jsonData");
        JsonObject user = new JsonObject();
        user.addProperty("id", chosen.serverId);
        user.addProperty("name", chosen.name);
        // jsonData is the object held inside requestConfig, so it is changed in place. A second
        // submit replaces the earlier assignUserID rather than adding another.
        jsonData.add("assignUserID", user);

        HttpAsyncThread.Builder builder = new HttpAsyncThread.Builder();
        builder.setUrl(requestConfig.get("url").getAsString());
        builder.setMethod(HttpAsyncThread.RequestMethod.JSON);
        builder.setCallback(requestCallback);
        builder.addHeader("Accept", "application/json");
        builder.addHeader("Content-type", "application/x-www-form-urlencoded");
        builder.setBody(jsonData.toString());
        builder.execute();
    }

    private final HttpAsyncThread.Callback requestCallback = new HttpAsyncThread.Callback() {
        @Override
        public void onStart() {
            showProgressDialogRes(null, R.string.commiting);
        }

        @Override
        public void onResult(String result) {
            // A reply that arrives after the screen is finishing or destroyed is dropped.
            if (isFinishing() || isActivityDestroyed()) {
                return;
            }
            dismissProgressDialog();
            try {
                JsonObject json = JsonParser.parseString(result).getAsJsonObject();
                // A missing success or msg field, a non-object reply or bad JSON throws a
                // RuntimeException, which is caught below and shown as a generic failure.
                if (json.get("success").getAsBoolean()) {
                    JsonObject data = json.getAsJsonObject("data");
                    // processInstID and taskInstID are optional; each is null when data or the
                    // field is absent.
                    String processInstId = data != null && data.has("processInstID")
                            ? data.get("processInstID").getAsString() : null;
                    String taskInstId = data != null && data.has("taskInstID")
                            ? data.get("taskInstID").getAsString() : null;
                    Intent intent = new Intent();
                    intent.putExtra("extra_workflow_task_id", taskInstId);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    // This still runs after finish(), which only schedules the close.
                    WorkflowRejectToListActivity.markTodoRead(processInstId);
                } else {
                    showCenterToast(json.get("msg").getAsString());
                }
            } catch (RuntimeException e) {
                showCenterToastRes(R.string.action_fail);
            }
        }
    };

    @Subscribe
    public void onEventMainThread(ApprovalEvent event) {
        // Events are ignored when no signature was given, since no upload was started from this
        // screen in that case.
        if (event == null || signatureReq == null) {
            return;
        }
        // After a successful upload, the submit opens its own progress dialog in onStart. A failed
        // upload closes the progress dialog and reports the upload error.
        if (event.success) {
            submitRequest();
        } else {
            dismissProgressDialog();
            showCenterToastRes(R.string.image_upload_error);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
