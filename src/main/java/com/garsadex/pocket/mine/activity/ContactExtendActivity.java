/*
 * A generic text-input screen set up by intent extras: default_lines, max_length, min_length,
 * title, input_type, hint_text and content. Finish checks the network, trims the text, validates
 * it against the title and minimum length, and returns it as the "content" extra with RESULT_OK.
 * Cancel finishes without setting a result. The keyboard opens 200 ms after creation.
 */
package com.garsadex.pocket.mine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.login.activity.ClearButtonWatcher;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.KeyboardUtils;

/**
 * 联系人自建字段输入页面
 * 
 */
public class ContactExtendActivity extends BaseFragmentActivity implements View.OnClickListener {

    private EditText inputEdit;
    private ImageView clearButton;

    private int minLength;
    private int maxLength;

    private String title;

    private TitleBar titleBar;

    /**
     * With min_length absent, minLength 0 leaves only the empty check. With max_length absent, no
     * length filter is installed.
     */
    public ContactExtendActivity() {
        minLength = 0;
        maxLength = 0;
        title = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail);
        // initViews must run first, because applyIntentExtras writes to titleBar and inputEdit,
        // which are created there.
        initViews();
        applyIntentExtras();
        // The Handler is created on the main thread, so the keyboard is requested on that thread
        // 200 ms after creation.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                KeyboardUtils.showKeyboard(ContactExtendActivity.this, inputEdit);
            }
        }, 200);
    }

    private void applyIntentExtras() {
        if (getIntent().hasExtra("default_lines")) {
            int defaultLines = getIntent().getIntExtra("default_lines", 1);
            // Only a value above 1 switches to multi-line. For example, 3 lines gives a height of
            // 3 × 51 = 153 pixels and at most 3 lines; 1, 0 or a missing extra stays single-line.
            if (defaultLines > 1) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) inputEdit.getLayoutParams();
                lp.height = defaultLines * 51;
                lp.width = RelativeLayout.LayoutParams.FILL_PARENT;
                inputEdit.setLayoutParams(lp);
                // A later input_type extra calls setInputType again and replaces this multi-line
                // type.
                inputEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                inputEdit.setMaxLines(defaultLines);
                inputEdit.setSingleLine(false);
            } else {
                inputEdit.setSingleLine(true);
            }
        } else {
            inputEdit.setSingleLine(true);
        }

        if (getIntent().hasExtra("max_length")) {
            maxLength = getIntent().getIntExtra("max_length", 0);

            // The filter length comes straight from the extra, so a max_length of 0 accepts no
            // characters.
            inputEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        }

        if (getIntent().hasExtra("min_length")) {
            minLength = getIntent().getIntExtra("min_length", 0);
        }

        if (getIntent().hasExtra("title")) {
            title = getIntent().getStringExtra("title");
            // Relies on titleBar having been set in initViews.
            titleBar.setCenterLabel(title);
        }

        if (getIntent().hasExtra("input_type")) {
            inputEdit.setInputType(getIntent().getIntExtra("input_type", 0));
            inputEdit.setCursorVisible(true);
        }

        if (getIntent().hasExtra("hint_text")) {
            inputEdit.setHint(getIntent().getStringExtra("hint_text"));
        }

        if (getIntent().hasExtra("content")) {
            String defaultText = getIntent().getStringExtra("content");
            if (!TextUtils.isEmpty(defaultText)) {
                inputEdit.setText(defaultText);
                // The cursor goes to the end of the text as kept by any length filter. With
                // max_length 2, "abc" is trimmed to "ab" and the cursor goes to 2.
                inputEdit.setSelection(inputEdit.getText().length());
            }
        }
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

        titleBar = TitleBar.createTitleWithListener(this,
                R.string.mail_title,
                this,
                TextView.class,
                R.string.cancel,
                TitleBar.separatorMarker,
                TextView.class,
                R.string.finish);

        clearButton = ((ImageView) findViewById(R.id.clean_mail));
        inputEdit = ((EditText) findViewById(R.id.mail_txt));

        // ClearButtonWatcher is given both the field and the clear button.
        inputEdit.addTextChangedListener(new ClearButtonWatcher(inputEdit, clearButton));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.view_title_left:
                finish();
                break;
            case R.id.view_title_right:
                // When offline, a toast is shown and no result is set, so the screen stays open.
                if (!NetChangeReciver.isNetworkAvailable()) {
                    showCenterToastRes(R.string.error_no_net);
                    return;
                }
                // Validation sees the trimmed text, so "  ab " counts as 2 characters.
                String result = inputEdit.getText().toString().trim();
                if (validateInput(result)) {
                    Intent intent = new Intent();
                    intent.putExtra("content", result);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }

    private boolean validateInput(String input) {
        if (TextUtils.isEmpty(input)) {
            // The empty-input message includes the title from the extras, or "" when none was
            // given.
            showCenterToast(getString(R.string.enter_your_text, title));
            return false;
        } else if (input.length() < minLength) {
            // With min_length 3, "ab" is rejected with the minimum in the message, and "abc"
            // passes.
            showCenterToast(getString(R.string.text_less, minLength));
            return false;
        }
        return true;
    }
}
