/*
 * Renders each contact as a row showing its name and every account value it has, one per line,
 * using the inflater and contact list of the parent list adapter. The invite button and the
 * section container are hidden in every row.
 */
package com.garsadex.pocket.customer.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.uin.common.ContactListActivity.SimpleAccount;
import com.garsadex.pocket.uin.common.ContactListActivity.SimpleContact;
import com.garsadex.pocket.uin.common.ContactListAdapter;

import java.util.List;

public class ContactInviteAdapter extends ContactListAdapter {

	public ContactInviteAdapter(Context context, List<SimpleContact> data) {
		super(context, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			// New rows get a holder that is stored in the tag; recycled rows read it back from the
			// tag in the else branch.
			convertView = inflater.inflate(R.layout.new_item_content_list, parent, false);
			holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
			holder.inviteButton = (Button) convertView.findViewById(R.id.btn_invite);
			holder.numberText = (TextView) convertView.findViewById(R.id.tv_number_muti_line);
			holder.sectionContainer = (FrameLayout) convertView.findViewById(R.id.frame_section_container);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// A recycled row may have had its button disabled for an earlier contact, so it is
			// enabled again before rebinding.
			holder.inviteButton.setEnabled(true);
		}

		SimpleContact raw = contacts.get(position);
		holder.nameText.setText(raw.getName());
		// Cleared first because the numbers are appended below, and a recycled row still holds the
		// previous contact's text.
		holder.numberText.setText("");
		holder.inviteButton.setVisibility(View.GONE);
		List<SimpleAccount> accounts = raw.getAccounts();
		holder.sectionContainer.setVisibility(View.GONE);
		for (int i = 0; i < accounts.size(); i++) {
			SimpleAccount account = accounts.get(i);
			holder.numberText.append(account.getAccount());
			// The newline goes only between entries, so accounts "a" and "b" give "a\nb" with no
			// trailing break.
			if (i != accounts.size() - 1) {
				holder.numberText.append("\n");
			}
		}

		return convertView;
	}

}
