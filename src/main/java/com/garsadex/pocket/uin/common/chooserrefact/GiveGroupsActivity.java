/*
 * Shows the chosen groups and people in one list, and a tap removes one. The two lists from the
 * intent are edited in place and shown again after each removal. On back, what remains goes back
 * under the same keys.
 */
package com.garsadex.pocket.uin.common.chooserrefact;

import java.util.ArrayList;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;

/**
 * 赠送/分享的群组与人员列表：标题 extraTitle，已选的群组 groups、人员 existContacts。
 * 点一项把它从已选中去掉；返回时把剩下的以同样的键交回（RESULT_OK）。
 * 由 IntentLauncher.CommonNavigator.openGiveGroups 打开。
 */
public class GiveGroupsActivity extends BaseFragmentActivity {

	private ArrayList<Group> groups;
	private ArrayList<Contact> contacts;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		setTitle(intent.getStringExtra("extraTitle"));
		groups = intent.getParcelableArrayListExtra("groups");
		contacts = intent.getParcelableArrayListExtra("existContacts");
		// Missing extras become empty lists, so the list building and removals need no null
		// checks.
		if (groups == null) groups = new ArrayList<Group>();
		if (contacts == null) contacts = new ArrayList<Contact>();
		ListView list = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows list all groups, then all contacts: with 2 groups, position 3 removes
				// contacts[1].
				if (position < groups.size()) {
					groups.remove(position);
				} else {
					contacts.remove(position - groups.size());
				}
				refresh();
			}
		});
		setContentView(list);
		refresh();
	}

	private void refresh() {
		// The adapter is rebuilt from both lists each time, so row positions always match the
		// mapping used on tap.
		adapter.clear();
		for (Group g : groups) adapter.add(g.name);
		for (Contact c : contacts) adapter.add(c.name);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		Intent data = new Intent();
		data.putParcelableArrayListExtra("groups", groups);
		data.putParcelableArrayListExtra("existContacts", contacts);
		// The result is set before super closes the screen; leaving any other way keeps the
		// default cancelled result with no data.
		setResult(RESULT_OK, data);
		super.onBackPressed();
	}
}
