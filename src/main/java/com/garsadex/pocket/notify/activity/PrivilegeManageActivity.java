/*
 * Manages who may send notifications: it loads the list of allowed people from the server, grants
 * the right to contacts picked in a chooser, and revokes it after a confirm dialog. All three
 * paths go through call(). call() sends the requests one after another on a background thread,
 * turns the returned person ids into Contact rows and passes them to the base class's onDataLoaded
 * on the UI thread. Titles, tips and the empty-list message are supplied through the base class
 * hooks.
 */
package com.garsadex.pocket.notify.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.notify.net.NotifyRequests;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 发通知的权限: 列出可以发通知的人, "添加"从选人页给人权限, 删除按钮收回他的权限(只有管理员可以改)
 */
public class PrivilegeManageActivity extends BasePrivilegeActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tipsText.setText(R.string.notice_privilege_tips);
	}

	@Override
	public void initTitle() {
		super.initTitle();
		titleBar.setCenterTextResource(R.string.notice_privilege_title);
	}

	@Override
	protected int getEmptyTipId() {
		return R.string.notice_privilege_empty;
	}

	@Override
	public void loadData() {
		// An empty Req is enough here. The reply's pids fill the list.
		call(NotifyRequests.WRITERS, new NotifyRequests.Req());
	}

	@Override
	public void bindDeleteListener(final Contact contact) {
		// Replaces the base class's listener field with one bound to this contact, so the click
		// removes exactly this person.
		deleteClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmRemove(contact.serverId, contact.name);
			}
		};
	}

	/** 选中的人逐个加入 */
	@Override
	public void onChooseResult(Intent intent) {
		// Only picker results flagged with type 1 are handled. Any other result is ignored.
		if (intent.getIntExtra("has_choose_type", 0) == 1) {
			List<NotifyRequests.Req> reqs = new ArrayList<NotifyRequests.Req>();
			// Reads the app-wide selection and builds one grant request per selected contact, in
			// selection order.
			for (Contact c : MoaApplication.getInstance().getContactSelection().getSelectedContacts()) {
				NotifyRequests.Req req = new NotifyRequests.Req();
				req.serverId = c.serverId;
				req.allowed = true;
				reqs.add(req);
			}
			// If nothing is selected, the array is empty, so call() sends nothing and leaves the
			// screen unchanged.
			call(NotifyRequests.SET_WRITER, reqs.toArray(new NotifyRequests.Req[reqs.size()]));
		}
	}

	private void confirmRemove(final long pid, String name) {
		final MoaAlertDialog dlg = new MoaAlertDialog(this);
		dlg.setMessage(getString(R.string.notice_privilege_remove_confirm, name));
		dlg.setPositiveText(getString(R.string.yes));
		dlg.setNegativeText(getString(R.string.no));
		dlg.setPositiveListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NotifyRequests.Req req = new NotifyRequests.Req();
				req.serverId = pid;
				req.allowed = false;
				// Revoking happens only from the positive button. No listener is set for the
				// negative one.
				call(NotifyRequests.SET_WRITER, req);
			}
		});
		dlg.show();
	}

	/** 两个动作的应答都带回当前可以发通知的人; 多个请求依次发出, 出错即停 */
	private void call(final int action, final NotifyRequests.Req... reqs) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The one-element array lets the anonymous callback store the reply.
				// NotifyRequests.call blocks, so the value is set before the loop test runs again.
				final ResultCallback.CallbackResult<?>[] last = new ResultCallback.CallbackResult<?>[1];
				// Stops at the first error, so later grants in the batch are not sent. The result
				// kept is the last reply received.
				for (int i = 0; i < reqs.length && (last[0] == null || !last[0].isError); i++) {
					NotifyRequests.call(action, reqs[i], new ResultCallback() {
						@Override
						public <T> void onResult(CallbackResult<T> result) {
							last[0] = result;
						}
					});
				}
				final ResultCallback.CallbackResult<?> result = last[0];
				final List<Contact> contacts = new ArrayList<Contact>();
				// Replies to both actions carry the whole current writer list. The contacts are
				// built here, off the UI thread.
				if (result != null && !result.isError && ((NotifyRequests.Rsp) result.data).pids != null) {
					for (Long pid : ((NotifyRequests.Rsp) result.data).pids) {
						Contact c = ContactService.getContact(pid);
						// For an unknown person, a bare Contact is made whose name is the id, e.g.
						// pid 1024 is shown as "1024".
						if (c == null) {
							c = new Contact();
							c.serverId = pid;
							c.name = String.valueOf(pid);
						}
						contacts.add(c);
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Either no request ran (empty batch) or the screen is closing, so there
						// is nothing to update.
						if (isFinishing() || result == null) {
							return;
						}
						if (result.isError) {
							labelHelper.showError(PrivilegeManageActivity.this, result.errorCode);
							// A failed load reports failure to the base class. A failed grant or
							// revoke only shows the error and does not touch the list.
							if (action == NotifyRequests.WRITERS) {
								onDataLoaded(false, null);
							}
							return;
						}
						// Any successful action passes the server's current list to the base
						// class.
						onDataLoaded(true, contacts);
					}
				});
			}
		}, "notify-privilege").start();
	}
}
