/*
 * Edits one bless text, either a new one or an existing one. parseIntent treats a negative "id" as
 * add mode. Finish returns the trimmed text with OPTION 1, or with OPTION 2 plus the id, for
 * BirthdayBlessSettingActivity's onActivityResult. The TextWatcher sets a changed flag, which
 * decides whether leaving needs confirmation; the flag, the text and the mode are saved across
 * recreation.
 */
package com.garsadex.pocket.storefunction.birthdaybless.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.BaseActivity;

public class BlessEditActivity extends BaseActivity {
  EditText contentEdit;
  private MoaAlertDialog exitDialog;
  boolean changed = false;
  boolean isEdit;
  /**
   * -1 means add; parseIntent overwrites it from the intent.
   */
  int blessId = -1;

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (outState != null) {
      outState.putString("CONTENT", contentEdit.getText().toString());
      outState.putBoolean("IS_EDIT", isEdit);
      outState.putBoolean("IS_CHANGED", changed);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    if (savedInstanceState != null) {
      // If the watcher is already attached, this setText sets changed to true. The next line then
      // replaces that with the saved value, so the order matters.
      contentEdit.setText(savedInstanceState.getString("CONTENT", ""));
      changed = savedInstanceState.getBoolean("IS_CHANGED");
      isEdit = savedInstanceState.getBoolean("IS_EDIT");
    }
  }

  @Override
  protected void initArgs() {
    super.initArgs();
    hasEditor = true;
  }

  @Override
  protected void initListeners() {
    super.initListeners();
    contentEdit = (EditText) findViewById(R.id.contentEditText);
    TextView headline = (TextView) findViewById(R.id.textViewHeadline);
    headline.setText(R.string.bless_edit_top_tip);
    String content = getIntent().getStringExtra("content");
    // The text is set before the watcher is attached, so the initial content does not mark the
    // screen as changed.
    contentEdit.setText(content);
    contentEdit.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        changed = true;
      }
    });
  }

  @Override
  protected Intent parseIntent(Intent intent) {
    blessId = intent.getIntExtra("id", -1);
    intent.getStringExtra("content");
    if (blessId < 0) {
      isEdit = false;
    } else {
      isEdit = true;
    }
    return intent;
  }

  @Override
  protected String getLogTag() {
    return "BlessEditActivity";
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_bless_edit;
  }

  @Override
  protected String getTitleText() {
    return getString(R.string.bless_edit_title);
  }

  @Override
  protected Object[] getLoadingArgs() {
    return new Object[] {
        // 返回按钮
        TextView.class, R.string.title_cancel, TitleBar.separatorMarker,
        // 操作按钮
        TextView.class, R.string.title_finish};
  }

  @Override
  protected void onRightClicked() {
    super.onRightClicked();
    // Whitespace-only input trims to "", which shows the warning instead of returning. Example: "
    // " becomes "".
    String content = contentEdit.getText().toString().trim();
    if (TextUtils.isEmpty(content)) {
      showToastRes(R.string.bless_edit_null_warnning);
    } else {
      Intent i = new Intent();
      if (isEdit) {

        i.putExtra("id", blessId);
        i.putExtra("content", content);
        i.putExtra("OPTION", 2);
      } else {
        i.putExtra("content", content);
        i.putExtra("OPTION", 1);
      }
      setResult(RESULT_OK, i);
      finish();
    }
  }

  @Override
  public void onBackPressed() {
    showExitConfirm();
  }

  @Override
  protected void onBackClicked() {
    showExitConfirm();
  }


  public void showExitConfirm() {
    // This reduces to !changed or empty text. In both cases the screen closes without asking,
    // since nothing would be lost.
    if (!changed || (changed && TextUtils.isEmpty(contentEdit.getText().toString()))) {
      finish();
    } else {
      String warnning = "";
      // The confirmation wording depends on whether an existing bless is being edited or a new one
      // added.
      if (isEdit) {
        warnning = getString(R.string.bless_edit_cancle_pormot);
      } else {
        warnning = getString(R.string.bless_add_exit_warning);
      }
      exitDialog = new MoaAlertDialog.Builder(BlessEditActivity.this)
          .setNegativeText(getString(R.string.no))
          .setPositiveText(getString(R.string.yes))
          .setMessage(warnning)
          .setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              exitDialog.dismiss();
              exitDialog = null;
            }
          })
          .setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              exitDialog.dismiss();
              finish();
              exitDialog = null;
            }
          }).create();
      exitDialog.show();
    }
  }

}
