/*
 * Keeps the ordered list of approval steps and draws it as numbered rows above an add button.
 * Steps come from the arguments, or from saved state on re-creation, and are saved under the same
 * EDIT_STEP key. Adding goes through a dialog that must pass a name check and an approver check
 * before the step is appended. Editing opens a second dialog on the tapped step, and a long-press
 * removes a step. addDialog and editDialog remember the open dialogs so onContactChosen can route
 * a picked person to the right one; the host reads the result through getSteps and validate.
 */
package com.garsadex.pocket.workflow.manager.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.uin.widget.PureEditableForm;
import com.garsadex.pocket.workflow.manager.edit.EditWorkflowTypeActivity;
import com.garsadex.pocket.workflow.manager.param.IDName;
import com.garsadex.pocket.workflow.manager.param.WorkflowStep;
import com.garsadex.pocket.workflow.widget.ApprovalEditDialog;
import com.garsadex.pocket.workflow.widget.ApprovalMessageDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 审批步骤：每步一个名称、一位审批人，按顺序排列。“添加步骤”在 ApprovalMessageDialog 里填名称、选审批人后追加一步；
 * 点一步在 ApprovalEditDialog 里改它的名称和审批人，关闭时保存；长按一步删除。
 * 对话框里选的人（SelectContactActivity，请求码 1092）由宿主界面交回 onContactChosen。
 */
public class WorkflowStepFragment extends Fragment {
    /**
     * The single source for the rows; every change to it is followed by showSteps.
     */
    private final ArrayList<WorkflowStep> steps = new ArrayList<WorkflowStep>();
    private LinearLayout stepLayout;
    /** 打开着的添加、修改对话框 */
    private ApprovalMessageDialog addDialog;
    /**
     * Set when the edit dialog opens and cleared when it is dismissed, so non-null means it is on
     * screen.
     */
    private ApprovalEditDialog editDialog;

    public static WorkflowStepFragment newInstance(Bundle args) {
        WorkflowStepFragment f = new WorkflowStepFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so steps added or removed before a re-creation are
        // not replaced by the original list.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if (args != null) {
            ArrayList<WorkflowStep> given = args.getParcelableArrayList(EditWorkflowTypeActivity.EditType.EDIT_STEP.toString());
            if (given != null) {
                steps.addAll(given);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreate reads, so saved and initial data load the same
        // way.
        outState.putParcelableArrayList(EditWorkflowTypeActivity.EditType.EDIT_STEP.toString(), steps);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        stepLayout = new LinearLayout(getActivity());
        stepLayout.setOrientation(LinearLayout.VERTICAL);
        root.addView(stepLayout);
        Button add = new Button(getActivity());
        add.setText(R.string.add_step);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addStep();
            }
        });
        root.addView(add);
        // Draws the steps already loaded in onCreate.
        showSteps();
        return root;
    }

    /** 新的一步：名称至少两个字，且选了审批人 */
    private void addStep() {
        final ApprovalMessageDialog dialog = new ApprovalMessageDialog(getActivity());
        dialog.setTitle(R.string.add_step);
        nameHint(dialog);
        dialog.setApprover(null);
        dialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is checked before the approver; each failure shows a toast and returns
                // before dismiss, so the dialog stays open for correction.
                if (!dialog.isNameValid()) {
                    toast(R.string.less_two_text);
                    return;
                }
                WorkflowStep step = dialog.buildStep();
                if (step.getExecutors().isEmpty()) {
                    toast(R.string.pl_add_approval);
                    return;
                }
                steps.add(step);
                showSteps();
                dialog.dismiss();
            }
        });
        // Kept after dismiss as well; onContactChosen relies on isShowing to ignore a closed add
        // dialog.
        addDialog = dialog;
        dialog.show();
    }

    /** 修改一步：对话框里是它的名称和审批人，关闭时名称有两个字以上才保存 */
    private void editStep(WorkflowStep step) {
        final ApprovalEditDialog dialog = new ApprovalEditDialog(getActivity());
        nameHint(dialog);
        dialog.setStep(step);
        // The first executor is turned into a Contact so the dialog can show the current approver,
        // and a step with no executors starts with none; the id must be decimal text or parseLong
        // throws.
        Contact approver = null;
        if (!step.getExecutors().isEmpty()) {
            approver = new Contact();
            approver.serverId = Long.parseLong(step.getExecutors().get(0).id);
            approver.name = step.getExecutors().get(0).realname;
        }
        dialog.setApprover(approver);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Cleared first, so people picked after this point are no longer sent to this
                // dialog.
                editDialog = null;
                // With a valid name, buildStep is called and the rows are redrawn; a name shorter
                // than two characters only shows a toast and leaves the rows as they are.
                if (dialog.isNameValid()) {
                    dialog.buildStep();
                    showSteps();
                } else {
                    toast(R.string.less_two_text);
                }
            }
        });
        editDialog = dialog;
        dialog.show();
    }

    /**
     * Both dialog types must contain the step-name field with this id; if it is absent,
     * findViewById returns null and setHint throws.
     */
    private static void nameHint(Dialog dialog) {
        ((PureEditableForm) dialog.findViewById(R.id.pef_step_name_of_edit_approval_dialog)).setHint(R.string.input_step_name);
    }

    /**
     * The host must be a BaseFragmentActivity, or the cast throws.
     */
    private void toast(int resId) {
        ((BaseFragmentActivity) getActivity()).showCenterToastRes(resId);
    }

    private void showSteps() {
        if (stepLayout == null) {
            return;
        }
        // Rebuilt from scratch each time so numbers and listeners match the current order;
        // removing step 2 of 3 renumbers the old step 3 as 2.
        stepLayout.removeAllViews();
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < steps.size(); i++) {
            final WorkflowStep step = steps.get(i);
            TextView tv = new TextView(getActivity());
            tv.setPadding(pad, pad, pad, pad);
            tv.setText(getString(R.string.workflow_step_item, i + 1, step.getName(), executorNames(step)));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editStep(step);
                }
            });
            tv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // List.remove(Object) drops the first entry equal to this step.
                    steps.remove(step);
                    showSteps();
                    return true;
                }
            });
            stepLayout.addView(tv);
        }
    }

    /**
     * Joins executor names with 、, so executors A and B give "A、B" and no executors give an empty
     * string.
     */
    private static String executorNames(WorkflowStep step) {
        StringBuilder sb = new StringBuilder();
        for (IDName e : step.getExecutors()) {
            if (sb.length() > 0) {
                sb.append('、');
            }
            sb.append(e.realname);
        }
        return sb.toString();
    }

    /** 对话框里选好的审批人；null 表示没有选人，没有打开的对话框时不用 */
    public void onContactChosen(Contact contact) {
        if (contact == null) {
            return;
        }
        // The edit dialog takes priority. The add dialog gets the contact only while it is still
        // showing, and with neither open the contact is dropped.
        if (editDialog != null) {
            editDialog.setApprover(contact);
        } else if (addDialog != null && addDialog.isShowing()) {
            addDialog.setApprover(contact);
        }
    }

    public List<WorkflowStep> getSteps() {
        // Returns the live list, so changes made by the caller show up here and in saved state.
        return steps;
    }

    /** 至少一步，且每步都有审批人 */
    public boolean validate() {
        // Fails on an empty list, and also on any step without executors, such as two steps where
        // the second has none.
        if (steps.isEmpty()) {
            return false;
        }
        for (WorkflowStep s : steps) {
            if (s.getExecutors().isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
