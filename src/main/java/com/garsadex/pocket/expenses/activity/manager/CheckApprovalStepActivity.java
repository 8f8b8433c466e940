/*
 * Screen that shows the state of the expense approval step, with one button that leads onward.
 * onCreate wires the button in loadData, then loadWorkflow reads the stored workflow entity. With
 * no entity the view prompts the user to set one up; with an entity it shows a hint naming the
 * admin and a button to view approval status. The admin name first appears as the default admin
 * string and is replaced when a background query returns a contact.
 */
package com.garsadex.pocket.expenses.activity.manager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.acl.service.PrivilegeChecker;
import com.garsadex.pocket.expenses.activity.BaseExpensesActivity;
import com.garsadex.pocket.expenses.activity.MyExpensesStepActivity;
import com.garsadex.pocket.expenses.ExpenseUtils;
import com.garsadex.pocket.expenses.wedgit.PublicUnModifyPermissionView;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.db.ContactDao;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.BackgroundTask;
import com.garsadex.pocket.workflow.pojo.WorkflowEntity;

public class CheckApprovalStepActivity extends BaseExpensesActivity implements View.OnClickListener {

    private WorkflowEntity workflowEntity;
    PublicUnModifyPermissionView publicPermissionView;
    /**
     * Default label, replaced by the real admin's name once loadAdminName finds one.
     */
    private String adminName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_approval_step_activity);
        adminName = getString(R.string.admin);
        // loadData must run before loadWorkflow because it assigns publicPermissionView, which
        // loadWorkflow writes to.
        loadData();
        setupTitle();
        loadWorkflow();
    }


    private void loadAdminName() {
        // The admin lookup runs in doInBackground; its result is applied to the views in
        // onPostExecute.
        new BackgroundTask() {
            @Override
            protected void onPostExecute(Object result) {
                showAdminName((Contact)result);
            }

            @Override
            protected Object doInBackground(Object... params) {
                return queryAdmin(params);
            }

            protected Contact queryAdmin(Object... params) {
                Contact mAdmin = null;
                try {
                    // The expense privilege manager is tried first, then the stored admin contact.
                    // Any exception yields null, which leaves the default hint in place.
                    mAdmin = PrivilegeChecker.getPrivilegeManager(PrivilegeType.PRVLG_MNG_EXPENSE);
                    AppLogger.info("CheckApprovalStepActivity", "MpService.getVerifier----->mAdmin=" + mAdmin);
                    if (mAdmin == null) {
                        mAdmin = new ContactDao().getAdminContact();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mAdmin = null;
                }

                return mAdmin;
            }

            protected void showAdminName(Contact admin) {
                // The result may arrive after the user has left the screen, so the views are not
                // touched then.
                if (CheckApprovalStepActivity.this.isFinishing()|| CheckApprovalStepActivity.this.isActivityDestroyed()) {
                    return;
                }

                // A null admin leaves the hint already shown by loadWorkflow.
                if (admin != null) {
                    adminName = admin.getName();
                    publicPermissionView.setHintText(getString(R.string.expenses_step_approval2, adminName));
                    publicPermissionView.setBtnTextRes(R.string.look_approval_statue);
                }
            }
        }.start();
    }

    @Override
    protected void loadData() {
        publicPermissionView = (PublicUnModifyPermissionView) this.findViewById(R.id.public_ll);
        publicPermissionView.setBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a workflow the button opens it for approval; without one it opens
                // MyExpensesStepActivity to set one up. Either way this screen closes.
                if (workflowEntity != null) {
                    IntentLauncher.WorkflowNavigator.openApprovalEntity(CheckApprovalStepActivity.this, workflowEntity);
                    finish();
                } else {
                    Intent intent = new Intent(CheckApprovalStepActivity.this, MyExpensesStepActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    @Override
    protected void setupTitle() {
        // Only the left (back) button is handled; it closes the screen.
        titleBar = TitleBar.createTitleWithListener(this, R.string.set_expenses_step, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {

                    case R.id.view_title_left:
                        finish();
                        break;

                }
            }
        }, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker);

    }


    private void loadWorkflow() {

        workflowEntity = ExpenseUtils.getWorkflowEntity(this);
        if (workflowEntity == null) {
            AppLogger.info("CheckApprovalStepActivity", "entity is null");
            publicPermissionView.setTipRes(R.string.fir_set_expenses_step);
            publicPermissionView.setBtnTextRes(R.string.go_to_set);
            publicPermissionView.setContentVisibility(View.VISIBLE);
        } else {
            AppLogger.info("CheckApprovalStepActivity", workflowEntity.toString());
            // The lookup is started before the hint is set, so the hint below first uses the
            // default admin string and is overwritten when the query returns.
            loadAdminName();
            publicPermissionView.setContentVisibility(View.VISIBLE);
            publicPermissionView.setIconRes(R.drawable.tip_smiler);
            publicPermissionView.setHintText(getString(R.string.expenses_step_approval2, adminName));
            publicPermissionView.setBtnTextRes(R.string.look_approval_statue);
        }
    }

    @Override
    public void onClick(View v) {
        // Same handling as the title listener: the left title button finishes the screen.
        switch (v.getId()) {

            case R.id.view_title_left:
                finish();
                break;
        }
    }
}
