/*
 * Shows the contacts passed in the Intent, one name per row, and finishes with the tapped contact
 * as the result. Contacts are copied once in onCreate into a shared list, which both the adapter
 * and the click handler index by position. Row taps go through onContactClick, the single hook a
 * subclass overrides to act differently. The title bar's back button closes the screen without
 * setting a result.
 */
package com.garsadex.pocket.uin.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.ui.common.TitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 列出 extra_contacts 里的联系人，标题取 extra_center_title_res（一个字符串）。
 * 由 IntentLauncher 的 openContactsList 打开（等结果）；点一个人时交给 onContactClick。
 */
public class ListContactsActivity extends BaseFragmentActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Starts empty, so a missing contacts extra gives an empty list instead of a null one.
	 */
	protected List<Contact> contacts = new ArrayList<Contact>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_contacts);
		TitleBar titleBar = TitleBar.createTitleWithListener(this, R.string.title_null, this, ImageButton.class,
				R.drawable.new_back_btn, TitleBar.separatorMarker);
		// Read with getStringExtra, so the caller must put a string under this key; a missing
		// extra gives a null label.
		titleBar.setCenterLabel(getIntent().getStringExtra("extra_center_title_res"));

		ArrayList<Contact> list = getIntent().getParcelableArrayListExtra("extra_contacts");
		if (list != null) {
			contacts.addAll(list);
		}
		ListView listView = (ListView) findViewById(R.id.contacts_list);
		listView.setAdapter(new ContactAdapter());
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The title bar is the only place shown that registers this listener, so every click here
		// closes the screen with no result set.
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onContactClick(contacts.get(position));
	}

	/** 点了列表里的一个人：以 extra_contact_selected 交回打开本界面的一方 */
	protected void onContactClick(Contact contact) {
		setResult(RESULT_OK, new Intent().putExtra("extra_contact_selected", contact));
		finish();
	}

	private class ContactAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public Contact getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the contact's server id, not its position.
			return contacts.get(position).serverId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// simple_list_item_1 is a single TextView, which is why the whole row can be cast to
			// TextView below.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
			}
			((TextView) convertView).setText(getItem(position).name);
			return convertView;
		}
	}
}
