/*
 * Runs a one-to-one chat screen for a single contact: it reads the target contact and display
 * flags from the launching Intent, sets up the title bar, and feeds work into the base controller
 * as numbered LoadRequest objects. Each request goes through dispatchRequest to loadDataAsync,
 * which switches on the request type to load or update messages, drafts, read marks and sync
 * state. Its LoadResult comes back to handleLoadResult, where type 1 swaps in the stored contact
 * and may start a daily server refresh. The shared state is the contact field, which nearly every
 * method reads without a null check, and pendingMessage, which every outgoing message is built
 * against. The inner MessageSender turns text, file, location, card and picture sends into request
 * types 11 and 12.
 */
package com.garsadex.pocket.IM.activity.refact;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.ChatLauncher;
import com.garsadex.pocket.IM.activity.ChatMessageFactory;
import com.garsadex.pocket.IM.activity.groupchat.GroupSingleChatActivity;
import com.garsadex.pocket.IM.cache.ChatMessageDao;
import com.garsadex.pocket.IM.cache.ImDao;
import com.garsadex.pocket.IM.message.GroupSyncStatusUpdater;
import com.garsadex.pocket.IM.net.ImMessageHolder;
import com.garsadex.pocket.IM.net.ImProtobufNet;
import com.garsadex.pocket.IM.net.ImMessageHolder;
import com.garsadex.pocket.IM.activity.refact.sender.ImSender;
import com.garsadex.pocket.IM.activity.refact.sender.ImStateCallback;
import com.garsadex.pocket.IM.activity.refact.sender.SendCallback;
import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.IM.pojo.IMContentType;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.IM.pojo.IMUserChatMessage;
import com.garsadex.pocket.IM.vo.MessageQueryResult;
import com.garsadex.pocket.IM.vo.MessageSyncItem;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.DefaultCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.common.pojo.SyncTableStatus;
import com.garsadex.pocket.common.vo.KeyValueVo;
import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.constants.SpecialIds;
import com.garsadex.pocket.draft.dao.DraftDao;
import com.garsadex.pocket.draft.pojo.Draft;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.moapush.service.PushMessageHandler;
import com.garsadex.pocket.protobuf.PB_ImReportReadStatusReq;
import com.garsadex.pocket.roster.db.ContactDao;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.PhoneType;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.subscribe.SubscribeHelper;
import com.garsadex.pocket.sync.service.SyncStatusService;
import com.garsadex.pocket.ui.widget.ListDialog;
import com.garsadex.pocket.utils.BitmapUtils;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.PhoneUtils;
import com.garsadex.pocket.utils.BackgroundTask;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Chat controller for a single contact; parseIntent must run first, because it sets the contact
 * that the title bar, draft, send and read-status code all dereference.
 */
public class ContactChatController extends CommonChatController {
    /*** 消息数据加载相关字段 ***/
    private ImDao messageDao = ChatMessageDao.INSTANCE;

    /*** 消息锁 ***/
    private ReentrantLock listLock = new ReentrantLock();

    /*** 联系人 ***/
    private Contact contact;

    /**
     * Reference message handed to ChatMessageFactory for every outgoing message and returned by
     * getLastReceivedMessage. Only selectPublicMessage assigns it, so for non-public contacts it
     * stays null.
     */
    private IMBaseChatMessage pendingMessage;

    /**
     * Callback passed to ImSender for plain sends (request type 11); it is null until
     * setUploaderCallback runs.
     */
    private ImStateCallback uploaderCallback;

    @Override
    public Object getChatTarget() {
        return getContact();
    }

    /**
     * Installs MessageSender as the base controller's send delegate, so its sends end up as
     * request types 11 and 12 in loadDataAsync.
     */
    public ContactChatController(MoaChatActivity chatActivity, ImageLoader imageLoader) {
        super(chatActivity, imageLoader);
        sendDelegate = new MessageSender();
    }

    /**
     * Extras left out of the Intent fall back to defaults: targetSid and orderBy become 0, the
     * right title button is shown, the save-data button is hidden, and no server loading happens.
     */
    @Override
    public void parseIntent(Intent intent) {
        super.parseIntent(intent);
        contact = intent.getParcelableExtra("entity");
        targetSid = intent.getLongExtra("targetSid", 0);
        orderBy = intent.getLongExtra("orderby", 0);
        titleRightVisible = intent.getBooleanExtra("title_right_visible", true);
        saveDataVisible = intent.getBooleanExtra("save_data_visible", false);
        loadServerData = intent.getBooleanExtra("load_server_data", false);

        // When the contact is missing or has no positive server id, checkContactValid shows a
        // toast and finishes the activity, so no push notice or load request is sent.
        if (checkContactValid()) {
            PushMessageHandler.onEnterChat(contact.serverId);

            // Request type 1 reads the stored contact row, and handleLoadResult case 1 then swaps
            // it in and may trigger the daily server refresh.
            LoadRequest request = new LoadRequest();
            request.type = 1;
            request.contact = contact;
            dispatchRequest(request);
        }
    }

    /**
     * Always hides the title subview and extra view, then chooses the right-side controls from the
     * Intent flags and the contact's type. It sets the title from the contact name, so contact
     * must already be non-null.
     */
    @Override
    public void refreshTitleBar() {
        super.refreshTitleBar();
        chatViews.titleSubView.setVisibility(View.GONE);

        chatViews.titleExtraView.setVisibility(View.GONE);

        // At most one of the two right-side controls is visible: the save-data button when
        // saveDataVisible is set, otherwise the normal right button. Both are hidden when
        // titleRightVisible is false.
        if (titleRightVisible) {
            if (!saveDataVisible) {
                chatViews.titleRightButton.setVisibility(View.VISIBLE);
                chatViews.saveDataButton.setVisibility(View.GONE);
            } else {
                chatViews.titleRightButton.setVisibility(View.GONE);
                chatViews.saveDataButton.setVisibility(View.VISIBLE);
            }
        } else {
            chatViews.titleRightButton.setVisibility(View.GONE);
            chatViews.saveDataButton.setVisibility(View.GONE);
        }

        // The fourth special account gets the settings icon; every other contact gets the
        // person-chat icon. The click listener below uses the same id to pick the subscription
        // screen.
        chatViews.titleRightImage.setImageResource(contact.serverId == SpecialIds.FOURTH_SPECIAL_ID
                ? R.drawable.title_setting
                : R.drawable.im_person_chat);
        chatViews.titleRightImage.setVisibility(View.VISIBLE);
        chatViews.titleRightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Personal and admin contacts open the contact page; special accounts open their subscription,
                // and any other contact opens the public-account detail.
                if (contact.pidType == PidType.ADMIN || contact.pidType == PidType.PERSONAL) {
                    Intent it = new Intent(activity, GroupSingleChatActivity.class);
                    it.putExtra("contact", contact);
                    activity.startActivity(it);
                } else {
                    if (contact.serverId == SpecialIds.FOURTH_SPECIAL_ID) {
                        SubscribeHelper.subscribe(activity, 4L, 1);
                    } else if (SpecialIds.isSpecialId(contact.serverId)) {
                        SubscribeHelper helper = new SubscribeHelper();
                        helper.subscribeToContact(activity, contact.serverId);
                    } else {
                        new ChatLauncher().openPublicAccountDetail(activity, contact, contact.serverId);
                    }
                }
            }
        });

        // Uses the contact as it is at this moment; applySyncedContact calls setTitle again after
        // a server refresh changes the name.
        setTitle(contact.name);

        // Public accounts get no input bar. INVISIBLE keeps the bar's layout space, which GONE
        // would not.
        if(contact.pidType == PidType.PUBLIC) {
            chatViews.inputBar.setBarVisibility(View.INVISIBLE);
            chatViews.titleExtraView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Has side effects as well as a result: on failure it shows a toast and finishes the activity.
     * Each call through isDataValid repeats both.
     */
    public boolean checkContactValid() {
        if (contact == null || contact.getServerId() <= 0) {
            Toast.makeText(activity, R.string.data_error, Toast.LENGTH_SHORT).show();
            activity.finish();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Switches on request.type and fills a LoadResult tagged with the same type, so
     * handleLoadResult can match it. Unknown types, and any exception the outer catch logs, still
     * return a result that carries only the type.
     */
    @Override
    public LoadResult loadDataAsync(LoadRequest request) {
        LoadResult result = new LoadResult();
        result.type = request.type;
        Log.i("ContactChatController", "doLoadDataAsync:" + request.type);
        try {
            switch (request.type) {
                case 1: // load contact
                    Contact reqContact = request.contact;
                    // A missing request contact or a non-positive server id leaves result.contact
                    // null, and handleLoadResult then keeps the current contact.
                    if (reqContact != null && reqContact.getServerId() > 0) {
                        try {
                            result.contact = new ContactDao().queryByServerId(contact.getServerId());
                        } catch (SQLException e) {
                            AppLogger.log("exception", e);
                        }
                    }
                    break;
                case 2: // mark read and report the latest message
                    try {
                        messageDao.markAllRead(contact.serverId);
                        // Every message in the chat is marked read in the database first. The
                        // server report only goes out when no server data is being loaded and the
                        // top tip is hidden, and it covers only the newest message in the shown
                        // list.
                        if (!loadServerData && !activity.contentTopTipVisible) {
                            List<IMBaseChatMessage> messages = activity.chatMessages;
                            if (messages != null && messages.size() > 0) {
                                // Only the last list entry is checked: an unread IMUserChatMessage
                                // with a known sender is reported by its associateId, under the
                                // sender's server id as pid.
                                IMBaseChatMessage msg = messages.get(messages.size() - 1);
                                if (msg instanceof IMUserChatMessage) {
                                    IMUserChatMessage userMsg = (IMUserChatMessage) msg;
                                    if (!userMsg.isRead) {
                                        long msgId = userMsg.associateId;
                                        if (userMsg.from != null) {
                                            PB_ImReportReadStatusReq req = new PB_ImReportReadStatusReq();
                                            req.read_msg_id = msgId;
                                            req.pid = userMsg.from.serverId;
                                            ImProtobufNet.reportReadStatusAsync(req, new DefaultCallback());
                                        }
                                    }
                                }
                            }
                        }
                    } catch (SQLException e) {
                        AppLogger.log("exception", e);
                    }
                    break;
                case 3: { // load messages from db
                    List<IMBaseChatMessage> messages = new ArrayList<IMBaseChatMessage>();
                    try {
                        // With no targetSid the newest 20 are loaded. With a target, the count of
                        // messages before it is used but never less than 20: a count of 45 queries
                        // 45 rows, and a count of 7 is raised to 20.
                        long count = 20L;
                        if (targetSid > 0) {
                            count = new ChatMessageDao().countMessagesBefore(contact.serverId, targetSid);
                            if (count < 20) {
                                count = 20L;
                            }
                        }
                        List<IMUserChatMessage> users = new ChatMessageDao().queryUserMessages(contact.serverId, request.orderBy, count);
                        // Runs on the unfiltered rows so the reference message for public accounts
                        // is picked before invalid messages are dropped.
                        selectPublicMessage(users);

                        // Null rows are skipped silently. Rows that fail isValidMessage are left
                        // out and logged, so result.messages can be shorter than the query
                        // returned.
                        for (IMUserChatMessage message : users) {
                            if (message == null) {
                                continue;
                            }
                            if (isValidMessage(message)) {
                                messages.add(message);
                            } else {
                                AppLogger.log("ContactChatController", "get error message:" + message.toString());
                            }
                        }
                        result.messages = messages;
                        result.orderBy = request.orderBy;
                    } catch (Exception e) {
                        AppLogger.log("exception", e);
                    }
                }
                break;
                case 4: { // load messages starting from a given point
                    List<IMBaseChatMessage> messages = new ArrayList<IMBaseChatMessage>();
                    try {
                        // Loads the messages from request.startId for this contact. Invalid ones
                        // are dropped without a log entry, unlike case 3.
                        List<IMUserChatMessage> users = new ChatMessageDao().queryMessagesFrom(request.startId, contact.serverId);
                        for (IMUserChatMessage user : users) {
                            if (isValidMessage(user)) {
                                messages.add(user);
                            }
                        }
                        result.messages = messages;
                    } catch (Exception e) {
                        AppLogger.log("ContactChatController", Log.getStackTraceString(e));
                    }
                }
                break;
                case 5: { // mark message as failed
                    IMBaseChatMessage message = request.message;
                    if (message instanceof IMUserChatMessage) {
                        IMUserChatMessage userMsg = (IMUserChatMessage) message;
                        // The in-memory message is set to FAILURE before the database update, so
                        // it stays failed even if the update throws. result.message is set only
                        // when at least one row changed.
                        userMsg.sendStatus = SendStatus.FAILURE;
                        try {
                            if (((ChatMessageDao) messageDao).update(userMsg) > 0) {
                                result.message = userMsg;
                            }
                        } catch (SQLException e) {
                            AppLogger.log("exception", e);
                        }

                    }
                }
                break;
                case 6: // save draft
                    try {
                        // A null draft is skipped. A save that returns 0 or less is only logged,
                        // so the caller gets no sign of the failure.
                        if (request.draft != null && DraftDao.instance.save(request.draft) <= 0) {
                            Log.i("ContactChatController", "insert draft fail!");
                        }
                    } catch (SQLException e) {
                        AppLogger.log("exception", e);
                    }
                    break;
                case 7: // delete draft
                    if (request.draft != null) {
                        try {
                            // A delete is attempted only when the dedupe lookup returns a non-zero
                            // id. A delete that removes nothing is only logged.
                            int id = DraftDao.instance.findIdAndDedupe(request.draft);
                            if (id != 0) {
                                int deleteRet = DraftDao.instance.delete(request.draft);
                                if (deleteRet == 0) {
                                    Log.i("ContactChatController", "delete draft fail!");
                                }
                            }
                        } catch (SQLException e) {
                            AppLogger.log("exception", e);
                        }
                    }

                    break;
                case 8: // load draft
                    return loadDraft(request);
                case 9: { // sync from a message
                    final long serverId;
                    final IMBaseChatMessage msg = request.message;
                    // Without a message, the sync starts from column1 of the stored sync status,
                    // or from 0 when there is no status row.
                    if (msg == null) {
                        SyncTableStatus syncTableStatus = new SyncStatusService().getSyncStatus();
                        serverId = syncTableStatus != null ? syncTableStatus.column1 : 0;
                    } else {
                        serverId = msg.msgServerId;
                    }

                    // The status update runs on its own background task, so the returned result
                    // carries only the type and nothing about the sync outcome.
                    new BackgroundTask() {
                        @Override
                        public void doWork() {
                            GroupSyncStatusUpdater msgGroup = new GroupSyncStatusUpdater();
                            msgGroup.updateStatus(serverId);
                        }
                    }.start();
                }
                break;
                case 10: { // refresh send status of failed messages
                    List<IMBaseChatMessage> updatedResult = new ArrayList<IMBaseChatMessage>();
                    List<IMBaseChatMessage> messages = request.messages;
                    // Each message is reloaded by its local id. If the stored sendStatus differs,
                    // it is copied onto the in-memory object. For example, message 12 shown as
                    // FAILURE but stored as SUCCESS is updated and returned, while unchanged or
                    // missing rows are left out of result.messages.
                    for (IMBaseChatMessage failMessage : messages) {
                        IMBaseChatMessage updatedMsg = loadMessage(failMessage.getId());
                        if (updatedMsg != null && failMessage.sendStatus != updatedMsg.sendStatus) {
                            failMessage.sendStatus = updatedMsg.sendStatus;
                            updatedResult.add(failMessage);
                        }
                    }

                    result.messages = updatedResult;
                }
                break;
                case 11: // send message
                    if (request.outgoing != null) {
                        ImSender sender = new ImSender();
                        // Plain sends report progress through the callback stored by
                        // setUploaderCallback rather than through a per-request one.
                        sender.sendMessage(request.outgoing, uploaderCallback);
                    }
                    break;
                case 12: // send image
                    if (request.outgoing != null) {
                        Log.i("ContactChatController", "start send message");
                        ImSender sender = new ImSender();
                        // Picture sends use the callback supplied with this request. A null
                        // outgoing holder, for example after an OutOfMemoryError in MessageSender,
                        // is only logged.
                        sender.sendMessage(request.outgoing, request.sendCallback);
                    } else {
                        AppLogger.log("ContactChatController", "msg_send_error");
                    }
                    break;
                case 19: // mark single message read
                    try {
                        IMBaseChatMessage message = request.message;
                        // request.message must be an IMUserChatMessage. The server is told when
                        // the database row changed, or when the row was already marked read with
                        // the chat's others (case 2) before this unread message was shown here.
                        int ret = messageDao.markReadById(message.msgServerId, contact.serverId);
                        if (ret > 0 || !message.isRead) {
                            IMUserChatMessage userMsg = (IMUserChatMessage) message;
                            long msgId = userMsg.associateId;
                            if (userMsg.from != null) {
                                PB_ImReportReadStatusReq req = new PB_ImReportReadStatusReq();
                                req.read_msg_id = msgId;
                                req.pid = userMsg.from.serverId;
                                ImProtobufNet.reportReadStatusAsync(req, new DefaultCallback());
                            }
                        }
                    } catch (SQLException e) {
                        AppLogger.log("ContactChatController", Log.getStackTraceString(e));
                    }
                    break;
                case 21: // save contact sync mapping
                    if (request.contact != null) {
                        final Contact currentContact = request.contact;
                        final long currentSyncId = request.syncId;
                        // Writes a single sync item that pairs the contact's server id with
                        // request.syncId as the read message id. A syncId of 0 or less writes
                        // nothing.
                        if (currentSyncId > 0) {
                            final ChatMessageDao imDao = new ChatMessageDao();
                            try {
                                List<MessageSyncItem> msi = new ArrayList<MessageSyncItem>();
                                MessageSyncItem mi = new MessageSyncItem();
                                mi.pid = currentContact.serverId;
                                mi.readMsgId = currentSyncId;
                                msi.add(mi);
                                imDao.saveAll(msi);
                            } catch (SQLException e) {
                                AppLogger.log("ContactChatController", Log.getStackTraceString(e));
                            }
                        }
                    }
                    break;
                case 22: { // check contact did
                    // 联系人的did为0时，用消息的fromDid更新
                    final IMBaseChatMessage imBaseChatMessage = request.message;
                    // Runs only when the contact has no did and a message is supplied. The contact
                    // in the request is changed in place, so any holder of that object sees the
                    // new did.
                    if (request.contact != null && request.contact.did == 0 && imBaseChatMessage != null) {
                        AppLogger.log("ContactChatController", "更新联系人的DID");
                        if (imBaseChatMessage instanceof IMUserChatMessage) {

                            IMUserChatMessage userChatMessage = (IMUserChatMessage) imBaseChatMessage;
                            // The did is only taken from messages addressed to the current user,
                            // and only when fromDid is positive. This ties the sender's did to the
                            // contact on the other side.
                            if (userChatMessage.to != null && userChatMessage.to.serverId == MoaApplication.getInstance().getCurrentUserId()) {
                                if (imBaseChatMessage.fromDid > 0) {
                                    request.contact.did = imBaseChatMessage.fromDid;

                                    // 更新联系人
                                    ContactDao.instance.updateContact(request.contact);
                                }
                            }
                        }
                    }
                }
                break;
                case 23: { // save data to local
                    // Saves the chat to local storage starting from request.orderBy and fills the
                    // result inside the callback. A null contact is only logged.
                    if (contact != null) {
                        ChatSaveDataToLocal chatSaveDataToLocal = new ChatSaveDataToLocal(activity);
                        chatSaveDataToLocal.saveToLocal(getContact().serverId, request.orderBy, getContact(), new ResultCallback() {
                            @Override
                            public <T> void onResult(ResultCallback.CallbackResult<T> callbackResult) {
                                // On error the request's orderBy is kept, so the next page starts
                                // from the same point, and the error is shown only while the
                                // activity is still alive.
                                if (callbackResult.isError) {
                                    result.orderBy = request.orderBy;
                                    if (activity != null && !activity.isFinishing()) {
                                        new ErrorHandler().showError(activity, callbackResult.errorCode);
                                    }
                                } else {
                                    MessageQueryResult data = (MessageQueryResult) callbackResult.data;
                                    List<IMUserChatMessage> users = data.list;
                                    List<IMBaseChatMessage> messages = new ArrayList<IMBaseChatMessage>();
                                    if (users != null) {
                                        for (IMUserChatMessage message : users) {
                                            if (message == null) {
                                                continue;
                                            }
                                            //过滤无效的消息
                                            if (isValidMessage(message)) {
                                                messages.add(message);
                                            } else {
                                                AppLogger.log("ContactChatController", "get error message:" + message.toString());
                                            }
                                        }
                                    }
                                    result.messages = messages;
                                    // On success the next page starts from the nextId the save
                                    // returned, and the messages are filtered the same way as in
                                    // case 3.
                                    result.orderBy = data.nextId;
                                }
                            }
                        });
                    } else {
                        AppLogger.log("error", " mContact is null");
                    }
                }
                break;
                default:
                    break;
            }
        } catch (Exception e) {
            AppLogger.log("exception", e);
        }
        return result;
    }

    /**
     * Applies only to public-account chats and chooses the reference message for outgoing replies.
     * The first choice is the first message from the contact with a non-zero fromDid. When none is
     * found, the first row is used if it is addressed to the contact with a non-zero toDid, and
     * the method then returns either way.
     */
    private void selectPublicMessage(List<IMUserChatMessage> users) {
        if (users != null) {
            if (contact == null || contact.pidType != PidType.PUBLIC) {
                return;
            }

            // A match here replaces any earlier pendingMessage, even one kept from a previous
            // load.
            for (IMBaseChatMessage user : users) {
                if (user.from.equals(contact) && user.fromDid != 0) {
                    pendingMessage = user;
                    break;
                }
            }
            // This branch returns even when the first row does not qualify, so the placeholder
            // below is only created for an empty list.
            if (pendingMessage == null && users.size() > 0) {
                IMUserChatMessage userChatMessage = users.get(0);
                if (null != userChatMessage && userChatMessage.to.equals(contact) && userChatMessage.toDid != 0) {
                    pendingMessage = userChatMessage;
                }
                return;
            }
            // The placeholder comes from the current user and carries the contact's did as toDid,
            // or 1 when there is no contact.
            if (pendingMessage == null) {
                pendingMessage = new IMUserChatMessage();
                pendingMessage.from = MoaApplication.getInstance().getCurrentContact();
                pendingMessage.toDid = getContact() == null ? 1 : getContact().did;
            }
        } else {
            AppLogger.log("ContactChatController", "messages is null");
        }
    }

    /**
     * Only type 1 results are handled here; the other request types need no UI-thread follow-up in
     * this class.
     */
    @Override
    public void handleLoadResult(LoadResult loadResult) {
        switch (loadResult.type) {
            case 1:
                // A failed or empty lookup keeps the Intent's contact rather than clearing it.
                if (loadResult.contact != null) {
                    contact = loadResult.contact;
                }

                if (activity instanceof MoaChatActivity) {
                    activity.updateAccountVisibility();
                }

                // refresh contact from server at most once a day
                if (contact != null && System.currentTimeMillis() - contact.updatedTime > 86400000L) {
                    new AsyncTask<Long, Integer, Contact>() {
                        @Override
                        protected Contact doInBackground(Long... params) {
                            return syncContact(params);
                        }

                        @Override
                        protected void onPostExecute(Contact contact) {
                            applySyncedContact(contact);
                        }

                        // Receives the server id and version that are passed to execute below. It
                        // asks the server to sync that one contact, then reads the contact back
                        // through ContactService.
                        protected Contact syncContact(Long... serverIds) {
                            Contact syncedContact = null;
                            try {
                                List<KeyValueVo> keylist = new ArrayList<KeyValueVo>();
                                KeyValueVo keyValueVo = new KeyValueVo();
                                keyValueVo.key = serverIds[0];
                                // The version arrives as a Long and is converted to int through
                                // its string form; a version of 3 becomes "3" and then 3.
                                keyValueVo.value = Integer.parseInt("" + serverIds[1]);
                                keylist.add(keyValueVo);
                                ContactService.syncContacts(keylist, new ResultCallback() {
                                    @Override
                                    public <T> void onResult(ResultCallback.CallbackResult<T> result) {

                                    }
                                });
                                // The sync callback is empty, so this read does not wait on it and
                                // returns whatever ContactService holds at this moment.
                                syncedContact = ContactService.getContact(serverIds[0]);
                                if (syncedContact != null) {
                                    // Stamping updatedTime before saving means the next open
                                    // within a day skips the refresh.
                                    syncedContact.updatedTime = System.currentTimeMillis();
                                    try {
                                        ContactDao.instance.saveContact(syncedContact);
                                    } catch (SQLException e) {
                                        AppLogger.log("exception", e);
                                    }
                                }
                            } catch (Exception e) {
                                // Any failure during the sync gives a null result, and
                                // applySyncedContact then changes nothing.
                                syncedContact = null;
                            }
                            return syncedContact;
                        }

                        // Runs on the UI thread through onPostExecute. It swaps in the synced
                        // contact, resets the title, and points matching message senders at the
                        // new object so the list shows the fresh data.
                        protected void applySyncedContact(Contact syncedContact) {
                            AppLogger.log("ContactChatController", "同步联系人数据触发。同步结果:" + syncedContact);
                            if (syncedContact != null) {
                                contact = syncedContact;
                                setTitle(contact.getName());
                                if (activity instanceof MoaChatActivity) {
                                    MoaChatActivity activity = ContactChatController.this.activity;
                                    List<IMBaseChatMessage> chatMessages = activity.getChatMessages();
                                    if (chatMessages != null) {
                                        for (IMBaseChatMessage chatMessage : chatMessages) {
                                            // Messages are matched with Contact.equals, and the
                                            // sender is replaced with the synced instance;
                                            // messages from others keep their sender.
                                            if (chatMessage != null && syncedContact.equals(chatMessage.from)) {
                                                chatMessage.from = syncedContact;
                                            }
                                        }
                                    }
                                    activity.refreshAdapter();
                                }
                            }
                        }
                    }.execute(contact.serverId, Long.parseLong("" + contact.version));
                }
                break;
            default:
                break;
        }
    }


    /**
     * Builds a draft key from the contact's server id and dispatches request type 8, which
     * loadDataAsync hands to loadDraft. The caller always gets null back.
     */
    @Override
    public Draft saveDraft() {
        Draft draft = new Draft();
        draft.draftType = Draft.DraftType.Chat_Contact;
        draft.serverId = String.valueOf(contact.serverId);

        LoadRequest request = new LoadRequest();
        request.type = 8;
        request.draft = draft;
        dispatchRequest(request);
        return null;
    }

    public Contact getContact() {
        return contact;
    }

    /**
     * Logs whether a message to start from was found, then queues request type 9, which picks the
     * starting server id and runs the group sync status update in the background.
     */
    @Override
    public void syncFromMessage(IMBaseChatMessage from) {
        if (from != null) {
            AppLogger.log("ContactChatController", "单人聊天找到发送中数据前面一个数据，开始同步im消息：id-->" + from.getId() + "  msgSid-->" + from.msgServerId);
        } else {
            AppLogger.log("ContactChatController", "单人聊天没有找到发送中数据前面有数据，直接同步所有消息");
        }
        LoadRequest syncFromDB = new LoadRequest();
        syncFromDB.type = 9;
        syncFromDB.message = from;
        dispatchRequest(syncFromDB);
    }

    /**
     * Reuses checkContactValid, so an invalid contact also shows the toast and closes the screen.
     */
    @Override
    public boolean isDataValid() {
        return checkContactValid();
    }

    /**
     * Sending needs both the signed-in user's contact and the chat contact; each MessageSender
     * method checks this before building a message.
     */
    public boolean isSendable() {
        return MoaApplication.getInstance().getCurrentContact() != null && contact != null;
    }

    /**
     * Returns true only when the message was added to dataSource. Null messages, group messages,
     * invalid messages, messages for another chat and duplicates all return false.
     */
    @Override
    public boolean addIncomingMessage(IMBaseChatMessage im, List dataSource) {
        if (im == null || im instanceof IMGroupChatMessage) {
            return false;
        }
        boolean consumed = false;
        IMUserChatMessage message = (IMUserChatMessage) im;

        if (!isValidMessage(im)) {
            Log.i("ContactChatController", "msg:" + im + " is not valid.");
            return false;
        }

        Contact fromContact = message.from;
        Contact toContact = message.to;
        // A message belongs to this chat when the contact is either its receiver or its sender, so
        // both incoming and echoed outgoing messages are accepted.
        if (contact.serverId == toContact.serverId || contact.serverId == fromContact.serverId) {
            Log.i("ContactChatController", "handleImUpdate:" + im);
            // Duplicates are detected with dataSource.contains, that is by equals.
            // beforeMessageAdded runs before the add, and the read report runs after it, only for
            // new entries.
            if (!dataSource.contains(message)) {
                beforeMessageAdded(message, dataSource);
                dataSource.add(message);
                Log.i("ContactChatController", "update message read state");
                reportMessageRead(im);
                consumed = true;
            }
        }
        return consumed;
    }

    /**
     * Looks up a single stored user message by local id. A database error is logged and returns
     * null, which case 10 treats as unchanged.
     */
    public IMBaseChatMessage loadMessage(int id) {
        IMUserChatMessage save = null;
        try {
            save = new ChatMessageDao().queryById(id);
        } catch (SQLException e) {
            AppLogger.log("exception", e);
        }
        return save;
    }

    /**
     * Picks the number to dial from the contact's phone list: one number is dialled at once,
     * several open a chooser, and an empty list falls back to the job number. With no contact or
     * no contact blob, nothing happens.
     */
    @Override
    public void makePhoneCall() {
        if (contact == null) {
            return;
        }
        Contact.ContactBlob contactBlob = contact.getContactBlob();
        if (contactBlob == null) {
            return;
        }

        List<PhoneType> valueList = contactBlob.phoneTypeList;
        // Every dial path shares this callback, so each call that is placed is recorded as a call
        // message through savePhoneCall.
        PhoneUtils.PhoneCallback dialCallback = new PhoneUtils.PhoneCallback() {
            @Override
            public void onPhoneCallback(String phone) {
                savePhoneCall(phone);
            }
        };

        if (CollectionUtils.isNotEmpty(valueList)) {
            if (valueList.size() == 1) {
                PhoneType phoneType = valueList.get(0);
                PhoneUtils.dial(activity, phoneType.value, dialCallback);
            } else {
                List<String> phoneList = new ArrayList<String>();
                for (PhoneType phoneType : valueList) {
                    phoneList.add(phoneType.value);
                }
                final ListDialog dialog = new ListDialog(activity, phoneList);
                // Dims the window behind the number chooser to half opacity.
                dialog.getWindow().getAttributes().dimAmount = 0.5f;
                dialog.setOnItemClickListener(new ListDialog.ItemClickListener() {
                    @Override
                    public void onItemClick(int pos, String value) {
                        PhoneUtils.dial(activity, value, dialCallback);
                    }
                });
                dialog.show();
            }
        } else {
            PhoneUtils.dial(activity, contact.getJobNumber(), dialCallback);
        }
    }

    /**
     * Inserts a call message marked SUCCESS on a background thread, then broadcasts
     * ALERT_HANDLE_IM_END on the UI thread. The broadcast is sent whether or not the insert
     * worked.
     */
    public void savePhoneCall(final String phone) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return saveCall(params);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                onCallSaved(aVoid);
            }

            protected Void saveCall(Void... params) {
                Contact mContact = contact;
                if (mContact != null) {
                    IMUserChatMessage message = ChatMessageFactory.createCallMessage(mContact, phone);
                    message.sendStatus = SendStatus.SUCCESS;
                    message.setTxtContent(phone);
                    try {
                        // The new record takes the orderBy of the first row from queryUserMessages
                        // with orderBy 0 and count 1, or 0 when the chat has no stored messages.
                        List<IMUserChatMessage> des = new ChatMessageDao().queryUserMessages(mContact.serverId, 0L, 1L);

                        long orderBy = CollectionUtils.isNotEmpty(des) ? des.get(0).orderBy : 0;
                        message.orderBy = orderBy;
                        int ret = ChatMessageDao.INSTANCE.insertMessage(message);
                        if (ret <= 0) {
                            Log.e("ContactChatController", "IMUserChatMessage save error!");
                        } else {
                            Log.i("ContactChatController", "save phone call succeed!");
                        }
                    } catch (SQLException e) {
                        AppLogger.log("exception", e);
                    }
                }
                return null;
            }

            // Runs after saveCall returns, so listeners hear about the call only once the insert
            // attempt is finished.
            protected void onCallSaved(Void aVoid) {
                Intent alertBroadcast = new Intent(BroadcastActions.ALERT_HANDLE_IM_END);
                activity.sendBroadcast(alertBroadcast);
            }
        }.execute();
    }

    /**
     * Returns the reference message chosen by selectPublicMessage, which is null for non-public
     * contacts.
     */
    @Override
    public IMBaseChatMessage getLastReceivedMessage() {
        return pendingMessage;
    }

    /**
     * Each change to the input queues a draft write: request type 6 saves the full text, and type
     * 7 deletes the draft when the text is effectively empty.
     */
    @Override
    public void onInputChanged(Editable s) {
        Draft draft = new Draft();
        draft.serverId = String.valueOf(contact.serverId);
        draft.draftType = Draft.DraftType.Chat_Contact;

        LoadRequest request = new LoadRequest();
        // Only spaces and newlines are removed for this check: "  \n" counts as empty and deletes
        // the draft, while " hi" saves " hi" with its spaces kept. Tabs count as content.
        if (s.toString().replace(" ", "").replace("\n", "").length() > 0) {
            draft.content = s.toString();
            request.type = 6;
        } else {
            request.type = 7;
        }

        request.draft = draft;
        dispatchRequest(request);
    }

    /**
     * Edit mode swaps the back view for the cancel view and hides the right title image; Chat mode
     * reverses this.
     */
    @Override
    public void setChatMode(@NonNull MoaChatActivity.ChatMode mode) {
        switch (mode) {
            case Chat: {
                chatViews.backView.setVisibility(View.VISIBLE);
                chatViews.cancelEditView.setVisibility(View.INVISIBLE);
                chatViews.titleRightImage.setVisibility(View.VISIBLE);
                break;
            }

            case Edit: {
                chatViews.backView.setVisibility(View.INVISIBLE);
                chatViews.cancelEditView.setVisibility(View.VISIBLE);
                chatViews.titleRightImage.setVisibility(View.INVISIBLE);
                break;
            }
        }
    }

    /**
     * Publishes this chat as the current user target in the session. With no contact, an
     * AppCallbacks object without a target type or id is stored.
     */
    @Override
    public void updateCurrentChat() {
        MoaApplication.AppCallbacks callbacks = new MoaApplication.AppCallbacks();
        if (contact != null) {
            callbacks.targetType = MoaApplication.AppCallbacks.TargetType.USER;
            callbacks.targetId = contact.serverId;
        }
        SessionState.getInstance().appCallbacks = callbacks;
    }

    @Override
    public void onStartChat() {
    }

    /**
     * Registers the callback with imStateHolder for this contact and also keeps it for request
     * type 11, so this should be called after the contact is set.
     */
    @Override
    public void setUploaderCallback(ImStateCallback call) {
        imStateHolder.setCurrentImStateCallback(contact, call);
        uploaderCallback = call;
    }

    /**
     * Marks the current user's own messages as read by the other side, for messages up to
     * messageServerId. Calls for another contact, or with an empty list, do nothing.
     */
    @Override
    public void updateReadStatus(long contactServerId, long messageServerId, List dataSource) {
        if (contact != null && contact.serverId == contactServerId) {
            if (dataSource == null || dataSource.size() == 0) {
                return;
            }

            listLock.lock();
            try {
                // The walk goes from the newest entry at the end of the list back toward the
                // oldest.
                for (int ind = dataSource.size() - 1; ind >= 0; ind -= 1) {
                    IMBaseChatMessage msg = (IMBaseChatMessage) dataSource.get(ind);
                    // A null entry ends the walk, so older messages before it keep their current
                    // read flag.
                    if (msg == null) {
                        return;
                    }
                    if (msg instanceof IMUserChatMessage) {
                        IMUserChatMessage message = (IMUserChatMessage) msg;
                        // Only messages sent by the current user are marked; messages from the
                        // other side are skipped.
                        if (message.from.serverId != MoaApplication.getInstance().getCurrentUserId()) {
                            continue;
                        }

                        // With messageServerId 105, own messages 103 and 105 are marked as read,
                        // while 108 is not.
                        if (message.msgServerId <= messageServerId) {
                            message.otherSideIsRead = true;
                        }
                    }
                }
            } finally {
                listLock.unlock();
            }
        }
    }

    /**
     * Turns UI send actions into outgoing holders built by ChatMessageFactory against the contact
     * and pendingMessage. Each method checks isSendable first and shows msg_send_error when it
     * fails.
     */
    public class MessageSender extends CommonChatController<Contact>.SendDelegate {

        @Override
        public void sendText(String content) {
            // TextUtils.isEmpty rejects both null and zero-length text; text made only of spaces
            // still goes through.
            if (TextUtils.isEmpty(content)) {
                AppLogger.log("ContactChatController", "发送的消息是空的");
                return;
            }
            if (!isSendable()) {
                Toast.makeText(activity, R.string.msg_send_error, Toast.LENGTH_SHORT).show();
                return;
            }

            // pendingMessage is passed along even when it is null, as it is for non-public
            // contacts.
            ImMessageHolder message = ChatMessageFactory.createMessage(content, contact, IMContentType.TXT, pendingMessage);

            dispatchSend(message, true);
        }

        @Override
        public void sendFile(File file, int imType, int voiceSeconds) {
            if (!isSendable()) {
                Toast.makeText(activity, R.string.msg_send_error, Toast.LENGTH_SHORT).show();
                return;
            }

            ImMessageHolder message = ChatMessageFactory.createFileMessage(file, contact, imType, voiceSeconds, pendingMessage);

            dispatchSend(message, true);
        }

        @Override
        public void sendLocation(String content) {
            if (!isSendable()) {
                Toast.makeText(activity, R.string.msg_send_error, Toast.LENGTH_SHORT).show();
                return;
            }

            ImMessageHolder message = ChatMessageFactory.createMessage(content, contact, IMContentType.LOCATION, pendingMessage);
            dispatchSend(message, true);
        }

        @Override
        public void sendUserCard(String content) {
            if (!isSendable()) {
                Toast.makeText(activity, R.string.msg_send_error, Toast.LENGTH_SHORT).show();
                return;
            }

            ImMessageHolder message = ChatMessageFactory.createMessage(content, contact, IMContentType.CT_USER_CARD, pendingMessage);
            dispatchSend(message, true);
        }

        /**
         * If building the picture throws OutOfMemoryError, the holder stays null after gc and a
         * toast, and it is still dispatched, so request type 12 only logs an error.
         */
        @Override
        public void sendPicture(BitmapUtils.CompResult res, BitmapUtils.CompResult thumbRes, SendCallback uploader) {
            if (!isSendable()) {
                Toast.makeText(activity, R.string.msg_send_error, Toast.LENGTH_SHORT).show();
                return;
            }

            ImMessageHolder message = null;
            try {
                message = ChatMessageFactory.createPictureMessage(res, thumbRes, contact, pendingMessage);
            } catch (OutOfMemoryError e) {
                System.gc();
                Toast.makeText(activity, R.string.msg_send_error, Toast.LENGTH_SHORT).show();
            }

            sendPictureMessage(message, uploader);
        }

        @Override
        public void sendPictureAt(BitmapUtils.CompResult compResult, int imageType, SendCallback uploader) {
            if (!isSendable()) {
                Toast.makeText(activity, R.string.msg_send_error, Toast.LENGTH_SHORT).show();
                return;
            }

            ImMessageHolder message = null;
            try {
                message = ChatMessageFactory.createPictureMessageAt(compResult, imageType, contact, pendingMessage);
            } catch (OutOfMemoryError e) {
                System.gc();
                Toast.makeText(activity, R.string.msg_send_error, Toast.LENGTH_SHORT).show();
            }
            if (message != null) {
                AppLogger.log("ContactChatController", "发送图片:" + message.imageInfo);
            }

            sendPictureMessage(message, uploader);
        }

        /**
         * Wraps the holder in request type 11, which sends it with the stored uploaderCallback.
         */
        @Override
        public void dispatchSend(ImMessageHolder outgoingMessage, boolean fromUi) {
            LoadRequest request = new LoadRequest();
            request.type = 11;
            request.outgoing = outgoingMessage;
            ContactChatController.this.dispatchRequest(request);
        }

        /**
         * Wraps the holder and the caller's SendCallback in request type 12, so picture progress
         * goes to that callback rather than to uploaderCallback.
         */
        @Override
        public void sendPictureMessage(ImMessageHolder outgoingMessage, SendCallback uploader) {
            AppLogger.log("ContactChatController", "sendPictureMessage:" + outgoingMessage);
            LoadRequest request = new LoadRequest();
            request.type = 12;
            request.sendCallback = uploader;
            request.outgoing = outgoingMessage;
            ContactChatController.this.dispatchRequest(request);
        }
    }
}
