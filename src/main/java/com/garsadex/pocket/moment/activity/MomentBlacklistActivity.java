/*
 * Shows the moments blacklist and lets the user add or remove contacts from it. loadData fetches
 * the list into blacklist. Adding (onChooseResult) and removing (bindDeleteListener) each build
 * the full intended list in a ContactsCallback and send it through updateBlacklist, and on success
 * the callback's list becomes the new blacklist. Results are applied via runOnUiThread and skipped
 * if the screen is finishing or destroyed, and blacklist is saved and restored under key_blacks.
 */
package com.garsadex.pocket.moment.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.moment.facade.MomentService;
import com.garsadex.pocket.notify.activity.BasePrivilegeActivity;
import com.garsadex.pocket.roster.pojo.Contact;

import java.util.ArrayList;
import java.util.List;

public class MomentBlacklistActivity extends BasePrivilegeActivity {

	/**
	 * Carries the list that was sent to the server, so the result handler can adopt it on success.
	 */
	abstract class ContactsCallback implements ResultCallback{
		public List<Contact> contacts;
	}

	ArrayList<Contact> blacklist = new ArrayList<Contact>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		showTips();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("key_blacks", blacklist);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		
		ArrayList<Contact> blacks = savedInstanceState.getParcelableArrayList("key_blacks");
		if (blacks != null) {
			// Restored contacts are appended to what blacklist already holds rather than replacing
			// it.
			blacklist.addAll(blacks);
		}
	}

	@Override
	public void initTitle() {

		super.initTitle();
		
		titleBar.setCenterTextResource(R.string.moment_blacklist);
	}
	
	@Override
	protected int getEmptyTipId() {
		return R.string.no_black_yet;
	}
	
	@Override
	public void bindDeleteListener(final Contact contact) {
		// Stored in the inherited deleteClickListener field, and each call replaces the previous
		// listener.
		deleteClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	
				ContactsCallback callback = new ContactsCallback() {
					@Override
					public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
						runOnUiThread(new Runnable() {
							public void run() {
								if (isFinishing() || isActivityDestroyed()) {
									return;
								}
	
								dismissProgressDialog();
				
								if (result.isError) {
									// 出了问题
									new ErrorHandler().showError(MomentBlacklistActivity.this, result.errorCode);
									return ;
								}
	
								blacklist.clear();
								// contacts resolves to the callback's own field, the list that was
								// sent, which is the old list minus the removed contact.
								blacklist.addAll(contacts);
								onDataLoaded(true, blacklist);
							}
						});
					}
				};
	
				callback.contacts = new ArrayList<Contact>();
				callback.contacts.addAll(blacklist);
				// Removes the first element equal to contact under Contact.equals; if none
				// matches, the list is sent unchanged.
				callback.contacts.remove(contact);
				updateBlacklist(R.string.moment_black_removing, callback);
			}
		};
	}
	
	private void updateBlacklist(Integer messageId, ContactsCallback callback) {

        // A null messageId skips the progress dialog, though the callbacks still call
        // dismissProgressDialog.
        if (messageId != null) {
            showProgressDialogRes(null, messageId.intValue());
        }
        List<Long> pids = new ArrayList<Long>(callback.contacts.size() - 1 >= 0 ? callback.contacts.size() - 1 : 0);
        // Collects serverIds in list order, so the whole intended blacklist is sent rather than a
        // single addition or removal.
        for (Contact contact : callback.contacts) {
            pids.add(contact.serverId);
        }
        MomentService.changeBlack(pids, callback);
    }
	
	@Override
	public void loadData() {

		MomentService.getBlackList(new ResultCallback() {
			@Override
			public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
				runOnUiThread(new Runnable() {
					@SuppressWarnings("unchecked")
					public void run() {
						if (isFinishing() || isActivityDestroyed()) {
							return;
						}
		
						if (result.isError) {
							// 出了问题
							onDataLoaded(false, null);
						} else {
							List<Contact> black = (List<Contact>)result.data;
							// A null list on success keeps the current blacklist but still reports
							// a successful load.
							if (black != null) {
								blacklist.clear();
								blacklist.addAll(black);
							}
							onDataLoaded(true, blacklist);
						}
					}
				});
			}
		});
	}
	
	public void showTips() {

		this.tipsText.setText(R.string.moment_blacklist_tips);
	}
	
	@Override
	public void onChooseResult(Intent intent) {

		int type = intent.getIntExtra("has_choose_type", 0);
		// Type 1 means the chooser returned a selection; any other value leaves the screen as it
		// is.
		if (type == 1) {
			this.loadingLayout.setVisibility(View.VISIBLE);
			this.dataLayout.setVisibility(View.GONE);
			
			List<Contact> contacts = new ArrayList<Contact>();
			contacts.addAll(MoaApplication.getInstance().getContactSelection().getSelectedContacts());
			ContactsCallback callback = new ContactsCallback() {
				@Override
				public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
					runOnUiThread(new Runnable() {
						public void run() {
							if (isFinishing() || isActivityDestroyed()) {
								return;
							}

							dismissProgressDialog();
			
							if (result.isError) {
								// 出了问题
								new ErrorHandler().showError(MomentBlacklistActivity.this, result.errorCode);
								// The unchanged blacklist is handed back to onDataLoaded because
								// the loading layout was made visible above.
								onDataLoaded(true, blacklist);
								return ;
							}

							blacklist.clear();
							// contacts here is the callback's field, which shadows the local list
							// of newly chosen contacts, so the blacklist becomes the old entries
							// followed by the new ones.
							blacklist.addAll(contacts);
							onDataLoaded(true, blacklist);
						}
					});
				}
			};
			
			callback.contacts = new ArrayList<Contact>();
			callback.contacts.addAll(blacklist);
			// Chosen contacts are appended after the existing entries.
			callback.contacts.addAll(contacts);
			updateBlacklist(R.string.moment_black_adding, callback);
		}
	}
}
