package com.garsadex.pocket.workflow.activity.approval;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.garsadex.natgas.R;
import com.garsadex.pocket.loader.HttpAsyncThread;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.workflow.activity.apply.WorkflowApplyStepListActivity;
import com.garsadex.pocket.workflow.common.TaskType;
import com.garsadex.pocket.workflow.db.WorkflowDbHelper;
import com.garsadex.pocket.workflow.entity.request.UploadSignImageReq;
import com.garsadex.pocket.workflow.event.ApprovalEvent;
import com.garsadex.pocket.workflow.pojo.WorkflowEntity;
import com.garsadex.pocket.expenses.service.ApprovalSubmitter;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 安卓 驳回
 */
public class WorkflowRejectToListActivity extends WorkflowApplyStepListActivity {

    /**
     * Holds pageCfg.title, pageCfg.list, url and jsonData. It stays null when no extra_param is
     * given.
     */
    protected JsonObject requestConfig;

    /**
     * When non-null, the image is uploaded before the rejection is sent. It also gates the event
     * handler.
     */
    private UploadSignImageReq signatureReq = null;

    /**
     * 标记‘选择历史步骤’选项
     */
    protected int selectedIndex = 0;

    public static void markTodoRead(final String processInstId){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    WorkflowDbHelper dbHelper = WorkflowDbHelper.getInstance();
                    List<WorkflowEntity> todoEntities = dbHelper.queryByProcessInstId(processInstId, TaskType.todo);

                    if (todoEntities != null) {
                        for (WorkflowEntity entity:todoEntities) {
                            entity.readState = "1";
                            AppLogger.log("WorkflowRejectToListActivity","updateDB:"+entity);
                            dbHelper.update(entity);
                        }
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets onEventMainThread receive upload results; onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void parseIntent() {
        // Any failure, such as a missing key or bad JSON, is printed and parsing stops there. The
        // title may then be set while the list stays empty.
        try {
            Intent intent = getIntent();
            if (intent != null && intent.hasExtra("extra_param")) {
                String param = intent.getStringExtra("extra_param");
                if (!TextUtils.isEmpty(param)) {
                    requestConfig = new JsonParser().parse(param).getAsJsonObject();
                    titleText = requestConfig.get("pageCfg").getAsJsonObject().get("title").getAsString();

                    JsonArray array = requestConfig.get("pageCfg").getAsJsonObject().get("list").getAsJsonArray();
                    // Gson turns JSON numbers in these untyped maps into Double, which is why
                    // bindItem checks seqNo for Double.
                    List<Map<String, Object>> list = new Gson().fromJson(array.toString(), new TypeToken<List<HashMap<String, Object>>>() {
                    }.getType());
                    if (list != null) {
                        stepFieldView.addAll(list);
                    }
                }
            }
            if (intent != null && intent.hasExtra("extra_signature_param")) {
                signatureReq = (UploadSignImageReq) intent.getSerializableExtra("extra_signature_param");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initTitleBar() {
        super.initTitleBar();
        // Shows right title-bar item 0 with the "finish" text, which acts as the submit button.
        titleBar.showRightItem(0);
        titleBar.setRightTextResource(0, R.string.finish);
    }

    @Override
    protected void onClickRightButton(View btnRight) {
        if (signatureReq == null) {
            submitRequest();
        } else {
            // 先上传签名图片，结果通过 ApprovalEvent 返回
            showProgressDialogRes(null, R.string.workflow_submiting_msg);
            new ApprovalSubmitter().submit(signatureReq);
        }
    }

    /**
     * 提交所选的驳回步骤
     */
    private void submitRequest() {
        // Sends jsonData with the chosen step's cid added as a string; a null cid becomes "null".
        // The object is changed in place inside requestConfig, so a second submit overwrites the
        // same property. If url or jsonData is missing, nothing is sent.
        HttpAsyncThread.Builder builder = new HttpAsyncThread.Builder();

        try {
            if (requestConfig != null) {
                JsonElement url = requestConfig.get("url");
                JsonElement jsonData = requestConfig.get("jsonData");

                // On an empty step list this throws IndexOutOfBoundsException, which is caught
                // below and shown as an action-failed toast.
                Map<String, Object> selectMap = stepFieldView.get(selectedIndex);

                if (url != null && jsonData != null && selectMap != null) {
                    String requestUrl = url.getAsString();
                    JsonObject jsonObject = jsonData.getAsJsonObject();
                    jsonObject.addProperty("cid", String.valueOf(selectMap.get("cid")));
                    builder.setUrl(requestUrl);
                    builder.setMethod(HttpAsyncThread.RequestMethod.JSON);
                    builder.setCallback(requestCallback);

                    builder.addHeader("Accept", "application/json");
                    builder.addHeader("Content-type", "application/x-www-form-urlencoded");

                    builder.setBody(jsonObject.toString());
                    builder.execute();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            dismissProgressDialog();
            showCenterToastRes(R.string.action_fail);
        }
    }


    protected HttpAsyncThread.Callback requestCallback = new HttpAsyncThread.Callback() {
        @Override
        public void onStart() {
            showProgressDialogRes(null, R.string.commiting);
        }

        @Override
        public void onResult(String result) {
            // Results that arrive after the screen is closing or destroyed are dropped without
            // touching the UI.
            if (isFinishing()) {
                return;
            }
            if (isActivityDestroyed()) {
                return;
            }
            dismissProgressDialog();
            if (TextUtils.isEmpty(result)) {
                showCenterToastRes(R.string.action_fail);
                return;
            }

            try {
                // Expects {"success":..., "data":{...}} or a "msg" on failure. A missing "success"
                // throws and falls to the action-failed toast.
                JsonObject json = new JsonParser().parse(result).getAsJsonObject();
                boolean success = json.get("success").getAsBoolean();

                if (success) {
                    JsonObject jsonObjectData = json.get("data").getAsJsonObject();
                    String processInstID = null;
                    if (jsonObjectData.has("processInstID")) {
                        processInstID = jsonObjectData.get("processInstID").getAsString();
                    }
                    String taskInstanceId = null;
                    // Without taskInstID the caller receives a null extra_workflow_task_id;
                    // WorkFlowWebViewActivity's code 7 reads that extra to build its next URL.
                    if (jsonObjectData.has("taskInstID")) {
                        taskInstanceId = jsonObjectData.get("taskInstID").getAsString();
                    }

                    Intent intent = new Intent();
                    intent.putExtra("extra_workflow_task_id",taskInstanceId);
                    setResult(Activity.RESULT_OK,intent);
                    finish();

                    // Runs after finish; the database update continues on its own thread.
                    markTodoRead(processInstID);
                } else {
                    String msg = json.get("msg").getAsString();
                    showCenterToast(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showCenterToastRes(R.string.action_fail);
            }

        }


    };

    @Subscribe
    public void onEventMainThread(ApprovalEvent event) {
        AppLogger.log("WorkflowRejectToListActivity", "======WorkflowRejectToListActivity==>onEventMainThread======event=" + event);
        if (event == null) return;
        // Events are ignored unless this screen started a signature upload.
        if (signatureReq == null) return;
        if (event.success) {
            //图片信息上传成功，以及流程基本信息的提交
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Moves the check mark to the tapped row by redrawing the list.
        selectedIndex = position;
        reasonEdit.notifyDataSetChanged();
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup arg2) {
        WorkflowApplyStepListActivity.ViewHolder viewCache;
        // Standard holder reuse: a new row is inflated and wrapped only when no recycled view is
        // given.
        if (convertView == null) {
            viewCache = new WorkflowApplyStepListActivity.ViewHolder();
            convertView = inflater.inflate(R.layout.item_workflow_step_list, null);
            initViewHolder(viewCache, convertView);
        } else {
            viewCache = (WorkflowApplyStepListActivity.ViewHolder) convertView.getTag();
        }

        bindItem(position, viewCache);

        return convertView;
    }


    @Override
    public void bindItem(int position, WorkflowApplyStepListActivity.ViewHolder viewCache) {
        Map<String, Object> item = stepFieldView.get(position);
        if (item != null) {
            // Null values become "" rather than the text "null".
            String parteName = String.valueOf(item.get("taskName") == null ? "" : item.get("taskName"));
            String realName = String.valueOf(item.get("realName") == null ? "" : item.get("realName"));
            // Example: taskName "Review" and realName "Manager" give "Review(Manager)". start is 6
            // and end is 15, so "(Manager)" is grey.
            String content = parteName + "(" + realName + ")";

            Spannable span = new SpannableString(content);
            int start = parteName.length();
            int end = content.length();

            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_gray_info)), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            viewCache.nameText.setText(span);

            if (selectedIndex == position) {
                // The icon is made INVISIBLE rather than GONE, so every row keeps the same layout.
                viewCache.checkIcon.setVisibility(View.VISIBLE);
            } else {
                viewCache.checkIcon.setVisibility(View.INVISIBLE);
            }

            if (item.get("seqNo") instanceof Double) {
                // A Gson Double such as 3.0 is shown as "3"; any other value is shown with
                // String.valueOf.
                double index = (Double) item.get("seqNo");
                viewCache.seqText.setText(String.valueOf((int) index));
            } else {
                viewCache.seqText.setText(String.valueOf(item.get("seqNo")));
            }


            //最后一条
            if (position == stepFieldView.size() - 1) {
                // The last row shows the end marker instead of the connector.
                viewCache.connectLine.setVisibility(View.GONE);
                viewCache.endLine.setVisibility(View.VISIBLE);
            } else {
                viewCache.connectLine.setVisibility(View.VISIBLE);
                viewCache.endLine.setVisibility(View.GONE);
            }

            // A single-row list takes this first branch: top line hidden, bottom line shown, and
            // the end marker from above shown.
            if (position == 0) {
                viewCache.topLine.setVisibility(View.GONE);
                viewCache.bottomLine.setVisibility(View.VISIBLE);
            } else if (position == stepFieldView.size() - 1) {
                viewCache.topLine.setVisibility(View.VISIBLE);
                viewCache.bottomLine.setVisibility(View.GONE);
            } else {
                viewCache.topLine.setVisibility(View.VISIBLE);
                viewCache.bottomLine.setVisibility(View.VISIBLE);
            }

        }
    }

}
