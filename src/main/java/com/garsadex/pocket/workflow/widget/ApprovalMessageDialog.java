/*
 * Dialog collecting a step name and one approver into a WorkflowStep that it creates on first use.
 * setApprover stores the picked contact as the approver row's tag, and openContactChooser
 * preselects that tag in the chooser. buildStep copies the trimmed name into its step and, when a
 * contact is tagged, sets that contact as the sole executor.
 */
package com.garsadex.pocket.workflow.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.sangforwidget.dialog.BaseFormDialog;
import com.garsadex.pocket.uin.widget.PureEditableForm;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.KeyboardUtils;
import com.garsadex.pocket.workflow.common.SelectContactActivity;
import com.garsadex.pocket.workflow.manager.param.IDName;
import com.garsadex.pocket.workflow.manager.param.WorkflowStep;

import java.util.ArrayList;
import java.util.List;

public class ApprovalMessageDialog extends BaseFormDialog {

    private PureEditableForm stepNameForm;
    private TextImageNormalForm approverForm;

    /**
     * 实体类
     */
    private WorkflowStep step;

    public ApprovalMessageDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected Integer getLayoutId() {
        return R.layout.view_workflow_approval_message;
    }

    @Override
    protected void bindViews(View view) {
        stepNameForm = (PureEditableForm) view.findViewById(R.id.pef_step_name_of_edit_approval_dialog);

        approverForm = (TextImageNormalForm) view.findViewById(R.id.tinf_approver_of_edit_approval_dialog);
        approverForm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openContactChooser();
            }
        });
    }

    public void openContactChooser() {
        if (hostContext instanceof Activity) {
            Activity activity = (Activity) hostContext;
            Intent intent = new Intent(activity, SelectContactActivity.class);
            intent.putExtra("extra_title", activity.getString(R.string.select_approval_person));
            intent.putExtra("extra_task_name", activity.getString(R.string.select_approval_person_tip));
            intent.putExtra("extra_choose_type",
                    SelectContactActivity.SelectChooseType.STATIC);
            intent.putExtra("extra_is_enter_anim", SelectContactActivity.AnimType.ANIM_SCALE);
            final Object contactTag = approverForm.getTag();
            // Only a tagged Contact is preselected and enables the chooser's delete option;
            // otherwise only the delete flag is sent, set to false.
            if (contactTag != null && contactTag instanceof Contact) {
                intent.putExtra("extra_show_delete_approvaler", true);
                intent.putExtra("extra_show_selected_approvaler", (Contact) contactTag);
            } else {
                intent.putExtra("extra_show_delete_approvaler", false);
            }
            // Request code 1092 identifies this chooser's result to the host Activity.
            activity.startActivityForResult(intent, 1092);
        }
    }

    @Override
    public void dismiss() {
        // Extra dismiss calls after the window is gone are ignored.
        if (isShowing()) {
            super.dismiss();
        }
    }

    @Override
    public void show() {
        super.show();

        // Focus is set before the delayed keyboard call so the keyboard opens on the name field.
        stepNameForm.requestInputFocus();

        // 延迟弹出键盘
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The cast assumes the dialog was built with an Activity context.
                KeyboardUtils.showKeyboard((Activity) hostContext, stepNameForm.getEditText());
            }
        }, 200);
    }

    public void setApprover(Contact contact) {
        if (contact != null) {

            approverForm.setTag(contact);
            approverForm.setValue(contact.getName());
        } else {
            approverForm.setTag(null);
            // Null restores the placeholder text and removes the tag.
            approverForm.setValue(R.string.xuantian);
        }
    }

    public WorkflowStep buildStep() {
        // step is only ever assigned here, so the first call makes a new step and later calls
        // update that same object.
        if (step == null) {
            step = new WorkflowStep();
        }
        step.setName(stepNameForm.getValueTrim());

        Contact contact = (Contact) approverForm.getTag();
        // With no tagged contact the step's executors are left unchanged.
        if (contact != null) {
            IDName idn = new IDName();
            idn.id = String.valueOf(contact.getServerId());
            idn.realname = contact.getName();

            List<IDName> executors = new ArrayList<IDName>();
            executors.add(idn);
            // Clearing before adding leaves the picked contact as the only executor.
            step.getExecutors().clear();
            step.getExecutors().addAll(executors);
        }

        return step;
    }

    public boolean isNameValid() {
        // Example: " ab " passes with length 2; " a " fails with length 1.
        return stepNameForm.getValue().trim().length() >= 2;
    }
}
