/*
 * Lists the base class's department structure, starting at the parent id passed to newInstance,
 * and lets the user pick one contact. onCreate reads the arguments, and onActivityCreated loads
 * and wires the list. The host activity must implement GroupSelectListener, which receives every
 * accepted tap. A search-bar header opens SearchActivity for a result instead of filtering in
 * place.
 */
package com.garsadex.pocket.roster.activity.chooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.interfaces.GroupSelectListener;
import com.garsadex.pocket.mine.activity.ChangeAdminActivity;
import com.garsadex.pocket.roster.activity.SearchActivity;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.WorkStatus;
import com.uilib.pullrefresh.ui.PullToRefreshBase;

/**
 * 根据服务器端的数据，按照部门结构展示联系人列表
 */
public class WorkflowChooseFragment extends BaseCompanyChooseFragment implements AdapterView.OnItemClickListener {

    private Contact selectedContact;
    private GroupSelectListener listener;

    /**
     * 搜索框单独作为headerview
     */
    private View searchHeaderView = null;
    private LayoutInflater inflater;


    public static WorkflowChooseFragment newInstance(long parentId, Contact selectContact) {
        WorkflowChooseFragment fragment = new WorkflowChooseFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("groupserverid", parentId);
        bundle.putParcelable("contactentity", selectContact);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(getActivity());
        loadArguments();
	}

    public void setSelectedContact(Contact c) {
        selectedContact = c;
        // The adapter can still be null before onActivityCreated, which then applies the stored
        // contact itself.
        if (adapter != null) adapter.setSelectedContact(selectedContact);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Pull-down refresh reloads the same parent with the second flag true; pull-up does
        // nothing.
        loadStructure(parentId, false, false);
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 动态 下拉刷新
                loadStructure(parentId, true, false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });

		listView.setOnItemClickListener(this);
        adapter.setSelectedContact(selectedContact);
    }

    public void loadArguments() {
        Bundle bundle = getArguments();
        selectedContact = (Contact) bundle.getParcelable("contactentity");
        parentId = bundle.getLong("groupserverid");
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host does not implement GroupSelectListener.
		listener = (GroupSelectListener) activity;
	}

    @Override
    public void initItems() {
        if (searchHeaderView == null) {
            searchHeaderView = inflater.inflate(R.layout.view_searchbar, listView, false);
        }
        TextView tv = (TextView) searchHeaderView.findViewById(R.id.search_input_edittext);
        tv.setText(R.string.contact_search_alert);
        // Removing the header before adding it keeps repeated initItems calls from stacking
        // several search bars.
        if (listView.getHeaderViewsCount() > 0) listView.removeHeaderView(searchHeaderView);
        listView.addHeaderView(searchHeaderView);
        searchHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent search = new Intent(getActivity(), SearchActivity.class);
                // The search starts through the activity with request code 1, so the activity's
                // onActivityResult gets the answer. change_admin is added only when the host is a
                // ChangeAdminActivity.
                search.putExtra("wf", "wf");
                if (getActivity() != null && getActivity() instanceof ChangeAdminActivity) {
                    search.putExtra("change_admin", true);
                }
                search.putExtra("choosed_contact", selectedContact);
                getActivity().startActivityForResult(search, 1);
            }
        });
    }


	/**
	 * 监听listview的点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 头部header数目
		int headers = listView.getHeaderViewsCount();
		// ListView positions count header views, so they are subtracted to index items. Example:
		// with one header, position 3 reads items.get(2), and position 0, the search bar, is
		// ignored.
		if (headers > position) {// 忽略头部
			return;
		}
		Object entity = items.get(position - headers);
        // Contacts whose work status is INIT cannot be picked. Other contacts become the
        // highlighted selection, and every accepted item, contact or not, goes to the listener.
        if (entity instanceof Contact && ((Contact) entity).getWorkStatus() == WorkStatus.INIT) return;
		if (entity instanceof Contact) {
            selectedContact = (Contact) entity;
			adapter.setSelectedContact((Contact) entity);
		}
		if (listener != null) {
			listener.onGroupSelected(entity);
		} else {
			Log.e("WorkflowChooseFragment", "click listener:null");
		}
	}

}
