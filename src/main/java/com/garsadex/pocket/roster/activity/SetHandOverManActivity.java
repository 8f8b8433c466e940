/*
 * Lets the user pick a person to take over a leaving contact's work, then submits the leave. The
 * leaving contact comes from the intent. HandOverFragment is found in initTitleBar and shares the
 * handOverMen list, which onNewIntent refills from the app-wide contact selection when a
 * single-choice chooser returns with extension tag 15. Submitting marks the contact LEAVE and
 * sends it with the first chosen person through ContactNetService.updateWorkStatus. Success opens
 * PersonLeaveSetting, while an error or a finished screen restores the previous status.
 */
package com.garsadex.pocket.roster.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.scope.PersonScope;
import com.garsadex.pocket.mine.activity.PersonLeaveSetting;
import com.garsadex.pocket.protobuf.PB_PersonContral;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.fragment.HandOverFragment;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.roster.net.ContactProtocolBuilder;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.WorkStatus;
import com.garsadex.pocket.sangforwidget.dialog.MessageDialogs;
import com.garsadex.pocket.ui.common.TitleBar;

import java.util.ArrayList;
import java.util.List;

public class SetHandOverManActivity extends BaseFragmentActivity implements View.OnClickListener {
	private Contact leavingContact;
	private List<Contact> handOverMen;
	private HandOverFragment handOverFragment;
	/**
	 * Blocks a second request while one is in flight. It is cleared when the result is handled on
	 * the UI thread.
	 */
	private boolean submitting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_handover_man);

		// initTitleBar must run before initHandOverMen, because it looks up the handOverFragment
		// that initHandOverMen uses.
		readLeavingContact();
		initTitleBar();
		initHandOverMen();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		int mode = intent.getIntExtra("has_choose_type", 0);
		// The list is replaced only when both the mode is 1 and the tag is 15. The shared
		// selection is then cleared so the next pick starts empty.
		if (mode == 1) {
			List<Contact> choosedContact = MoaApplication.getInstance().getContactSelection().getSelectedContacts();
			int resultCode = intent.getIntExtra("extension_tag", -1);

			if (resultCode == 15) {
				handOverMen.clear();
				handOverMen.addAll(choosedContact);
				handOverFragment.refresh();
				MoaApplication.getInstance().getContactSelection().clear();
			}

		}

	}

	private void readLeavingContact() {
		leavingContact = (Contact) getIntent().getParcelableExtra("extra_person_to_leave");
	}

	private void initHandOverMen() {
		handOverMen = new ArrayList<Contact>();
		handOverFragment.setHandOverContacts(handOverMen);
		handOverFragment.setPersonToLeave(leavingContact);
	}

	private void initTitleBar() {
		TitleBar.createTitleWithListener(this, 0, this, TextView.class, R.string.title_cancel,
				TitleBar.separatorMarker, TextView.class, R.string.title_next);
		handOverFragment = (HandOverFragment) getSupportFragmentManager().findFragmentById(R.id.frag_handover);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_title_left:
			finish();
			break;
		case R.id.view_title_right:
			submitHandOver();
			break;

		default:
			break;
		}
	}

	/**
	 * 添加交接人后才能提交
	 */
	private boolean checkHandOverSelected() {
		boolean res = false;
		// A null or empty list shows a message and blocks submission.
		if (handOverMen == null || handOverMen.size() <= 0) {
			MessageDialogs.showMessage(this, R.string.please_select_handover_men);

		} else {
			res = true;
		}

		return res;
	}

	private void submitHandOver() {
		if (!submitting && checkHandOverSelected()) {
			submitting = true;
			final WorkStatus previousStatus = leavingContact.workStatus;
			// The status is set locally before the contact is passed to the request.
			// previousStatus lets the failure paths restore it.
			leavingContact.workStatus = WorkStatus.LEAVE;

			PB_PersonContral control = new ContactProtocolBuilder().buildPersonControl(PersonScope.PART);
			control.status = true;

			// Only the first chosen person is sent, even when more were picked.
			long handOverPerson = handOverMen.get(0).serverId;
			ContactNetService.updateWorkStatus(leavingContact, handOverPerson, control, new ResultCallback() {
				@Override
				public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
					// If the screen is closing or destroyed, the status is restored and no UI work
					// is done.
					if (isFinishing() || isActivityDestroyed()) {
						leavingContact.workStatus = previousStatus;
						return;
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismissLoadingDialog();
							submitting = false;
							if (result.isError) {
								new ErrorHandler().showMessage(SetHandOverManActivity.this, result.message);
								leavingContact.workStatus = previousStatus;

							} else {

								Intent intent = new Intent(SetHandOverManActivity.this, PersonLeaveSetting.class);
								intent.putExtra("contact", leavingContact);
								intent.putExtra("extra_handover_man_sid", handOverMen.get(0).serverId);
								intent.putExtra("extra_left_top_show_previous", true);
								startActivity(intent);
							}
						}
					});

				}
			});
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the chooser state held in ChooserParamHolder when this screen is destroyed.
		ChooserParamHolder.resetAll();
	}

}
