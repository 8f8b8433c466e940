/*
 * Renders the conversation list of ImListVO rows and lets the user remove a row with a long press.
 * updateItem formats one row's text, unread badge and status icon, merges the row into items,
 * re-sorts the list and refreshes MsgListAdapter. The adapter's getView picks one of four row
 * layouts, and bindAvatar loads or draws each row's icon. Removal runs in RemoveItemTask:
 * removeConversation clears caches off the main thread and reads and rewrites the JSON message
 * list through loadMsgList and saveMsgList, which share the msgListUnreadable flag. Several
 * branches behave differently when the instance is a MessageFragment or a WorkDiscussListFragment.
 */
package com.garsadex.pocket.IM.activity.refact;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.ChatLauncher;
import com.garsadex.pocket.IM.activity.ImListVO;
import com.garsadex.pocket.IM.activity.ImMsgVO;
import com.garsadex.pocket.IM.activity.discuss.WorkDiscussListFragment;
import com.garsadex.pocket.IM.activity.message.MessageComparator;
import com.garsadex.pocket.IM.activity.message.MessageFragment;
import com.garsadex.pocket.IM.activity.message.MsgItemVo;
import com.garsadex.pocket.IM.cache.GroupChatMessageDao;
import com.garsadex.pocket.IM.cache.GroupMessageDao;
import com.garsadex.pocket.IM.message.ChatMessageSender;
import com.garsadex.pocket.IM.message.MessageCacheService;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.PageSourceRegistry;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.text.TextLinkParser;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.constants.SpecialIds;
import com.garsadex.pocket.constants.StoragePaths;
import com.garsadex.pocket.expenses.wedgit.ImageAvatarView;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.notify.richtext.RichTextParser;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.GroupType;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.roster.service.GroupService;
import com.garsadex.pocket.sangforwidget.dialog.MoaSelectDialog;
import com.garsadex.pocket.ui.common.DialogHelper;
import com.garsadex.pocket.uin.common.HeaderWatchedFreeListView;
import com.garsadex.pocket.uin.common.ImageCacheFragment;
import com.garsadex.pocket.utils.BitmapUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.DensityUtils;
import com.garsadex.pocket.utils.FileUtils;
import com.garsadex.pocket.utils.FragmentUtils;
import com.garsadex.pocket.utils.KeyboardUtils;
import com.garsadex.pocket.utils.NetworkHelper;
import com.garsadex.pocket.utils.ProgressUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base for the message list fragments. It never assigns items or adapter itself, so a subclass
 * must set both before updateItem, a long press or a finished removal runs.
 */
public class AbsMsgFragment extends ImageCacheFragment implements AdapterView.OnItemLongClickListener {
    //消息的view
    protected View rootView;
    /**
     * List that can carry header rows. Long-press positions are shifted by its header count before
     * they index the adapter.
     */
    protected HeaderWatchedFreeListView listView;

    //消息数据
    protected List<ImListVO> items;

    //自定义listadapter
    protected MsgListAdapter adapter;

    /**
     * Rounded icons for discussion rows, decoded on first use in bindAvatar and then reused by
     * every row of that kind. onDestroy recycles whichever ones were created. The workflow,
     * notify, expenses, mission and defaultGroup icons are used only in a WorkDiscussListFragment,
     * and discussBitmap only in a MessageFragment.
     */
    private Bitmap workflowBitmap;
    private Bitmap notifyBitmap;
    private Bitmap expensesBitmap;
    private Bitmap missionBitmap;
    private Bitmap defaultGroupBitmap;
    private Bitmap discussBitmap;

    /**
     * Corner radius in pixels, read in onAttach and used to round the work-discussion icons. The
     * MessageFragment discussion icon uses the rounding helper's default instead.
     */
    private int iconCorner;
    /**
     * Decode settings shared by every icon decode in bindAvatar. They are created in
     * onActivityCreated, so rows must not bind before then.
     */
    private BitmapFactory.Options decodeOptions;

    /**
     * Set by loadMsgList when the stored message list could not be read, so it must not be
     * overwritten.
     */
    private volatile boolean msgListUnreadable;

    /**
     * Resolved once when the class is first loaded, so the application instance must already exist
     * at that point. updateItem uses it as the row name of discussion groups inside
     * MessageFragment.
     */
    private final static String discussTitle = MoaApplication.getInstance().getString(R.string.work_discuss);

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        iconCorner = activity.getResources().getDimensionPixelSize(R.dimen.discuss_icon_cornor);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is looked up by android.R.id.list, so the inflated layout must give its list
        // that id.
        rootView = inflater.inflate(R.layout.new_message_main, container, false);
        listView = (HeaderWatchedFreeListView) rootView.findViewById(android.R.id.list);
        return rootView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A transparent cache hint stops the list from painting a solid background colour behind
        // rows while scrolling.
        listView.setCacheColorHint(getResources().getColor(android.R.color.transparent));
        listView.setSelector(R.drawable.list_selector);
        listView.setOnItemLongClickListener(this);

        // RGB_565 stores two bytes per pixel and drops alpha, which halves icon memory compared
        // with ARGB_8888.
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    /**
     * Frees the pixel memory of each cached icon that was created. Icons never decoded are still
     * null and are skipped.
     */
    public void onDestroy() {
        super.onDestroy();
        if (workflowBitmap != null && !workflowBitmap.isRecycled()) {
            workflowBitmap.recycle();
        }
        if (notifyBitmap != null && !notifyBitmap.isRecycled()) {
            notifyBitmap.recycle();
        }
        if (defaultGroupBitmap != null && !defaultGroupBitmap.isRecycled()) {
            defaultGroupBitmap.recycle();
        }
        if (expensesBitmap != null && !expensesBitmap.isRecycled()) {
            expensesBitmap.recycle();
        }
        if (missionBitmap != null && !missionBitmap.isRecycled()) {
            missionBitmap.recycle();
        }
        if (discussBitmap != null && !discussBitmap.isRecycled()) {
            discussBitmap.recycle();
        }
    }

    /**
     * Prepares the display fields of one row and merges it into items. It returns without any
     * change when the fragment is detached or the item is null or marked ignored. Step order
     * matters: the subject is captured before the name is overwritten, contentSpan must exist
     * before the prefixes are inserted, and a non-empty draft afterwards replaces the whole span,
     * which drops any prefix.
     */
    public void updateItem(ImListVO item) {
        if (getActivity() == null || item == null || item.ignored) {
            return;
        }
        //群聊话题业务上需要做处理
        String subject = null;
        if (item.imType == ImListVO.ImType.DISCUSSGROUP) {
            item.name = RichTextParser.toPlainText(item.name);
            // On the message page every discussion group is shown under the discussTitle name. The
            // group's own subject is kept aside, empty when null, and later added as a prefix: a
            // name "Q3" with content "done" shows discussTitle and "Q3:done".
            if (this instanceof MessageFragment) {
                subject = item.name;
                if (subject == null) {
                    subject = "";
                }
                item.name = discussTitle;
                item.listSource = ImListVO.ListSource.MESSAGE;
            }
        }
        try {
            item.contentSpan = TextLinkParser.parse(
                    RichTextParser.toPlainText(item.content),
                    getActivity(), true);
        } catch (OutOfMemoryError e) {
            // If parsing runs out of memory the row shows empty content. The empty span still lets
            // the prefix inserts below succeed.
            item.contentSpan = new SpannableStringBuilder();
        }
        //限制未读数最大显示为99
        if (item.unreadCount == 0) {
            item.unreadText = "";
        } else if (item.unreadCount > 99) {
            item.unreadText = "99+";
        } else {
            item.unreadText = item.unreadCount + "";
        }
        // Only IM groups show a member count, so 12 members give "(12)". Every other row gets an
        // empty string, so a recycled row view never keeps an old count.
        if (item.group != null && item.group.type == GroupType.IM_GROUP) {
            item.memberCountText = "(" + item.group.memberCount + ")";
        } else {
            item.memberCountText = "";
        }

        // A sender prefix is added only for group rows, and only when the sender is named, is not
        // the current user, and is not already in the content. For example, sender "S" with
        // content "ok" becomes "S:ok".
        if (item.imType == ImListVO.ImType.DISCUSSGROUP && this instanceof MessageFragment) {
            // 添加群名称显示
            item.contentSpan.insert(0, subject + ":");
        } else if (item.group != null && !isTextEmpty(item.senderName)
                && !MoaApplication.getInstance().getCurrentContact().getName().equals(item.senderName)
                && item.contentSpan.toString().indexOf(item.senderName) < 0) {
            item.contentSpan.insert(0, item.senderName + ":");
        }
        // A non-empty draft takes over the content line and replaces any prefix added above.
        if (item.hasDraft && !isTextEmpty(item.draft)) {
            item.contentSpan = TextLinkParser.parse(
                    RichTextParser.toPlainText(item.draft),
                    getActivity(), true);
        }

        // The status icon is shown only without a draft. SUCCESS clears it and FAILURE and SENDING
        // pick their drawables. Any other status leaves the previous icon value unchanged.
        if (item.sendStatus != null && !item.hasDraft) {
            switch (item.sendStatus) {
                case SUCCESS:
                    item.statusIcon = 0;
                    break;
                case FAILURE:
                    item.statusIcon = R.drawable.msg_send_fail;
                    break;
                case SENDING:
                    item.statusIcon = R.drawable.msg_sending;
                    break;
                default:
                    break;
            }
        } else {
            //草稿时, 清掉发送状态
            item.statusIcon = 0;
        }
        // Stored on the row. getView formats createdTime again itself and does not read this
        // field.
        item.timeText = DateUtils.formatTime(item.createdTime, true);
        // Rows are matched by ImListVO equality, so an update replaces the existing row in place
        // instead of adding a duplicate.
        if (!items.contains(item)) {
            items.add(item);
        } else {
            int index = items.indexOf(item);
            items.set(index, item);
        }

        // Re-sorting after each merge keeps the order that MessageComparator defines, so an
        // updated row can move to a new position.
        Collections.sort(items, new MessageComparator());
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows a one-option remove dialog for the pressed row. The press is consumed in every case
     * except when the fragment is detached. The dialog title depends on the row: the name for
     * subscription rows, the contact's name, a generic group-chat title for IM groups, or
     * otherwise the group's name. A row with none of these gets no dialog.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        if (getActivity() == null) {
            return false;
        }
        // Header rows are consumed without a dialog.
        if (position < listView.getHeaderViewsCount()) {
            return true;
        }
        // This local array of dialog labels hides the items field inside this method. Index 0 is
        // the remove label that onItemSelected matches.
        String[] items = {getResources().getString(R.string.remove)};
        //隐藏输入框
        KeyboardUtils.hideKeyboard(getActivity());
        // The header count is subtracted to get the adapter index: with one header, a press at
        // position 3 reads item 2.
        final Object item = adapter.getItem(position - listView.getHeaderViewsCount());
        if (item instanceof ImListVO) {
            final ImListVO listVo = (ImListVO) item;
            MoaSelectDialog.OnItemSelectListener listener = new MoaSelectDialog.OnItemSelectListener() {
                @Override
                public void onItemSelected(int which, String value) {
                    switch (which) {
                        case 0:
                            //执行删除操作
                            new RemoveItemTask().execute(listVo);
                            break;
                    }
                }
            };
            if (listVo.imType == ImListVO.ImType.SUBSCRIPTION_NUMBER_IN_MESSAGE_MAIN_LIST || listVo.imType == ImListVO.ImType.SUBSCRIPTION_NUMBER) {
                DialogHelper.showSelectDialog(getActivity(), listVo.name, items, listener);
            } else if (listVo.contact != null) {
                DialogHelper.showSelectDialog(getActivity(), listVo.contact.getName(), items, listener);
            } else if (listVo.group != null) {
                if (listVo.group.type == GroupType.IM_GROUP) {
                    DialogHelper.showSelectDialog(getActivity(), getString(R.string.group_chat), items, listener);
                } else {
                    DialogHelper.showSelectDialog(getActivity(), listVo.group.getName(), items, listener);
                }
            }
        } else {
            // Entries that are not ImListVO are only logged, and the press is still consumed.
            AppLogger.log("AbsMsgFragment", "onItemLongClick the object:" + item + " is not ImListVo type");
        }
        return true;
    }

    /**
     * 点击删除，删除消息项
     */
    private class RemoveItemTask extends AsyncTask<ImListVO, Integer, ImListVO> {
        /**
         * Runs on the main thread after the background step calls publishProgress(0), which is how
         * the deleting dialog appears. onPostExecute later dismisses it, also on the main thread.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            onRemoveProgress(values);
        }

        @Override
        protected ImListVO doInBackground(ImListVO... params) {
            // Runs on the background thread, so all of removeConversation's cache and file work
            // happens off the main thread.
            return removeInBackground(params);
        }

        @Override
        protected void onPostExecute(ImListVO imListVO) {
            onRemoved(imListVO);
        }

        /**
         * Only a single item is handled. Any other argument count skips the work and returns null,
         * which onRemoved treats as nothing to update. The item itself is returned so the main
         * thread can drop it from the list.
         */
        protected ImListVO removeInBackground(ImListVO... params) {
            if (params.length > 0 && params.length == 1) {
                publishProgress(0);
                ImListVO item = params[0];
                AppLogger.log("AbsMsgFragment", "remove item async :" + item);
                removeConversation(item);
                return item;
            }
            return null;
        }

        protected void onRemoveProgress(Integer... values) {
            ProgressUtils.showProgress(getActivity(), R.string.deleting_1);
        }

        /**
         * Always dismisses the dialog. For a removed item it then removes the row from items by
         * equality, refreshes the adapter and calls onItemRemoved, in that order.
         */
        protected void onRemoved(ImListVO item) {
            ProgressUtils.dismissProgress();
            if (item != null) {
                items.remove(item);
                adapter.notifyDataSetChanged();
                onItemRemoved();
            }
        }
    }

    /**
     * Empty hook for subclasses. It is called on the main thread after the removed row has left
     * the list and the adapter has been notified.
     */
    public void onItemRemoved() {
    }

    /**
     * This runs on the RemoveItemTask background thread. It loads the stored message list, clears
     * cached messages and drafts according to the item type, and then writes the list back unless
     * it could not be read, even when imType is null or matches no case.
     */
    public void removeConversation(ImListVO item) {
        List<ImMsgVO> msgList = loadMsgList();
        // The flag is copied right away because loadMsgList resets the shared field on every call.
        // If it were read later, another load could change the decision for this removal.
        final boolean msgListReadable = !msgListUnreadable;
        if (item.imType != null) {
            switch (item.imType) {
                case GROUP:// 个人与公司群聊
                case IM_GROUP:// 群聊
                case PUBLIC_TEAM:// 常规部门
                case PRIVATE_TEAM:// 临时部门
                {
                    // 清除消息
                    MessageCacheService mgmt = new MessageCacheService();
                    // For the four group kinds, the cached conversation is removed, this id is
                    // sent in the group list of the session request, and the group's entry in the
                    // message list is refreshed or dropped.
                    mgmt.removeConversation(item);

                    // 清除草稿
                    ArrayList<Long> cids = new ArrayList<Long>();
                    cids.add(item.id);
                    new ChatMessageSender().requestSessions(null, cids, 1);

                    try {
                        // 清除群消息
                        Group group = item.group;
                        // The entry is keyed with type GROUP plus the message and group server
                        // ids. contains, remove, indexOf and set all match through ImMsgVO
                        // equality, so the replace branch swaps in this fresh entry.
                        ImMsgVO addItem = new ImMsgVO();
                        addItem.imType = ImListVO.ImType.GROUP;// 暂不区分team类型
                        addItem.msgServerId = item.msgServerId;
                        addItem.serverId = item.group.serverId;
                        Group tmpGroup = new GroupService()
                                .getGroup(group.serverId);
                        // A group that is missing locally or flagged deleted has its message
                        // counter deleted. Its list entry is then removed rather than kept.
                        if (tmpGroup == null
                                || tmpGroup.isDelete == IsDelete.YES) {
                            GroupChatMessageDao.GroupMessageCounter.deleteGroup(group
                                    .serverId);
                        }
                        // 将消息存储到msglist文件中
                        if (tmpGroup == null
                                || tmpGroup.isDelete == IsDelete.YES) {
                            // 当群已经被解散或者本人已经被踢出群，群消息列表中要删掉该群
                            msgList.remove(addItem);
                        } else {
                            if (!msgList.contains(addItem)) {
                                msgList.add(addItem);
                            } else {
                                int index = msgList.indexOf(addItem);
                                msgList.set(index, addItem);
                            }
                        }
                    } catch (SQLException e) {
                        // A database failure is logged and skips the list update for this group,
                        // but the list is still saved at the end.
                        AppLogger.log("AbsMsgFragment", Log.getStackTraceString(e));
                    }
                }
                break;
                case USER:// 个人与个人聊天
                {
                    // 清除消息
                    MessageCacheService mgmt = new MessageCacheService();
                    // The same steps, keyed on the contact instead of the group. The session
                    // request passes this id in the first list, and the USER entry is always added
                    // or replaced, never removed.
                    mgmt.removeConversation(item);

                    // 清除草稿
                    ArrayList<Long> sids = new ArrayList<Long>();
                    sids.add(item.id);
                    new ChatMessageSender().requestSessions(sids, null, 1);
                    // 将消息存储到msglist文件中
                    ImMsgVO addItem = new ImMsgVO();
                    addItem.imType = ImListVO.ImType.USER;
                    addItem.msgServerId = item.msgServerId;
                    addItem.serverId = item.contact.serverId;
                    if (!msgList.contains(addItem)) {
                        msgList.add(addItem);
                    } else {
                        int index = msgList.indexOf(addItem);
                        msgList.set(index, addItem);
                    }
                }
                break;
                case DISCUSSGROUP: {
                    // Inside WorkDiscussListFragment the whole discussion for the group is
                    // removed; elsewhere only this row's conversation is removed.
                    if (this instanceof WorkDiscussListFragment) {
                        MessageCacheService mgmt = new MessageCacheService();
                        mgmt.removeDiscussion(item.group);
                    } else {
                        MessageCacheService mgmt = new MessageCacheService();
                        mgmt.removeConversation(item);
                    }
                    try {
                        Set<Long> cids = new HashSet<Long>();
                        // On the message page one row stands for all discussion groups. Every
                        // group id found in stored group chat messages is therefore collected,
                        // with duplicates folding in the Set, sent in one session request and
                        // deleted from the counter in one batch.
                        if (this instanceof MessageFragment) {
                            //在消息页
                            GroupChatMessageDao imDao = new GroupChatMessageDao();
                            List<IMGroupChatMessage> list = imDao.queryAllMessages();
                            GroupMessageDao tmpDao = GroupChatMessageDao.GroupMessageCounter;
                            for (IMGroupChatMessage msg : list) {
                                cids.add(msg.groupServerId);
                            }
                            new ChatMessageSender().requestSessions(null, cids, 1);

                            //批量删除
                            int num = tmpDao.deleteGroups(cids);
                            // A deleted count of zero or less is only logged, and nothing is
                            // retried.
                            if (num <= 0) {
                                AppLogger.log("AbsMsgFragment", "delete group msg failed , group SId = " + item.group.serverId);
                            }
                        } else {
                            // In the work list only this group's counter is deleted, while the
                            // session request carries the row id.
                            cids.add(new Long(item.group.serverId));
                            //在工作中的消息里
                            ArrayList<Long> sids = new ArrayList<Long>();
                            sids.add(item.id);
                            new ChatMessageSender().requestSessions(null, sids, 1);
                            GroupMessageDao tmpDao = GroupChatMessageDao.GroupMessageCounter;

                            //批量删除
                            int num = tmpDao.deleteGroups(cids);
                            if (num <= 0) {
                                AppLogger.log("AbsMsgFragment", "delete group msg failed , group SId = " + item.group.serverId);
                            }
                        }
                    } catch (SQLException e) {
                        // Database failures here are printed, and the removal still goes on to the
                        // save step.
                        e.printStackTrace();
                    }
                }
                break;

                // Subscription rows only clear cached data. The message list is not changed here
                // but is still written back.
                case SUBSCRIPTION_NUMBER_IN_MESSAGE_MAIN_LIST: {
                    MessageCacheService mgmt = new MessageCacheService();
                    mgmt.removeConversation(item);
                }
                break;

                case SUBSCRIPTION_NUMBER: {
                    MessageCacheService mgmt = new MessageCacheService();
                    mgmt.removeSubscription(item, true);
                }
                break;
            }
        }

        // 保存消息列表
        if (msgListReadable) {
            // Skipped when loadMsgList could not read the stored list, so the empty list it
            // returned never overwrites the stored file.
            saveMsgList(msgList);
        }
    }

    /**
     * 自定义adapter
     */
    public class MsgListAdapter extends BaseAdapter {
        /**
         * Holds the list passed in by reference, not a copy, so changes to that list show up after
         * notifyDataSetChanged.
         */
        private List<ImListVO> adapterItems;
        private LayoutInflater inflater;

        public MsgListAdapter(List<ImListVO> items) {
            adapterItems = items;
            inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return adapterItems.size();
        }

        @Override
        public Object getItem(int position) {
            return adapterItems.get(position);
        }

        /**
         * Sums the unread counts of all rows, counting entries of either ImListVO or MsgItemVo.
         * openChat uses the total.
         */
        public int getUnreadCount() {
            int count = 0;
            for (int i = 0; i < adapterItems.size(); i++) {
                Object o = adapterItems.get(i);
                if (o instanceof ImListVO) {
                    count += ((ImListVO) o).unreadCount;
                } else if (o instanceof MsgItemVo) {
                    count += ((MsgItemVo) o).unreadCount;
                }
            }
            return count;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Picks the row layout type: 0 for IM groups (multi-avatar), 2 for job-related groups on
         * the message page and for subscription contacts there whose id is in SPECIAL_IDS, 3 for
         * job-related groups elsewhere, and 1 for everything else. The IM-group test runs first.
         */
        @Override
        public int getItemViewType(int position) {
            ImListVO item = adapterItems.get(position);
            if (item.group != null && item.group.type == GroupType.IM_GROUP) {
                return 0;
            }
            if (item.group != null && item.group.type == GroupType.JOB_RELATED) {
                if (AbsMsgFragment.this instanceof MessageFragment) {
                    //消息列表
                    return 2;
                } else {
                    //工作话题
                    return 3;
                }
            }
            //公共订阅号特殊处理
            if (item.contact != null && item.contact.pidType == PidType.SUBSCRIPTION) {
                //是否是放在消息列表中的公共订阅号
                if (AbsMsgFragment.this instanceof MessageFragment && SpecialIds.SPECIAL_IDS != null && SpecialIds.SPECIAL_IDS.contains(item.id)) {
                    return 2;
                }

            }
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values getItemViewType returns (0 to 3), or
            // recycled views of one layout could be handed to another.
            return 4;
        }

        /**
         * Inflates a row on first use and keeps its child views in a ViewHolder stored as the view
         * tag, so recycled views of the same type reuse the holder. Only type 0 fills avatarView
         * and the other types fill headView, which is why bindAvatar checks headView for null in
         * the group cases.
         */
        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {

            View itemView = null;
            ViewHolder holder = null;
            int type = getItemViewType(position);
            if (convertView == null) {
                itemView = convertView;
                holder = new ViewHolder();
                switch (type) {
                    case 0://群头像组成
                        itemView = inflater.inflate(R.layout.item_msg_muti_avatar, parent, false);
                        holder.avatarView = (ImageAvatarView) itemView
                                .findViewById(R.id.img_head_avatar);
                        break;
                    //单聊
                    case 1:
                        itemView = inflater.inflate(R.layout.item_msg_main, parent, false);
                        holder.headView = (ImageView) itemView
                                .findViewById(R.id.img_head);
                        break;
                    case 2:
                        itemView = inflater.inflate(R.layout.item_msg_main, parent, false);
                        View txtView = itemView.findViewById(R.id.txt_icon);
                        // Type 2 rows shrink the badge view to an 18 dp square, which is 36 px at
                        // density 2.0.
                        int lenth = DensityUtils.dpToPx(getResources(), 18);
                        if (txtView.getLayoutParams() != null) {
                            txtView.getLayoutParams().width = lenth;
                            txtView.getLayoutParams().height = lenth;
                        }
                        holder.headView = (ImageView) itemView
                                .findViewById(R.id.img_head);
                        break;
                    case 3:
                        itemView = inflater.inflate(R.layout.item_each_discuss, parent, false);
                        holder.headView = (ImageView) itemView
                                .findViewById(R.id.img_head);
                        break;
                }
                //单聊公共部分
                holder.unreadView = (TextView) itemView
                        .findViewById(R.id.txt_icon);
                // These lookups are shared by every layout. Later code calls setText or
                // setVisibility on these views without null checks, so every row layout must
                // contain them.
                holder.nameView = (TextView) itemView
                        .findViewById(R.id.txt_chat_name);
                holder.timeView = (TextView) itemView
                        .findViewById(R.id.txt_chat_last_time);
                holder.contentView = (TextView) itemView
                        .findViewById(R.id.txt_chat_last_content);

                holder.draftTag = (TextView) itemView.findViewById(R.id.txt_draft_tag);
                //群公共部分
                holder.memberCountView = (TextView) itemView
                        .findViewById(R.id.txt_chat_num);

                itemView.setTag(holder);

            } else {
                itemView = convertView;
                holder = (ViewHolder) itemView.getTag();
            }

            Object object = getItem(position);
            if (object instanceof ImListVO) {
                ImListVO item = adapterItems.get(position);

                bindAvatar(item, holder, position, itemView, parent);

                // An empty unreadText hides the badge completely. The two checks below can then
                // override visibility for special rows.
                holder.unreadView.setVisibility(isTextEmpty(item.unreadText) ? View.GONE : View.VISIBLE);
                //消息文化墙，不要设置未读数
                if (getItemViewType(position) != 2 || !(AbsMsgFragment.this instanceof MessageFragment)) {
                    holder.unreadView.setText(item.unreadText);
                }
                // On the message page, type 2 rows and main-list subscription rows show the badge
                // only when showBadge is set, and type 2 rows keep their badge text untouched.
                // INVISIBLE keeps the badge's space in the layout.
                if (AbsMsgFragment.this instanceof MessageFragment && getItemViewType(position) == 2) {
                    holder.unreadView.setVisibility(((ImListVO) object).showBadge ? View.VISIBLE : View.INVISIBLE);
                }
                if (AbsMsgFragment.this instanceof MessageFragment && item.imType == ImListVO.ImType.SUBSCRIPTION_NUMBER_IN_MESSAGE_MAIN_LIST) {
                    holder.unreadView.setVisibility(((ImListVO) object).showBadge ? View.VISIBLE : View.INVISIBLE);
                }

                holder.memberCountView.setText(((ImListVO) object).memberCountText);
                holder.draftTag.setVisibility(item.hasDraft && !isTextEmpty(item.draft) ? View.VISIBLE
                        : View.GONE);

                holder.contentView.setText(item.contentSpan);
                // statusIcon is a drawable resource id. The value 0 removes any left icon, which
                // clears a recycled row.
                holder.contentView.setCompoundDrawablesWithIntrinsicBounds(item.statusIcon, 0, 0, 0);

                Contact contact = item.contact;
                // Public contacts get a distinct name colour. Every other row is reset explicitly
                // because row views are recycled.
                if (contact != null && contact.pidType == PidType.PUBLIC) {
                    holder.nameView
                            .setTextColor(Color.parseColor("#4f6186"));
                } else {
                    holder.nameView
                            .setTextColor(Color.parseColor("#333333"));
                }

                holder.nameView.setText(((ImListVO) object).name);
                holder.timeView.setText(DateUtils.formatTime(
                        ((ImListVO) object).createdTime, true));

                if (((ImListVO) object).imType == ImListVO.ImType.DISCUSSGROUP) {
                    holder.isDiscuss = true;
                } else {
                    holder.isDiscuss = false;
                }

            }

            return itemView;
        }

        /**
         * Sets the row icon according to imType. A null type sets nothing, so the recycled view
         * keeps its old image. In several cases the position is stored as the headView tag and
         * passed to the image loaders together with the row and parent views.
         */
        public void bindAvatar(ImListVO item, ViewHolder holder, int position, View itemView, ViewGroup parent) {

            if (item.imType != null) {
                switch (item.imType) {
                    case GROUP:
                    case IM_GROUP:
                        if (holder.headView != null) {
                            holder.headView.setTag(position);
                        }
                        Group group = item.group;
                        // Only IM groups draw the multi-member avatar, 64 dp wide, from
                        // item.members. Such rows are view type 0, so avatarView exists for them.
                        // Other groups of these types get no image here.
                        if (group != null && group.type == GroupType.IM_GROUP) {
                            holder.avatarView
                                    .setImageWorker(contactImageLoader);
                            holder.avatarView.setDpWidth(64);
                            holder.avatarView
                                    .setContacts(item.members);
                        }

                        break;
                    case PUBLIC_TEAM:
                    case PRIVATE_TEAM:

                        // Team rows load the small group picture keyed by thumbLabel. A row
                        // without a group gets no image.
                        if (item.group != null) {
                            PictureInfo info = PictureInfo.newGroupSmall(item.group.thumbLabel);
                            groupImageLoader.loadImage(info, holder.headView,
                                    position, itemView, parent, item.group.thumbLabel);
                        }
                        break;
                    case USER:
                    case SUBSCRIPTION_NUMBER:
                        // User and subscription rows use contact and headView without null checks,
                        // so these rows need a contact and a layout that has a head image.
                        holder.headView.setTag(position);
                        Contact contact = item.contact;
                        PictureInfo contactInfo = PictureInfo.newContactSmall(contact.getThumbLabel());
                        contactImageLoader.loadImage(contactInfo, contact.name, holder.headView,
                                position, itemView, parent, contact.thumbLabel);
                        break;
                    case DISCUSSGROUP:
                        if (holder.headView != null) {
                            holder.headView.setTag(position);
                        }
                        // The message page uses one shared discussion icon rounded with the
                        // helper's default corner. The work list picks an icon by discussType, and
                        // each of those is rounded with iconCorner.
                        if (AbsMsgFragment.this instanceof MessageFragment) {
                            if (discussBitmap == null) {
                                Bitmap bitmap = FragmentUtils.decodeBitmap(getResources(), R.drawable.discuss, decodeOptions);
                                if (bitmap != null) {
                                    discussBitmap = BitmapUtils.getRoundedCornerBitmap(bitmap);
                                }
                            }
                            if (discussBitmap != null && holder.headView != null) {
                                holder.headView.setImageBitmap(discussBitmap);
                            }
                        } else if (AbsMsgFragment.this instanceof WorkDiscussListFragment) {
                            Bitmap bitmap = null;
                            if (item.discussType == ChatLauncher.DiscussType.NOTIFICATION) {
                                //动态消息修改bitmap
                                if (notifyBitmap == null) {
                                    Bitmap oriBitmap = FragmentUtils.decodeBitmap(getResources(), R.drawable.v2__apps_ic__notify, decodeOptions);
                                    if (oriBitmap != null) {
                                        notifyBitmap = BitmapUtils.getRoundedCornerBitmap(oriBitmap, iconCorner);
                                        // The decoded source is recycled only when rounding
                                        // produced a separate bitmap, so the cached result itself
                                        // is never recycled.
                                        if (!BitmapUtils.isEqual(oriBitmap, notifyBitmap) && !oriBitmap.isRecycled()) {
                                            oriBitmap.recycle();
                                        }
                                    }
                                }
                                bitmap = notifyBitmap;
                            } else if (item.discussType == ChatLauncher.DiscussType.WORKFLOW) {
                                if (workflowBitmap == null) {
                                    Bitmap oribitmap = FragmentUtils.decodeBitmap(getResources(), R.drawable.v2__apps_ic__workflow, decodeOptions);
                                    if (oribitmap != null) {
                                        workflowBitmap = BitmapUtils.getRoundedCornerBitmap(oribitmap, iconCorner);
                                        if (!BitmapUtils.isEqual(oribitmap, workflowBitmap) && !oribitmap.isRecycled()) {
                                            oribitmap.recycle();
                                        }
                                    }
                                }
                                bitmap = workflowBitmap;
                            } else if (item.discussType == ChatLauncher.DiscussType.MISSION) {
                                if (missionBitmap == null) {
                                    Bitmap oribitmap = FragmentUtils.decodeBitmap(getResources(), R.drawable.app_icon_task, decodeOptions);
                                    if (oribitmap != null) {
                                        missionBitmap = BitmapUtils.getRoundedCornerBitmap(oribitmap, iconCorner);
                                        if (!BitmapUtils.isEqual(oribitmap, missionBitmap) && !oribitmap.isRecycled()) {
                                            oribitmap.recycle();
                                        }
                                    }
                                }
                                bitmap = missionBitmap;
                            } else if (item.discussType == ChatLauncher.DiscussType.EXPENSES) {
                                if (expensesBitmap == null) {
                                    Bitmap oribitmap = FragmentUtils.decodeBitmap(getResources(), R.drawable.v2__apps_ic__expense, decodeOptions);
                                    if (oribitmap != null) {
                                        expensesBitmap = BitmapUtils.getRoundedCornerBitmap(oribitmap, iconCorner);
                                        if (!BitmapUtils.isEqual(oribitmap, expensesBitmap) && !oribitmap.isRecycled()) {
                                            oribitmap.recycle();
                                        }
                                    }
                                }
                                bitmap = expensesBitmap;
                            } else {
                                if (defaultGroupBitmap == null) {
                                    Bitmap tmp = FragmentUtils.decodeBitmap(getResources(), R.drawable.ic_group_default_small, decodeOptions);
                                    if (tmp != null) {
                                        defaultGroupBitmap = BitmapUtils.getRoundedCornerBitmap(tmp, iconCorner);
                                        if (!BitmapUtils.isEqual(tmp, defaultGroupBitmap) && !tmp.isRecycled()) {
                                            tmp.recycle();
                                        }
                                    }
                                }
                                bitmap = defaultGroupBitmap;
                            }

                            if (bitmap != null && holder.headView != null) {
                                holder.headView.setImageBitmap(bitmap);
                            }
                        }
                        break;
                    case SUBSCRIPTION_NUMBER_IN_MESSAGE_MAIN_LIST:
                        // This icon is converted and rounded again on every bind instead of being
                        // cached, and it is not among the bitmaps that onDestroy recycles.
                        Drawable mDrawable = getResources().getDrawable(R.drawable.subscrition_ico);
                        Bitmap roundBitmap = BitmapUtils.getRoundedCornerBitmap(BitmapUtils.drawableToBitmap(mDrawable));
                        holder.headView.setImageBitmap(roundBitmap);
                        break;
                }
            }
        }

    }


    /**
     * holder
     */
    public static class ViewHolder {
        /**
         * Child views of one row, filled in getView according to the view type. Fields that the
         * row's layout does not use stay null.
         */
        public ImageAvatarView avatarView;
        public ImageView headView;
        public TextView draftTag;
        public TextView unreadView;
        public TextView nameView;
        public TextView timeView;
        public TextView contentView;
        public TextView memberCountView;

        public boolean isDiscuss;
    }


    /**
     * Overwrites the message-list file with msgList as a JSON array, creating the file first if
     * needed. The JSON is built twice, once for the log and once for the write, and getBytes uses
     * the platform default charset, which matches the new String call in loadMsgList. Every
     * failure, including running out of memory, is only logged, so the caller cannot tell whether
     * the write happened.
     */
    public void saveMsgList(List<ImMsgVO> msgList) {
        try {
            File file = new File(StoragePaths.getMessageFilePath());
            if (!file.exists()) {
                file.createNewFile();
            }

            AppLogger.log("AbsMsgFragment", "save has moved json:" + new Gson().toJson(msgList));
            FileUtils.writeBytes(new Gson().toJson(msgList).getBytes(), file);
        } catch (OutOfMemoryError e) {
            AppLogger.log("AbsMsgFragment", Log.getStackTraceString(e));
        } catch (IOException e) {
            AppLogger.log("AbsMsgFragment", Log.getStackTraceString(e));
        } catch (IllegalStateException e) {
            AppLogger.log("AbsMsgFragment", Log.getStackTraceString(e));
        } catch (JsonSyntaxException e) {
            AppLogger.log("AbsMsgFragment", Log.getStackTraceString(e));
        }
    }

    /**
     * Reads the stored JSON message list and never returns null. It clears msgListUnreadable first
     * and sets it when the network is unavailable or memory runs out; in those cases the returned
     * empty list does not reflect the stored data. A missing file, empty content or malformed JSON
     * also return an empty list but leave the flag clear, so a later save replaces the file.
     */
    public List<ImMsgVO> loadMsgList() {
        List<ImMsgVO> tmp = null;
        msgListUnreadable = false;
        try {
            // No network counts as unreadable, so removeConversation will skip its save.
            if (!NetworkHelper.isAvailable()) {
                msgListUnreadable = true;
                return new ArrayList<ImMsgVO>();
            }
            File file = new File(StoragePaths.getMessageFilePath());
            if (!file.exists()) {
                return new ArrayList<ImMsgVO>();
            }

            byte[] jsonByte = FileUtils.readBytes(file);
            if (jsonByte == null || jsonByte.length <= 0) {
                return new ArrayList<ImMsgVO>();
            }

            String json = new String(jsonByte);
            if (TextUtils.isEmpty(json)) {
                return new ArrayList<ImMsgVO>();
            }

            try {
                tmp = new Gson().fromJson(json,
                        new TypeToken<List<ImMsgVO>>() {
                        }.getType());
            } catch (JsonSyntaxException e) {
                tmp = new ArrayList<ImMsgVO>();
            }

        } catch (OutOfMemoryError e) {
            // 保留已读取的结果
            msgListUnreadable = true;
        } catch (IllegalStateException e) {
            // A state error leaves the flag clear and falls through to an empty list.
            tmp = null;
        }
        // Gson returns null for a JSON literal null, and the out-of-memory path can leave tmp
        // unset, so both cases end here as an empty list.
        if (tmp == null) {
            tmp = new ArrayList<ImMsgVO>();
        }
        return tmp;
    }

    /**
     * 打开聊天页
     */
    public void openChat(ImListVO item) {
        // Opens the chat screen for a row. The number extra is the unread total of all other rows:
        // 12 across the list minus this row's 5 gives 7. A row with a contact opens as a contact
        // chat; otherwise it opens as a group chat, and authentication or customer groups also set
        // the page source to the message page before the activity starts.
        Intent intent = new Intent(getActivity(), MoaChatActivity.class);
        Contact contact = item.contact;
        Group group = item.group;
        intent.putExtra("number",
                adapter.getUnreadCount() - item.unreadCount);
        if (contact != null) {
            intent.putExtra("type", "contact");
            intent.putExtra("entity", contact);
        } else {
            intent.putExtra("type", "group");
            intent.putExtra("entity", group);

            if ((group != null)
                    && ((GroupType.AUTHENTICATION == group.type) || (GroupType.CUSTOMER == group.type))) {
                PageSourceRegistry.current = PageSourceRegistry.PageSource.MESSAGE;
            }
        }

        intent.putExtra("from", "message");
        startActivity(intent);
    }
}
