/*
 * Reads the company account as a number and looks the company up through
 * CompanyService.findCompany. On success it advances the host's step counter and shows
 * ApplyInfoFragment. That step receives the did and name from the server's response, not the typed
 * text. Lookup errors are shown, and the user stays on this step.
 */
package com.garsadex.pocket.roster.activity.joincompany;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.protobuf.PB_SrvmapDomainFindRsp;

/**
 * First step: the company account (the company's number). "Next" looks the company up and opens
 * the apply info step with its number and name.
 */
public class CompanyAccountFragment extends BaseApplyFragment {

	private EditText accountEdit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_company_account, container, false);
		accountEdit = (EditText) root.findViewById(R.id.company_account);
		// The number keyboard limits what is typed, but the text is still parsed defensively
		// below.
		accountEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		return root;
	}

	@Override
	public void onNextClick() {
		String text = accountEdit.getText().toString().trim();
		long did;
		try {
			// Empty text, text that is not a number, or a value beyond the long range throws here
			// and becomes 0, for example "" gives 0, which is rejected; "0042" gives 42, which
			// passes.
			did = Long.parseLong(text);
		} catch (NumberFormatException e) {
			did = 0;
		}
		// Zero and negative numbers are rejected together with unparsable text.
		if (did <= 0) {
			showToastRes(R.string.input_company_account);
			return;
		}
		CompanyService.getInstance().findCompany(did, new ResultCallback() {
			@Override
			public <T> void onResult(ResultCallback.CallbackResult<T> result) {
				// A lookup answer that arrives after the fragment has left its activity is
				// dropped.
				if (getActivity() == null) {
					return;
				}
				if (result.isError) {
					new ErrorHandler().showError(getActivity(), result.errorCode);
					return;
				}
				PB_SrvmapDomainFindRsp rsp = (PB_SrvmapDomainFindRsp) result.data;
				Bundle extras = new Bundle();
				// The did comes from the server's answer, so the next step uses the company the
				// server found.
				extras.putLong("extra_did", rsp.smdom.did);
				extras.putString("extra_company_name", rsp.smdom.name);
				ApplyAddCompanyActivity host = getApplyActivity();
				// The step counter is raised before the next fragment is shown, so the host
				// already sees the new step when the fragment appears.
				host.stepIndex++;
				host.showFragment(ApplyInfoFragment.class, extras);
			}
		});
	}
}
