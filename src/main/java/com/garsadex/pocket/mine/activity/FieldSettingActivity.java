/*
 * Base edit page for one text field of a contact card. Subclasses map the field through readValue
 * and writeValue and may mark it required. onCreate reads the Contact extra and fills the input.
 * save trims the input, writes it into the contact and uploads the contact with a PART person
 * control. On success the edited contact goes back under the same extra; on failure the old value
 * is written back and an error toast is shown.
 */
package com.garsadex.pocket.mine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.scope.PersonScope;
import com.garsadex.pocket.datarefresh.helper.DataRefreshHelper;
import com.garsadex.pocket.protobuf.PB_PersonContral;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.roster.net.ContactProtocolBuilder;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.ui.common.TitleBar;

/**
 * 名片上一个文字字段的编辑页：从 "contact" 取联系人，保存时改字段、上传（ContactNetService.updateContact），
 * 成功后把改过的联系人放回 "contact" 返回。与 ComSelectSetting 的上传方式相同。
 */
abstract class FieldSettingActivity extends BaseFragmentActivity implements View.OnClickListener {

	/**
	 * Package-visible field shared with subclasses; it is null when the intent carried no contact.
	 */
	Contact contact;
	private EditText inputView;

	/** 标题 */
	abstract int getTitleRes();

	/** 字段当前的值 */
	abstract String readValue(Contact contact);

	/** 把新值写进联系人 */
	abstract void writeValue(Contact contact, String value);

	/** 该字段是否必填 */
	boolean isRequired() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_field_setting);
		TitleBar.createTitleWithListener(this, getTitleRes(), this, ImageButton.class, R.drawable.new_back_btn,
				TitleBar.separatorMarker, TextView.class, R.string.mine_save);
		contact = (Contact) getIntent().getParcelableExtra("contact");
		inputView = (EditText) findViewById(R.id.field_input);
		if (contact != null) {
			String value = readValue(contact);
			inputView.setText(value == null ? "" : value);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_title_left:
			finish();
			break;
		case R.id.view_title_right:
			save();
			break;
		default:
			break;
		}
	}

	private void save() {
		// With no contact there is nothing to upload, so save just closes without a result.
		if (contact == null) {
			finish();
			return;
		}
		final String value = inputView.getText().toString().trim();
		// The required check runs after trimming, so input made only of whitespace counts as empty
		// and the page stays open.
		if (isRequired() && TextUtils.isEmpty(value)) {
			showCenterToastRes(R.string.mine_field_empty);
			return;
		}
		// The old value is saved before the write so a failed upload can restore it. It may be
		// null, for example when the email list was empty.
		final String oldValue = readValue(contact);
		writeValue(contact, value);
		// The loading dialog is dismissed in the callback, on the UI thread, for both success and
		// failure.
		showLoading(getString(R.string.mine_saving));
		PB_PersonContral contral = new ContactProtocolBuilder().buildPersonControl(PersonScope.PART);
		ContactNetService.updateContact(contact, contral, new ResultCallback() {
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissLoadingDialog();
						if (result.isError) {
							// 上传失败，联系人恢复原值
							writeValue(contact, oldValue);
							showToast(new ErrorHandler().getErrorMessage(FieldSettingActivity.this, result.errorCode));
							return;
						}
						// Records the refresh time before the updated contact is returned to the
						// caller.
						DataRefreshHelper.setRefreshTime(System.currentTimeMillis());
						Intent intent = new Intent();
						intent.putExtra("contact", contact);
						setResult(RESULT_OK, intent);
						finish();
					}
				});
			}
		});
	}
}
