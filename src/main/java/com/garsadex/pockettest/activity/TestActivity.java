/*
 * Test screen built on BaseActivity that supplies its layout id and overrides the hooks the base
 * class calls. Clicks toggle an edit-mode flag, and the intent hook reads a Contact extra before
 * returning the intent it was given.
 */
package com.garsadex.pockettest.activity;

import android.content.Intent;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.uin.common.BaseActivity;
import com.garsadex.pocket.uin.widget.TextEditableForm;

public class TestActivity extends BaseActivity{

    private TextEditableForm[] forms;
    /**
     * Static, so the flag is shared by every instance and keeps its value when the activity is
     * recreated.
     */
    private static boolean editMode = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_test_cjz;
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        // A new array of four null slots is created each time the base class calls this hook.
        forms = new TextEditableForm[4];

        if (editMode) {

        }

    }

    @Override
    public void onClick(View view) {

        editMode = !editMode;


    }

    @Override
    protected String getLogTag() {
        return null;
    }

    @Override
    protected void setupEmptyState() {
        super.setupEmptyState();
    }


    @Override
    protected Intent parseIntent(Intent intent) {
        super.parseIntent(intent);

        Contact contact = intent.getParcelableExtra("abc");

        return intent;


    }
}
