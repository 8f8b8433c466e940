/*
 * Hosts one editor screen, picked by an edit type passed in the launching intent: a name, a
 * description or a list of approval steps. onCreate reads the intent and sets the title. On a
 * fresh start only, it adds the matching editor fragment into the content container with a back
 * stack entry. Back presses from the title bar or the system both go through goBack, which reads
 * the edited value from the current fragment, checks it, and returns it as the result keyed by the
 * edit type's name. Contacts picked for a step arrive through onActivityResult or onNewIntent and
 * are passed to the step fragment.
 */
package com.garsadex.pocket.workflow.manager.edit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.FragmentUtils;
import com.garsadex.pocket.workflow.base.BaseWorkflowActivity;
import com.garsadex.pocket.workflow.manager.fragment.WorkflowEditDescFragment;
import com.garsadex.pocket.workflow.manager.fragment.WorkflowNameFragment;
import com.garsadex.pocket.workflow.manager.fragment.WorkflowStepFragment;
import com.garsadex.pocket.workflow.manager.param.WorkflowStep;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑工作流类型界面
 * <p>
 * 用于编辑工作流类型的名称、描述、流程
 * <p>
 */
public class EditWorkflowTypeActivity extends BaseWorkflowActivity implements View.OnClickListener {

    /**
     * 标题栏
     */
    private TitleBar titleBar;

    /**
     * 编辑类型,如修改名称，类型，流程
     */
    private EditType editType;
    /**
     * Hold the starting value from the intent for EDIT_NAME or EDIT_DESC; only the one matching
     * editType is set and the other stays null.
     */
    private String name;
    private String desc;
    /**
     * 审批步骤
     */
    private List<WorkflowStep> steps;

    /**
     * fragment 管理器
     */
    private FragmentManager fragmentManager;

    /**
     * 修改类型
     */
    public enum EditType {
        /**
         * The constant names also serve as intent and bundle keys: an enum's toString returns its
         * name, so EDIT_NAME is stored under the key "EDIT_NAME" in the incoming intent, the
         * fragment bundle and the result intent.
         */
        EDIT_NAME,//编辑名称
        EDIT_DESC,//编辑描述
        EDIT_STEP,// 编辑审批步骤和审批人
        EDIT_OPTION_SETTING;//编辑选项设置
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);// 软键盘弹出时调整布局
        setContentView(R.layout.activity_edit_wf_type);
        readIntent();
        initTitleBar();
        fragmentManager = getSupportFragmentManager();
        // On recreation the fragment manager restores the editor that was already added, so adding
        // it only when the bundle is null keeps a second copy from stacking in the container.
        if (savedInstanceState == null) {
            showEditFragment();
        }
    }

    /**
     * 接收intent数据
     */
    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // The extra must be exactly one of EditType's constant names; Enum.valueOf throws
            // IllegalArgumentException for any other non-empty string, while a missing or empty
            // extra leaves editType null and no editor is added.
            String typeStr = intent.getStringExtra("extra_edit_type");
            if (!TextUtils.isEmpty(typeStr)) {
                editType = EditType.valueOf(typeStr);
            }
            if (editType != null && editType == EditType.EDIT_NAME) {
                name = intent.getStringExtra(EditType.EDIT_NAME.toString());
            } else if (editType != null && editType == EditType.EDIT_DESC) {
                desc = intent.getStringExtra(EditType.EDIT_DESC.toString());
            } else if (editType != null && editType == EditType.EDIT_STEP) {
                steps = intent.getParcelableArrayListExtra(EditType.EDIT_STEP.toString());
            }
            // The steps list is logged as JSON even for name and description edits, where it is
            // still null.
            AppLogger.log("", "EditWorkflowTypeActivity-->getIntentData:\n\n" + gson.toJson(steps));

        }

    }

    /**
     * 初始化标题
     */
    private void initTitleBar() {
        // The title starts with the edit-name text and is replaced per type below, so a null or
        // unmatched type keeps that default.
        titleBar = TitleBar.createTitleWithListener(this, R.string.edit_name_wf, backClickListener,
                ImageButton.class, R.drawable.new_back_btn);
        if (editType == EditType.EDIT_NAME) {// 修改名称
            titleBar.setCenterTextResource(R.string.edit_name_wf);
        } else if (editType == EditType.EDIT_DESC) { // 修改描述
            titleBar.setCenterTextResource(R.string.edit_desc);
        } else if (editType == EditType.EDIT_STEP) { // 修改步骤
            // showEditFragment sets the same approval step title when it adds the editor.
            titleBar.setCenterTextResource(R.string.edit_approval_step);
        }
    }

    /**
     * 显示不同的编辑fragment 如果修改名称使用修改名称界面 如果编辑描述，则显示修改描述界面<br>
     * 如果编辑步骤，则显示修改步骤界面.
     */
    private void showEditFragment() {
        // Each branch puts the starting value under the same enum-name key, adds the fragment with
        // a back stack entry and commits through FragmentUtils. Because of that entry, the back
        // stack count is 1 while only the editor is shown, which is the case goBack tests for.
        if (editType == EditType.EDIT_NAME) {// 修改名称界面
            Bundle bundle = new Bundle();
            bundle.putString(EditType.EDIT_NAME.toString(), name);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragmentContent, WorkflowNameFragment.newInstance(bundle));
            transaction.addToBackStack(null);
            FragmentUtils.commit(transaction);
            titleBar.setCenterTextResource(R.string.edit_name_wf);// 设置标题类型名称
        } else if (editType == EditType.EDIT_DESC) { // 修改描述界面
            Bundle bundle = new Bundle();
            bundle.putString(EditType.EDIT_DESC.toString(), desc);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragmentContent, WorkflowEditDescFragment.newInstance(bundle));
            transaction.addToBackStack(null);
            FragmentUtils.commit(transaction);
            titleBar.setCenterTextResource(R.string.edit_desc);// 设置类型名称
        } else if (editType == EditType.EDIT_STEP) { // 修改步骤界面
            Bundle bundle = new Bundle();
            // putParcelableArrayList needs an ArrayList; steps is only ever assigned from
            // getParcelableArrayListExtra, whose return type is ArrayList, so the cast holds.
            bundle.putParcelableArrayList(EditType.EDIT_STEP.toString(), (ArrayList) steps);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragmentContent, WorkflowStepFragment.newInstance(bundle));
            transaction.addToBackStack(null);
            FragmentUtils.commit(transaction);
            titleBar.setCenterTextResource(R.string.edit_approval_step);// 设置类型名称
        }
    }

    /**
     * 标题栏后退按钮
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goBack();
        }
    };

    /**
     * 后退处理.
     */
    private void goBack() {
        // More than one entry means something was pushed on top of the editor, so back only pops
        // it. With the single entry added by showEditFragment, back instead closes the activity
        // with a result rather than popping the editor and leaving an empty container.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStackImmediate();
        } else {
            Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContent);
            if (fragment instanceof WorkflowNameFragment) {// 编辑名称界面
                WorkflowNameFragment wnf = (WorkflowNameFragment) fragment;
                // An invalid name shows a toast and keeps the activity open, so the user cannot
                // leave by back until isValid passes.
                if (wnf.isValid()) {
                    String newName = wnf.getName();
                    Intent intent = new Intent();
                    intent.putExtra(EditType.EDIT_NAME.toString(), newName);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    showCenterToastRes(R.string.less_two_text);
                }

            } else if (fragment instanceof WorkflowEditDescFragment) { // 编辑描述界面
                WorkflowEditDescFragment wedf = (WorkflowEditDescFragment) fragment;
                // The description is not checked here: whatever getDesc returns, including an
                // empty string, goes back with RESULT_OK.
                String newDesc = wedf.getDesc();// 获取输入的新的工作流描述
                Intent intent = new Intent();
                intent.putExtra(EditType.EDIT_DESC.toString(), newDesc);
                setResult(RESULT_OK, intent);
                finish();
            } else if (fragment instanceof WorkflowStepFragment) { // 编辑流程界面
                WorkflowStepFragment wsf = (WorkflowStepFragment) fragment;
                AppLogger.log("", "mLeftBackclick-->:wfsf.validate()=" + wsf.validate());
                // Only a valid step list leaves the screen; otherwise a toast asks for a step and
                // no result is set.
                if (wsf.validate()) {// 如果有效则返回到外部
                    List<WorkflowStep> newSteps = wsf.getSteps();
                    AppLogger.log("", "mLeftBackclick-->:steps=" + gson.toJson(newSteps));
                    Intent intent = new Intent();
                    intent.putExtra(EditType.EDIT_STEP.toString(), (ArrayList) newSteps);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {

                    showCenterToastRes(R.string.add_step);
                }
            } else if (fragment == null) {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, and request codes other than 1092, are ignored.
        if (resultCode == RESULT_OK) {
            AppLogger.log("", "resultCode:" + resultCode);
            switch (requestCode) {
                case 1092:
                    // 选择联系人回调
                    if (data != null && data.hasExtra("extra_result_contact")) {
                        Contact contact = data.getParcelableExtra("extra_result_contact");
                        AppLogger.log("", "select:" + gson.toJson(contact));
                        // The contact is passed on only when the step editor is the fragment on
                        // screen; with any other editor it is dropped.
                        Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContent);
                        if (fragment instanceof WorkflowStepFragment) {
                            WorkflowStepFragment wsf = (WorkflowStepFragment) fragment;
                            wsf.onContactChosen(contact); //显示选择的联系人
                        }

                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The chosen contacts are not in this intent; it only carries has_choose_type with value
        // 1, and the contacts are read from the application-wide contact selection.
        if (intent != null && intent.getIntExtra("has_choose_type", -1) == 1) {
            Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContent);
            if (fragment instanceof WorkflowStepFragment) {
                // 选择联系人添加
                List<Contact> tmpList = new ArrayList<>();
                List<Contact> selectedContacts = MoaApplication.getInstance().getContactSelection().getSelectedContacts();
                if (selectedContacts != null) {
                    tmpList.addAll(selectedContacts);
                }
                // The shared selection is cleared only when the step editor is on screen;
                // otherwise it is left as is.
                MoaApplication.getInstance().getContactSelection().clear();
                if (tmpList != null && tmpList.size() > 0) {
                    // Only the first chosen contact is used: with three selected, the step
                    // receives the one at index 0.
                    Contact contact = tmpList.get(0);
                    WorkflowStepFragment wsf = (WorkflowStepFragment) fragment;
                    wsf.onContactChosen(contact); //显示选择的联系人
                }
            }
        } else {
            AppLogger.log("Workflow", "add contact failure");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so system back never pops the fragment or finishes directly; it
        // takes the same validated path as the title bar button.
        goBack();
    }
}
