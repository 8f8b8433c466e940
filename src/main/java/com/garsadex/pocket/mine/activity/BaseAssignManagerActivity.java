package com.garsadex.pocket.mine.activity;

import java.util.ArrayList;
import java.util.List;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.acl.service.PrivilegeChecker;
import com.garsadex.pocket.acl.vo.ContactGroupInfo;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.ui.common.TitleBar;

/**
 * 某项管理权限的管理员名单：类型取自 "assign_type"，标题取自 "assign_title"（PermitAssignActivity 传入）
 */
public class BaseAssignManagerActivity extends BaseFragmentActivity implements View.OnClickListener {

	private final List<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private TextView emptyText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_assign_manager);
		TitleBar bar = TitleBar.createTitleWithListener(this, R.string.permission_assign_title, this,
				ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker);
		String title = getIntent().getStringExtra("assign_title");
		if (title != null) {
			bar.setCenterLabel(title);
		}
		ListView listView = (ListView) findViewById(android.R.id.list);
		emptyText = (TextView) findViewById(R.id.assign_empty);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		listView.setAdapter(adapter);
		PrivilegeType type = (PrivilegeType) getIntent().getSerializableExtra("assign_type");
		if (type != null) {
			loadManagers(type);
		}
	}

	private void loadManagers(PrivilegeType type) {
		PrivilegeChecker.loadPrivilegeMembers(type, new ResultCallback() {
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isFinishing() || isActivityDestroyed()) {
							return;
						}
						names.clear();
						if (!result.isError && result.data instanceof ContactGroupInfo) {
							List<Contact> contacts = ((ContactGroupInfo) result.data).contacts;
							if (contacts != null) {
								for (Contact c : contacts) {
									names.add(c.getName());
								}
							}
						}
						adapter.notifyDataSetChanged();
						emptyText.setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
					}
				});
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.view_title_left) {
			finish();
		}
	}
}
