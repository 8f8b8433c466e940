/*
 * Shows one department inside the contact chooser: child departments first, then that department's
 * members, loaded off the main thread into a list that a private adapter renders. Tapping a
 * department opens another instance of this screen for that department with the same chooser
 * parameters, so the chooser nests one screen per level. Tapping a member toggles it in the choose
 * session, subject to work status, fixed items and the maximum count. In single choice that tap
 * finishes at once; in multiple choice the change is broadcast. A receiver for ACTION_CHOOSE
 * redraws the check boxes and the confirm count whenever such a broadcast arrives.
 */
package com.garsadex.pocket.roster.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.activity.chooser.ChooserActions;
import com.garsadex.pocket.roster.activity.chooser.ChooserCallback;
import com.garsadex.pocket.roster.activity.chooser.ChooserCheckHelper;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.OnChooseCompleteListener;
import com.garsadex.pocket.roster.activity.chooser.fragments.ChooserHelper;
import com.garsadex.pocket.roster.activity.chooser.option.ChoiceMode;
import com.garsadex.pocket.roster.db.GroupManager;
import com.garsadex.pocket.roster.db.GroupMemberDao;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * 选人时进入的一个部门: 下级部门在前(点击进入), 本部门成员在后(点击选中/取消)。
 * Intent: "groupname", "serverid"(部门), "choose_param"(ChooserParamHolder); [确定]同选人主界面
 */
public class CoStructActivity extends FragmentActivity {

	private static final String TAG = "CoStructActivity";

	/**
	 * Parameters from the intent, read by every handler here: the choose session, checked groups,
	 * maximum count and the empty-allowed flag.
	 */
	private ChooserParamHolder params;
	/**
	 * Server ID of the department shown; 0 when the intent has no serverid extra.
	 */
	private long groupId;
	/**
	 * Mixed rows, with Group objects followed by Contact objects in the order loadItems appends
	 * them; the adapter and the click handler tell them apart with instanceof.
	 */
	private final List<Object> items = new ArrayList<Object>();
	private ItemAdapter adapter;
	private Button confirmButton;

	/**
	 * A broadcast only triggers a redraw; the selection itself is read again from params when rows
	 * and the count are rebuilt.
	 */
	private final BroadcastReceiver chooseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			adapter.notifyDataSetChanged();
			refreshCount();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		params = getIntent().getParcelableExtra("choose_param");
		// Without chooser parameters nothing here can work, so the screen closes before any view
		// or receiver is set up.
		if (params == null) {
			finish();
			return;
		}
		groupId = getIntent().getLongExtra("serverid", 0L);
		setContentView(R.layout.activity_common_choose);
		String name = getIntent().getStringExtra("groupname");
		((TextView) findViewById(R.id.choose_title)).setText(TextUtils.isEmpty(name)
				? getString(R.string.choose_member_title) : name);
		findViewById(R.id.choose_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		confirmButton = (Button) findViewById(R.id.choose_confirm);
		confirmButton.setOnClickListener(new OnChooseCompleteListener(this, params, new ChooserCallback(this), true));
		ListView listView = new ListView(this);
		((ViewGroup) findViewById(R.id.choose_container)).addView(listView);
		adapter = new ItemAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onItemChosen(items.get(position));
			}
		});
		// The receiver stays registered until onDestroy, so ACTION_CHOOSE broadcasts sent while
		// another screen covers this one still refresh its rows and count.
		registerReceiver(chooseReceiver, new IntentFilter(ChooserActions.ACTION_CHOOSE));
		loadItems();
		// The count is set right away from selections made before this screen opened, while the
		// list fills later when the background load finishes.
		refreshCount();
	}

	@Override
	protected void onDestroy() {
		// Matches the early return in onCreate: when params was null the receiver was never
		// registered, and unregistering an unregistered receiver throws IllegalArgumentException.
		if (params != null) {
			unregisterReceiver(chooseReceiver);
		}
		super.onDestroy();
	}

	private void onItemChosen(Object item) {
		// Departments are entered, not selected. The three extras this screen reads are passed on,
		// so the child screen shows the subgroup with the same chooser parameters.
		if (item instanceof Group) {
			Group group = (Group) item;
			Intent intent = new Intent(this, CoStructActivity.class);
			intent.putExtra("groupname", group.getName());
			intent.putExtra("serverid", group.getServerId());
			intent.putExtra("choose_param", params);
			startActivity(intent);
			return;
		}
		Contact contact = (Contact) item;
		// 未激活的人员、调用方固定的人员不能选
		if (!ChooserHelper.hasWorkStatus(contact) || ChooserCheckHelper.isFixedItem(params, contact)) {
			return;
		}
		// A max of -1 means no limit. Otherwise a contact not yet chosen is refused once the
		// session holds max contacts, while a chosen one can still be toggled off. For example,
		// with max 3 and 3 chosen, tapping a fourth does nothing, but tapping a chosen one removes
		// it.
		int max = params.getMaxCount();
		if (max != -1 && !params.getChooseSession().contains(contact)
				&& params.getChooseSession().getSelectedContacts().size() >= max) {
			return;
		}
		params.getChooseSession().toggle(contact);
		// In single choice the first valid tap ends the whole choose flow through
		// ChooserHelper.finishChoose; in multiple choice the change is sent with
		// ChooserHelper.broadcastContact instead.
		if (params.getChooseSession().getChoiceMode() == ChoiceMode.SINGLE_CHOICE) {
			ChooserHelper.finishChoose(this, true, params);
		} else {
			ChooserHelper.broadcastContact(this, contact);
		}
	}

	/**
	 * Counts selected contacts plus checked groups, so 2 contacts and 1 group give 3 and the
	 * counted label. With 0 the plain label shows, and the button stays enabled only if the
	 * parameters allow an empty result.
	 */
	private void refreshCount() {
		int count = params.getChooseSession().getSelectedContacts().size() + params.getCheckedGroups().size();
		confirmButton.setText(count > 0 ? getString(R.string.choose_confirm_count, count) : getString(R.string.choose_confirm));
		confirmButton.setEnabled(count > 0 || params.isAllowEmpty());
	}

	private void loadItems() {
		// Reads the local database on a pool thread. THREAD_POOL_EXECUTOR lets it run alongside
		// other AsyncTasks instead of queueing behind them on the default serial executor.
		new AsyncTask<Void, Void, List<Object>>() {
			@Override
			protected List<Object> doInBackground(Void... voids) {
				List<Object> result = new ArrayList<Object>();
				try {
					result.addAll(GroupManager.dao.getChildGroups(groupId));
					result.addAll(new GroupMemberDao().getMembers(groupId));
				} catch (Exception e) {
					AppLogger.error(TAG, e);
				}
				return result;
			}

			@Override
			protected void onPostExecute(List<Object> result) {
				// items changes only here, on the main thread, which keeps it in step with what
				// the adapter reports to the ListView.
				items.clear();
				items.addAll(result);
				adapter.notifyDataSetChanged();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class ItemAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the ID, so IDs do not stay stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(CoStructActivity.this).inflate(R.layout.item_company_choose_row, parent, false);
			}
			TextView name = (TextView) convertView.findViewById(R.id.company_choose_row_name);
			CheckBox check = (CheckBox) convertView.findViewById(R.id.company_choose_row_check);
			Object item = items.get(position);
			if (item instanceof Group) {
				name.setText(((Group) item).getName());
				// Department rows have no check box, because they are entered rather than chosen.
				check.setVisibility(View.GONE);
			} else {
				Contact contact = (Contact) item;
				name.setText(contact.getName());
				// bindCheckBox sets the box from params. The next line also disables it for
				// contacts without work status, matching the tap rule in onItemChosen.
				ChooserCheckHelper.bindCheckBox(params, check, contact);
				check.setEnabled(check.isEnabled() && ChooserHelper.hasWorkStatus(contact));
			}
			return convertView;
		}
	}
}
