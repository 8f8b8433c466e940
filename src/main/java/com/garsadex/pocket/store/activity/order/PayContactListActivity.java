/*
 * Edits the list of staff who will get the service being ordered. The list comes in through the
 * key_extra intent extra and goes back under the same key with RESULT_OK when the user taps done.
 * Tapping a row removes that person. Adding opens the contact chooser with the current contacts
 * preselected; the chooser's answer arrives through onNewIntent and is read from the app-wide
 * contact selection. New people are merged in by server id, so a person is not listed twice.
 */
package com.garsadex.pocket.store.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.store.activity.BaseStoreDetailActivity;
import com.garsadex.pocket.store.adapter.PersonListAdapter;
import com.garsadex.pocket.store.entity.PersonInfo;
import com.garsadex.pocket.ui.common.TitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 下单时选择享有服务的员工：列出已选的员工，可从通讯录添加、点按移除；完成后以 key_extra 返回
 */
public class PayContactListActivity extends BaseFragmentActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ArrayList<PersonInfo> persons;
	private PersonListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_activity_pay_contact_list);
		TitleBar.createTitleWithListener(this, R.string.customer_store_add_member, this, ImageButton.class,
				R.drawable.new_back_btn, TitleBar.separatorMarker);
		// A missing extra leaves persons null, so an empty list is used and later add and remove
		// calls work on it.
		persons = getIntent().getParcelableArrayListExtra("key_extra");
		if (persons == null) {
			persons = new ArrayList<PersonInfo>();
		}
		ListView listView = (ListView) findViewById(R.id.lv_pay_contacts);
		adapter = new PersonListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		findViewById(R.id.btn_pay_contact_add).setOnClickListener(this);
		findViewById(R.id.btn_pay_contact_done).setOnClickListener(this);
		adapter.setData(persons);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_pay_contact_add) {
			// People without a contact object cannot be preselected and are left out of the
			// chooser's selection.
			List<Contact> selected = new ArrayList<Contact>();
			for (PersonInfo p : persons) {
				if (p.contact != null) {
					selected.add(p.contact);
				}
			}
			BaseStoreDetailActivity.startContactChooser(this, getString(R.string.customer_store_add_member), false, selected);
		} else if (id == R.id.view_title_left) {
			finish();
		} else if (id == R.id.btn_pay_contact_done) {
			Intent data = new Intent();
			data.putParcelableArrayListExtra("key_extra", persons);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter is fed this same list, so the clicked position indexes persons directly.
		persons.remove(position);
		adapter.setData(persons);
	}

	/**
	 * 选人界面返回：所选员工中还没有的加入列表
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The chosen contacts are taken from the application's shared selection, not from the
		// intent; a null selection leaves the list unchanged.
		List<Contact> chosen = MoaApplication.getInstance().getContactSelection().getSelectedContacts();
		if (chosen == null) {
			return;
		}
		for (Contact c : chosen) {
			boolean exists = false;
			for (PersonInfo p : persons) {
				// Matching is by serverId. Each new person is added to persons at once, so a
				// contact that appears twice in the selection is added only once.
				if (p.serverId == c.serverId) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				PersonInfo p = new PersonInfo();
				p.serverId = c.serverId;
				p.contact = c;
				persons.add(p);
			}
		}
		adapter.setData(persons);
	}
}
