/*
 * Lists contacts loaded by ActiveContactListTask and hands the tapped one to replaceAndSubmit.
 */
package com.garsadex.pocket.expenses.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.workflow.common.ActiveContactListTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 从公司里可用的同事（在职、未删除、不含自己）中选一位替换审批人或出纳
 */
public class ExpenseChooseApprovalerListActivity extends ExpenseChooseApprovalerActivity {
    private ListView listView;
    /**
     * Passed to ActiveContactListTask in loadData; the click handler reads it by row position, so
     * rows and entries must stay in the same order.
     */
    private final List<Contact> contacts = new ArrayList<Contact>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expenses_choose_approver_activity);
        setupTitle();
        titleBar.hideRightItem(0);
        String title = getIntent().getStringExtra("extra_param_title");
        // The default title stays when no extra_param_title is given.
        if (title != null) {
            setTitleText(title);
        }
        ((TextView) findViewById(R.id.tv_choose_approver_tip)).setText(getIntent().getStringExtra("extra_param_tipbar_text"));
        listView = (ListView) findViewById(R.id.lv_choose_approver);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap submits at once; there is no confirm step.
                replaceAndSubmit(contacts.get(position));
            }
        });
        loadData();
    }

    @Override
    protected void loadData() {
        // Gets the list view, the shared contacts list and the simple_list_item_1 row layout.
        new ActiveContactListTask(this, listView, contacts, android.R.layout.simple_list_item_1, true,
                "[ExpenseChooseApprovalerListActivity.loadData]").start();
    }
}
