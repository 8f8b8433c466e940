/*
 * Browses the organization tree inside a tab. A stack of entered departments decides what the list
 * shows, and showCurrent rebuilds the rows from the local database whenever the stack or the data
 * changes. Inside a department the rows are a back entry, then child departments, then members;
 * tapping them pops, pushes or opens a person detail. On start the local data is shown at once,
 * and a background sync with the server follows, after which the list is rebuilt again. The header
 * buttons open team, join and admin screens, and the department editor reports back through
 * onActivityResult.
 */
package com.garsadex.pocket.roster.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.activity.joincompany.AdminApprovalActivity;
import com.garsadex.pocket.roster.activity.joincompany.ApplyAddCompanyActivity;
import com.garsadex.pocket.roster.activity.team.show.ShowTeamActivity;
import com.garsadex.pocket.roster.db.GroupManager;
import com.garsadex.pocket.roster.db.GroupMemberDao;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.PidType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 通讯录tab: 逐级浏览组织架构(下级部门在前, 本部门成员在后), 点成员打开个人详情。
 * 显示本地通讯录, 每次打开时从服务端同步一次。顶部是团队、加入公司, 管理员另有添加成员、新成员申请和编辑当前部门
 */
public class CoStructFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "CoStructFragment";

    /** 编辑部门: 保存后(RESULT_OK)重列当前部门 */
    private static final int REQUEST_EDIT_DEPT = 1;

    /**
     * 选择器中部门一行的显示内容
     */
    public interface GroupCallback {
        void setName(String name);

        void setId(String id);
    }

    /** 进入的部门, 栈顶为当前部门; 空为顶层 */
    private final LinkedList<Group> path = new LinkedList<Group>();

    /**
     * Rows for the adapter: an optional back String at index 0, then Group rows, then Contact
     * rows; onItemChosen and getView tell them apart by type.
     */
    private final List<Object> items = new ArrayList<Object>();

    private TextView titleText;
    private TextView emptyText;
    private StructAdapter adapter;
    /**
     * Enabled only while inside a department, since the editor needs a department's server ID and
     * name.
     */
    private View editDeptView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_co_struct, container, false);
        titleText = (TextView) view.findViewById(R.id.co_struct_title);
        emptyText = (TextView) view.findViewById(R.id.co_struct_empty);
        editDeptView = view.findViewById(R.id.co_struct_edit_dept);
        // Admin means a current contact exists and has PidType.ADMIN. While no current contact is
        // known, the admin actions stay hidden.
        boolean admin = MoaApplication.getInstance().getCurrentContact() != null
                && MoaApplication.getInstance().getCurrentContact().pidType == PidType.ADMIN;
        // Order matters. The first two actions are for everyone, while indices 2 to 4 are hidden
        // for non-admins by the loop below.
        int[] actions = { R.id.co_struct_teams, R.id.co_struct_join, R.id.co_struct_add_user, R.id.co_struct_applies, R.id.co_struct_edit_dept };
        for (int i = 0; i < actions.length; i++) {
            View action = view.findViewById(actions[i]);
            action.setOnClickListener(this);
            if (i >= 2 && !admin) {
                action.setVisibility(View.GONE);
            }
        }
        ListView listView = (ListView) view.findViewById(R.id.co_struct_list);
        adapter = new StructAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onItemChosen(items.get(position));
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Local data is listed first so the tab is not blank, and sync rebuilds the list once the
        // server answers.
        showCurrent();
        sync();
    }

    /**
     * 在工作线程上同步组织架构, 完成后刷新当前部门
     */
    private void sync() {
        // A plain thread is used because syncStructure blocks until the server answers or its wait
        // ends; the UI update is posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int ret = StructureService.syncStructure();
                // The fragment may detach while the sync runs. getActivity is checked again inside
                // the posted runnable, because detaching can also happen between posting and
                // running.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        // A failed sync only shows a toast; the list is still rebuilt from
                        // whatever local data exists.
                        if (ret != 0) {
                            Toast.makeText(getActivity(), R.string.co_struct_sync_failed, Toast.LENGTH_SHORT).show();
                        }
                        showCurrent();
                    }
                });
            }
        }, "roster-sync").start();
    }

    /**
     * Dispatches on row type. A department is pushed, which makes it path.peek(), the current
     * department. A contact opens person detail by server ID. The remaining type, the back String,
     * pops one level; that row exists only when path is non-empty, so pop always has an element.
     */
    private void onItemChosen(Object item) {
        if (item instanceof Group) {
            path.push((Group) item);
            showCurrent();
        } else if (item instanceof Contact) {
            IntentLauncher.startPersonDetail(getActivity(), ((Contact) item).serverId);
        } else {
            // 返回上一级
            path.pop();
            showCurrent();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.co_struct_teams) {
            startActivity(new Intent(getActivity(), ShowTeamActivity.class));
        } else if (id == R.id.co_struct_join) {
            startActivity(new Intent(getActivity(), ApplyAddCompanyActivity.class));
        } else if (id == R.id.co_struct_add_user) {
            // 1: 添加成员
            startActivity(new Intent(getActivity(), AdminAddUserActivity.class).putExtra("extra_tag", 1));
        } else if (id == R.id.co_struct_applies) {
            startActivity(new Intent(getActivity(), AdminApprovalActivity.class));
        } else if (id == R.id.co_struct_edit_dept && path.peek() != null) {
            Intent intent = new Intent(getActivity(), DepartmentEditActivity.class);
            intent.putExtra("groupsid", path.peek().serverId);
            intent.putExtra("titleContent", path.peek().name);
            startActivityForResult(intent, REQUEST_EDIT_DEPT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 保存时已把改过的部门存到本地
        if (requestCode == REQUEST_EDIT_DEPT && resultCode == android.app.Activity.RESULT_OK) {
            showCurrent();
        }
    }

    /**
     * 列出当前部门的下级部门和在职成员
     */
    private void showCurrent() {
        // Rebuilds items from scratch on every call. At top level, with path empty, it lists the
        // children of parent ID 0 and adds no members and no back row.
        items.clear();
        Group current = path.peek();
        try {
            if (current != null) {
                items.add(getString(R.string.co_struct_back));
            }
            items.addAll(GroupManager.dao.getChildGroups(current == null ? 0L : current.serverId));
            if (current != null) {
                items.addAll(new GroupMemberDao().getMembers(current.serverId));
            }
        } catch (Exception e) {
            // Rows added before a failing query stay, and the title, empty text and edit state are
            // still updated below.
            AppLogger.error(TAG, e);
        }
        titleText.setText(current == null ? getString(R.string.main_tab_addressbook) : current.name);
        // Inside a department the back row keeps items non-empty, so the empty text can only
        // appear at top level.
        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        editDeptView.setEnabled(current != null);
        adapter.notifyDataSetChanged();
    }

    private class StructAdapter extends BaseAdapter {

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
            View v = convertView;
            if (v == null) {
                // Uses the platform two-line row. The first line is the name; the second is the
                // member count, the post, or empty for the back row.
                v = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            TextView line1 = (TextView) v.findViewById(android.R.id.text1);
            TextView line2 = (TextView) v.findViewById(android.R.id.text2);
            Object item = items.get(position);
            if (item instanceof Group) {
                Group g = (Group) item;
                line1.setText(g.name);
                line2.setText(getString(R.string.co_struct_member_count, g.memberCount));
            } else if (item instanceof Contact) {
                Contact c = (Contact) item;
                line1.setText(c.name);
                // A null post shows an empty second line, so a recycled row does not keep the
                // previous text.
                line2.setText(c.post == null ? "" : c.post);
            } else {
                // Only the back entry is a String.
                line1.setText((String) item);
                line2.setText("");
            }
            return v;
        }
    }
}
