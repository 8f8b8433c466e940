/*
 * Collects the applicant's name and phone for the company chosen in the first step and sends the
 * join request. The name is prefilled from the current contact. On "Finish", both fields must be
 * non-empty after trimming. Then one request at a time goes through CompanyService.applyJoin. A
 * success shows a toast and closes the host activity, which ends the flow. An error shows the
 * error message, and the user stays on this step to retry.
 */
package com.garsadex.pocket.roster.activity.joincompany;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.roster.pojo.Contact;

/**
 * Second step: the applicant's name and phone for the company found in the first step (arguments
 * extra_did and extra_company_name). "Finish" sends the apply, which waits for an admin.
 */
public class ApplyInfoFragment extends BaseApplyFragment {

	private EditText nameEdit;
	private EditText phoneEdit;
	/**
	 * Company number from the arguments; it stays 0 when the fragment has no arguments and is sent
	 * as it is.
	 */
	private long did;
	/**
	 * Set just before the request and cleared in its callback, so taps made while a request is
	 * pending are ignored.
	 */
	private boolean sending;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_apply_info, container, false);
		nameEdit = (EditText) root.findViewById(R.id.apply_name);
		phoneEdit = (EditText) root.findViewById(R.id.apply_phone);
		TextView companyView = (TextView) root.findViewById(R.id.apply_company);
		Bundle args = getArguments();
		if (args != null) {
			did = args.getLong("extra_did");
			companyView.setText(args.getString("extra_company_name"));
		}
		Contact self = MoaApplication.getInstance().getCurrentContact();
		if (self != null && self.name != null) {
			nameEdit.setText(self.name);
		}
		return root;
	}

	@Override
	public void onNextClick() {
		String name = nameEdit.getText().toString().trim();
		String phone = phoneEdit.getText().toString().trim();
		// Trimming first makes whitespace-only input count as empty. This check runs before the
		// sending check, so empty fields still show the toast while a request is pending.
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(phone)) {
			showToastRes(R.string.apply_info_required);
			return;
		}
		if (sending) {
			return;
		}
		sending = true;
		CompanyService.getInstance().applyJoin(did, name, phone, new ResultCallback() {
			@Override
			public <T> void onResult(ResultCallback.CallbackResult<T> result) {
				// Cleared before the detached check, so the flag is reset even when no screen is
				// left to update.
				sending = false;
				// An answer that arrives after the fragment has left its activity is dropped.
				if (getActivity() == null) {
					return;
				}
				if (result.isError) {
					new ErrorHandler().showError(getActivity(), result.errorCode);
				} else {
					showToastRes(R.string.apply_join_sent);
					getActivity().finish();
				}
			}
		});
	}
}
