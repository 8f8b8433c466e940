/*
 * Dialog for editing one approval step: a step name and a single approver, written back into a
 * WorkflowStep. setStep loads an existing step into the form. When that step has executors, it
 * also looks up the first executor's Contact by server id so the chooser can preselect it.
 * setApprover records a picked contact, or null for none, as the approver row's tag. buildStep
 * copies the trimmed name into the same step object and then replaces, keeps or clears its
 * executors, depending on that tag and on hasApprover, which both setStep and setApprover
 * maintain.
 */
package com.garsadex.pocket.workflow.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.roster.db.ContactDao;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.sangforwidget.dialog.BaseDialog;
import com.garsadex.pocket.uin.widget.PureEditableForm;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.KeyboardUtils;
import com.garsadex.pocket.workflow.common.SelectContactActivity;
import com.garsadex.pocket.workflow.manager.param.IDName;
import com.garsadex.pocket.workflow.manager.param.WorkflowStep;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ApprovalEditDialog extends BaseDialog {

    private PureEditableForm stepNameForm;
    private TextImageNormalForm approverForm;

    /**
     * 实体类
     */
    private WorkflowStep step;

    /**
     * True when the step has an approver, either loaded by setStep or picked through setApprover;
     * buildStep uses it to tell an approver cleared with setApprover(null) from one loaded by
     * setStep and never re-picked.
     */
    public boolean hasApprover = false;

    /**
     * Contact found in ContactDao for the loaded step's first executor; used only to preselect it
     * in the chooser when no contact is tagged on the approver row.
     */
    private Contact approver;

    public ApprovalEditDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected Integer getLayoutId() {
        return R.layout.view_workflow_approval_message;
    }

    @Override
    protected void initView(View view) {
        stepNameForm = (PureEditableForm) view.findViewById(R.id.pef_step_name_of_edit_approval_dialog);
        approverForm = (TextImageNormalForm) view.findViewById(R.id.tinf_approver_of_edit_approval_dialog);
        // Tapping the approver row opens the contact chooser rather than taking typed text.
        approverForm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openContactChooser();
            }
        });
    }

    @Override
    public void dismiss() {
        // Guarding on isShowing makes extra dismiss calls do nothing once the window is gone.
        if (isShowing()) {
            super.dismiss();
        }
    }

    @Override
    public void show() {
        super.show();

        // Focus goes to the name field first so the delayed keyboard request below opens on it.
        stepNameForm.requestInputFocus();

        // 延迟弹出键盘
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The cast means the dialog is expected to be created with an Activity as its host
                // context.
                KeyboardUtils.showKeyboard((Activity) hostContext, stepNameForm.getEditText());
            }
        }, 200);
    }

    public void setApprover(Contact contact) {
        if (contact != null) {

            // The contact is kept as the row's tag; buildStep and openContactChooser read it back
            // from there.
            approverForm.setTag(contact);
            approverForm.setValue(contact.getName());
            hasApprover = true;
        } else {
            approverForm.setTag(null);
            // Null resets the row to its placeholder text and drops the tag, so a following
            // buildStep clears the executors.
            approverForm.setValue(R.string.xuantian);
            hasApprover = false;
        }
    }

    public WorkflowStep buildStep() {
        if (step == null) {
            step = new WorkflowStep();
        }
        step.setName(stepNameForm.getValueTrim());

        // Example: after setStep loads a step with one executor and setApprover(null) is called,
        // the tag is null and hasApprover is false, so the executors are cleared below.
        Contact contact = (Contact) approverForm.getTag();
        if (contact != null) {
            IDName idn = new IDName();
            // The server id is stored as a string, matching how setStep parses it back with
            // Long.parseLong.
            idn.id = String.valueOf(contact.getServerId());
            idn.realname = contact.getName();

            List<IDName> executors = new ArrayList<IDName>();
            executors.add(idn);
            // Clearing first leaves the picked contact as the step's only executor.
            step.getExecutors().clear();
            step.getExecutors().addAll(executors);
        } else if (!hasApprover) {
            // With no tagged contact and no approver kept from setStep, the step ends up with no
            // executors. A step loaded by setStep alone keeps its executors.
            step.getExecutors().clear();
        }

        return step;
    }

    public void setStep(WorkflowStep step) {
        this.step = step;
        // A null step only replaces the stored reference; the form keeps whatever it showed
        // before.
        if (this.step != null) {
            stepNameForm.setValue(this.step.getName());
            List<IDName> executors = this.step.getExecutors();
            if (executors != null && executors.size() > 0) {
                // Only the first executor is shown and looked up; any others stay in the step
                // untouched.
                approverForm.setValue(executors.get(0).realname);
                hasApprover = true;
                try {
                    // ContactDao.instance is created on first use when nothing else has set it.
                    if (ContactDao.instance == null) {
                        ContactDao.instance = new ContactDao();
                    }
                    approver = ContactDao.instance.queryByServerId(Long.parseLong(executors.get(0).id));
                } catch (SQLException e) {
                    // On a database error approver is not assigned, so the chooser opens without
                    // that preselected contact.
                    e.printStackTrace();
                }
            } else {
                // The approver row's text and tag are not reset here.
                hasApprover = false;
            }
        }
    }

    public void openContactChooser() {
        // Nothing happens unless the host is an Activity, since the chooser is started with
        // startActivityForResult.
        if (hostContext instanceof Activity) {
            Activity activity = (Activity) hostContext;
            Intent intent = new Intent(activity, SelectContactActivity.class);
            intent.putExtra("extra_title", activity.getString(R.string.select_approval_person));
            intent.putExtra("extra_task_name", activity.getString(R.string.select_approval_person_tip));
            intent.putExtra("extra_choose_type",
                    SelectContactActivity.SelectChooseType.STATIC);
            intent.putExtra("extra_is_enter_anim", SelectContactActivity.AnimType.ANIM_SCALE);
            intent.putExtra("extra_show_delete_approvaler", hasApprover);
            final Object contactTag = approverForm.getTag();
            // A contact tagged in this session takes priority over the one looked up by setStep;
            // with neither, the chooser gets no delete option and no preselection.
            if (contactTag != null && contactTag instanceof Contact) {
                intent.putExtra("extra_show_delete_approvaler", true);
                intent.putExtra("extra_show_selected_approvaler", (Contact) contactTag);
            } else {
                if (approver != null) {
                    intent.putExtra("extra_show_delete_approvaler", true);
                    intent.putExtra("extra_show_selected_approvaler", approver);
                } else {
                    intent.putExtra("extra_show_delete_approvaler", false);
                }
            }
            // 1092 is the request code that the host Activity receives along with the chooser's
            // result.
            activity.startActivityForResult(intent, 1092);
        }
    }

    /**
     * Length is counted after trimming, matching the name stored by buildStep.
     */
    public boolean isNameValid() {
        // Example: "  ab " trims to "ab", length 2, which passes; " a " trims to length 1 and
        // fails.
        return stepNameForm.getValueTrim().length() >= 2;
    }
}
