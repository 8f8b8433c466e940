package com.garsadex.pocket.notify.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.notify.net.NotifyRequests;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.TitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 发通知的权限: 列出可以发通知的人, 点一个人可收回他的权限
 */
public class PrivilegeManageActivity extends BaseFragmentActivity {

	private final List<Long> pids = new ArrayList<Long>();
	private ArrayAdapter<String> adapter;
	private TextView emptyText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notify_privilege_manage);
		TitleBar.createTitleWithListener(this, R.string.notice_privilege_title, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.view_title_left) {
					finish();
				}
			}
		}, ImageButton.class, R.drawable.new_back_btn);
		emptyText = (TextView) findViewById(R.id.txt_privilege_empty);
		ListView list = (ListView) findViewById(R.id.list_privilege);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				confirmRemove(pids.get(position), adapter.getItem(position));
			}
		});
		load();
	}

	private void load() {
		call(NotifyRequests.WRITERS, new NotifyRequests.Req());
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
				call(NotifyRequests.SET_WRITER, req);
			}
		});
		dlg.show();
	}

	/** 两个动作的应答都带回当前可以发通知的人 */
	private void call(final int action, final NotifyRequests.Req req) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				NotifyRequests.call(action, req, new ResultCallback() {
					@Override
					public <T> void onResult(final CallbackResult<T> result) {
						final List<String> names = new ArrayList<String>();
						final List<Long> ids = new ArrayList<Long>();
						if (!result.isError && ((NotifyRequests.Rsp) result.data).pids != null) {
							for (Long pid : ((NotifyRequests.Rsp) result.data).pids) {
								Contact c = ContactService.getContact(pid);
								ids.add(pid);
								names.add(c != null ? c.name : String.valueOf(pid));
							}
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (isFinishing()) {
									return;
								}
								if (result.isError) {
									labelHelper.showError(PrivilegeManageActivity.this, result.errorCode);
									return;
								}
								pids.clear();
								pids.addAll(ids);
								adapter.clear();
								adapter.addAll(names);
								emptyText.setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
							}
						});
					}
				});
			}
		}, "notify-privilege").start();
	}
}
