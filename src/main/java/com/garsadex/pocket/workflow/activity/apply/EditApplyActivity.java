/*
 * Loads one workflow process view from the server, fills its reason text and photos into the form,
 * and sends the edited form on either to submission or to an approver chooser. parseIntentExtras
 * copies the intent ids into loadParams, onCreateLoader turns them into GET parameters, and
 * handleLoadResult parses the JSON reply into processData. processData then drives the step
 * picker, fillFormFields and buildSubmitParams. Both ways out of the form run buildSubmitParams
 * first and stop when it leaves formValid false. A failed load sets loadFailed, and the next
 * finished touch on the screen starts the load again.
 */
package com.garsadex.pocket.workflow.activity.apply;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.notepad.activity.TransTypeJsonParser;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.json.JsonMapParser;
import com.garsadex.pocket.utils.filenet.model.FileInfo;
import com.garsadex.pocket.utils.filenet.service.FileNetService;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.entity.request.WorkflowFormData;
import com.garsadex.pocket.workflow.http.MyHttpAsyncLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditApplyActivity extends BaseCreateAndEditActivity {

    protected static final String TAG = EditApplyActivity.class.getSimpleName();

    /**
     * requestParams carries the process ids and reqId; submitParams carries the next-task
     * assignment, the reason and the form values keyed by itemId. Both live as long as the
     * activity, so entries from an earlier build stay unless they are overwritten or removed.
     */
    protected Map<String, Object> requestParams = new HashMap<String, Object>();
    protected Map<String, Object> submitParams = new HashMap<String, Object>();

    /**
     * Set once when the activity is constructed, in milliseconds, and put into requestParams on
     * every build, so repeated submits from one screen send the same reqId.
     */
    protected long reqId = System.currentTimeMillis();

    protected long processId;
    protected String taskId;
    /**
     * photoValid is written only by the photo branch of buildSubmitParams; formValid is reset to
     * true at the start of each build and cleared on the first failed check.
     */
    protected boolean photoValid = false;
    protected boolean formValid = true;

    /**
     * Set by every failure path in handleLoadResult (empty reply, bad JSON, null map, success not
     * true) and read by onTouchEvent to retry.
     */
    protected boolean loadFailed = false;

    @Override
    public void onLoadFinished(Loader<String> loader, String data) {
        handleLoadResult(loader, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadData();

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                stepClickView.requestFocus();
            }
        }, 200);
    }

    @Override
    protected void parseIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("extra_workflow_type_id")) {
                // The workflow type id is kept in workflowTypeId and also sent to the loader
                // as processDefineId.
                workflowTypeId = intent.getLongExtra("extra_workflow_type_id", 0);
                loadParams.processDefineId = workflowTypeId;
            }
            if (intent.hasExtra("extra_workflow_process_id")) {
                processId = intent.getLongExtra("extra_workflow_process_id", 0);
                loadParams.processId = processId;
            }
            if (intent.hasExtra("extra_workflow_task_id")) {
                taskId = intent.getStringExtra("extra_workflow_task_id");
                loadParams.taskId = taskId;
            }
            // needExtInfo is set to 1 whenever an intent exists and is sent as isNeedExtInfo; ids
            // whose extras are absent leave their loadParams fields unchanged.
            loadParams.needExtInfo = 1;
        }
    }

    @Override
    public void onClickTitleLeftTv(View v) {
        super.onClickTitleLeftTv(v);
        finish();
    }

    @Override
    public void onClickTitleRightTv(View v) {
        super.onClickTitleRightTv(v);
        String complete = getString(R.string.finish);
        String next = getString(R.string.next_step);
        TextView tv = (TextView) titleBar.getRightItem(0);
        // The choice depends only on the right item's current label; if it matches neither string
        // resource, the click does nothing.
        if (next.equals(tv.getText())) {
            goToApprovalChooser();
        } else if (complete.equals(tv.getText())) {
            submitApply();
        }
    }

    @Override
    public void onClickQueryAllDescTv(View v) {
        super.onClickQueryAllDescTv(v);
        Intent intent = new Intent(this, WorkflowApplyShowDescActivity.class);
        intent.putExtra("extra_workflow_desc", getStringValue(processData, "remark"));
        startActivity(intent);
        AndroidUtils.applyEnterAnimation(this);
    }

    /**
     * Checks the form and writes requestParams and submitParams for the current state. On the
     * first failing field it shows a toast and returns with formValid false, so later view items
     * are skipped and submitParams may hold values written earlier in that same call.
     * processDefineId and processId are added only when their extras were in the intent.
     */
    private void buildSubmitParams() {
        formValid = true;

        if (getIntent().hasExtra("extra_workflow_type_id"))
            requestParams.put("processDefineId", workflowTypeId);

        if (getIntent().hasExtra("extra_workflow_process_id"))
            requestParams.put("processId", processId);

        requestParams.put("reqId", reqId);

        if (!TextUtils.isEmpty(taskId))
            requestParams.put("taskInstId", taskId);

        // The next-task assignment entries are added only when the loaded view has an
        // isNeedAssignNext map. assignUserID is the assignUser map of actExt, and assignTaskID is
        // actExt's taskID.
        if (processData != null) {
            Map<String, Object> quickSubmitData = getMapValue(processData, "isNeedAssignNext");
            if (quickSubmitData != null) {

                String nextTaskID = getStringValue(quickSubmitData, "nextTaskID");

                // A task already chosen in actExt is kept; otherwise the one matching nextTaskID
                // is looked up.
                if (actExt == null) {
                    actExt = findActExtByTaskId(nextTaskID);
                }
                submitParams.put("nextTaskID", getStringValue(quickSubmitData, "nextTaskID"));

                Map<String, Object> assignUserMap = getMapValue(actExt, "assignUser");
                submitParams.put("assignUserID", assignUserMap);
                AppLogger.log(TAG, "assignUserId is " + assignUserMap);

                submitParams.put("assignTaskID", getStringValue(actExt, "taskID"));

                String editContent = reasonEdit.getText().toString().trim();
                submitParams.put("reason", editContent);
            }
        }

        // Only view items with xtype textfield or photofield are checked, and other xtypes are
        // ignored. Every textfield takes its value from the single reasonEdit.
        ArrayList<Map<String, Object>> viewData = getListValue(processData, "view");
        int size = viewData.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> m = viewData.get(i);
            if ("textfield".equals(m.get("xtype"))) {
                String editContent = reasonEdit.getText().toString().trim();
                Object allowBlankValue = m.get("allowBlank");
                boolean allowBlank = false;
                // allowBlank may arrive as an Integer, where only 1 means true, or as a Boolean; a
                // missing value or any other type leaves it false. Example: allowBlank 0 with an
                // empty reason gives the toast, formValid false, and an early return.
                if (allowBlankValue != null && allowBlankValue instanceof Integer) {
                    allowBlank = ((Integer) allowBlankValue).intValue() == 1;
                } else if (allowBlankValue instanceof Boolean) {
                    allowBlank = allowBlankValue == null ? false : (Boolean) m.get("allowBlank");
                }

                if (allowBlank == false && TextUtils.isEmpty(editContent)) {
                    showToastRes(R.string.input_apply_reason);
                    formValid = false;
                    return;
                }
                submitParams.put(String.valueOf(m == null ? "" : m.get("itemId")), editContent);
            }

            // For photos the flag acts the other way round. allowBlank true with no photos stops
            // the build. allowBlank false with no photos only clears photoValid and drops any entry
            // kept from an earlier call.
            if ("photofield".equals(m.get("xtype"))) {
                boolean allowBlank = false;
                Object allowBlankValue = m.get("allowBlank");
                if (allowBlankValue != null && allowBlankValue instanceof Integer) {
                    allowBlank = (Integer) allowBlankValue == 1;
                } else if (allowBlankValue instanceof Boolean) {
                    allowBlank = (allowBlankValue == null ? false : (Boolean) m.get("allowBlank"));
                }

                int photoCount = this.photoField.getImageCount();
                if (allowBlank == true && photoCount <= 0) {
                    showToastRes(R.string.prove_not_allow_empty);
                    photoValid = false;
                    formValid = false;
                    return;
                } else if (allowBlank == false && photoCount <= 0) {
                    photoValid = false;
                    submitParams.remove(getStringValue(m, "itemId"));
                } else {
                    photoValid = true;
                    String itemId = getStringValue(m, "itemId");
                    if (!TextUtils.isEmpty(itemId)) {
                        // The photo entry is the hash key list of photoField's images; when itemId
                        // is empty, nothing is stored even though photoValid is true.
                        submitParams.put(itemId, this.photoField.getImageHashKeyList());
                    }
                }
            }
        }
    }

    /**
     * Loader id 0 is shared with onCreateLoader and handleLoadResult. Because handleLoadResult
     * destroys loader 0 after each finished load, a later call usually finds no loader and
     * initLoader starts a fresh request; restartLoader covers a loader still alive.
     */
    public void loadData() {
        showLoading("");
        if (this.getSupportLoaderManager().getLoader(0) == null) {
            this.getSupportLoaderManager().initLoader(0, null, this);
        } else {
            this.getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * The two parameter maps are attached to formData as the same objects, not copies.
     * collectUploadInfo fills addSet and the picture list from photoField. Both callers pass
     * non-null arguments.
     */
    private void fillSubmitRequest(WorkflowFormData formData, HashSet<FileInfo> addSet) {
        if (formData == null && addSet == null)
            return;

        // collectImages fills both this list and addSet from photoField before the maps are
        // attached.
        ArrayList<TransTypeJsonParser.TransTypePicture> pictures = new ArrayList<TransTypeJsonParser.TransTypePicture>();
        collectImages(photoField, addSet, pictures);
        formData.formValues = requestParams;
        formData.extraValues = submitParams;
        formData.status = 1000;
        formData.pictures = pictures;
    }

    /**
     * Validation runs before the network check, so an invalid form shows its field toast and never
     * the network message. With a valid form and a network, the files in addSet and formData are
     * handed to FileNetService. The loading indicator shown here is not dismissed in this method.
     */
    protected void submitApply() {
        buildSubmitParams();

        if (formValid) {
            if (!NetChangeReciver.isNetworkAvailable()) {
                showToastRes(R.string.workflow_network_failed_msg);
            } else {
                showLoading(R.string.commiting);
                LinkedHashSet<FileInfo> addSet = new LinkedHashSet<FileInfo>();
                WorkflowFormData formData = new WorkflowFormData();
                fillSubmitRequest(formData, addSet);
                FileNetService.getInstance().upload(addSet, formData);
            }
        }
    }

    /**
     * Uses the same validation and request building as submitApply but with no network check. The
     * built formData and addSet go to the approver chooser as extras, together with the step text
     * shown in stepFieldView.
     */
    public void goToApprovalChooser() {
        buildSubmitParams();
        if (formValid) {
            LinkedHashSet<FileInfo> addSet = new LinkedHashSet<FileInfo>();
            WorkflowFormData formData = new WorkflowFormData();
            fillSubmitRequest(formData, addSet);
            Intent intent = new Intent(this, ApplyChooseApprovalerActivity.class);
            intent.putExtra("extra_title", getString(R.string.select_approval_person));
            intent.putExtra("extra_tipBar_text", stepFieldView.getText().toString().trim());
            intent.putExtra("extra_submit_params_data", formData);
            intent.putExtra("extra_submit_params_uploadInfo", addSet);
            startActivity(intent);
        }
    }

    /**
     * Returns the first actExts entry whose taskID equals taskId. It returns null when processData
     * or taskId is null, when the list is missing, or when no entry matches.
     */
    private Map<String, Object> findActExtByTaskId(String taskId) {
        Map<String, Object> actExtInfoMap = null;
        if (processData != null && taskId != null) {
            List<Map<String, Object>> actList = getListValue(processData, "actExts");
            if (actList != null) {
                for (Map<String, Object> map : actList) {
                    if (taskId.equals(getStringValue(map, "taskID"))) {
                        actExtInfoMap = map;
                        break;
                    }
                }
            }
        }
        return actExtInfoMap;
    }

    /**
     * The step list opens only after a successful load, with request code 1; it receives the whole
     * actExts list.
     */
    public void selectStartStep(View v) {
        if (getBooleanValue(processData, "success")) {
            Intent intent = new Intent(this, WorkflowApplyStepListActivity.class);
            intent.putExtra("extra_workflow_step_list", getListValue(processData, "actExts"));
            startActivityForResult(intent, 1);
            overridePendingTransition(R.anim.activity_open_down_up, R.anim.alpha_no_changed);
        }
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        // The loader sends a GET to the process view URL; taskId is sent under the name tid, while
        // buildSubmitParams uses taskInstId for the same value.
        MyHttpAsyncLoader.LoaderBuilder builder = new MyHttpAsyncLoader.LoaderBuilder(this);
        builder.setUrl(WorkflowUrls.getProcessViewUrl());
        builder.addParam("processDefineId", loadParams.processDefineId);
        builder.addParam("processId", loadParams.processId);
        builder.addParam("tid", loadParams.taskId);
        builder.addParam("isNeedExtInfo", Integer.valueOf(loadParams.needExtInfo));
        builder.setMethod(MyHttpAsyncLoader.LoaderHttpMethod.GET);
        return builder.build();
    }

    @Override
    public void handleLoadResult(final Loader<String> loader, final String data) {
        AppLogger.log(TAG, "onLoadFinished data=" + data);
        // An early return here also skips destroyLoader below, so loader 0 stays registered.
        if (isFinishing() || isActivityDestroyed())
            return;

        // The reply is handled on the UI thread, and destroyLoader runs right after posting,
        // possibly before the runnable has run.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (TextUtils.isEmpty(data)) {
                    loadFailed = true;
                    overTimePayFieldView.setVisibility(View.VISIBLE);
                    dismissLoadingDialog();
                } else {
                    try {
                        JSONObject source = new JSONObject(data);
                        Map<String, Object> map = JsonMapParser.toMap(source);
                        if (map != null) {
                            // success must be present and cast to Boolean true; otherwise the
                            // reply's msg is shown as a toast and the load counts as failed.
                            if (map.containsKey("success") && (Boolean) map.get("success") == true) {
                                processData = map;
                                String title = (String) map.get("processName");
                                titleBar.setCenterLabel(title);

                                try {
                                    // If reading allowSkip throws, the exception is only printed
                                    // and allowSkip keeps its previous value, and then the views
                                    // are updated.
                                    allowSkip = (Integer) map.get("allowSkip");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                updateViews();
                                List<Map<String, Object>> actList = (List<Map<String, Object>>) map.get("actExts");
                                int actLen = actList == null ? 0 : actList.size();
                                // The first step is always preselected. The arrow and the step
                                // click listener are set only when there is more than one step and
                                // allowSkip is nonzero. Example: 3 steps with allowSkip 0 clear
                                // the arrow and the listener. With an empty or missing actExts
                                // list, neither branch runs and both keep their earlier state.
                                if (actList != null && actLen > 0) {
                                    handleSelectedStep(actList.get(0));
                                    if (actLen > 1 && allowSkip != 0) {
                                        stepFieldView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.contents_arrow), null);
                                        stepClickView.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                selectStartStep(v);
                                            }
                                        });
                                    } else {
                                        stepFieldView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                        stepClickView.setOnClickListener(null);
                                    }
                                }
                                // Content is shown before the loading dialog is dismissed and the
                                // failure view is hidden, so a success after a failed load clears
                                // loadFailed and hides overTimePayFieldView.
                                showLoadedContent(loader, data);
                                dismissLoadingDialog();
                                loadFailed = false;
                                overTimePayFieldView.setVisibility(View.GONE);
                            } else {
                                loadFailed = true;
                                overTimePayFieldView.setVisibility(View.VISIBLE);
                                showToast((String) map.get("msg"));
                                dismissLoadingDialog();
                            }
                        } else {
                            loadFailed = true;
                            overTimePayFieldView.setVisibility(View.VISIBLE);
                            dismissLoadingDialog();
                        }
                    } catch (JSONException e) {
                        loadFailed = true;
                        overTimePayFieldView.setVisibility(View.VISIBLE);
                        dismissLoadingDialog();
                        e.printStackTrace();
                    }
                }
            }
        });
        getSupportLoaderManager().destroyLoader(0);
    }

    @Override
    public void onLoaderReset(Loader<String> arg0) {
    }

    /**
     * Fills the form from processData, then makes addOverTimeTv and the first title-bar right item
     * visible.
     */
    public void showLoadedContent(Loader<String> loader, String data) {
        fillFormFields();
        addOverTimeTv.setVisibility(View.VISIBLE);
        titleBar.showRightItem(0);
    }

    /**
     * Does nothing while LoadingIndicator is true. Otherwise it finds the itemId of the last
     * textfield and the last photofield in view and reads those keys from processData's data map.
     * String.valueOf turns a missing itemId into the text null, which is then used as the lookup
     * key.
     */
    protected void fillFormFields() {
        if (LoadingIndicator)
            return;

        String keyzz = null;// 事由
        String keypic = null;// 附件
        ArrayList<Map<String, Object>> viewData = getListValue(processData, "view");
        if (viewData != null && viewData.size() > 0) {
            int size = viewData.size();
            for (int i = 0; i < size; i++) {
                Map<String, Object> map = viewData.get(i);
                if ("textfield".equals(map.get("xtype"))) {
                    keyzz = String.valueOf(map.get("itemId"));
                }
                if ("photofield".equals(map.get("xtype"))) {
                    keypic = String.valueOf(map.get("itemId"));
                }
            }
        }
        Map<String, Object> data = getMapValue(processData, "data");
        reasonEdit.setText(getStringValue(data, keyzz));
        showImages(getStringListValue(data, keypic), photoField);
    }

    @Override
    public String getPageTag() {
        return TAG;
    }
    
    /**
     * Every touch event is consumed. On ACTION_UP after a failed load, the data is reloaded and
     * loadFailed is cleared at once, so further taps start no new request until handleLoadResult
     * reports another failure.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if(action == MotionEvent.ACTION_UP){
            if (loadFailed) {
                loadData();
                loadFailed = false;
            } 
        }
        return true;
    }
}
