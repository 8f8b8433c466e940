/*
 * Menu for recovering removed data. It shows a title with the domain type and six rows, each
 * opening a list of one kind of removed item: quit members, customers, sales opportunities,
 * expenses, workflows or attendance records. The back button in the title bar finishes the screen.
 * Each row is wired in initViews and routed by view id in onClick.
 */
package com.garsadex.pocket.mine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.expenses.activity.ExpenseDeleteListActivity;
import com.garsadex.pocket.main.activity.QuitMemberActivity;
import com.garsadex.pocket.roster.service.DomainService;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.workattendance.activity.WorkAttendanceDeleteListActivity;
import com.garsadex.pocket.workflow.activity.WorkflowDeleteListActivity;

public class RetrieveDataActivity extends BaseImageCacheActivity implements View.OnClickListener {

    /**
     * Row fields are kept only for wiring listeners; the workflow and attendance rows go through a
     * local variable instead.
     */
    private TextImageNormalForm quitMemberForm;

    private TextImageNormalForm customersDeletedForm;

    private TextImageNormalForm salesDeletedForm;

    private TextImageNormalForm expensesDeletedForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_data);
        initViews();
    }

    private void initViews() {
        // The title bar starts with no fixed label and gets its text below. The activity is its
        // click listener, so the back button reaches onClick as view_title_left.
        TitleBar bar = TitleBar.createTitleWithListener(RetrieveDataActivity.this, R.string.title_null, RetrieveDataActivity.this,
                ImageButton.class, Integer.valueOf(R.drawable.new_back_btn), TitleBar.separatorMarker);
        // retrieve_data is a format string filled with the domain type from DomainService.
        bar.setCenterLabel(getString(R.string.retrieve_data, DomainService.getDomainType()));

        quitMemberForm = (TextImageNormalForm) this.findViewById(R.id.txt_quit_member);
        customersDeletedForm = (TextImageNormalForm) this.findViewById(R.id.customers_deleted);
        salesDeletedForm = (TextImageNormalForm) this.findViewById(R.id.sales_deleted);
        expensesDeletedForm = (TextImageNormalForm) this.findViewById(R.id.expenses_deleted);
        customersDeletedForm.setOnClickListener(this);
        salesDeletedForm.setOnClickListener(this);
        quitMemberForm.setOnClickListener(this);
        expensesDeletedForm.setOnClickListener(this);
        // tiForm is reused for two rows because only their listeners need setting.
        TextImageNormalForm tiForm = (TextImageNormalForm) this.findViewById(R.id.workflow_deleted);
        tiForm.setOnClickListener(this);
        tiForm = (TextImageNormalForm) this.findViewById(R.id.workattendance_deleted);
        tiForm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.view_title_left:
                RetrieveDataActivity.this.finish();
                break;
            // Each row needs both a listener set in initViews and a case here. An id
            // handled in only one place does nothing when tapped.
            case R.id.txt_quit_member:
                intent = new Intent(RetrieveDataActivity.this, QuitMemberActivity.class);
                startActivity(intent);
                break;
            // Each case starts a list screen without extras. This screen stays underneath, so
            // leaving a list returns here.
            case R.id.customers_deleted:
                intent = new Intent(RetrieveDataActivity.this, DeletedCustomerListActivity.class);
                startActivity(intent);
                break;
            case R.id.sales_deleted:
                intent = new Intent(RetrieveDataActivity.this, DeletedSalesListActivity.class);
                startActivity(intent);
                break;
            case R.id.workflow_deleted:
                intent = new Intent(RetrieveDataActivity.this, WorkflowDeleteListActivity.class);
                startActivity(intent);
                break;
            case R.id.workattendance_deleted:
                intent = new Intent(RetrieveDataActivity.this, WorkAttendanceDeleteListActivity.class);
                startActivity(intent);
                break;
            case R.id.expenses_deleted:
                intent = new Intent(RetrieveDataActivity.this, ExpenseDeleteListActivity.class);
                startActivity(intent);
                break;
        }
    }
}
