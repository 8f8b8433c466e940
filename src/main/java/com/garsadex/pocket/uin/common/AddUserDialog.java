/*
 * Builds a form with a title, a single-line name field, a phone field and cancel and confirm
 * buttons. The views are built in onCreate, not the constructor, so the fields and getInputView
 * are null until the dialog is first created by showing it. Confirm runs pick, which checks and
 * tidies the input and passes a one-account SimpleContact to the listener. Cancel dismisses;
 * confirm never does.
 */
package com.garsadex.pocket.uin.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.uin.common.ContactListActivity.SimpleAccount;
import com.garsadex.pocket.uin.common.ContactListActivity.SimpleContact;

/**
 * Asks for a new member's name and mobile number. Confirm hands them to the listener as a
 * SimpleContact; the owner dismisses the dialog once the member is added.
 */
public class AddUserDialog extends Dialog {

	public interface OnContactPickedListener {
		void onContactPicked(SimpleContact contact);
	}

	private OnContactPickedListener listener;
	/**
	 * Null until onCreate runs.
	 */
	private EditText nameEdit;
	private EditText phoneEdit;

	public AddUserDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which follows below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Context context = getContext();
		// Converts 16 dp to pixels, e.g. density 3.0 gives 48 px of padding on each side.
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);
		TextView title = new TextView(context);
		title.setText(R.string.add_user_title_uincommon);
		title.setTextSize(18);
		root.addView(title);
		nameEdit = new EditText(context);
		nameEdit.setHint(R.string.add_user_name_hint_uincommon);
		nameEdit.setSingleLine(true);
		root.addView(nameEdit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		phoneEdit = new EditText(context);
		phoneEdit.setHint(R.string.add_user_phone_hint_uincommon);
		// Phone input type opens a dial-pad keyboard.
		phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		root.addView(phoneEdit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout buttons = new LinearLayout(context);
		Button cancel = new Button(context);
		cancel.setText(R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		Button ok = new Button(context);
		ok.setText(R.string.confirm);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pick();
			}
		});
		// Zero width with weight 1 each gives the two buttons equal halves of the row.
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		buttons.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		root.addView(buttons);
		setContentView(root);
	}

	public void setOnContactPickedListener(OnContactPickedListener listener) {
		this.listener = listener;
	}

	/**
	 * The name field, which takes the keyboard first.
	 */
	public EditText getInputView() {
		// Returns null if called before the dialog is created.
		return nameEdit;
	}

	private void pick() {
		String name = nameEdit.getText().toString().trim();
		// Removes all spaces, e.g. "138 0000 0000" becomes "13800000000"; a phone made only of
		// spaces ends up empty and fails the check below.
		String phone = phoneEdit.getText().toString().replace(" ", "").trim();
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(phone)) {
			// With a missing field, a toast is shown and the dialog stays open for correction.
			Toast.makeText(getContext(), R.string.add_user_incomplete_uincommon, Toast.LENGTH_SHORT).show();
			return;
		}
		SimpleContact contact = new SimpleContact();
		contact.name = name;
		// The number becomes the contact's only account.
		contact.accounts.add(new SimpleAccount(phone));
		// Without a listener the contact is dropped and the dialog stays open.
		if (listener != null) {
			listener.onContactPicked(contact);
		}
	}
}
