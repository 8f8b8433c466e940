/*
 * Lists the names of staff who hold the group SMS permission. AclChecker is queried for permission
 * type 27 and the member ids of each matching item are turned into contact names off the UI
 * thread. The list is then swapped in on the UI thread, and the empty text is shown when no one is
 * found. An error result is treated the same as an empty one.
 */
package com.garsadex.pocket.store.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.acl.net.AclItem;
import com.garsadex.pocket.acl.net.AclResponse;
import com.garsadex.pocket.acl.service.AclChecker;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 可以群发短信的员工（权限 27）：列出他们的名字。
 */
public class SmsGSendPrivilegeActivity extends BaseImageCacheActivity {

	/** 群发短信的权限类型 */
	public static final int ACL_SMS_GROUP_SEND = 27;

	private final List<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private TextView emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_activity_list);
		((TextView) findViewById(R.id.store_list_title)).setText(R.string.store_sms_the_staff_can_send);
		emptyView = (TextView) findViewById(R.id.store_list_empty);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		((ListView) findViewById(R.id.store_list)).setAdapter(adapter);
		new AclChecker().queryAcl(ACL_SMS_GROUP_SEND, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				final List<String> loaded = new ArrayList<String>();
				// On error the response is null, so nothing is added and the empty text is shown.
				AclResponse r = result.isError ? null : (AclResponse) result.data;
				if (r != null && r.items != null) {
					for (AclItem item : r.items) {
						// Items are filtered by type again, and items with no member ids are
						// skipped.
						if (item.aclType == ACL_SMS_GROUP_SEND && item.memberIds != null) {
							// The LinkedHashSet drops repeated ids within one item while keeping
							// their order; ids are not checked across items.
							for (Long id : new LinkedHashSet<Long>(item.memberIds)) {
								Contact c = ContactService.getContact(id);
								// Falls back to the numeric id when the contact is unknown or has
								// no name.
								loaded.add(c != null && c.name != null ? c.name : String.valueOf(id));
							}
						}
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isActivityDestroyed() || isFinishing()) {
							return;
						}
						names.clear();
						names.addAll(loaded);
						adapter.notifyDataSetChanged();
						// The count is fixed at 0 because this text is visible only when the list
						// is empty.
						emptyView.setText(getString(R.string.store_sms_count_of__staff_can_send, 0));
						emptyView.setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
					}
				});
			}
		});
	}
}
