/*
 * Provides a screen for editing the child departments under one parent group: adding rows,
 * renaming them, deleting them after a typed confirmation number, and reordering them by drag.
 * LoadGroupTask reads the children from the local database, orders them by the parent's stored id
 * list, and records them as the baseline in originalItems and originalNames. The activity's items
 * list is the same object the adapter renders, so edits, deletions and drags change it directly.
 * On finish, saveChanges compares items with the baseline, builds add, delete, rename and order
 * requests, and sends them through GroupService. It then either closes with RESULT_OK or reloads
 * after an error.
 */
package com.garsadex.pocket.roster.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.RecyclerHelper;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.drag.DragSortCallback;
import com.garsadex.pocket.common.drag.DragStartListener;
import com.garsadex.pocket.common.drag.ItemTouchAdapter;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.vo.ChangeType;
import com.garsadex.pocket.datarefresh.helper.DataRefreshHelper;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.login.activity.KeyboardListenLinearLayout;
import com.garsadex.pocket.login.activity.KeyboardAwareFrameLayout;
import com.garsadex.pocket.roster.db.ContactUpdater;
import com.garsadex.pocket.roster.db.GroupManager;
import com.garsadex.pocket.roster.net.GroupSaveRequest;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.service.GroupService;
import com.garsadex.pocket.roster.vo.GroupItem;
import com.garsadex.pocket.sangforwidget.toast.CustomToast;
import com.garsadex.pocket.ui.common.DialogHelper;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.InputDialog;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.KeyboardUtils;
import com.garsadex.pocket.utils.ProgressUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Implements DragStartListener so a row's drag handle can hand its holder back to itemTouchHelper,
 * and OnClickListener for the title bar's cancel and finish views.
 */
public class DepartmentEditActivity extends BaseImageCacheActivity implements View.OnClickListener, DragStartListener {
    private TitleBar titleBar;
    private RecyclerView recyclerView;
    private ItemAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    private LinearLayoutManager layoutManager;
    /**
     * Live rows shown by the adapter. ItemAdapter holds this same list object, so it is refilled
     * in place rather than reassigned.
     */
    private List<GroupItem> items;
    /**
     * Baseline from the last load. saveChanges and isDirty find added and removed rows with
     * equals-based removeAll against it, and hasChanges compares indexes in it to detect
     * reordering.
     */
    private List<GroupItem> originalItems;
    /**
     * Baseline names keyed by serverId. They are captured at load time because a row's group name
     * is overwritten live as the user types.
     */
    private HashMap<Long, String> originalNames;
    /**
     * 当前处理的id
     */
    private long groupId;
    /**
     * Kept so finish can cancel a load that is still running.
     */
    private LoadGroupTask loadTask;
    private EditText centerEdit;
    private String titleContent;
    private Random random;

    // 为保存结构增加的临时ID
    public static int tempGroupId = -1; // 起始ID
    private KeyboardListenLinearLayout rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_depart_edit);

        // These lists are created before initViews because the adapter keeps a reference to items
        // rather than a copy.
        items = new ArrayList<GroupItem>();
        originalItems = new ArrayList<GroupItem>();
        originalNames = new HashMap<Long, String>();

        random = new Random();

        initViews();
        // Must run before loadGroupData, which needs groupId, and before initTitleBar, which
        // uses titleContent.
        readIntentExtras();

        loadGroupData();
        initTitleBar();
    }

    public void initTitleBar() {
        titleBar = TitleBar.createTitleWithListener(this, R.string.title_null, this,
                TextView.class, R.string.cancel, TitleBar.separatorMarker,
                TextView.class, R.string.finish);
        titleBar.setCenterLabel(titleContent);
    }

    public void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = (LinearLayoutManager) RecyclerHelper.setLinearLayoutManager(recyclerView, LinearLayoutManager.VERTICAL);
        adapter = new ItemAdapter(this, items, this, layoutManager);
        // DragSortCallback forwards moves from the touch helper to adapter.onItemMove, which swaps
        // entries in items.
        ItemTouchHelper.Callback callback = new DragSortCallback(adapter);
        // begin to drag a view of RecyclerView
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);

        centerEdit = (EditText) findViewById(R.id.edit_center);
        centerEdit.setSingleLine();
        // The adapter moves focus to this field when a focused row scrolls off screen. New-row
        // focusing also passes through it first to raise the keyboard.
        adapter.setFocusEdit(centerEdit);

        rootView = (KeyboardListenLinearLayout) findViewById(R.id.root_view);
        rootView.setOnKeyboardStateChangedListener(new KeyboardAwareFrameLayout.OnKeyboardStateChangedListener() {
            @Override
            public void onKeyboardStateChanged(int state) {
            }
        });
    }

    /**
     * A missing groupsid yields -1, which makes loadGroupData skip loading. A missing title
     * becomes an empty string for the title bar.
     */
    public void readIntentExtras() {
        Intent It = getIntent();
        groupId = It.getLongExtra("groupsid", -1L);
        titleContent = It.getStringExtra("titleContent");
        if (titleContent == null) {
            titleContent = "";
        }
    }

    /**
     * Only a positive groupId starts a background load. Its result replaces items and the baseline
     * on the UI thread.
     */
    public void loadGroupData() {
        if (groupId > 0) {
            loadTask = new LoadGroupTask();
            loadTask.execute(groupId);
        } else {
            AppLogger.log("DepartmentEdit", "gid is < 0");
        }
    }

    @Override
    public void onClick(View v) {
        // Cancel asks for confirmation only when isDirty finds unsaved edits; confirming simply
        // closes without saving. Finish runs the full save.
        switch (v.getId()) {
            case R.id.view_title_left: /* 左边取消按钮 */
                if (isDirty()) {
                    DialogHelper.showConfirmDialog(this, R.string.notify_cancel_edit_message, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                } else {
                    finish();
                }
                break;

            case R.id.view_title_right: /* 右边完成按钮 */
                saveChanges();
                break;

            default:
                break;
        }
    }

    /**
     * Raises the keyboard on the shared centerEdit and scrolls to the row's adapter position,
     * which is the list index plus one for the header row. It then sets newItemId so the next bind
     * moves focus into that row's field. Example: an item at index 2 is scrolled to position 3.
     */
    public void focusItem(GroupItem item) {
        centerEdit.requestFocus();
        KeyboardUtils.showKeyboard(this, centerEdit);

        if (items.contains(item)) {
            layoutManager.scrollToPosition(items.indexOf(item) + 1);
        }
        adapter.setNewItemId(item.group.serverId);
    }

    /**
     * First drops blank new rows, then diffs against the baseline, validates renames and sends one
     * batch of requests. Trimming and pruning of the local list have already happened even when
     * validation stops the save.
     */
    public void saveChanges() {
        Iterator<GroupItem> it = items.iterator();
        while (it.hasNext()) {
            GroupItem item = it.next();
            if (item.group == null) {
                it.remove();
            }
            // A negative serverId marks a row added from the footer. With no name, that row is
            // discarded rather than sent.
            if (item.group.serverId < 0 && TextUtils.isEmpty(item.group.name)) { // 空的一个编辑行
                it.remove();
            }
        }
        adapter.notifyDataSetChanged();

        // Added and removed sets come from equals-based removeAll. Example: baseline [A,B,C] and
        // current [A,C,N] give added [N] and removed [B].
        List<GroupItem> addedGroups = new ArrayList<GroupItem>(items);
        addedGroups.removeAll(originalItems);

        List<GroupItem> removedGroups = new ArrayList<GroupItem>(originalItems);
        removedGroups.removeAll(items);

        // Only rows present in the baseline are checked for renames, comparing the trimmed current
        // name with the stored original.
        List<GroupItem> nameChangedGropus = new ArrayList<GroupItem>();
        for (GroupItem item : items) {
            if (item.group != null) {
                // 去除前后空格
                if (item.group.name == null) {
                    item.group.name = "";
                }
                item.group.name = item.group.name.trim();

                String originalName = originalNames.get(item.group.serverId);
                if (originalName == null) {
                    originalName = "";
                }
                // 新增加的不需要对比，只需要对比之前的
                if (originalItems.contains(item) && !originalName.equals(item.group.name)) {
                    nameChangedGropus.add(item);
                }
            }
        }

        // LinkedHashSet keeps insertion order, so requests go out as adds, then deletes, then
        // renames, with the order request last.
        LinkedHashSet<GroupSaveRequest> requests = new LinkedHashSet<GroupSaveRequest>();

        // 新增部门
        for (GroupItem item : addedGroups) {
            if (item.group.name == null) {
                item.group.name = "";
            }
            // Only added rows with a non-empty name produce an operation 0 request.
            if (!TextUtils.isEmpty(item.group.name)) {
                // 去除前后的空格
                item.group.name = item.group.name.trim();

                requests.add(createSaveRequest(item.group, 0));
            }
        }
        // 删除部门
        for (GroupItem item : removedGroups) {
            if (item.group.name == null) {
                item.group.name = "";
            }
            // 去除前后空格
            item.group.name = item.group.name.trim();
            // Every removed baseline row becomes an operation 3 request, whatever its name.
            requests.add(createSaveRequest(item.group, 3));
        }
        // 名称修改的部门
        for (GroupItem item : nameChangedGropus) {
            // 判断修改后的名字是否为空，若为空，Toast提示不能为空
            if (!TextUtils.isEmpty(item.group.name)) {
                requests.add(createSaveRequest(item.group, 1));
            } else {
                // An emptied name aborts the whole save before any request is sent. The offending
                // row is focused and the activity stays open.
                CustomToast toast = CustomToast.makeText(this, R.string.depart_cannot_null);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                focusItem(item);
                return;
            }
        }

        // hasChanges also strips empty-named entries from addedGroups. When nothing remains, the
        // screen closes with RESULT_OK without a network call.
        if (!hasChanges(addedGroups, removedGroups, nameChangedGropus)) {
            setResultAndFinish();
            return;
        }

        // 保存当前的顺序
        Group currentGroup = buildGroup();
        // Operation 2 carries the parent id with the complete current child order. It is sent on
        // every save that has a change, and includes rows added with negative placeholder ids.
        requests.add(createSaveRequest(currentGroup, 2));

        ProgressUtils.showProgress(this, R.string.commiting);
        GroupService groupService = new GroupService();
        // The result is handled inside runOnUiThread before the progress is dismissed or any view
        // is touched.
        groupService.saveGroups(requests, new ResultCallback() {
            @Override
            public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressUtils.dismissProgress();
                        if (result.isError) {
                            AppLogger.log("DepartmentEdit", "编辑部门失败:" + result.errorCode);
                            showCenterToast(new ErrorHandler().getErrorMessage(DepartmentEditActivity.this, result.errorCode));
                            // For error codes other than these three, the structure is refreshed
                            // from the server and the rows reloaded, so the screen shows what was
                            // actually stored. For these three, only the toast is shown and the
                            // unsaved edits stay on screen.
                            if (result.errorCode != ErrorCodes.ERROR_NO_RELOAD && result.errorCode != 9
                                    && result.errorCode != ErrorCodes.ERROR_NO_RELOAD_OTHER) {
                                refreshAfterSave();
                                return;
                            }
                        } else {
                            setResultAndFinish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Records the current time with DataRefreshHelper and returns RESULT_OK to the caller before
     * closing.
     */
    public void setResultAndFinish() {
        DataRefreshHelper.setRefreshTime(System.currentTimeMillis());
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Runs the same diff as saveChanges but without trimming or pruning. A name that differs only
     * by surrounding spaces therefore counts as dirty here, while saveChanges would treat it as
     * unchanged. Blank new rows are ignored because hasChanges filters out empty-named additions.
     */
    public boolean isDirty() {
        List<GroupItem> addedGroups = new ArrayList<GroupItem>(items);
        addedGroups.removeAll(originalItems);

        List<GroupItem> removedGroups = new ArrayList<GroupItem>(originalItems);
        removedGroups.removeAll(items);

        List<GroupItem> nameChangedGroups = new ArrayList<GroupItem>();
        for (GroupItem item : items) {
            if (item.group != null) {

                String originalName = originalNames.get(item.group.serverId);
                if (originalName == null) {
                    originalName = "";
                }
                // 新增加的不需要对比
                if (originalItems.contains(item) && !originalName.equals(item.group.name)) {
                    nameChangedGroups.add(item);
                }
            }
        }

        return hasChanges(addedGroups, removedGroups, nameChangedGroups);
    }

    /**
     * Removes empty-named entries from the caller's addedGroups list in place. It then reports a
     * change if any list is non-empty or a baseline row now sits at a different index.
     */
    public boolean hasChanges(List<GroupItem> addedGroups, List<GroupItem> removedGroups, List<GroupItem> nameChangedGroups) {
        Iterator<GroupItem> iterator = addedGroups.iterator();
        while (iterator.hasNext()) {
            GroupItem groupItem = iterator.next();
            if (TextUtils.isEmpty(groupItem.group.name)) {
                iterator.remove();
            }
        }

        // Example: baseline [A,B] and current [B,A] sets orderChanged at i=0, because B's original
        // index is 1. Rows absent from the baseline are skipped, so rows appended at the end are
        // not reordering. Removing A shifts B to index 0, which also counts.
        boolean orderChanged = false;
        int size = items.size();
        for (int i = 0; i < size; ++i) {
            GroupItem item = items.get(i);
            if (originalItems.contains(item)) {
                int originalIndex = originalItems.indexOf(item);
                if (originalIndex != i) {
                    orderChanged = true;
                    break;
                }
            }
        }

        return CollectionUtils.isNotEmpty(addedGroups) || CollectionUtils.isNotEmpty(removedGroups) || CollectionUtils.isNotEmpty(nameChangedGroups) || orderChanged;
    }

    /**
     * Pulls the structure for groupId from the server. Once data arrives, it reloads rows from the
     * local database on the UI thread, which also resets the baseline.
     */
    public void refreshAfterSave() {
        StructureService.loadStructure(groupId, true, true, new StructureService.OnPullRefreshCallback() {
            @Override
            public void onPullDataCallback(RosterSnapshot newData) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadGroupData();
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
     * Builds the order payload: the parent's serverId plus subGids in the current on-screen order,
     * skipping rows without a group.
     */
    public Group buildGroup() {
        Group group = new Group();
        group.serverId = groupId;
        group.subGids = new ArrayList<Long>();
        for (GroupItem item : items) {
            if (item.group != null) {
                group.subGids.add(item.group.serverId);
            }
        }
        return group;
    }

    /**
     * Reads child rows on a background thread, then installs them as the new rows and baseline in
     * onPostExecute on the UI thread. When finish cancels it, AsyncTask calls onCancelled instead
     * of onPostExecute, so a late result is not applied.
     */
    private class LoadGroupTask extends AsyncTask<Long, Object, List<GroupItem>> {

        @Override
        protected List<GroupItem> doInBackground(Long... params) {
            return this.loadGroups(params);
        }

        @Override
        protected void onPostExecute(List<GroupItem> result) {
            this.applyResult(result);
        }

        /**
         * On SQLException null is returned, and the current rows and baseline are kept.
         */
        protected List<GroupItem> loadGroups(Long... params) {
            List<GroupItem> data = new ArrayList<GroupItem>();
            GroupManager manager = new GroupManager();
            try {
                // Children are read for params[0], while the parent is read from the groupId
                // field. loadGroupData passes groupId, so both refer to the same group.
                final List<Group> groups = manager.getChildGroups(params[0]);
                Group group = manager.getGroup(groupId);
                ContactUpdater.update(group);
                // Reorders groups in place before wrapping, so row order follows the stored order
                // when one exists.
                sortByOrder(group, groups);
                if (groups != null && groups.size() > 0) {
                    for (Group gp : groups) {
                        // Every loaded row starts as NOCHANGE.
                        data.add(new GroupItem(gp, ChangeType.NOCHANGE));
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
                return null;
            }
            return data;
        }

        /**
         * Rebuilds groups in the order of the parent's groupBlob.gSIds. Children whose id is not
         * in gSIds are dropped, and ids with no matching child are skipped. Example: children 5,
         * 7, 9 with gSIds [9, 5] become [9, 5], and 7 disappears. With no parent, no id list or no
         * children, the database order is kept.
         */
        private void sortByOrder(final Group group, final List<Group> groups) {
            if ((group == null) || (group.groupBlob == null) ||
                    (group.groupBlob.gSIds == null) || (group.groupBlob.gSIds.size() <= 0)) {
                return;
            }

            if ((groups == null) || (groups.size() <= 0)) {
                return;
            }

            final List<Long> gSIds = group.groupBlob.gSIds;
            if (gSIds == null) {
                return;
            }

            // A size mismatch is only logged; the rebuild still proceeds.
            if (gSIds.size() != groups.size()) {
                Log.i("DepartmentEdit", String.format("order gSId size = %s; groups size = %s ", gSIds.size(), groups.size()));
            }

            // The children are mapped by serverId so each gSIds entry can be looked up directly;
            // null children are left out.
            Map<Long, Group> tmpMap = new HashMap<Long, Group>();
            for (Group child : groups) {
                if (child != null) {
                    tmpMap.put(child.serverId, child);
                }
            }

            // The caller's list is cleared and refilled, so the new order is visible through the
            // same reference.
            groups.clear();

            Group tmpGroup;
            for (Long gid : gSIds) {
                tmpGroup = tmpMap.get(gid);
                if (tmpGroup != null) {
                    groups.add(tmpGroup);
                }
            }
        }

        protected void applyResult(List<GroupItem> tmpItems) {
            if (tmpItems == null) {
                return;
            }
            // items is refilled in place so the adapter, which holds the same list, sees the new
            // rows.
            items.clear();
            items.addAll(tmpItems);

            // originalItems becomes a copy of the rows and originalNames records each row's name,
            // so later edits are measured against this load.
            originalItems.clear();
            originalItems.addAll(items);

            originalNames.clear();
            for (GroupItem item : items) {
                if (item.group != null) {
                    originalNames.put(item.group.serverId, item.group.name);
                }
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs for both the cancel and save paths. It swaps in the exit animation and cancels a
     * pending load.
     */
    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(R.anim.quick_alpha_in, R.anim.quick_alpha_out);
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
    }

    /**
     * Wraps a group with an operation code. This class uses 0 for added rows, 1 for renamed, 2 for
     * the order list and 3 for removed.
     */
    public GroupSaveRequest createSaveRequest(Group item, int operate) {
        GroupSaveRequest request = new GroupSaveRequest();
        request.group = item;
        request.operation = operate;
        return request;
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * 处理Item的点击
     *
     * @param position
     * @param type
     */
    public void handleItemClick(int position, int type) {
        // The type follows getItemViewType. Section and item taps do nothing; only the footer adds
        // a row.
        switch (type) {
            case 0: // section
                break;
            case 1: // item
                break;
            case 2: // footer
                // Takes the current placeholder id and decrements the counter, so the new row gets
                // a negative id that saveChanges treats as unsaved.
                final int tempId = tempGroupId--;
                Group group = new Group();
                group.serverId = tempId;
                group.pid = groupId;
                group.name = "";
                GroupItem item = new GroupItem(group, ChangeType.NOCHANGE);
                items.add(item);
                adapter.notifyDataSetChanged();

                // Focus goes to centerEdit first to raise the keyboard. After one second the list
                // scrolls to the last position, and setNewItemId makes the bind move focus into
                // the new row.
                centerEdit.requestFocus();
                KeyboardUtils.showKeyboard(this, centerEdit);

                centerEdit.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        layoutManager.scrollToPosition(adapter.getItemCount() - 1);
                        adapter.setNewItemId(tempId);
                    }
                }, 1000);
                break;
        }
    }

    /**
     * 显示删除编号
     *
     * @param item
     */
    public void showDeleteConfirm(final GroupItem item) {
        // Yields 1000 to 9999: the remainder lies in -8999..8999, abs makes it 0..8999, and 1000
        // is added. Example: nextInt -12345 gives remainder -3345, then 3345, then 4345.
        final int randomNum = Math.abs(random.nextInt() % 9000) + 1000;
        String beforeText = getString(R.string.depart_delete_content_before);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(beforeText);
        int spanStart = stringBuilder.length();
        stringBuilder.append(" " + randomNum + " ");
        // The number and its padding spaces are coloured by a span running from its start index to
        // the current end.
        stringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#fe5000")), spanStart, stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        String afterText = getString(R.string.depart_delete_content_after);
        stringBuilder.append(afterText);

        final InputDialog inputDialog = new InputDialog.InputDialogBuilder(this).setTitle(R.string.depart_delete).setContent(stringBuilder).create();
        inputDialog.setCanceledOnTouchOutside(false);
        final EditText editText = inputDialog.getEditText();
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);

        inputDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDialog.dismiss();
            }
        });

        inputDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editText.length() <= 0) {  // 输入为空
                    showCenterToastRes(R.string.input_number_null_alert);
                } else {
                    // A non-numeric or overflowing entry parses to -1, which can never match a
                    // number in 1000..9999.
                    int inputNum;
                    try {
                        inputNum = Integer.parseInt(editText.getText().toString());
                    } catch (NumberFormatException e) {
                        inputNum = -1;
                    }
                    if (inputNum != randomNum) {
                        showCenterToastRes(R.string.input_number_error_alert);
                    } else {
                        inputDialog.dismiss();
                        // Deletion only removes the row locally. It is sent as operation 3 when
                        // saveChanges runs.
                        items.remove(item);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        inputDialog.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
                KeyboardUtils.showKeyboard(DepartmentEditActivity.this, editText);
            }
        }, 200);
    }

    private static class SectionHolder extends RecyclerView.ViewHolder {
        TextView titleText;

        public SectionHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.txt_sections);
        }
    }

    /**
     * The watcher is stored on the holder so it can be detached before setText and when the holder
     * is recycled.
     */
    private static class ItemHolder extends RecyclerView.ViewHolder {
        private FrameLayout sectionLayout;
        private TextView sectionText;
        private EditText contentEdit;
        private ImageView deleteImage;
        private ImageView dragImage;

        public TextWatcher textWatcher;

        public ItemHolder(View itemView) {
            super(itemView);
            deleteImage = (ImageView) itemView.findViewById(R.id.img_delete);
            contentEdit = (EditText) itemView.findViewById(R.id.edit_unit_content);
            sectionLayout = (FrameLayout) itemView.findViewById(R.id.section);
            sectionText = (TextView) itemView.findViewById(R.id.txt_sections);
            dragImage = (ImageView) itemView.findViewById(R.id.img_drag_sort);
            dragImage.setVisibility(View.VISIBLE);
        }
    }

    private static class FooterHolder extends RecyclerView.ViewHolder {
        public FooterHolder(View view) {
            super(view);
        }
    }


    /**
     * Renders a header at position 0, one editable row per entry of items at positions 1..size,
     * and an add footer at the last position. Adapter positions are therefore list indexes plus
     * one.
     */
    private class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchAdapter {
        private List<GroupItem> items;
        private Context context;
        private LayoutInflater inflater;
        private final DragStartListener dragListener;
        private LinearLayoutManager layoutManager;
        /**
         * serverId of a row whose field should take focus on its next bind. It is reset to 0 once
         * used.
         */
        private long newItemId;
        private boolean dragVisible = true;
        /**
         * The activity's centerEdit, which receives focus when a focused row leaves the window.
         */
        private EditText focusEdit;

        public ItemAdapter(Context context, List<GroupItem> items, DragStartListener listener, LinearLayoutManager layoutManager) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            // 初始化之前的部门信息
            this.items = items;

            dragListener = listener;
            this.layoutManager = layoutManager;
        }

        public void setFocusEdit(EditText focusEdit) {
            this.focusEdit = focusEdit;
        }

        /**
         * Rebinds everything so the matching row can claim focus.
         */
        public void setNewItemId(long newItemId) {
            this.newItemId = newItemId;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder = null;
            View view = null;
            switch (viewType) {
                case 0: // section
                    view = inflater.inflate(R.layout.new_sections_layout, viewGroup, false);
                    holder = new SectionHolder(view);
                    break;
                case 2: // footer
                    view = inflater.inflate(R.layout.view_footer_depart_edit, viewGroup, false);
                    holder = new FooterHolder(view);
                    break;
                default: // item
                    view = inflater.inflate(R.layout.item_depart_edit, viewGroup, false);
                    holder = new ItemHolder(view);
                    break;
            }
            return holder;
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            if (holder instanceof ItemHolder) {
                ItemHolder itemHolder = (ItemHolder) holder;
                if (itemHolder.textWatcher != null) {
                    itemHolder.contentEdit.removeTextChangedListener(itemHolder.textWatcher);
                }
                itemHolder.textWatcher = null;
            }
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);

            if (holder instanceof ItemHolder) {
                if (((ItemHolder) holder).contentEdit.isFocused()) {
                    focusEdit.requestFocus();
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            } else if (position == getItemCount() - 1) {
                return 2;
            } else {
                return 1;
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final int type = getItemViewType(position);
            switch (type) {
                case 0: { // section
                    SectionHolder sectionHolder = (SectionHolder) holder;
                    // The count excludes the header and footer, so it equals items.size().
                    sectionHolder.titleText.setText("部门(" + (getItemCount() - 2) + ")");

                    sectionHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleItemClick(position, 0);
                        }
                    });
                }
                break;
                case 1: { // item
                    final ItemHolder ItemHolder = (ItemHolder) holder;
                    // position - 1 skips the header row.
                    final GroupItem item = items.get(position - 1);
                    ItemHolder.sectionLayout.setVisibility(View.GONE);

                    if (ItemHolder.textWatcher == null) {
                        ItemHolder.textWatcher = new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // 实时保存界面上的更改
                                if (item.group != null) {
                                    item.group.name = s.toString();
                                }
                            }
                        };
                    }
                    ItemHolder.contentEdit.setHint(R.string.input_unit_name_alert);
                    // Focus is claimed once. Clearing newItemId stops later binds from pulling
                    // focus back.
                    if (newItemId == item.group.serverId) {
                        ItemHolder.contentEdit.requestFocus();
                        newItemId = 0;
                    }

                    // The watcher is removed before setText so filling the field does not run
                    // afterTextChanged. It is added back below.
                    ItemHolder.contentEdit.removeTextChangedListener(ItemHolder.textWatcher);
                    if (item.group != null) {
                        ItemHolder.contentEdit.setText(item.group.name);
                    }

                    ItemHolder.deleteImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDeleteConfirm(item);
                        }
                    });
                    ItemHolder.contentEdit.addTextChangedListener(ItemHolder.textWatcher);

                    ItemHolder.dragImage.setVisibility(dragVisible ? View.VISIBLE : View.GONE);
                    ItemHolder.dragImage.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // A drag starts on touch-down on the handle. Returning false leaves
                            // the event unconsumed.
                            if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                                dragListener.startDrag(holder);
                            }

                            return false;
                        }
                    });

                    ItemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleItemClick(position, 1);
                        }
                    });
                }
                break;
                case 2: { // footer
                    FooterHolder footerHolder = (FooterHolder) holder;
                    footerHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleItemClick(position, 2);
                        }
                    });
                }
                break;
            }
        }

        @Override
        public int getItemCount() {
            // Two extra positions, one for the header and one for the footer.
            return items.size() + 2;
        }


        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            boolean result = true;
            try {
                // 列表位置比数据下标多一个标题行
                Collections.swap(items, fromPosition - 1, toPosition - 1);
                notifyItemMoved(fromPosition, toPosition);
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }

            return result;
        }

        @Override
        public void onItemSwiped(int position) {
        }
    }

}
