/*
 * Shows one department's child departments and members in a pull-to-refresh list and keeps a
 * checked state for contacts. loadStructure runs a StructureService load and, on the main thread,
 * replaces the items list with the snapshot's groups and then its contacts. The adapter holds that
 * same list object, so notifyDataSetChanged is enough to redraw. Only one load is live at a time:
 * a new call or onDestroy cancels the previous task. Subclasses add headers in initItems and
 * decide what taps do.
 */
package com.garsadex.pocket.roster.activity.chooser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.roster.activity.RosterSnapshot;
import com.garsadex.pocket.roster.activity.StructureService;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.vo.ContactChange;
import com.garsadex.pocket.roster.vo.GroupItem;
import com.garsadex.pocket.ui.widget.CusListView;
import com.garsadex.pocket.uin.common.PullListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 按部门结构单选一个联系人的列表(下级部门在前, 本部门成员在后)。
 * 子类在 initItems 中加列表头, 并处理条目点击
 */
public abstract class BaseCompanyChooseFragment extends Fragment {

	/** 当前显示的部门 */
	protected long parentId;
	/**
	 * The adapter holds this same list object, so it should only change on the main thread,
	 * followed by notifyDataSetChanged.
	 */
	protected final List<Object> items = new ArrayList<Object>();
	protected PullListView pullListView;
	protected CusListView listView;
	protected TextView emptyText;
	protected CompanyChooseAdapter adapter;
	private StructureService.LoadTask loadTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_costruct_new, container, false);
		pullListView = (PullListView) rootView.findViewById(R.id.pull);
		emptyText = (TextView) rootView.findViewById(R.id.txt_null_fresh);
		listView = (CusListView) pullListView.getRefreshableView();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter exists before initItems runs, so subclasses can use getAdapter there; it is
		// attached to the list only afterwards.
		adapter = new CompanyChooseAdapter(LayoutInflater.from(getActivity()), items);
		initItems();
		listView.setAdapter(adapter);
	}

	@Override
	public void onDestroy() {
		if (loadTask != null) {
			// Cancelling keeps onPostExecute from running, so no load result reaches this fragment
			// after it is destroyed.
			loadTask.cancel(true);
		}
		super.onDestroy();
	}

	/** onActivityCreated 之前为 null */
	public CompanyChooseAdapter getAdapter() {
		return adapter;
	}

	/**
	 * 列表头(搜索框等)
	 */
	public abstract void initItems();

	/**
	 * 加载部门的下级部门和成员; pullDown 时先从服务端同步
	 */
	public void loadStructure(long groupId, final boolean pullDown, boolean showError) {
		// Cancelling the previous load keeps an older, slower result from replacing the department
		// just requested.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = StructureService.loadStructure(groupId, pullDown, showError, new StructureService.OnPullRefreshCallback() {
			@Override
			public void onPullDataCallback(final RosterSnapshot snapshot) {
				if (getActivity() == null) {
					return;
				}
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The pull-down indicator is reset even when the load failed.
						if (pullDown) {
							pullListView.onPullDownRefreshComplete();
						}
						// A null snapshot keeps the rows from the previous load.
						if (snapshot == null) {
							return;
						}
						items.clear();
						if (snapshot.items != null) {
							for (GroupItem item : snapshot.items) {
								items.add(item.group);
							}
						}
						if (snapshot.contacts != null) {
							for (ContactChange change : snapshot.contacts) {
								// Contacts already in the list, compared with equals, are not
								// added twice, and changes with a null contact are skipped.
								if (change.contact != null && !items.contains(change.contact)) {
									items.add(change.contact);
								}
							}
						}
						adapter.notifyDataSetChanged();
						emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
					}
				});
			}

			@Override
			public void onUpdateTimeCallback(long updateTime) {
			}

			@Override
			public void onPersonNumberCallback(long personNum) {
			}
		});
	}

	/**
	 * 部门和联系人一行一个, 联系人可选(默认单选)
	 */
	public static class CompanyChooseAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private final List<Object> items;
		/**
		 * Selection order is kept, so the last entry is the most recent one.
		 */
		private final List<Contact> selectedContacts = new ArrayList<Contact>();
		/**
		 * Defaults to single choice, so at most one contact is checked unless
		 * setSingleChoice(false) is called.
		 */
		private boolean singleChoice = true;

		public CompanyChooseAdapter(LayoutInflater inflater, List<Object> items) {
			this.inflater = inflater;
			this.items = items;
		}

		/**
		 * 单选时选中一个联系人会清掉之前的选择; 多选时选中的联系人累加
		 */
		public void setSingleChoice(boolean singleChoice) {
			this.singleChoice = singleChoice;
			// Going back to single choice keeps only the most recent selection, so [A, B, C]
			// becomes [C].
			if (singleChoice && selectedContacts.size() > 1) {
				Contact last = selectedContacts.get(selectedContacts.size() - 1);
				selectedContacts.clear();
				selectedContacts.add(last);
			}
			notifyDataSetChanged();
		}

		public void setSelectedContact(Contact contact) {
			// In single choice any call, even with null, first clears the selection, so
			// setSelectedContact(null) unchecks everyone. In multiple choice, null changes nothing
			// and duplicates are ignored.
			if (singleChoice) {
				selectedContacts.clear();
			}
			if (contact != null && !selectedContacts.contains(contact)) {
				selectedContacts.add(contact);
			}
			notifyDataSetChanged();
		}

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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_company_choose_row, parent, false);
			}
			TextView name = (TextView) convertView.findViewById(R.id.company_choose_row_name);
			CheckBox check = (CheckBox) convertView.findViewById(R.id.company_choose_row_check);
			Object item = items.get(position);
			if (item instanceof Group) {
				name.setText(((Group) item).getName());
				check.setVisibility(View.GONE);
			} else {
				Contact contact = (Contact) item;
				name.setText(contact.getName());
				// Set explicitly because a recycled row may come from a department row whose box
				// was hidden.
				check.setVisibility(View.VISIBLE);
				check.setChecked(selectedContacts.contains(contact));
			}
			return convertView;
		}
	}
}
