/*
 * List adapter for the employees who hold a service. Each row uses the platform two-line layout to
 * show the person's name and, when known, the service expiry date. setData replaces the adapter's
 * own copy of the list and refreshes.
 */
package com.garsadex.pocket.store.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.store.entity.PersonInfo;
import com.garsadex.pocket.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 享有服务的员工：名字与服务到期日
 */
public class PersonListAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * The adapter's own copy, so later changes to the caller's list do not reach the view.
	 */
	private final List<PersonInfo> persons = new ArrayList<PersonInfo>();

	public PersonListAdapter(Context context) {
		this.context = context;
	}

	public void setData(List<PersonInfo> list) {
		persons.clear();
		if (list != null) {
			persons.addAll(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return persons.size();
	}

	@Override
	public PersonInfo getItem(int position) {
		return persons.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the server id as the row id, so a person keeps the same id across setData calls.
		return persons.get(position).serverId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		PersonInfo p = persons.get(position);
		// The contact attached in this process comes first; otherwise it is looked up by serverId.
		// If neither gives a contact, the raw id is shown as the name.
		Contact c = p.contact != null ? p.contact : ContactService.getContact(p.serverId);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(c == null ? String.valueOf(p.serverId) : c.getName());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(p.time > 0
				? context.getString(R.string.buy_service_period, DateUtils.format(p.time, DateUtils.DATE_PATTERN)) : "");
		return convertView;
	}
}
