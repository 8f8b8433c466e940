/*
 * Binds each search result to a new_item_content_list row showing the contact's name, its account
 * strings and an invite button, and hands a tapped contact to ContactListActivity.inviteBySms. It
 * keeps the parent adapter's context, inflater and shared contact list and replaces only how a row
 * is built.
 */
package com.garsadex.pocket.uin.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.uin.common.ContactListActivity.SimpleAccount;
import com.garsadex.pocket.uin.common.ContactListActivity.SimpleContact;

import java.util.List;

/**
 * Search result rows with the contact's numbers and an invite button (SMS invitation).
 */
public class ContactListAdapter extends ContactSearchAdapter {

	/**
	 * Holds a row's views, stored as the row's tag, so a recycled row is rebound without repeating
	 * findViewById.
	 */
	public static class ViewHolder {
		public TextView nameText;
		public Button inviteButton;
		public TextView numberText;
		public FrameLayout sectionContainer;
	}

	public ContactListAdapter(Context context, List<SimpleContact> contacts) {
		super(context, contacts);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means there is no row to recycle, so one is inflated and its views
		// are looked up once.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.new_item_content_list, parent, false);
			holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
			holder.inviteButton = (Button) convertView.findViewById(R.id.btn_invite);
			holder.numberText = (TextView) convertView.findViewById(R.id.tv_number_muti_line);
			holder.sectionContainer = (FrameLayout) convertView.findViewById(R.id.frame_section_container);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final SimpleContact contact = contacts.get(position);
		holder.nameText.setText(contact.getName());
		// Cleared first because a recycled row still holds the previous contact's numbers, and
		// append would add to them.
		holder.numberText.setText("");
		List<SimpleAccount> accounts = contact.getAccounts();
		for (int i = 0; i < accounts.size(); i++) {
			holder.numberText.append(accounts.get(i).getAccount());
			// The newline goes only between accounts: two accounts give "a\nb", and none leave the
			// text empty.
			if (i != accounts.size() - 1) {
				holder.numberText.append("\n");
			}
		}
		holder.sectionContainer.setVisibility(View.GONE);
		holder.inviteButton.setText(R.string.contact_invite_uincommon);
		holder.inviteButton.setVisibility(View.VISIBLE);
		// A new listener is set on each bind and captures this row's contact, so a recycled button
		// never invites the contact it showed before.
		holder.inviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContactListActivity.inviteBySms(context, contact);
			}
		});
		return convertView;
	}
}
