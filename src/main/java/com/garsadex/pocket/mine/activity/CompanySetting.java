/*
 * Lets the user edit the company name in one text field, prefilled from the "company" preference.
 * Cancel closes the screen. Finish trims the text and closes at once if it matches the saved
 * value; otherwise it checks the length and sends the name through
 * AccountSession.updateCompanyName while a loading dialog shows. On success the name is stored
 * under "company" and the screen closes. On failure an error toast is shown and the screen stays
 * open for another try.
 */
package com.garsadex.pocket.mine.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.login.protocol.AccountSession;
import com.garsadex.pocket.roster.service.DomainService;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.ActivityToaster;

/**
 * Company name setting.
 */
public class CompanySetting extends BaseFragmentActivity implements View.OnClickListener {
	// previously saved company name
	private String savedCompany;

	private EditText mailEdit;
	private ImageView clearButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail);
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
		// The activity is passed as the click listener, so the cancel and finish labels arrive in
		// onClick below as view_title_left and view_title_right.
		TitleBar.createTitleWithListener(this,
				R.string.title_null,
				this,
				TextView.class,
				R.string.title_cancel,
				TitleBar.separatorMarker,
				TextView.class,
				R.string.title_finish).setCenterLabel(getString(R.string.edit_company_name, DomainService.getDomainType()));
		clearButton = ((ImageView) findViewById(R.id.clean_mail));
		mailEdit = ((EditText) findViewById(R.id.mail_txt));
		clearButton.setOnClickListener(this);
		mailEdit.setHint(DomainService.getDomainType());
		// Caps typed input at 30 characters. Because the filter also applies to setText, a longer
		// saved name is cut to 30 when prefilled.
		mailEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});

		// fill saved company name if available
		String company = MoaApplication.getInstance().getPreferences().getString("company");
		// With no saved name, savedCompany stays null, so the equals check in onClick is false and
		// any text goes through validation.
		if (!TextUtils.isEmpty(company)) {
			savedCompany = company;
			mailEdit.setText(company);
			// Clamps the cursor to the filtered length. A 35-character saved name shows as 30
			// characters, and the cursor goes to 30 instead of an out-of-range 35.
			mailEdit.setSelection(company.length() > 30 ? 30 : company.length());
			clearButton.setVisibility(View.VISIBLE);
		}

		mailEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (TextUtils.isEmpty(s)) {
					clearButton.setVisibility(View.GONE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.view_title_left:
				finish();
				break;
			case R.id.view_title_right:
				// The text is trimmed before comparing, so "  Acme " against a saved "Acme" closes
				// without a request.
				String company = mailEdit.getText().toString().trim();
				if (company.equals(savedCompany)) {
					finish();
					return;
				}
				if (validateName(company)) {
					commitCompany(company);
				}
				break;
			case R.id.clean_mail:
				mailEdit.setText("");
				break;
		}
	}

	private boolean validateName(String company) {
		if (TextUtils.isEmpty(company)) {
			showCenterToastRes(R.string.reply_emtry);
			return false;
		} else if (company.length() < 2) {
			showCenterToastRes(R.string.company_name_length);
			return false;
		}
		return true;
	}

	public void commitCompany(final String company) {
		// The loading dialog is dismissed only inside the callback, for both success and failure.
		showLoading(R.string.commiting);
		AccountSession.updateCompanyName(company, new ResultCallback() {

			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				// The result is handled on the UI thread, and nothing is touched once the activity
				// is destroyed.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isActivityDestroyed()) {
							return;
						}
						dismissLoadingDialog();
						if (!result.isError) {
							// The local copy is written only after the server accepts the name, so
							// the next prefill shows the committed value.
							MoaApplication.getInstance().getPreferences().saveString("company", company);
							finish();
						} else {
							// When showStringOnCode returns true, no second toast is shown.
							// Otherwise ErrorHandler turns the code into a message, and the
							// activity stays open for editing.
							if (ActivityToaster.showStringOnCode(CompanySetting.this, result
									.errorCode, R.string.error_of_sensitive_words_for_comapny_name)) {
								return;
							}
							Toast.makeText(CompanySetting.this,
									new ErrorHandler().getErrorMessage(CompanySetting.this, result.errorCode),
									Toast.LENGTH_SHORT).show();
							return;
						}

					}
				});
			}

		});
	}

}
