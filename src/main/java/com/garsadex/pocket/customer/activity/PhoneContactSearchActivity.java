/*
 * Search screen over phone contacts for an invite flow, built on ContactSearchActivity with a
 * ContactInviteAdapter. Tapping a result returns it under "extra_simple_contact_selected" with
 * RESULT_OK. When the "extra_prompt" extra is true, a confirmation dialog comes first. Cancel and
 * back close the screen without setting a result.
 */
package com.garsadex.pocket.customer.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.customer.adapter.ContactInviteAdapter;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.uin.common.ContactListActivity;
import com.garsadex.pocket.uin.common.ContactSearchActivity;
import com.garsadex.pocket.uin.common.ContactSearchAdapter;

/**
 * Description: 从手机通讯录去搜索的邀请界面
 */
public class PhoneContactSearchActivity extends ContactSearchActivity implements AdapterView.OnItemClickListener {
    /**
     * 是否提示当前选择的修改，默认不提示。
     */
    protected boolean promptEnabled;

    @Override
    protected ContactSearchAdapter createAdapter() {
        return new ContactInviteAdapter(this, contacts);
    }

    @Override
    public void initData() {
        super.initData();
        promptEnabled = getIntent().getBooleanExtra("extra_prompt", false);
    }

    @Override
    protected String getSearchHint() {
        return getString(R.string.search_by_name_or_pinyin);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions include header rows, so the header count is subtracted: with one header,
        // position 3 maps to contact index 2.
        int headerCount = ((ListView) parent).getHeaderViewsCount();
        final ContactListActivity.SimpleContact contact = searchAdapter.getContacts().get(position - headerCount);

        // With prompting on, only the yes button returns the contact and closes the screen.
        if (promptEnabled) {
            new MoaAlertDialog.Builder(this).setMessage(getString(R.string.override_current_contact_prompt)).setPositiveText(getString(R.string.yes)).setNegativeText(getString(R.string.no))
                    .setPositiveListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent data = new Intent();
                            data.putExtra("extra_simple_contact_selected", contact);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    }).show();
        } else {
            Intent data = new Intent();
            data.putExtra("extra_simple_contact_selected", contact);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        // Results are handled by onItemClick above in place of any listener the base class set.
        resultListView.setOnItemClickListener(this);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Closes directly without the base class's back handling.
        finish();
    }
}
