/*
 * Runs a four-step wizard for creating a workflow type: name, template, approval steps, and then
 * description, copy-to contacts and permission groups. Each step is a fragment shown in one
 * container and pushed on the back stack. The right title button validates the top fragment and
 * saves its data into the shared draft, request builder and JSON arrays before it shows the next
 * step. Back saves the step or description data, then pops; on the first step it asks whether to
 * cancel instead. On finish, processTypeId 0 sends the request builder through ProcessStartTask,
 * while any other type posts a JSON body built from the draft and arrays; both success paths
 * return to the workflow type list.
 */
package com.garsadex.pocket.workflow.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.loader.HttpAsyncThread;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.FragmentUtils;
import com.garsadex.pocket.utils.KeyboardUtils;
import com.garsadex.pocket.workflow.base.BaseWorkflowActivity;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.common.helper.JsonArrayHelper;
import com.garsadex.pocket.workflow.entity.request.ProcessRequestBuilder;
import com.garsadex.pocket.workflow.entity.response.BaseWorkflowResp;
import com.garsadex.pocket.workflow.http.BaseWorkflowAsyncTask;
import com.garsadex.pocket.workflow.http.ProcessStartTask;
import com.garsadex.pocket.workflow.manager.edit.EditWorkflowTypeActivity;
import com.garsadex.pocket.workflow.manager.fragment.WorkflowDescFragment;
import com.garsadex.pocket.workflow.manager.fragment.WorkflowNameFragment;
import com.garsadex.pocket.workflow.manager.fragment.WorkflowStepFragment;
import com.garsadex.pocket.workflow.manager.fragment.WorkflowTemplateFragment;
import com.garsadex.pocket.workflow.manager.param.IDName;
import com.garsadex.pocket.workflow.manager.param.ProcessParam;
import com.garsadex.pocket.workflow.manager.param.WorkflowStep;

import java.util.ArrayList;
import java.util.List;

public class CreateWorkflowTypeActivity extends BaseWorkflowActivity {
    private static final String TAG = CreateWorkflowTypeActivity.class.getSimpleName();

    /**
     * Returns the name stored by saveName or onRestoreInstanceState; it stays null until the name
     * step has passed validation once.
     */
    public String getWorkflowName() {
        return workflowName;
    }

    /**
     * Written only by saveName and onRestoreInstanceState; submitWorkflow copies it into the
     * request on the processTypeId 0 path.
     */
    private String workflowName;
    /**
     * Holds 0 to 3, matching the fragment on top of the back stack; the back-stack listener sets
     * it and it survives recreation through the instance state bundle.
     */
    private int titleIndex = 0;
    private TitleBarHelper titleHelper;
    /**
     * The step fragment fields are reassigned each time their step is shown, so each one refers to
     * the latest instance rather than to a restored one.
     */
    protected WorkflowNameFragment nameFragment;
    protected WorkflowTemplateFragment templateFragment;
    protected WorkflowStepFragment stepFragment;
    protected WorkflowDescFragment descFragment;  //工作流添加抄送人、权限人员、描述fragment
    protected FragmentManager fragmentManager;
    /**
     * Source for the name, desc, allowSkip and processTypeId fields that buildWorkflowJson sends
     * on the non-zero processTypeId path.
     */
    protected WorkflowDraft draft = new WorkflowDraft();
    /**
     * Replaced with a fresh array by each successful saveSteps, built by round-tripping the step
     * list through Gson.
     */
    protected JsonArray activities = new JsonArray();
    /**
     * Replaced with a fresh array by each saveDesc, made the same way as activities from the
     * copy-to IDName list.
     */
    protected JsonArray copyTo = new JsonArray();
    /**
     * Cleared and refilled in place by saveTemplate, so buildFormDesign always sends whatever the
     * template step last saved.
     */
    protected JsonArray formData = new JsonArray();
    /**
     * Carries the name, steps, description, copy-to list and allowSkip for the processTypeId 0
     * path; its process object is assigned in onCreate.
     */
    protected ProcessRequestBuilder request = new ProcessRequestBuilder();
    /**
     * Mirrors permDepartments as Group objects so that openDepartmentChooser can preselect the
     * same groups in the chooser.
     */
    protected List<Group> groups = new ArrayList<>(); // 缓存权限人员的分组信息
    /**
     * Holds id/name JSON objects. It is sent as "perm-departments" on the JSON path and handed to
     * ProcessStartTask on the other path. A first entry with id 1 is shown as all members.
     */
    protected JsonArray permDepartments = new JsonArray();
    /**
     * Set from the template editor result (request 1000). It stays true only when the returned
     * option setting parses to a non-empty JSON array, and saveTemplate reads it to choose the
     * type id.
     */
    private boolean customFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_workflow);
        fragmentManager = getSupportFragmentManager();
        // Every push and pop of a step goes through this listener, which keeps the title bar text
        // and titleIndex in step with the fragment on top.
        fragmentManager.addOnBackStackChangedListener(backStackListener);
        titleHelper = new TitleBarHelper(this);
        // The listener must be stored before createTitleBar, because createTitleBar passes the
        // stored listener to the TitleBar when it builds it.
        titleHelper.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.view_title_left:
                        onLeftTitleBtnClick(v);
                        break;
                    case R.id.view_title_right:
                        onRightTitleBtnClick(v);
                        break;
                }
            }
        });

        // The title bar has to exist before the first back-stack change reaches updateTitleBar,
        // since that method dereferences titleBar.
        titleHelper.createTitleBar();
        addNameFragment();
        request.process = new ProcessParam();
        // Matches the WorkflowDraft default; openMoreSetting sends this value and request 1001 may
        // replace it.
        draft.allowSkip = 1;
    }

    /**
     * Uses add rather than replace, so the name step is the bottom back-stack entry.
     * handleBackPress treats an entry count of 1 as being on this step and shows the cancel dialog
     * instead of popping to an empty container.
     */
    private void addNameFragment() {
        Bundle args = new Bundle();
        args.putString(EditWorkflowTypeActivity.EditType.EDIT_NAME.toString(), request.process.getName());
        nameFragment = WorkflowNameFragment.newInstance(args);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out);
        transaction.add(R.id.fragmentContent, nameFragment, WorkflowNameFragment.class.getSimpleName());
        transaction.addToBackStack(null);
        FragmentUtils.commit(transaction);
    }

    /**
     * Passes the current formData as a JSON string and processTypeId as text, so revisiting the
     * step reopens the earlier choice. An unsaved draft sends "0" and "[]".
     */
    private void showTemplateFragment() {
        Bundle args = new Bundle();
        args.putString("extra_option_setting", formData.toString());
        args.putString("extra_process_type_id", draft.processTypeId + "");
        templateFragment = WorkflowTemplateFragment.newInstance(args);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out);
        transaction.replace(R.id.fragmentContent, templateFragment, WorkflowTemplateFragment.class.getSimpleName());
        transaction.addToBackStack(null);
        FragmentUtils.commit(transaction);
    }

    private void showStepFragment() {
        Bundle args = new Bundle();
        // Passes the steps already held by the request, which saveSteps or a back press from the
        // step screen fills, so the step list is rebuilt when the user returns to it.
        args.putParcelableArrayList(EditWorkflowTypeActivity.EditType.EDIT_STEP.toString(), (ArrayList<? extends Parcelable>) request.process.getSteps());
        stepFragment = WorkflowStepFragment.newInstance(args);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out);
        transaction.replace(R.id.fragmentContent, stepFragment, WorkflowStepFragment.class.getSimpleName());
        transaction.addToBackStack(null);
        FragmentUtils.commit(transaction);
    }

    private void showDescFragment() {
        Bundle args = new Bundle();
        // Starts with an empty bundle; the permission text reaches this fragment later through
        // refreshMemberNames calling setPermissionNames.
        descFragment = WorkflowDescFragment.newInstance(args);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out);
        transaction.replace(R.id.fragmentContent, descFragment, WorkflowDescFragment.class.getSimpleName());
        transaction.addToBackStack(null);
        FragmentUtils.commit(transaction);
    }

    /**
     * 取消当前编辑
     */
    public void onLeftTitleBtnClick(View view) {
        // Shares handleBackPress with the hardware back key, so both go back one step or ask to
        // cancel on the first step.
        handleBackPress();
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    /**
     * More than one entry means a later step is on top. Steps and description are copied into the
     * request before popping, so going forward again shows them. The name and template branches
     * save nothing here; those values are saved only when moving forward.
     */
    private void handleBackPress() {
        if (fragmentManager.getBackStackEntryCount() > 1) {
            KeyboardUtils.hideKeyboard(CreateWorkflowTypeActivity.this);
            Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContent);
            if (fragment != null && fragment instanceof WorkflowNameFragment) {
            } else if (fragment != null && fragment instanceof WorkflowTemplateFragment) {
            } else if (fragment != null && fragment instanceof WorkflowStepFragment) {
                // A null list from the fragment clears the stored steps, so leaving with no steps
                // drops any steps saved before.
                List<WorkflowStep> steps = ((WorkflowStepFragment) fragment).getSteps();
                if (steps != null) {
                    //记录数据
                    request.process.clearSteps();
                    request.process.addSteps(steps);
                } else {
                    request.process.clearSteps();
                }
            } else if (fragment != null && fragment instanceof WorkflowDescFragment) {
                ProcessRequestBuilder builder = ((WorkflowDescFragment) fragment).getRequest();
                // The description goes into both the draft and the request, because each submit
                // path reads a different one.
                draft.desc = builder.process.getDesc();
                request.process.setDesc(builder.process.getDesc());

                request.process.setCopyToContacts(builder.process.getCopyToContacts());
                request.process.clearCopyTo();
                request.process.addCopyTo(builder.process.getCopyTo());
            }
            // The immediate pop runs the back-stack listener at once, so the title bar already
            // shows the previous step when this method returns.
            fragmentManager.popBackStackImmediate();
        } else {
            showCancelDialog();
        }
    }

    protected FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {

        @Override
        public void onBackStackChanged() {
            // Fragments of other types leave the title and titleIndex unchanged.
            Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContent);
            if (fragment != null) {
                if (fragment instanceof WorkflowNameFragment) {    // 名字
                    titleHelper.updateTitleBar(0);
                    titleIndex = 0;
                } else if (fragment instanceof WorkflowTemplateFragment) {    // 模板
                    titleHelper.updateTitleBar(1);
                    titleIndex = 1;
                } else if (fragment instanceof WorkflowStepFragment) {    // 步骤
                    titleHelper.updateTitleBar(2);
                    titleIndex = 2;
                } else if (fragment instanceof WorkflowDescFragment) {    // 抄送人、描述
                    titleHelper.updateTitleBar(3);
                    titleIndex = 3;
                }
            }
        }
    };

    /**
     * Yes finishes the activity with the exit animation and drops all unsaved draft data. No only
     * dismisses the dialog.
     */
    private void showCancelDialog() {
        final MoaAlertDialog dialog = new MoaAlertDialog(this);
        dialog.setMessage(getString(R.string.is_cancel_create));
        dialog.setPositiveText(getString(R.string.yes));
        dialog.setNegativeText(getString(R.string.no));
        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
                AndroidUtils.applyExitAnimation(CreateWorkflowTypeActivity.this);
            }
        });
        dialog.setNegativeListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 下一步
     */
    public void onRightTitleBtnClick(View view) {
        // Each branch validates and saves the top fragment's data into the shared state before
        // pushing the next fragment. When a save fails, the user stays on the same step with a
        // toast.
        KeyboardUtils.hideKeyboard(CreateWorkflowTypeActivity.this);
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContent);
        if (fragment != null && fragment instanceof WorkflowNameFragment) {
            WorkflowNameFragment tempFragment = (WorkflowNameFragment) fragment;
            // A failed name check shows less_two_text and keeps the user on the name step.
            if (tempFragment.isValid()) {
                saveName(tempFragment);
                showTemplateFragment();
            } else {
                showCenterToastRes(R.string.less_two_text);
            }
        } else if (fragment != null && fragment instanceof WorkflowTemplateFragment) {
            WorkflowTemplateFragment tempFragment = (WorkflowTemplateFragment) fragment;
            // saveTemplate returns false when the chosen type id is not an integer, shown here as
            // action_fail.
            if (saveTemplate(tempFragment)) {
                showStepFragment();
            } else {
                showCenterToastRes(R.string.action_fail);
            }
        } else if (fragment != null && fragment instanceof WorkflowStepFragment) {
            WorkflowStepFragment tempFragment = (WorkflowStepFragment) fragment;
            // validate is checked before saving; a failure shows the add_step hint and saves
            // nothing.
            if (tempFragment.validate()) {
                if (saveSteps(tempFragment)) {
                    showDescFragment();
                } else {
                    showCenterToastRes(R.string.action_fail);
                }
            } else {
                showCenterToastRes(R.string.add_step);
            }
        } else if (fragment != null && fragment instanceof WorkflowDescFragment) {
            WorkflowDescFragment tempFragment = (WorkflowDescFragment) fragment;
            if (saveDesc(tempFragment)) {
                // A name is still required here because onRestoreInstanceState can leave it null.
                // The progress dialog is dismissed by whichever callback handles the submit
                // result.
                if (draft != null && !TextUtils.isEmpty(draft.name)) {
                    showProgressDialogRes(null, R.string.im_group_creating);
                    submitWorkflow();
                } else {
                    showCenterToastRes(R.string.input_workflow_name_hint2);
                }
            } else {
                showCenterToastRes(R.string.action_fail);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Extension tag 13 matches the tag that openDepartmentChooser passes, so group picks go to
        // applyChosenGroups. A has_choose_type of 1 with any other tag is a contact pick, and it
        // is routed by the step now on top.
        if (intent != null && intent.getIntExtra("extension_tag", 0) == 13) {
            applyChosenGroups(intent);
        } else if (intent != null && intent.getIntExtra("has_choose_type", -1) == 1) {
            Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContent);
            if (fragment instanceof WorkflowStepFragment) {
                List<Contact> contactList = new ArrayList<Contact>();
                // The app-wide selection is copied and then cleared, so the next chooser run does
                // not start with these contacts already picked.
                List<Contact> objList = MoaApplication.getInstance().getContactSelection().getSelectedContacts();
                if (objList != null) {
                    contactList.addAll(objList);
                }
                MoaApplication.getInstance().getContactSelection().clear();
                // The step fragment takes one contact, the first one chosen, and gets null when
                // nothing was picked.
                if (contactList != null && contactList.size() > 0) {
                    ((WorkflowStepFragment) fragment).onContactChosen(contactList.get(0));
                } else {
                    ((WorkflowStepFragment) fragment).onContactChosen(null);
                }
            } else if (fragment instanceof WorkflowDescFragment) {
                List<Contact> contactList = new ArrayList<Contact>();
                List<Contact> objList = MoaApplication.getInstance().getContactSelection().getSelectedContacts();
                if (objList != null) {
                    contactList.addAll(objList);
                }
                MoaApplication.getInstance().getContactSelection().clear();
                // The description fragment gets the whole list, which may be empty, as its copy-to
                // contacts.
                if (contactList != null) {
                    ((WorkflowDescFragment) fragment).addCopyToContacts(contactList);
                }
            }
        } else {
            AppLogger.log("tag_view", "add contact failure");
        }
    }

    public ProcessRequestBuilder getRequest() {
        return request;
    }

    /**
     * Handles the ProcessStartTask result. It is ignored once the activity is finishing or
     * destroyed, and any result that is not a BaseWorkflowResp counts as a failure.
     */
    private BaseWorkflowAsyncTask.TaskCallback submitCallback = new BaseWorkflowAsyncTask.TaskCallback() {

        @Override
        public void onResult(Object obj) {
            if (CreateWorkflowTypeActivity.this.isFinishing() || isActivityDestroyed()) {
                return;
            }
            dismissProgressDialog();
            if (obj == null || !(obj instanceof BaseWorkflowResp)) {
                showToastRes(R.string.action_fail);
                showErrorDialog();
                return;
            }
            BaseWorkflowResp baseV5Resp = (BaseWorkflowResp) obj;
            if (baseV5Resp.success) {
                Intent intent = new Intent();
                intent.setClass(CreateWorkflowTypeActivity.this, WorkflowTypeListActivity2.class);
                // CLEAR_TOP together with SINGLE_TOP brings back an existing list activity and
                // removes the screens above it, this wizard included.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                CreateWorkflowTypeActivity.this.startActivity(intent);
                CreateWorkflowTypeActivity.this.finish();
                AndroidUtils.applyExitAnimation(CreateWorkflowTypeActivity.this);
                dismissProgressDialog();
            } else if (!baseV5Resp.success) {
                // On failure the server's msg is shown as a toast, followed by the shared error
                // dialog.
                showToast(baseV5Resp.msg);
                showErrorDialog();
            } else {
                dismissProgressDialog();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. Code 1000 brings the template option setting, 1001 comes from
        // openMoreSetting, and 1092 brings a contact for the step screen.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1000:
                    try {
                        // Example: custom_flag true with the option setting "[]" parses to a
                        // zero-size array, so customFlag ends false. A missing, malformed or
                        // non-array setting also ends false through the empty check or the catch.
                        customFlag = data.getBooleanExtra("custom_flag", false);
                        String optionSetting = data.getStringExtra("extra_option_setting");
                        try {
                            if (!TextUtils.isEmpty(optionSetting)) {
                                JsonParser parser = new JsonParser();
                                JsonElement elem = parser.parse(optionSetting);
                                JsonArray arr = elem.getAsJsonArray();
                                if (arr == null || arr.size() == 0) {
                                    customFlag = false;
                                }
                            } else {
                                customFlag = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            customFlag = false;
                        }
                        // The option setting is forwarded even when customFlag was reset, so the
                        // template screen shows exactly what the editor returned.
                        if (templateFragment != null) {
                            templateFragment.setOptionSetting(optionSetting);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1001:
                    if (data != null) {
                        // Falls back to 1 when the extra is missing. The value is stored in the
                        // draft for the JSON path and in the request for the builder path.
                        draft.allowSkip = data.getIntExtra("workflow_more_setting", 1);
                        request.process.setAllowSkip(draft.allowSkip);
                    }
                    break;
                case 1092:
                    if (data != null && data.hasExtra("extra_result_contact")) {
                        // A contact result only reaches the step screen; if another fragment is on
                        // top, it is dropped.
                        Contact contact = data.getParcelableExtra("extra_result_contact");
                        Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContent);
                        if (fragment instanceof WorkflowStepFragment) {
                            ((WorkflowStepFragment) fragment).onContactChosen(contact);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Sends formData, the same array saveTemplate fills, under "data", with an empty formId and
     * design "1".
     */
    public JsonObject buildFormDesign() {
        JsonObject formDesignJson = new JsonObject();
        formDesignJson.addProperty("formId", "");
        formDesignJson.addProperty("design", "1");
        formDesignJson.add("data", formData);
        return formDesignJson;
    }

    /**
     * Wraps the workflow object under a top-level "data" key. The id is left empty and status is
     * "0", and processTypeId may be 99 when saveTemplate picked a blank template with a custom
     * form.
     */
    public JsonObject buildWorkflowJson() {
        JsonObject workflowJson = new JsonObject();
        workflowJson.addProperty("id", "");
        workflowJson.addProperty("name", draft.name);
        workflowJson.addProperty("desc", draft.desc);
        workflowJson.addProperty("allowSkip", draft.allowSkip);
        workflowJson.addProperty("status", "0");
        workflowJson.addProperty("processTypeId", draft.processTypeId);
        workflowJson.add("activities", activities);
        workflowJson.add("perm-departments", permDepartments);
        workflowJson.add("copyto", copyTo);
        workflowJson.add("formDesign", buildFormDesign());
        JsonObject requestParam = new JsonObject();
        requestParam.add("data", workflowJson);
        return requestParam;
    }

    public void submitWorkflow() {
        // The log line includes the draft's default toString and its name, as well as
        // workflowName, so mismatches between the two can be seen.
        String text = ", temp=" + draft;
        if (draft != null) {
            text += ", temp.name=" + draft.name;
        }
        AppLogger.log("tag_data_api", "createWorkflow-->workflowName=" + workflowName + text + "\n");
        // Compares the int as text. Example: a blank template without a custom form keeps 0 and
        // takes the builder path, while 99 or a real template id builds JSON instead.
        if ("0".equals(draft.processTypeId + "")) {
            request.process.setName(workflowName);
            // permDepartments is passed separately because the builder holds no permission groups.
            new ProcessStartTask(WorkflowUrls.getSaveProcDefUrl(), request, permDepartments)
                    .setCallback(submitCallback)
                    .execute();
        } else {
            String params = buildWorkflowJson().toString();
            postCreateRequest(params);
        }
    }

    /**
     * Posts the JSON body to the same save URL used by the builder path. Exceptions thrown while
     * setting up the request are only logged.
     */
    private void postCreateRequest(final String params) {
        try {
            AppLogger.log("tag_data_api", "create workflow type params:\n" + params + "\n");
            HttpAsyncThread.Builder builder = new HttpAsyncThread.Builder();
            final String url = WorkflowUrls.getSaveProcDefUrl();
            builder.setUrl(url);
            AppLogger.log("tag_data_api", "URL:\n" + url + "\n");
            builder.setMethod(HttpAsyncThread.RequestMethod.JSON);
            builder.setBody(params);
            builder.setCallback(new HttpAsyncThread.Callback() {

                @Override
                public void onResult(final String result) {
                    // Results that arrive after the activity is finishing or destroyed are
                    // ignored, so no dialogs or navigation start on a dead screen.
                    if (isFinishing() || isActivityDestroyed()) {
                        return;
                    }
                    // The callback is wrapped in runOnUiThread before it touches dialogs, toasts
                    // and navigation.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            handleCreateResult(result);
                        }
                    });
                }

                @Override
                public void onStart() {
                }
            });
            builder.execute();
        } catch (Exception e) {
            AppLogger.log("tag_data_api", "Exception:\n" + e.getMessage() + "\n");
        }
    }

    /**
     * The progress dialog is dismissed first so every outcome below leaves it closed. An empty
     * body and JSON that Gson cannot parse both take the same failure path.
     */
    private void handleCreateResult(String result) {
        dismissProgressDialog();
        if (TextUtils.isEmpty(result)) {
            showToastRes(R.string.action_fail);
            showErrorDialog();
            return;
        }

        // The gson field comes from the base class and is created here only the first time it is
        // needed.
        if (gson == null) {
            gson = new Gson();
        }
        BaseWorkflowResp baseV5Resp = null;
        try {
            baseV5Resp = gson.fromJson(result, BaseWorkflowResp.class);
        } catch (Exception e) {
            AppLogger.log(TAG, Log.getStackTraceString(e));
        }
        if (baseV5Resp == null) {
            showToastRes(R.string.action_fail);
            showErrorDialog();
            return;
        }
        // Success navigates exactly as submitCallback does, so both submit paths end on the
        // workflow type list.
        if (baseV5Resp != null && baseV5Resp.success) {
            dismissProgressDialog();
            Intent intent = new Intent();
            intent.setClass(CreateWorkflowTypeActivity.this, WorkflowTypeListActivity2.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            AndroidUtils.applyExitAnimation(CreateWorkflowTypeActivity.this);
        } else if (baseV5Resp != null && !baseV5Resp.success) {
            showToast(baseV5Resp.msg);
            showErrorDialog();
        } else {
            dismissProgressDialog();
        }
    }

    /**
     * errorDialog comes from the base class; it is shown only when it exists and is not already
     * visible, so repeated failures do not stack copies.
     */
    private void showErrorDialog() {
        if (errorDialog != null && !errorDialog.isShowing()) {
            errorDialog.show();
        }
    }

    /**
     * name and desc start as empty strings, and processTypeId defaults to 0, which sends
     * submitWorkflow down the ProcessStartTask path until a template is saved.
     */
    static class WorkflowDraft {
        String name = "";
        String desc = "";
        int allowSkip = 1;
        int processTypeId;
    }

    /**
     * The same name is written to the field, the request and the draft, because the two submit
     * paths and the instance state read different copies.
     */
    private void saveName(WorkflowNameFragment tempFragment) {
        workflowName = tempFragment.getName();
        request.process.setName(workflowName);

        draft.name = workflowName;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence("workflowName", workflowName);
        outState.putInt("titleIndex", titleIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        workflowName = savedInstanceState.getString("workflowName");
        request.process.setName(workflowName);
        draft.name = workflowName;
        titleIndex = savedInstanceState.getInt("titleIndex");
    }

    /**
     * Integer.valueOf throws for a non-numeric id, which is logged and returned as false. Example:
     * id "0" with customFlag true and a three-item form becomes type 99. formData is refilled only
     * when the fragment returns a non-null array.
     */
    private boolean saveTemplate(WorkflowTemplateFragment tempFragment) {
        try {
            draft.processTypeId = Integer.valueOf(tempFragment.getProcessTypeId());
            JsonArray templateJson = tempFragment.getFormData();
            // 空白模板带自定义表单时按类型99提交
            if (draft.processTypeId == 0 && customFlag && templateJson != null && templateJson.size() > 0) {
                draft.processTypeId = 99;
            }
            if (templateJson != null) {
                JsonArrayHelper.clear(formData);
                formData.addAll(templateJson);
            }
            return true;
        } catch (Exception e) {
            AppLogger.log(TAG, Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * The steps are written to the request and also turned into a JSON array through a Gson round
     * trip. A null list leaves both unchanged and still reports success.
     */
    private boolean saveSteps(WorkflowStepFragment tempFragment) {
        try {
            if (tempFragment.getSteps() != null) {
                request.process.clearSteps();
                List<WorkflowStep> list = tempFragment.getSteps();
                request.process.addSteps(list);
                JsonElement elem = new JsonParser().parse(new Gson().toJson(list));
                activities = elem.getAsJsonArray();
            }
            return true;
        } catch (Exception e) {
            AppLogger.log(TAG, Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Copies the description and copy-to data into the request, the copyTo JSON array and the
     * draft. Any exception, such as a null builder from the fragment, is logged and returned as
     * false.
     */
    private boolean saveDesc(WorkflowDescFragment tempFragment) {
        try {
            ProcessRequestBuilder tempBuilder = tempFragment.getRequest();
            request.process.setDesc(tempBuilder.process.getDesc());

            request.process.setCopyToContacts(tempBuilder.process.getCopyToContacts());
            request.process.clearCopyTo();
            List<IDName> list = tempBuilder.process.getCopyTo();
            request.process.addCopyTo(list);
            JsonElement elem = new JsonParser().parse(new Gson().toJson(list));
            copyTo = elem.getAsJsonArray();
            draft.desc = tempBuilder.process.getDesc();
            return true;
        } catch (Exception e) {
            AppLogger.log(TAG, Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Owns the TitleBar for the wizard and switches its texts and step marker for step indexes 0
     * to 3.
     */
    static class TitleBarHelper {
        private TitleBar titleBar;
        private View.OnClickListener clickListener;
        private CreateWorkflowTypeActivity activity;

        public TitleBarHelper(CreateWorkflowTypeActivity activity) {
            this.activity = activity;
        }

        public void createTitleBar() {
            // Uses the listener stored by setClickListener; the left and right TextViews are the
            // cancel/previous button and the next/finish button that the activity's switch tells
            // apart by view id.
            titleBar = TitleBar.createTitleWithCenter(activity, true, 4, R.id.title_container, R.string.fill_workflow_name, clickListener,
                    TextView.class, R.string.cancel,
                    TitleBar.separatorMarker,
                    TextView.class, R.string.next_step);
        }

        public void setClickListener(View.OnClickListener l) {
            clickListener = l;
        }

        /**
         * Step 0 shows cancel on the left. Steps 1 and 2 show the previous-step label, and step 3
         * changes the right button to finish. Any other value leaves the bar unchanged.
         */
        public void updateTitleBar(int type) {
            if (type == 0) {
                titleBar.setLeftTextResource(0, R.string.cancel);
                titleBar.setCenterTextResource(R.string.fill_workflow_name);
                titleBar.setRightTextResource(0, R.string.next_step);
                titleBar.setCurrentStep(0);
            } else if (type == 1) {
                titleBar.setLeftTextResource(0, R.string.pre_step);
                titleBar.setCenterTextResource(R.string.select_workflow_template);
                titleBar.setRightTextResource(0, R.string.next_step);
                titleBar.setCurrentStep(1);
            } else if (type == 2) {
                titleBar.setLeftTextResource(0, R.string.pre_step);
                titleBar.setCenterTextResource(R.string.create_approval_step);
                titleBar.setRightTextResource(0, R.string.next_step);
                titleBar.setCurrentStep(2);
            } else if (type == 3) {
                titleBar.setLeftTextResource(0, R.string.pre_step);
                titleBar.setCenterTextResource(R.string.add_workflow_desc);
                titleBar.setRightTextResource(0, R.string.finish);
                titleBar.setCurrentStep(3);
            }
        }
    }

    /*******************抄送人、权限人员、描述start******************/

    public void applyChosenGroups(Intent data) {
        // Acts only when has_choose_type is 1. With the app-wide all-members flag set, both lists
        // become a single id "1" entry and the flag is reset. Otherwise the chosen groups replace
        // both lists and the shared list is then cleared for the next chooser run.
        StringBuffer sb = new StringBuffer();
        if (data.getIntExtra("has_choose_type", 0) == 1) {
            if (MoaApplication.getInstance().isAllMemberChosen()) {
                JsonObject groupJson = new JsonObject();
                groupJson.addProperty("id", "1");
                groupJson.addProperty("name", "/");
                JsonArrayHelper.clear(permDepartments);
                permDepartments.add(groupJson);
                refreshMemberNames();
                MoaApplication.getInstance().setAllMemberChosen(false);
                groups.clear();
                Group defaultGroup = new Group();
                defaultGroup.setId(1);
                defaultGroup.setName("/");
                groups.add(defaultGroup);
            } else {
                List<Group> list = MoaApplication.getInstance().getChosenGroups();
                if (list != null) {
                    groups.clear();
                    groups.addAll(list);
                } else {
                    groups.clear();
                }
                JsonArrayHelper.clear(permDepartments);
                if (list != null) {
                    // Null groups are skipped. Each remaining group's serverId becomes the id
                    // string that is sent to the server.
                    for (Group element : list) {
                        if (element != null) {
                            JsonObject groupJson = new JsonObject();
                            groupJson.addProperty("id", element.serverId + "");
                            groupJson.addProperty("name", element.name);
                            permDepartments.add(groupJson);
                            sb.append(element.name + ",");
                        }
                    }
                }
                String temp = sb.toString().trim();
                if (!TextUtils.isEmpty(temp)) {
                    temp = temp.substring(0, temp.length() - 1);
                }
                refreshMemberNames();
                list.clear();
            }
        }
    }

    public void ensureDefaultGroup() {
        // The groups null check guards the call below, yet refreshMemberNames still runs every
        // time, so the description screen always gets fresh text.
        if (groups != null && groups.size() == 0) {//首次进入该页面，如果没有选权限人员，设置其默认权限为所有成员
            JsonObject groupJson = new JsonObject();
            groupJson.addProperty("id", "1");
            groupJson.addProperty("name", "/");
            JsonArrayHelper.clear(permDepartments);
            permDepartments.add(groupJson);
            refreshMemberNames();
            MoaApplication.getInstance().setAllMemberChosen(false);
            groups.clear();
            Group defaultGroup = new Group();
            defaultGroup.setId(1);
            defaultGroup.setName("/");
            groups.add(defaultGroup);
        }
        refreshMemberNames();
    }

    protected void refreshMemberNames() {
        String descNames = "";
        // Looks the fragment up again by tag, since the field may point to an older instance after
        // the back stack was rebuilt.
        Fragment restored = fragmentManager.findFragmentByTag(WorkflowDescFragment.class.getSimpleName());
        if (restored instanceof WorkflowDescFragment) {
            descFragment = (WorkflowDescFragment) restored;
        }
        if (permDepartments != null && permDepartments.size() > 0) {
            Long departmentId = null;
            try {
                // Only the first entry's id is checked. A non-numeric id leaves departmentId null,
                // which falls through to listing the names.
                departmentId = Long.parseLong(permDepartments.get(0).getAsJsonObject().get("id").getAsString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (departmentId != null && departmentId == 1) {
                descNames = getResources().getString(R.string.all_member);
                descFragment.setPermissionNames(descNames);
            } else {
                StringBuffer buffer = new StringBuffer();
                if (permDepartments != null) {
                    for (JsonElement element : permDepartments) {
                        if (element != null) {
                            JsonElement nameElement = element.getAsJsonObject().get("name");
                            if (nameElement != null && !nameElement.isJsonNull()) {
                                // Each name is followed by the xudunhao separator, and the last
                                // character is cut off afterwards. Example: groups A and B give A,
                                // separator, B, with the final separator removed.
                                buffer.append(nameElement.getAsString() + getString(R.string.xudunhao));
                            }
                        }
                    }
                }
                descNames = buffer.toString().trim();
                if (!TextUtils.isEmpty(descNames)) {
                    descNames = descNames.substring(0, descNames.length() - 1);
                }
                descFragment.setPermissionNames(descNames);
            }
        } else {
            // An empty permission list shows blank text instead of the all-members label.
            descFragment.setPermissionNames("");
        }
    }

    public void openDepartmentChooser() {
        // Loads the current selection into the app-wide chooser state. A first id of 1 sets the
        // all-members flag; any other id copies the cached groups into the shared chosen list.
        if (permDepartments.size() > 0) {
            Long departmentId = null;
            try {
                departmentId = Long.parseLong(permDepartments.get(0).getAsJsonObject().get("id").getAsString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (departmentId.longValue() == 1) {
                MoaApplication.getInstance().setAllMemberChosen(true); //默认选择所有组织结构
            } else {
                MoaApplication.getInstance().setAllMemberChosen(false);
                MoaApplication.getInstance().getChosenGroups().clear();
                MoaApplication.getInstance().getChosenGroups().addAll(groups);
            }
        }
        // Extension tag 13 is what onNewIntent checks to route the result to applyChosenGroups;
        // the chooser runs in group mode and leaves out the current user.
        IntentLauncher.startChooser(this, new ChooserParamHolder.Builder()
                .withIncludeSelf(false)
                .withTitleName(getString(R.string.select_user_deparment))
                .withExtensionTag(13)
                .withIncludeSelf(false)
                .withChooseMode(ChooserType.TYPE_CHOOSE_GROUP)
                .withActivity(this)
                .build());
    }

    public void openMoreSetting() {
        Intent intent = new Intent(this, WorkflowMoreSettingActivity.class);
        // Sends the current allowSkip so the settings screen opens on it; the result comes back
        // under request code 1001.
        intent.putExtra("workflow_more_setting", draft.allowSkip);
        startActivityForResult(intent, 1001);
    }

    /*******************抄送人、权限人员、描述end******************/
}
