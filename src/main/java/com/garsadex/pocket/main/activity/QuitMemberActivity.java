/*
 * Lists the contacts whose work status is LEAVE. They are loaded from the local contact table on a
 * background thread each time the screen resumes and shown by name in a plain list. The members
 * list feeds both the adapter's names and the item clicks, so a tapped position maps straight to
 * the contact whose server id opens the person detail page. An empty-state view shows when the
 * query returns nothing or fails.
 */
package com.garsadex.pocket.main.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.WorkStatus;
import com.garsadex.pocket.ui.common.TitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 离职人员：列出本地通讯录中已离职的成员，点击打开其详情
 */
public class QuitMemberActivity extends BaseFragmentActivity implements View.OnClickListener {

	private ListView listView;
	private View emptyView;
	/**
	 * Replaced only on the UI thread in showMembers, so click positions always line up with the
	 * adapter built from this same list.
	 */
	private final List<Contact> members = new ArrayList<Contact>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quit_member);
		TitleBar.createTitleWithListener(this, R.string.mine_quit_member, this, ImageButton.class,
		        Integer.valueOf(R.drawable.new_back_btn), TitleBar.separatorMarker);
		listView = (ListView) findViewById(R.id.quit_member_list);
		emptyView = findViewById(R.id.quit_member_empty);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes members, which holds the same order as the names handed to the
				// adapter.
				IntentLauncher.startPersonDetail(QuitMemberActivity.this, members.get(position).serverId);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up status changes made while another screen was in
		// front.
		loadMembers();
	}

	private void loadMembers() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Starts empty, so a failed query still shows an empty list and the empty view
				// instead of leaving old rows.
				List<Contact> result = new ArrayList<Contact>();
				try {
					// Filtered to WorkStatus.LEAVE and sorted ascending by the name_acronym
					// column.
					result = DaoProvider.getDao(Contact.class).queryBuilder().orderBy("name_acronym", true).where()
					        .eq("work_status", WorkStatus.LEAVE).query();
				} catch (Exception e) {
					AppLogger.error("exception", e);
				}
				final List<Contact> loaded = result;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The thread can finish after the activity is gone; its views are left
						// alone then.
						if (!isActivityDestroyed()) {
							showMembers(loaded);
						}
					}
				});
			}
		}).start();
	}

	private void showMembers(List<Contact> loaded) {
		members.clear();
		members.addAll(loaded);
		List<String> names = new ArrayList<String>();
		for (Contact c : members) {
			names.add(c.name);
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		// The empty-state view is visible only when no member was loaded.
		emptyView.setVisibility(members.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.view_title_left) {
			finish();
		}
	}
}
