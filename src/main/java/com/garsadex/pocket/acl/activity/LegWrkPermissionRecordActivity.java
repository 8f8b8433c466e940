/*
 * Shows the permission records of one permission type in a list loaded from the server, and lets
 * the user add members, edit the groups and contacts of a record, or delete records. Member
 * picking happens in CommonChooseActivity. Its result comes back through onNewIntent, and
 * chooseType says whether that return belongs to an add (1) or an edit (2). The picked people and
 * groups travel through the application-wide contact selection and chosen-groups lists, so those
 * are cleared before opening the chooser and after reading its result. Every change goes through
 * submitPermissions, and on success the adapter list is patched in place. The mode field switches
 * between AddMember and DeleteMember and drives the title bar items, the row delete icons and
 * whether leaving the page is allowed.
 */
package com.garsadex.pocket.acl.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.DataCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.common.vo.ContactOperationOptions;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission.PermissionType;
import com.garsadex.pocket.legwork.service.LegWorkRequests;
import com.garsadex.pocket.legwork.vo.LegWorkPermissionVo;
import com.garsadex.pocket.roster.activity.chooser.ChooseMode;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.activity.chooser.fragments.ChooserHelper;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.ActionPopupMenu;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.CollectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 设置成员
 */
public class LegWrkPermissionRecordActivity extends BaseFragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Read from the intent's "data" extra and passed to loading, saving, the chooser and the
     * title.
     */
    private PermissionType permissionType;
    private LinearLayout dataContainer;
    private TextView emptyView;
    private ListView listView;
    private PermissionAdapter adapter;
    private ActionPopupMenu popupMenu;
    //当前模式是 增加 还是 删除
    private OperationMode mode = OperationMode.AddMember;
    //打开的人员选择界面 -1 未选择人员  1 选择的是 新增的人员  2 选择的是 修改的人员
    private int chooseType = -1;
    //当前点击的条目的下标
    private int selectedIndex = -1;
    //新增保存成功后要替换掉的已有条目
    private List<LegWorkPermissionVo> replacedByAdd = new ArrayList<LegWorkPermissionVo>();

    /**
     * Right item 0 is the menu icon and right item 1 is the finish text; the mode switches toggle
     * between them.
     */
    private TitleBar titleBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legwork_permission_record);
        // Must run before updateTitle and loadData, which both read permissionType, while
        // initViews must run before updateTitle because it creates titleBar.
        loadPermissionType();
        initViews();
        updateTitle();
        loadData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Chooser results arrive as a new intent delivered to this existing instance rather than
        // through onActivityResult.
        handleChooseResult(intent);
    }

    /**
     * 初始化view及变量
     */
    private void initViews() {
        titleBar = TitleBar.createTitleWithListener(this, R.string.leg_wrk_manager_permission_title, this, ImageButton.class,
                R.drawable.new_back_btn, TitleBar.separatorMarker, ImageButton.class, R.drawable.menu_shrink, TextView.class,
                R.string.privilege_finish);
        // The page starts in add mode, so the finish text is hidden and only the menu icon shows.
        titleBar.hideRightItem(1);
        titleBar.showRightItem(0);
        listView = (ListView) findViewById(android.R.id.list);
        emptyView = (TextView) findViewById(R.id.try_load);
        dataContainer = (LinearLayout) findViewById(R.id.data_container);

        adapter = new PermissionAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // The order of this array fixes the indexes handled in onMenuItemClick: 0 adds, 1 removes.
        String[] menuItems = { getString(R.string.admin_add_member), getString(R.string.remove_member) };
        popupMenu = new ActionPopupMenu(this, menuItems);
        popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restores the collapsed icon however the popup closes, including taps outside it.
                titleBar.setRightTextResource(0, R.drawable.menu_shrink);
            }
        });
        // 右侧功能点击事件
        popupMenu.setOnMenuItemClickListener(new ActionPopupMenu.OnMenuItemClickListener() {

            @Override
            public void onMenuItemClick(int which, String item) {
                switch (which) {
                    case 0:
                        //前往选人界面 展示列表可以编辑
                        mode = OperationMode.AddMember;
                        // The add itself happens later in handleChooseResult, once the chooser
                        // sends its result back.
                        openMemberChooser();
                        break;
                    case 1:
                        //隐藏增加 添加上次删除 删除模式
                        mode = OperationMode.DeleteMember;
                        // Redrawing the rows makes getView show the delete icons; the back button
                        // is hidden and the finish text replaces the menu, so the user can only
                        // leave delete mode through finish.
                        adapter.notifyDataSetChanged();
                        titleBar.hideLeftItem(0);
                        titleBar.showRightItem(1);
                        titleBar.hideRightItem(0);
                        break;
                }
                titleBar.setRightTextResource(0, R.drawable.menu_shrink);
                popupMenu.dismiss();
            }
        });
    }

    /**
     * 加载权限类型
     */
    private void loadPermissionType() {
        Serializable data = getIntent().getSerializableExtra("data");
        // A missing extra falls back to customer permissions; any other extra is cast to
        // PermissionType.
        permissionType = data == null ? PermissionType.PERMISSION_CUSTOMER : (PermissionType) data;
    }

    /**
     * 展示权限数据
     *
     * @param success
     * @param data
     */
    private void showPermissions(boolean success, List<LegWorkPermissionVo> data) {
        if (success) {
            // An empty success shows the no-permission text with no click handler, while a failure
            // shows retry text wired to onClick, whose try_load case reloads.
            if (data == null || data.size() == 0) {
                dataContainer.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(R.string.no_permission);
                emptyView.setOnClickListener(null);
            } else {
                dataContainer.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                adapter.setItems(data);
            }
        } else {
            dataContainer.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.touch_the_screen_to_retry);
            emptyView.setOnClickListener(this);
        }
    }

    /**
     * 保存权限数据至服务器
     *
     * @param data
     */
    private void submitPermissions(final List<LegWorkPermissionVo> data, final ContactOperationOptions operation) {
        // The dialog is dismissed in the callback, which first switches to the UI thread before
        // touching views.
        showProgressDialogRes(null, R.string.commiting);
        List<LegWorkPermission> submit = LegWorkPermissionVo.toPermissions(data);
        LegWorkRequests.savePermissions(submit, operation, permissionType, new ResultCallback() {

            @Override
            public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                // Skips all work, dialog included, once the activity is finishing or destroyed.
                if (isFinishing() || isActivityDestroyed()) {
                    return;
                }
                AndroidUtils.runOnUiThread(LegWrkPermissionRecordActivity.this, new Runnable() {

                    @Override
                    public void run() {
                        dismissProgressDialog();
                        if (result.isError) {
                            new ErrorHandler().showError(LegWrkPermissionRecordActivity.this, result.errorCode);
                        } else {
                            if (operation == ContactOperationOptions.TYPE_DEL) {
                                // A delete removes exactly the submitted records, matched by
                                // equals; once the list is empty, passing the empty adapter list
                                // switches the page to the no-permission text.
                                adapter.removeItems(data);
                                if (adapter.getItems().size() == 0) {
                                    showPermissions(true, adapter.getItems());
                                }
                            } else if (operation == ContactOperationOptions.TYPE_MODIFY) {
                                // The edited copy replaces the record at selectedIndex, which must
                                // still point at the tapped row; the re-sort in addItems then puts
                                // it back in order.
                                adapter.removeItem(selectedIndex);
                                adapter.addItems(data);

                            } else if (operation == ContactOperationOptions.TYPE_ADD) {
                                // Existing records for the same contacts, gathered in
                                // handleChooseResult, are dropped before the new ones are added,
                                // so picking an already-listed contact replaces its record instead
                                // of duplicating it.
                                adapter.removeItems(replacedByAdd);
                                adapter.addItems(data);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * 选人 或者是 人 和 组
     */
    public void openMemberChooser() {
        // Marks the next chooser result as an add for handleChooseResult.
        chooseType = 1;
        // Clears leftovers from earlier picks in the shared selection and chooser parameters
        // before building new ones.
        MoaApplication.getInstance().getContactSelection().clear();
        ChooserParamHolder.resetAll();
        ChooserParamHolder.Builder builder = new ChooserParamHolder.Builder();
        builder.withChooseMode(ChooserType.TYPE_CHOOSE_PERSON_NORMAL)
                .withExtensionTag(0).withIncludeSelf(false).withSingleChoice(false).withActivity(this)
                .withTitleName(getString(R.string.privilege_choose_member))
                .withSearchEnabled(false)
                .withChooseType(ChooseMode.TYPE_DISABLE)
                .withContactList(getSelectedContacts())
                .withPermissionType(permissionType);
        Intent intent = new Intent(this, CommonChooseActivity.class);
        intent.putExtra("choose_param", builder.build());
        intent.putExtra("animType", true);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.view_title_left:
                exitPage();
                break;
            case R.id.view_title_right:
                titleBar.setRightTextResource(0, R.drawable.menu_expand);
                // Shifts the popup left so its right edge sits 14 px inside the anchor's right
                // edge; for a 300 px popup and a 100 px anchor, x becomes -(300-100+14) = -214, so
                // the popup spans from 214 px left of the anchor to 86 px right of its left edge.
                int x = popupMenu.getWidth() - view.getWidth() + 14;
                x = -x;
                popupMenu.showAsDropDown(view, x, 0);
                break;
            case R.id.view_title_right2:
                // Finish leaves delete mode: it restores the menu icon and back button, and
                // redrawing the rows hides the delete icons.
                titleBar.showRightItem(0);
                titleBar.hideRightItem(1);
                titleBar.showLeftItem(0);
                mode = OperationMode.AddMember;
                adapter.notifyDataSetChanged();
                break;
            case R.id.try_load:
                // Hides the retry text until loadData shows either the list or a message again.
                emptyView.setVisibility(View.GONE);
                loadData();
                break;
            default:
                break;
        }
    }

    /**
     * 删除模式下不退出
     */
    @Override
    public void finish() {
        // In delete mode the call is ignored and the page stays open; otherwise the shared
        // selection is cleared before closing, so it does not leak into the next chooser.
        if (mode == OperationMode.DeleteMember) {
        } else {
            MoaApplication.getInstance().getContactSelection().clear();
            super.finish();
            AndroidUtils.applyExitAnimation(this);
        }
    }

    /**
     * Same rule as finish, except that it calls super.finish directly and applies no exit
     * animation; the back key and the title back button both come here.
     */
    public void exitPage() {
        if (mode == OperationMode.DeleteMember) {
        } else {
            MoaApplication.getInstance().getContactSelection().clear();
            super.finish();
        }
    }

    @Override
    public void onBackPressed() {
        exitPage();
    }

    public void handleChooseResult(Intent intent) {

        // Only a has_choose_type of 1 is handled; any other value, including a missing extra (0),
        // leaves the page unchanged.
        int chooseTarget = intent.getIntExtra("has_choose_type", 0);
        if (chooseTarget == 1) {
            if (chooseType == 1) {
                dataContainer.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                List<Contact> selectedContacts = new ArrayList<Contact>();
                // Copied before the shared selection is cleared further down.
                selectedContacts.addAll(MoaApplication.getInstance().getContactSelection().getSelectedContacts());
                // 相同的人员，不能添加的
                List<LegWorkPermissionVo> toRemove = new ArrayList<LegWorkPermissionVo>();
                int id = 0;
                if (adapter.getItems() != null && adapter.getItems().size() > 0) {
                    for (LegWorkPermissionVo vo : adapter.getItems()) {
                        // Matching relies on Contact equality between the chooser's picks and the
                        // records' contacts.
                        if (selectedContacts.contains(vo.contact)) {
                            toRemove.add(vo);
                        }
                    }
                    // Only set when the list has items, and kept until a successful add removes
                    // these records.
                    replacedByAdd = toRemove;
                    // The type of the first non-null remaining entry is passed to fromContacts. It
                    // stays 0 when the list is empty.
                    for (int i = 0; i <= adapter.getItems().size() - 1; i++) {
                        if (adapter.getItems().get(i) != null && !toRemove.contains(adapter.getItems().get(i))) {
                            id = adapter.getItems().get(i).type;
                            break;
                        }
                    }
                }
                List<LegWorkPermissionVo> submitData = new ArrayList<LegWorkPermissionVo>();
                submitData.addAll(LegWorkPermissionVo.fromContacts(selectedContacts, id));
                // Cleared right after copying so a later chooser session starts empty.
                MoaApplication.getInstance().getContactSelection().clear();
                submitPermissions(submitData, ContactOperationOptions.TYPE_ADD);
            } else if (chooseType == 2) {
                // Edit path: the chooser was opened from a tapped row, and its groups and contacts
                // are copied out of the shared lists.
                List<Group> g = new ArrayList<Group>();
                List<Contact> c = new ArrayList<Contact>();
                g.addAll(MoaApplication.getInstance().getChosenGroups());
                c.addAll(MoaApplication.getInstance().getContactSelection().getSelectedContacts());
                //空数据不响应返回
                if (adapter.getItems().size() <= selectedIndex) {
                    MoaApplication.getInstance().getChosenGroups().clear();
                    return;
                }
                // Picking the all-member group collapses the groups to one Group with server id 1,
                // the value the list rendering and onItemClick read as all members.
                if (ChooserHelper.hasAllMemberGroup()) {
                    Group all = new Group();
                    all.setServerId(1L);
                    g.clear();
                    g.add(all);
                }
                ArrayList<LegWorkPermissionVo> data = new ArrayList<LegWorkPermissionVo>();
                if (selectedIndex > -1 && adapter.getItems().size() > selectedIndex) {
                    // The edited record is built from copyOf of the tapped entry with the new
                    // groups and contacts; the adapter swaps it in only after the save succeeds.
                    LegWorkPermissionVo l = LegWorkPermissionVo.copyOf(adapter.getItems().get(selectedIndex));
                    l.groups = g;
                    l.contacts = c;
                    data.add(l);
                    submitPermissions(data, ContactOperationOptions.TYPE_MODIFY);
                }
                MoaApplication.getInstance().getChosenGroups().clear();
                MoaApplication.getInstance().getContactSelection().clear();
            }
        }
    }

    /**
     * Collects the contact of each record that has at least one contact or group; records with
     * both empty, and null entries, are left out.
     */
    private List<Contact> getSelectedContacts() {
        List<Contact> result = new ArrayList<Contact>();
        List<LegWorkPermissionVo> temp = adapter.getItems();
        if (temp != null && temp.size() > 0) {
            for (LegWorkPermissionVo vo : temp) {
                if (vo != null) {
                    if (CollectionUtils.isNotEmpty(vo.contacts) || CollectionUtils.isNotEmpty(vo.groups)) {
                        result.add(vo.contact);
                    }
                }
            }
        }
        return result;
    }

    // 列表项点击
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps past the end of the list, or any tap in delete mode, open nothing.
        if (adapter.getItems().size() > position && mode != OperationMode.DeleteMember) {
            //选中效果 无
        } else {
            return;
        }
        // Remembers the row for the later save, and marks the chooser result as an edit.
        selectedIndex = position;
        chooseType = 2;
        ChooserParamHolder.resetAll();
        MoaApplication.getInstance().getChosenGroups().clear();
        MoaApplication.getInstance().getContactSelection().clear();
        List<Group> g = adapter.getItems().get(position).groups;
        List<Contact> c = adapter.getItems().get(position).contacts;

        ChooserParamHolder.Builder builder = new ChooserParamHolder.Builder();
        // 显示用户和组
        if (g != null && g.size() == 1 && g.get(0) != null && g.get(0).serverId == 1L) {
            MoaApplication.getInstance().getChosenGroups().add(ChooserHelper.createAllMemberGroup(this));
        } else {
            if (g != null) {
                MoaApplication.getInstance().getChosenGroups().addAll(g);
            }
            if (c != null) {
                MoaApplication.getInstance().getContactSelection().addAll(c);
            }
        }

        builder.withChooseMode(ChooserType.TYPE_CHOOSE_CUSTOMIZE).withSingleChoice(false).withActivity(this).withSearchEnabled(false).withExtensionTag(9).withTitleName(getString(R.string.select_dept_contact));
        ChooserParamHolder params = builder.build();
        // Set on the built params, after build().
        params.editMode = true;
        Intent intent = new Intent(this, CommonChooseActivity.class);
        intent.putExtra("choose_param", params);
        intent.putExtra("animType", true);
        startActivity(intent);
    }

    private void updateTitle() {
        if (permissionType != null) {
            // Work report permissions get their own title; every other type uses the record title.
            if (permissionType == PermissionType.PERMISSION_WRK_REPORT) {
                titleBar.setCenterTextResource(R.string.wrk_report_manager);
            } else {
                titleBar.setCenterTextResource(R.string.leg_wrk_manager_look_recode);
            }
        }
    }

    /**
     * 加载权限数据
     */
    private void loadData() {
        // Reloads the whole list; the dialog is dismissed on the UI thread once the result is
        // shown.
        showProgressDialogRes(null, R.string.load_data);
        LegWorkRequests.loadPermissions(new DataCallback() {

            @Override
            public <T> void onResult(final DataCallback.DataResult<T> result) {
                if (isFinishing() || isActivityDestroyed()) {
                    return;
                }
                // Built on the callback thread; an error or an empty result leaves it empty, and
                // an empty success shows the no-permission text.
                final List<LegWorkPermissionVo> data = new ArrayList<LegWorkPermissionVo>();
                if (!result.isError) {
                    List<LegWorkPermission> list = (List<LegWorkPermission>) result.data;
                    List<LegWorkPermissionVo> temp = LegWorkPermissionVo.fromPermissions(list);
                    if (CollectionUtils.isNotEmpty(temp)) {
                        data.addAll(temp);
                    }
                }
                AndroidUtils.runOnUiThread(LegWrkPermissionRecordActivity.this, new Runnable() {

                    @Override
                    public void run() {
                        if (!result.isError) {
                            showPermissions(true, data);
                        } else {
                            showPermissions(false, null);
                        }
                        dismissProgressDialog();
                    }
                });
            }
        }, permissionType, true);
    }

    /**
     * Keeps its items in the natural order of LegWorkPermissionVo, re-sorting after each change,
     * so row positions, selectedIndex and delete tags all refer to the sorted list, which the
     * activity reads through getItems.
     */
    private class PermissionAdapter extends BaseAdapter {

        private Context context;
        LayoutInflater inflater;
        private ArrayList<LegWorkPermissionVo> items;

        public PermissionAdapter(Context context) {
            this.items = new ArrayList<LegWorkPermissionVo>();
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        public ArrayList<LegWorkPermissionVo> getItems() {
            return items;
        }

        /**
         * Clears first, so a null list leaves it empty without a redraw.
         */
        public void setItems(List<LegWorkPermissionVo> list) {
            items.clear();
            if (list != null && list.size() >= 0) {
                items.addAll(list);
                Collections.sort(items);
                notifyDataSetChanged();
            }
        }

        public void addItems(List<LegWorkPermissionVo> list) {
            if (list != null && list.size() > 0) {
                items.addAll(list);
                Collections.sort(items);
                notifyDataSetChanged();
            }
        }

        /**
         * An index at or past the end is ignored.
         */
        public void removeItem(int poi) {
            if (items != null && items.size() > poi) {
                items.remove(poi);
                Collections.sort(items);
                notifyDataSetChanged();
            }
        }

        /**
         * Removal matches by equals, the same way the activity built the list it passes in.
         */
        public void removeItems(List<LegWorkPermissionVo> list) {
            if (list != null && list.size() > 0) {
                items.removeAll(list);
                Collections.sort(items);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are read through getItems instead of this method.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_record_permission, null);
                viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.persion_name);
                viewHolder.groupView = (TextView) convertView.findViewById(R.id.persion_group);
                viewHolder.deleteView = (ImageView) convertView.findViewById(R.id.privilege_member_delete);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Each row's delete icon carries its position, so the listener knows which record to
            // delete.
            viewHolder.deleteView.setTag(position);
            if (mode == OperationMode.DeleteMember) {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int index = (Integer) view.getTag();
                        List<LegWorkPermissionVo> submitData = new ArrayList<LegWorkPermissionVo>();
                        // Reads the adapter's current sorted list, so the tag index picks the same
                        // record the row shows.
                        submitData.add(adapter.getItems().get(index));
                        submitPermissions(submitData, ContactOperationOptions.TYPE_DEL);
                    }
                };
                viewHolder.deleteView.setVisibility(View.VISIBLE);
                viewHolder.deleteView.setOnClickListener(listener);
            } else {
                viewHolder.deleteView.setVisibility(View.GONE);
            }
            LegWorkPermissionVo vo = items.get(position);
            if (vo != null) {
                // Rows without a contact, or whose contact is marked deleted, are hidden but still
                // counted by getCount.
                if (vo.contact == null || vo.contact.isDelete == IsDelete.YES) {
                    convertView.setVisibility(View.GONE);
                    return convertView;
                }
                convertView.setVisibility(View.VISIBLE);
                if (vo.contact != null && vo.contact.name != null)
                    viewHolder.nameView.setText(vo.contact.name);
                String groupName = "";
                if (vo.groups != null && vo.groups.size() > 0) {
                    // A single group shows its name, or the all-member text when its server id is
                    // 1.
                    if (vo.groups.size() == 1) {
                        if (vo.groups.get(0).serverId == 1L) {
                            groupName = getString(R.string.all_member);
                        } else {
                            groupName = vo.groups.get(0).name;
                        }

                    } else {
                        groupName = "";
                        // Several groups are joined with "、", and a group with server id 1 shows
                        // as the all-member text; groups A, all, B give "A、<all_member>、B".
                        for (int i = 0; i < vo.groups.size(); i++) {
                            groupName += i < vo.groups.size() - 1 ? vo.groups.get(i).serverId ==
                                    1L ? getString(R.string.all_member) +
                                    "、" : vo.groups.get(i).name + "、" : vo.groups.get(i).serverId ==
                                    1L ? getString(R.string.all_member) : vo.groups.get(i).name;

                        }
                    }
                }
                if (CollectionUtils.isNotEmpty(vo.contacts)) {
                    // Contact names not marked deleted follow the groups, with a separator only
                    // when text already exists; no groups and contacts A and B give "A、B".
                    for (Contact c : vo.contacts) {
                        if (c != null && c.isDelete != IsDelete.YES) {
                            groupName += (TextUtils.isEmpty(groupName) ? "" : "、") + c.name;
                        }
                    }
                }
                viewHolder.groupView.setText(groupName);
            }
            return convertView;
        }
    }

    /**
     * Caches a row's subviews in its tag so reused rows skip findViewById.
     */
    class ViewHolder {
        public TextView nameView;
        public TextView groupView;
        public ImageView deleteView;
    }

    /**
     * Add is the normal state; Delete shows row delete icons and blocks leaving the page.
     */
    public enum OperationMode {
        AddMember, DeleteMember
    }
}
