/*
 * Text-entry screen for a label group's name, opened by CustomerSetTypeActivity with the current
 * name in "data". Input is capped at maxLength characters. finish always returns RESULT_OK with
 * the field's current value under "data", so every exit, including the default back handling,
 * which calls finish, reports a name.
 */
package com.garsadex.pocket.customer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.PureEditableForm;

/**
 * 编辑客户标签组名称
 */
public class ModifyCustomerTagNameActivity extends BaseFragmentActivity implements View.OnClickListener {


    /**
     * Enforced by a LengthFilter on the edit text.
     */
    private final int maxLength = 6;

    private PureEditableForm nameForm;
    private String originalName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_tag_name);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {

        TitleBar.createTitleWithListener(this, R.string.tag_name_title,
                this,
                ImageButton.class, R.drawable.new_back_btn,
                TitleBar.separatorMarker);

        nameForm = (PureEditableForm) findViewById(R.id.team_name);
        nameForm.setHint(R.string.enter_tag_name);
        nameForm.getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });

        // The filter also truncates text set from code, so the cursor position is capped at
        // maxLength: an 8-character name gives selection 6.
        originalName = getIntent().getStringExtra("data");
        if (!TextUtils.isEmpty(originalName)) {
            nameForm.setValue(originalName);
            int len = originalName.length();
            if (len > maxLength) {
                len = maxLength;
            }
            nameForm.getEditText().setSelection(len);
        }


    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.view_title_left:
                finish();
                break;
        }

    }

    /**
     * The result is set before super.finish so the caller receives it.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("data", nameForm.getValue());
        setResult(Activity.RESULT_OK, intent);
        super.finish();
    }
}
