/*
 * Loads the members who hold the store management privilege and lists their names. The callback
 * posts to the UI thread and skips the update when the activity is finishing. An error, data that
 * is not a ContactGroupInfo, or no contacts all end with an empty list and the empty text shown.
 * getTitleRes and the protected views let subclasses reuse the screen.
 */
package com.garsadex.pocket.store.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.acl.service.PrivilegeChecker;
import com.garsadex.pocket.acl.vo.ContactGroupInfo;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.roster.pojo.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * 商店管理员：列出持有商店管理权限的员工（只有他们能购买企业服务）
 */
public class StorePrivilegeActivity extends BaseFragmentActivity {

	protected ListView listView;
	protected TextView emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_activity_privilege);
		((TextView) findViewById(R.id.tv_store_privilege_title)).setText(getTitleRes());
		listView = (ListView) findViewById(R.id.lv_store_managers);
		emptyView = (TextView) findViewById(R.id.tv_store_privilege_empty);
		loadManagers();
	}

	protected int getTitleRes() {
		return R.string.store_privilege_title;
	}

	private void loadManagers() {
		PrivilegeChecker.loadPrivilegeMembers(PrivilegeType.PRVLG_MNG_STORE, new ResultCallback() {
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isFinishing()) {
							return;
						}
						List<String> names = new ArrayList<String>();
						// instanceof is also false for null data, so only an actual
						// ContactGroupInfo adds names.
						if (!result.isError && result.data instanceof ContactGroupInfo) {
							List<Contact> contacts = ((ContactGroupInfo) result.data).contacts;
							if (contacts != null) {
								for (Contact c : contacts) {
									names.add(c.getName());
								}
							}
						}
						// A new adapter is set on each result rather than updating an old one.
						listView.setAdapter(new ArrayAdapter<String>(StorePrivilegeActivity.this,
								android.R.layout.simple_list_item_1, names));
						emptyView.setVisibility(names.isEmpty() ? android.view.View.VISIBLE : android.view.View.GONE);
					}
				});
			}
		});
	}
}
