/*
 * Adapts a contact list that it holds by reference, so its owner changes the list and then calls
 * notifyDataSetChanged. Each row is a single text view with the name followed by one line per
 * account. Subclasses reuse the context, inflater and list to draw richer rows.
 */
package com.garsadex.pocket.uin.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garsadex.pocket.uin.common.ContactListActivity.SimpleAccount;
import com.garsadex.pocket.uin.common.ContactListActivity.SimpleContact;

import java.util.List;

/**
 * Rows of the contact search results: the name over the numbers.
 */
public class ContactSearchAdapter extends BaseAdapter {
	protected final Context context;
	protected final LayoutInflater inflater;
	protected List<SimpleContact> contacts;

	public ContactSearchAdapter(Context context, List<SimpleContact> contacts) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.contacts = contacts;
	}

	public List<SimpleContact> getContacts() {
		return contacts;
	}

	@Override
	public int getCount() {
		// A null list reads as empty instead of failing.
		return contacts == null ? 0 : contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so an id belongs to whichever contact holds that position after
		// the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView text = (TextView) convertView;
		if (text == null) {
			text = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		SimpleContact contact = contacts.get(position);
		// A null name becomes empty text; name "Li" with accounts "1" and "2" gives the row
		// "Li\n1\n2".
		StringBuilder sb = new StringBuilder(contact.getName() == null ? "" : contact.getName());
		for (SimpleAccount account : contact.getAccounts()) {
			sb.append('\n').append(account.getAccount());
		}
		text.setText(sb);
		return text;
	}
}
