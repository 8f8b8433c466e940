/*
 * Decodes incoming instant-message push payloads (one-to-one messages, group messages and read
 * receipts) from protobuf bytes, stores them locally and tells the UI about them. dispatch picks a
 * handler by action code. Online pushes may refresh the UI, while sync and roam batches are stored
 * without a refresh. One-to-one messages pass through contact resolution, deletion and read
 * marking before ChatMessageDao saves them. Group messages pass through validation, group and
 * contact resolution and per-kind system-event handlers before GroupChatMessageDao saves them.
 * After a save the code updates the sync status through GroupSyncStatusUpdater, sends broadcasts
 * for list and chat screens, queues refreshes on a static RateLimiter shared by every instance,
 * and reports the sync position when the push asks for it.
 */
package com.garsadex.pocket.IM.message;

import android.content.ComponentName;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.ChatMessageFilter;
import com.garsadex.pocket.IM.activity.ImListLoader;
import com.garsadex.pocket.IM.activity.ImListVO;
import com.garsadex.pocket.IM.activity.ImListVO.ImType;
import com.garsadex.pocket.IM.activity.refact.IdPair;
import com.garsadex.pocket.IM.activity.refact.MoaChatActivity;
import com.garsadex.pocket.IM.cache.ChatMessageDao;
import com.garsadex.pocket.IM.cache.GroupChatMessageDao;
import com.garsadex.pocket.IM.cache.ImDao;
import com.garsadex.pocket.IM.cache.MessageCacheDao;
import com.garsadex.pocket.IM.net.ImProtobufNet;
import com.garsadex.pocket.IM.net.ReportSyncRequest;
import com.garsadex.pocket.IM.pojo.EntityConvert;
import com.garsadex.pocket.IM.pojo.IMChatContent;
import com.garsadex.pocket.IM.pojo.IMChatContent.SystemMsgKind;
import com.garsadex.pocket.IM.pojo.IMContentType;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.IM.pojo.IMUserChatMessage;
import com.garsadex.pocket.IM.pojo.SystemMessageType;
import com.garsadex.pocket.IM.vo.MessageSyncItem;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.MoaApplication.AppCallbacks;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.datarefresh.helper.DataRefreshHelper;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.protobuf.PB_Attachment;
import com.garsadex.pocket.protobuf.PB_Content;
import com.garsadex.pocket.protobuf.PB_ContentType;
import com.garsadex.pocket.protobuf.PB_ImGroupMessage;
import com.garsadex.pocket.protobuf.PB_ImNotifyGroupMsg;
import com.garsadex.pocket.protobuf.PB_ImNotifyUserMsg;
import com.garsadex.pocket.protobuf.PB_ImPushReadStatus;
import com.garsadex.pocket.protobuf.PB_ImUserMessage;
import com.garsadex.pocket.roster.callback.ContactReturnCallback;
import com.garsadex.pocket.roster.callback.ExitTeamTask;
import com.garsadex.pocket.roster.callback.GroupFetchCallback;
import com.garsadex.pocket.roster.db.GroupMemberDao;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.ContactGroup;
import com.garsadex.pocket.roster.pojo.ContactRelatedType;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.GroupType;
import com.garsadex.pocket.roster.pojo.ManagerFlag;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.roster.service.GroupService;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.ImRefresher;
import com.garsadex.pocket.utils.RateLimiter;
import com.garsadex.pocket.utils.ReceiverUtils;
import com.garsadex.pockettest.test.MessageTestFilter;
import com.squareup.wire.Wire;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * @description: 在线消息与同步消息的统一处理
 */
public class ImPushHandler {
    /**
     * Static, so every ImPushHandler instance shares one limiter built with 3000 ms. The user path
     * and the group path both hand their refresh callbacks to it, so refreshes from both paths are
     * rate-limited together.
     */
    private static RateLimiter throttle = new RateLimiter(3000L);

    private String tag = "HandleIM";

    /** saveGroupMessage的返回值：存为已删除(大于0，同步位置照样前移)，不会是数据库id */
    private static final int SAVED_AS_DELETED = Integer.MAX_VALUE;

    /**
     * Entry point for one push; null or empty data is dropped with no broadcast at all. The online
     * codes USER_MSG and GROUP_MSG pass notifyUser true, so the UI may refresh. The SYNC and ROAM
     * codes reach the same handlers with notifyUser false, so their messages are stored and
     * broadcast but no throttled refresh starts. An unrecognised code matches no branch and only
     * triggers the end broadcast.
     */
    public void dispatch(int actionCode, byte[] data) {
        if (null != data && data.length > 0) {
            try {
                if (ActionCodes.USER_MSG == actionCode) { // 用户单聊在线消息
                    handleUserNotify(data, true);
                } else if (ActionCodes.USER_MSG_SYNC == actionCode || ActionCodes.USER_MSG_ROAM == actionCode) { // 用户单聊同步消息
                    handleUserNotify(data, false);
                } else if (ActionCodes.GROUP_MSG == actionCode) { // 群组在线消息
                    handleGroupNotify(data, true);
                } else if (ActionCodes.GROUP_MSG_SYNC == actionCode || ActionCodes.GROUP_MSG_ROAM == actionCode) { // 群组同步消息
                    handleGroupNotify(data, false);
                } else if (ActionCodes.READ_STATUS == actionCode) { // 读状态
                    handleReadStatus(data);
                }
            } catch (IOException e) {
                AppLogger.log(tag, Log.getStackTraceString(e));
            }

            // Reached after any code, recognised or not, and also after an IOException has been
            // logged, so listeners waiting for the end of handling still hear about it when the
            // payload could not be parsed.
            MoaApplication.getInstance().sendBroadcast(new Intent(BroadcastActions.ALERT_HANDLE_IM_END));

        }
    }

    /**
     * Applies a read receipt from the other side. The DB row is updated before the IdPair event is
     * posted on the default EventBus, so a subscriber that reloads from the DB sees the new read
     * position. A payload missing either id does nothing. The event is still posted when the
     * update matched no row or threw an SQLException, which is only logged.
     */
    private void handleReadStatus(byte pbPara[]) throws IOException {
        Wire w = new Wire();
        PB_ImPushReadStatus status = w.parseFrom(pbPara, PB_ImPushReadStatus.class);

        if (status != null) {
            Long pid = status.pid;
            Long read_msg_id = status.read_msg_id;
            if (pid != null && read_msg_id != null) {
                AppLogger.log(tag, String.format("received: pid = %d, msgSId = %d", pid, read_msg_id));
                // update db first
                ChatMessageDao chatMessageDao = new ChatMessageDao();
                try {
                    // updateReadStatus takes a batch, so the single receipt is wrapped in a
                    // one-item list. A returned count of 0 or less means no stored message
                    // matched, and that is only logged.
                    MessageSyncItem syncItem = new MessageSyncItem();
                    syncItem.pid = pid;
                    syncItem.readMsgId = read_msg_id;
                    List<MessageSyncItem> list = new ArrayList<MessageSyncItem>();
                    list.add(syncItem);
                    int count = chatMessageDao.updateReadStatus(list);
                    if (count <= 0) {
                        AppLogger.log(tag, String.format("update other side read status failed, pid = %d, msgSId = %d",
                                pid, read_msg_id));
                    }
                } catch (SQLException e) {
                    AppLogger.log(tag, Log.getStackTraceString(e));
                }

                // notify activity if needed
                IdPair pair = new IdPair();
                // firstId carries the peer pid and secondId the message id the peer has read up
                // to; together they are the whole payload of the event.
                pair.firstId = pid;
                pair.secondId = read_msg_id;
                EventBus.getDefault().post(pair);
            }
        }
    }

    /**
     * @param notifyUser 是否通知用户
     */
    private void handleUserNotify(byte pbPara[], boolean notifyUser) throws IOException {
        // Pipeline for one one-to-one message: parse, convert, reset the id, validate, save, then
        // decide on broadcasts and refresh. Nothing after the save runs unless saveUserMessage
        // returned a positive DB id, so a failed contact lookup or a DB error leaves no UI trace
        // and also skips the need_report request. Several early returns, for ignored commands and
        // cached messages, also skip the badge broadcast and the sync report.
        Wire w = new Wire();
        PB_ImNotifyUserMsg imNotifyUserMsg = w.parseFrom(pbPara, PB_ImNotifyUserMsg.class);

        if (imNotifyUserMsg == null) {
            AppLogger.log(tag, "handleIM : imNotifyUserMsg is null");
            return;
        }

        PB_ImUserMessage pbImUserMessage = imNotifyUserMsg.msg;

        if (pbImUserMessage == null) {
            AppLogger.log(tag, "handleIM : pbImUserMessage is null");
            return;
        }

        // ImProtobufNet maps the wire message to the local entity; a null result ends the method
        // without any log.
        IMUserChatMessage imUserChatMessage = ImProtobufNet.toUserChatMessage(pbImUserMessage);

        if (imUserChatMessage != null) {
            if (AppLogger.isDebugEnabled()) {
                AppLogger.log(tag, imUserChatMessage.toString());
            }

            // make sure it is not group id
            imUserChatMessage.setId(0);

            // The id was forced to 0 just above, so ensureUserContacts always takes its id <= 0
            // branch and resolves the receiver contact as well. Validation rejects a non-positive
            // msgServerId and a missing from, to or contents before anything is stored.
            if (!isValidUserMessage(imUserChatMessage)) {
                return;
            }

            // saveUserMessage returns the DB id or -1; any value of 0 or below is treated as not
            // saved here.
            int messageId = saveUserMessage(imUserChatMessage);
            if (messageId > 0) // 保存成功
            {
                // This is evaluated once before the id is set and, for messages that are not
                // ignored, again below. For DELETE content the first call already removes the
                // referenced message and marks this one ignored, so no broadcast is sent for it.
                // The sync status is updated even for ignored messages.
                boolean ignored = isIgnoredMessage(imUserChatMessage, null);
                // update sync status
                GroupSyncStatusUpdater.updateStatus(imUserChatMessage.msgServerId);

                // appCallbacks holds the current chat target (targetType and targetId) and may be
                // null; it is checked before use.
                AppCallbacks appCallbacks = SessionState.getInstance().appCallbacks;
                // objectId is generated
                imUserChatMessage.setId(messageId);
                if (!ignored) {
                    // check again if the command message is delivered
                    if (isIgnoredMessage(imUserChatMessage, null)) {
                        return;
                    }
                    // A subscription-account sender gets the IM_SUBSCRIBE_UPDATE broadcast
                    // instead. Other senders get the IM_UPDATE list broadcast and the IM_USER_CHAT
                    // detail broadcast unless the conditions below exclude them.
                    if (ImType.SUBSCRIPTION_NUMBER == ChatMessageDao.INSTANCE.getImType(imUserChatMessage.from.serverId)) {
                        broadcastUserMessage(imUserChatMessage);
                    } else {
                        // 一条业务消息，向列表中广播
                        // 有些消息不需要广播
                        if (imUserChatMessage.from != null && imUserChatMessage.from.serverId != 1055495L
                                && !new ChatMessageSender().containsId(imUserChatMessage.from.serverId)) {
                            // A message that shouldCache accepts ends handling here: no list or
                            // detail broadcast, no refresh, no badge and no sync report.
                            MessageCacheService mCacheService = new MessageCacheService();
                            if (mCacheService.shouldCache(imUserChatMessage)) {
                                return;
                            } else {
                                broadcastUserList(imUserChatMessage); // 用户列表
                                broadcastUserDetail(imUserChatMessage); // 单人聊天内容
                            }
                        }
                    }

                    // 不是正在聊天的人，则判定为新消息
                    if (!new ChatMessageSender().containsId(imUserChatMessage.from.serverId)) {
                        // 正在聊天
                        if (appCallbacks != null && AppCallbacks.TargetType.USER == appCallbacks.targetType
                                && imUserChatMessage.from != null
                                && appCallbacks.targetId == imUserChatMessage.from.serverId) {

                            //check if it is not cached
                            MessageCacheService mCacheService = new MessageCacheService();
                            // Subscription senders, which skipped the earlier cache check, also
                            // reach this branch, so a cacheable message still returns here before
                            // any refresh.
                            if (mCacheService.shouldCache(imUserChatMessage)) {
                                return;
                            }

                            // 判断是否在聊天界面
                            boolean visible = ChatVisibilityChecker.isChatVisible(appCallbacks);
                            // Only an online push (notifyUser) to a visible chat with this sender
                            // refreshes everything. A sync or roam message for the open chat gets
                            // no throttled refresh.
                            if (notifyUser && visible) {
                                // 有新消息来时刷新
                                throttle.throttleRefresh(new Callable<Object>() {
                                    @Override
                                    public Object call() throws Exception {
                                        ImRefresher.refreshAll();
                                        return null;
                                    }
                                }, null);
                            }
                        } else if (notifyUser) {
                            // When the sender is not the open chat, an online push triggers a
                            // throttled refresh for just this message. The message is copied into
                            // a final local because the anonymous Callable has to capture it.
                            final IMUserChatMessage msg = imUserChatMessage;
                            throttle.throttleRefresh(new Callable<Object>() {
                                @Override
                                public Object call() throws Exception {
                                    ImRefresher.refresh(msg);
                                    return null;
                                }
                            }, null);
                        }
                    }

                    // The unread-count broadcast ALERT_IM_NUMBER is sent only when the top
                    // activity is the tab activity. It goes through the plain sendBroadcast, not
                    // the package-scoped helper.
                    ComponentName componentName = AndroidUtils.getTopActivityComponent(MoaApplication.getInstance());
                    if (null != componentName) {
                        String className = componentName.getClassName();
                        if (MoaFragmentTabActivity.class.getName().equals(className)) {
                            Intent badgeIntent = new Intent(BroadcastActions.ALERT_IM_NUMBER);
                            MoaApplication.getInstance().sendBroadcast(badgeIntent);
                        }
                    }
                }

                // need_report is a nullable Boolean from the wire, so null counts as false. When
                // it is set, the current sync position is reported after the message has been
                // stored.
                Boolean need_report = imNotifyUserMsg.need_report;
                if (null != need_report && need_report) {
                    sendSyncRequest();
                }
            }
        }
    }

    /**
     * Decides, from the first content only, whether a message is a test or control message that
     * must not reach the UI. For TXT with option null, it blocks when isTestMessage and
     * isTestSender both hold. With an option, it returns false at once when the option is
     * disabled, and otherwise also requires isTestCommand. For DELETE with a known sender, it
     * deletes the matching stored message and returns true; on SQLException it logs and returns
     * false. Empty or null contents and all other types return false.
     */
    protected boolean isIgnoredMessage(IMUserChatMessage msg, MessageOptions option) {
        List<IMChatContent> contents = msg.contents;
        if (contents == null || contents.size() == 0) {
            return false;
        }

        IMChatContent content = contents.get(0);
        if (IMContentType.TXT == content.contentType) {
            String txt = content.text;
            boolean needBlock = true;
            long currentServerId = 0;
            if (msg.from != null) {
                currentServerId = msg.from.serverId;
            }
            if (option == null) {
                needBlock = needBlock && MessageTestFilter.isTestMessage(txt, currentServerId);
            } else {
                if (!option.enabled) {
                    return false;
                }
                needBlock = needBlock && MessageTestFilter.isTestCommand(txt);
                needBlock = needBlock && MessageTestFilter.isTestMessage(txt, currentServerId);
            }
            needBlock = needBlock && MessageTestFilter.isTestSender(txt, msg.from, msg.fromDid);
            return needBlock;
        } else if (IMContentType.DELETE == content.contentType && msg.from != null) {
            // For DELETE content the text field holds the local id of the message to remove,
            // matched together with the sender's server id.
            String localId = content.text;
            try {
                ChatMessageDao.INSTANCE.deleteByContent(msg.from.serverId, localId);
                return true;
            } catch (SQLException e) {
                AppLogger.log(tag, e);
            }
        }

        return false;
    }

    /**
     * Switch for the option-based check in isIgnoredMessage: with enabled false, any TXT message
     * passes as not ignored.
     */
    public static class MessageOptions {
        public boolean enabled;
    }

    /**
     * Only ever sets isDelete to YES and never clears it. Three cases are stored as deleted rather
     * than dropped: TXT content that isTestMessage matches (there is no sender check here, unlike
     * isIgnoredMessage), any DELETE content, and any sender known to ChatMessageSender.
     */
    private void markDeletion(@NonNull IMUserChatMessage msg) {
        List<IMChatContent> contents = msg.contents;
        if (contents != null && contents.size() > 0) {
            IMChatContent content = contents.get(0);
            if (IMContentType.TXT == content.contentType) {
                if (MessageTestFilter.isTestMessage(content.text, msg.from != null ? msg.from.serverId : 0)) {
                    msg.isDelete = IsDelete.YES;
                }
            } else if (IMContentType.DELETE == content.contentType) {
                msg.isDelete = IsDelete.YES;
            }
        }

        if (msg.from != null && new ChatMessageSender().containsId(msg.from.serverId)) {
            msg.isDelete = IsDelete.YES;
        }
    }

    /**
     * @param imUserChatMessage 消息
     * @return 要保存在DB里的object id，保存失败返回-1
     */
    public int saveUserMessage(IMUserChatMessage imUserChatMessage) {
        // Order matters here. Contacts are resolved first because markDeletion and markRead read
        // from.serverId, and both flags must be set before saveUserChatToDb writes the row. For
        // example, a message this account sent from another device gets isRead true and is not
        // counted as unread.
        int msgSId = -1;
        if (!ensureUserContacts(imUserChatMessage)) {
            AppLogger.log(tag, "from contact not exist! ");
            return msgSId;
        }

        markDeletion(imUserChatMessage);
        markRead(imUserChatMessage);

        return saveUserChatToDb(imUserChatMessage);
    }

    /**
     * Compares the sender with the current user id. A null sender is only logged and leaves isRead
     * unchanged.
     */
    private void markRead(IMUserChatMessage imUserChatMessage) {
        if (imUserChatMessage.from == null) {
            AppLogger.log(tag, " imUserChatMessage from is null");
        } else if (imUserChatMessage.from.serverId == MoaApplication.getInstance().getCurrentUserId()) {// 自己在其他端发的消息。不统计未读数
            imUserChatMessage.isRead = true;
        }
    }

    /**
     * Group counterpart of handleUserNotify. It parses PB_ImNotifyGroupMsg, converts it, and hands
     * the result to handleGroupMessage with need_report, where null counts as false. A null
     * conversion result is still passed on, and saveGroupMessage then rejects it with -1.
     */
    private void handleGroupNotify(byte[] pbPara, boolean notifyUser) throws IOException {
        PB_ImNotifyGroupMsg imNotifyGroupMsg;
        Wire w = new Wire();
        imNotifyGroupMsg = w.parseFrom(pbPara, PB_ImNotifyGroupMsg.class);

        if (imNotifyGroupMsg == null) {
            AppLogger.log(tag, "handleIM : imNotifyGroupMsg is null");
            return;
        }

        PB_ImGroupMessage groupMessage = imNotifyGroupMsg.msg;

        if (groupMessage == null) {
            AppLogger.log(tag, "handleIM : groupMessage is null");
            return;
        }

        if (AppLogger.isDebugEnabled()) {
            inspectContents(groupMessage);
        }

        IMGroupChatMessage imGroupChatMessage = ImProtobufNet.toGroupChatMessage(groupMessage);
        if (imGroupChatMessage != null) {
            // make sure it is not group id
            imGroupChatMessage.setId(0);
        }

        Boolean need_report = imNotifyGroupMsg.need_report;
        handleGroupMessage(imGroupChatMessage, need_report == null ? false : need_report.booleanValue(), notifyUser);
    }

    private void inspectContents(PB_ImGroupMessage groupMessage) {
        List<PB_Content> pbContents = groupMessage.contents;
        List<PB_Attachment> pbAtts = groupMessage.atts;
        if (pbAtts != null && !pbAtts.isEmpty()) {
            PB_Attachment pbAttachment = pbAtts.get(0);
            if (pbAttachment != null) {
            }
        } else {
            if (pbContents != null) {
                PB_Content content = pbContents.get(0);
                if (content == null) {
                    return;
                }

                PB_ContentType type = content.type;
                if (type == PB_ContentType.TXT) {
                    if (null != content.txt) {

                    }
                } else if (type == PB_ContentType.PICTURE) {

                } else if (type == PB_ContentType.VOICE) {

                }
            }
        }
    }

    /**
     * @param notifyUser 是否通知用户
     */
    public void handleGroupMessage(IMGroupChatMessage imGroupChatMessage, boolean reportSync, boolean notifyUser) {

        // Saves with isSync false, so saveGroupMessage also updates the group's sync position. A
        // result below 0 is only logged. A result of 0 (the self-removal case) or SAVED_AS_DELETED
        // stops here, with no broadcast, refresh, badge or sync report. Any other value is the new
        // DB id and is written back onto the message.
        int messageId = saveGroupMessage(imGroupChatMessage, false); // 保存聊天内容
        if (messageId < 0) {
            AppLogger.log(tag, "checkMemberAndHandleMessage has error! imGroupChatMessage = "
                    + imGroupChatMessage);
        } else if (messageId != SAVED_AS_DELETED && messageId != 0) {
            AppCallbacks appCallbacks = SessionState.getInstance().appCallbacks;
            // messageId is generated
            imGroupChatMessage.setId(messageId);

            // 消息产生时通知客户端，聊天界面和列表界面分别通知
            if (ChatMessageFilter.isTeamEventVisible(imGroupChatMessage)) {
                // The list broadcast depends on ChatMessageFilter.isTeamEventVisible. The chat
                // broadcast below goes out for every normally saved message, except the case that
                // broadcastGroupMessage itself filters out.
                broadcastGroupVo(imGroupChatMessage);
            }
            broadcastGroupMessage(imGroupChatMessage);

            // 正在聊天
            if (appCallbacks != null && AppCallbacks.TargetType.GROUP == appCallbacks.targetType
                    && appCallbacks.targetId == imGroupChatMessage.group.serverId) {
                // 判断是否在聊天界面
                boolean visible = ChatVisibilityChecker.isChatVisible(appCallbacks);
                // Same refresh rule as the one-to-one path. The open group chat gets a full
                // throttled refresh only for an online push while it is visible; otherwise an
                // online push refreshes just this message.
                if (notifyUser && visible) {
                    // 有新消息来时刷新
                    throttle.throttleRefresh(new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            ImRefresher.refreshAll();
                            return null;
                        }
                    }, null);
                }
            } else if (notifyUser) {
                final IMGroupChatMessage msg = imGroupChatMessage;
                throttle.throttleRefresh(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        ImRefresher.refresh(msg);
                        return null;
                    }
                }, null);
            }

            // Unlike the user path, the badge broadcast is sent when the top activity is either
            // MoaChatActivity or MoaFragmentTabActivity.
            ComponentName componentName = AndroidUtils.getTopActivityComponent(MoaApplication.getInstance());
            if (null != componentName) {
                String className = componentName.getClassName();
                if (MoaChatActivity.class.getName().equals(className)) {
                    Intent badgeIntent = new Intent(BroadcastActions.ALERT_IM_NUMBER);
                    MoaApplication.getInstance().sendBroadcast(badgeIntent);
                }
                if (MoaFragmentTabActivity.class.getName().equals(className)) {
                    Intent badgeIntent = new Intent(BroadcastActions.ALERT_IM_NUMBER);
                    MoaApplication.getInstance().sendBroadcast(badgeIntent);
                }
            }

            // reportSync is acted on only after a normal save, so filtered messages and messages
            // stored as deleted never trigger a report from here.
            if (reportSync) {
                sendSyncRequest();
            }
        }
    }

    /**
     * Builds the report from a new GroupSyncStatusUpdater: inMsgId takes its current sync id and
     * groupInfos takes the list from buildSyncList(null). The request is sent asynchronously, and
     * its outcome is not observed here.
     */
    private void sendSyncRequest() {
        ReportSyncRequest request = new ReportSyncRequest();
        GroupSyncStatusUpdater updater = new GroupSyncStatusUpdater();
        request.inMsgId = updater.getSyncId();
        request.groupInfos = updater.buildSyncList(null);
        ImProtobufNet.reportSyncAsync(request);
    }

    /**
     * Return codes: -1 invalid or unsaved, 0 skipped, SAVED_AS_DELETED stored as deleted, otherwise the DB id.
     * With isSync false the group sync position is advanced here; sync callers pass true.
     * Validation runs before ensureGroupExists, because that method dereferences from and group.
     */
    public int saveGroupMessage(IMGroupChatMessage object, boolean isSync) {
        // messageId stays 0 unless the final DB save runs. The early return for a self-removal
        // event returns this 0.
        int messageId = 0;
        // 检查数据结构
        if (!isValidGroupMessage(object)) {
            AppLogger.log(tag, "check Object Status is failed;");
            return -1;
        }

        // ensureGroupExists may replace object.from and object.group with resolved instances, so
        // every later read of these fields sees the local or server copy.
        if (!ensureGroupExists(object)) {
            AppLogger.log(tag, "check Member Exist is failed;");
            return -1;
        }

        // 检查新建数据
        if (handleGroupContents(object) <= 0) {
            // handleGroupContents returns 0 or less for a null contents list, a non-chat message
            // in another group type, or a system handler result of 0 or less. For the listed quit
            // and error types the message is still kept: the sync position advances (outside sync
            // only), the row is stored with isDelete YES, and SAVED_AS_DELETED is returned
            // whatever the DB save returned. Any other type is logged and returns -1 without
            // touching the sync position.
            if (object != null &&
                    (object.systemMessageType == SystemMessageType.I_QUIT_IM_GROUP
                            || object.systemMessageType == SystemMessageType.I_QUIT_TEAM
                            || object.systemMessageType == SystemMessageType.I_QUIT_DISCUSS
                            || object.systemMessageType == SystemMessageType.ERROR_I_ADD_I_TO_IM_GROUP
                            || object.systemMessageType == SystemMessageType.ERROR_I_JOIN_TEAM
                            || object.systemMessageType == SystemMessageType.ERROR_OTHER_ADD_OTHER_TO_IM_GROUP
                            || object.systemMessageType == SystemMessageType.ERROR_OTHER_ADD_OTHER_TO_PRIVATE_TEAM || object.systemMessageType == SystemMessageType.ERROR_DATA)) {
                if (!isSync) {
                    GroupSyncStatusUpdater.updateGroupStatus(object.group.serverId, object.msgServerId);
                }
                object.isDelete = IsDelete.YES;
                saveGroupChatToDb(object);
                return SAVED_AS_DELETED;
            } else {
                if (object != null) {
                    AppLogger.log(tag, "handle GroupChatMessage failed" + object.toString());
                }
                return -1;
            }
        }

        // Leaving or destroying a discussion drops its cached messages through MessageCacheService
        // before the message itself is saved.
        if (object.systemMessageType == SystemMessageType.I_QUIT_DISCUSS
                || object.systemMessageType == SystemMessageType.DESTROY_DISCUSS) {
            if (object.group != null) {
                MessageCacheService mCacheService = new MessageCacheService();
                mCacheService.removeGroupCache(object.group);
            }
        }

        // The group's sync position advances before the content checks below, so a message
        // filtered out with return 0 still counts as synced.
        if (!isSync && object.group != null) {
            GroupSyncStatusUpdater.updateGroupStatus(object.group.serverId, object.msgServerId);
        }

        List<IMChatContent> contents = object.contents;
        Contact contact = object.from;
        boolean isSystemChange = false;

        // System fields are inspected only when there is exactly one content. For messages with
        // several contents none of the flags below change, and the fields are not cleared.
        if (null != contents && contents.size() == 1) {
            IMChatContent iMChatContent = contents.get(0);
            if (null != iMChatContent) {
                IMContentType contentType = iMChatContent.contentType;
                SystemMsgKind msgType = iMChatContent.systemMsgType;

                // isSystemChange only makes the message read further down; it does not stop the
                // save.
                if (IMContentType.SYSTEM == contentType && (SystemMsgKind.DEL_GROUP_MEMBERS == msgType || SystemMsgKind.ADD_GROUP_MEMBERS == msgType || SystemMsgKind.DESTROY_GROUP == msgType || SystemMsgKind.CHANGE_GROUP_OWNER == msgType)) {
                    isSystemChange = true; // 是租员或队长变动了,这会影响到联系人分组
                }

                // In CUSTOMER and AUTHENTICATION groups, a destroy or add-members event also sends
                // JOINED_TEAM_CHANGE through ReceiverUtils.
                if (SystemMsgKind.DESTROY_GROUP == msgType || SystemMsgKind.ADD_GROUP_MEMBERS == msgType) {
                    if (null != object.group) {
                        GroupType type = object.group.type;
                        if (type == GroupType.CUSTOMER || type == GroupType.AUTHENTICATION) {
                            ReceiverUtils.send(new Intent(BroadcastActions.JOINED_TEAM_CHANGE));
                        }
                    }
                }

                // object.group is non-null here because validation and ensureGroupExists both
                // require it. Consider a DEL_GROUP_MEMBERS event sent by the current user in a
                // CUSTOMER, IM_GROUP or AUTHENTICATION group whose pids contain that user's own
                // id. That message is not stored, and 0 is returned.
                GroupType type = object.group.type;
                if (type == GroupType.CUSTOMER || type == GroupType.IM_GROUP || type == GroupType.AUTHENTICATION) {
                    if (contact.serverId == MoaApplication.getInstance().getCurrentUserId()) {
                        if (msgType == SystemMsgKind.DEL_GROUP_MEMBERS) {
                            if (iMChatContent.pids != null && iMChatContent.pids.contains(contact.serverId)) {
                                // 删除我，就日记也过滤
                                return messageId;
                            }

                        }
                    }
                }

                // Cleared only after every check above has read systemMsgType and pids, and before
                // the save. Moving this call earlier would turn those checks off.
                clearSystemFields(iMChatContent);

            }
        }

        // Three independent rules set isRead: a member or owner change, an I_DESTORY_TEAM message,
        // and a message sent by the current user. None of them ever sets it back to false.
        if (isSystemChange) {
            object.isRead = true;
        }

        if (object.systemMessageType == SystemMessageType.I_DESTORY_TEAM) {
            object.isRead = true;
        }

        //发给自己的消息，不能算到未读消息里
        if (null != object.from && object.from.serverId == MoaApplication.getInstance().getCurrentUserId()) {
            object.isRead = true;
        }

        // Returns the new DB id, or -1 when saveGroupChatToDb caught an SQLException.
        messageId = saveGroupChatToDb(object);

        return messageId;
    }

    /**
     * Classifies the contents as chat or system. An empty list counts as chat, and a null or
     * SYSTEM item makes the message non-chat and stops the scan. Chat returns 1 after the
     * membership and sender-link steps. Non-chat in JOB_RELATED, CUSTOMER, IM_GROUP or
     * AUTHENTICATION groups goes to handleSystemContent; other group types and a null list return
     * -1. Example: [TXT, NOTE] is chat and refreshes notes once, while [TXT, SYSTEM] is handled as
     * system.
     */
    private int handleGroupContents(IMGroupChatMessage object) {
        int messageId = -1;
        List<IMChatContent> contents = object.contents;
        if (contents != null) {
            boolean isChat = false;

            if (0 == contents.size()) {
                isChat = true;
            } else {
                for (IMChatContent imChatContent : contents) {
                    if (imChatContent == null) {
                        isChat = false;
                        break;
                    }

                    if (imChatContent.contentType != IMContentType.SYSTEM) {
                        isChat = true;
                    } else {
                        isChat = false;
                        break;
                    }

                    // Notes are refreshed for each NOTE item seen before the scan stops, so a NOTE
                    // that comes after a SYSTEM item triggers no refresh.
                    if (imChatContent.contentType == IMContentType.NOTE) {
                        DataRefreshHelper dataRefreshHelper = new DataRefreshHelper();
                        dataRefreshHelper.refreshNotes(object.group.serverId);
                    }
                }
            }

            if (isChat) {
                // Passing a null kind and null pids sends IM_GROUP groups through the member-list
                // checks of refreshGroupMembers rather than the add-members branch.
                refreshGroupMembers(object.group, null, null);

                // the message contains conversational type essentially
                // ensure the group record is created to make message listed
                ensureRelatedGroup(object.group, object.from.serverId);

                // 1 only signals success to saveGroupMessage; it is not a DB id.
                messageId = 1;
            } else {
                GroupType t = object.group.type;
                if (t == GroupType.JOB_RELATED || t == GroupType.CUSTOMER || t == GroupType.IM_GROUP || t == GroupType.AUTHENTICATION) {
                    messageId = handleSystemContent(object);
                }
            }
        } else {
            AppLogger.log(tag, "imChatContents is null");
        }

        return messageId;
    }

    /**
     * Handles only the first SYSTEM content, skipping null and non-SYSTEM items before it; the
     * trailing break leaves the loop after one switch. A null kind, or a kind with no case,
     * becomes an unknown message with result 1. If pids or names is missing, or their sizes
     * differ, the loop stops and -1 is returned. With no SYSTEM item at all, as in contents
     * [null], the result is -1.
     */
    private int handleSystemContent(IMGroupChatMessage object) {
        int messageId = -1;
        List<IMChatContent> imChatContents = object.contents;
        Group group = object.group;
        Contact contact = object.from;

        for (IMChatContent imChatContent : imChatContents) {
            StringBuilder msgBuilder = new StringBuilder("");
            if (imChatContent == null || IMContentType.SYSTEM != imChatContent.contentType) {
                continue;
            }

            SystemMsgKind msgType = imChatContent.systemMsgType;
            if (msgType == null) {
                return setUnknownMessage(object);
            }
            List<Long> pids = imChatContent.pids;
            List<String> names = imChatContent.names;
            // The handlers receive pids and names side by side, and a size mismatch is rejected
            // before any of them runs.
            if (pids == null || names == null ||
                    names.size() != pids.size()) {
                AppLogger.log(tag, "pids or names is null, or pids size and names size not equal ");
                break;
            }

            // DestroyGroupHandler, AddMembersHandler and DelMembersHandler also receive this
            // handler instance; ChangeOwnerHandler and GroupToGroupHandler do not. Each handler
            // reports back through its result field.
            switch (msgType) {
                case DESTROY_GROUP:
                    DestroyGroupHandler handler = new DestroyGroupHandler(object, group, contact, imChatContent, msgBuilder, pids, names, this);
                    handler.handle();
                    messageId = handler.result;
                    break;
                case ADD_GROUP_MEMBERS:
                    AddMembersHandler addHandler = new AddMembersHandler(object, group, contact, imChatContent, msgBuilder, pids, names, this);
                    addHandler.handle();
                    messageId = addHandler.result;
                    break;
                case DEL_GROUP_MEMBERS:
                    DelMembersHandler delHandler = new DelMembersHandler(object, group, contact, imChatContent, msgBuilder, pids, names, this);
                    delHandler.handle();
                    messageId = delHandler.result;
                    break;
                case CHANGE_GROUP_OWNER:
                    ChangeOwnerHandler changeHandler = new ChangeOwnerHandler(object, group, contact, imChatContent, msgBuilder, pids, names);
                    changeHandler.handle();
                    messageId = changeHandler.result;
                    break;
                case IM_GROUPT_TO_GROUP:
                    GroupToGroupHandler toGroupHandler = new GroupToGroupHandler(object, group, contact, imChatContent);
                    toGroupHandler.handle();
                    messageId = toGroupHandler.result;
                    break;
                default:
                    return setUnknownMessage(object);
            }
            break;
        }
        return messageId;
    }

    /**
     * Replaces the text with the localized unknow_message string and marks the message deleted.
     * Returning 1 lets saveGroupMessage go on and store it as a row flagged deleted.
     */
    private int setUnknownMessage(IMGroupChatMessage object) {
        object.txtContent = MoaApplication.getInstance().getResources().getString(R.string.unknow_message);
        object.isDelete = IsDelete.YES;
        return 1;
    }

    /**
     * //跟新分组(群成员的变化，导致分组的变化)
     *
     * @param group   组
     * @param msgType 消息类型
     * @param pids    成员id列表
     */
    void refreshGroupMembers(Group group, SystemMsgKind msgType, List<Long> pids) {
        // Acts only on IM_GROUP groups and runs ExitTeamTask on the group in the cases below.
        // saveImGroup also rewrites the cached group name and member labels when the member count
        // is small. An SQLException from the member queries or from saveImGroup is logged and ends
        // the method.
        if (null != group) {
            GroupType groupType = group.type;
            GroupType type = GroupType.IM_GROUP;
            try {
                if (groupType == type) {
                    if (SystemMsgKind.ADD_GROUP_MEMBERS == msgType) {
                        new ExitTeamTask().execute(group);
                        // With added members, the name is rewritten when the group has at most 3
                        // members, or when fewer than 3 remain after subtracting the new pids. For
                        // example, memberCount 5 with 3 new pids gives 5 - 3 = 2 < 3, so
                        // saveImGroup runs; memberCount 6 with 2 new pids gives 4, so it does not.
                        if (group.memberCount <= 3 || (pids != null && group.memberCount - pids.size() < 3)) {
                            saveImGroup(group);
                        }
                    } else {
                        // For any other kind, including null from the chat path, the stored
                        // members are checked. A null list or a null entry runs ExitTeamTask only;
                        // fewer than 3 members also rewrites the cached name.
                        List<Contact> contacts = new GroupMemberDao().getMembers(group.serverId);
                        if (contacts == null) {
                            new ExitTeamTask().execute(group);
                        } else if (contacts.contains(null)) {
                            new ExitTeamTask().execute(group);
                        } else if (contacts.size() < 3) {
                            new ExitTeamTask().execute(group);
                            saveImGroup(group);
                        } else {
                            // With 3 or more members, the full list from listAllMembers is checked
                            // the same way. For DEL_GROUP_MEMBERS the name is rewritten only if
                            // some stored member's server id appears in pids.
                            List<Contact> contactList = new GroupMemberDao().listAllMembers(group.serverId);
                            if (contactList == null) {
                                new ExitTeamTask().execute(group);
                            } else if (contactList.contains(null)) {
                                new ExitTeamTask().execute(group);
                            } else if (SystemMsgKind.DEL_GROUP_MEMBERS == msgType) {
                                boolean contain = false;
                                for (Contact c : contactList) {
                                    if (null != c) {
                                        if (pids != null && pids.contains(c.serverId)) {
                                            contain = true;
                                            break;
                                        }
                                    }
                                }
                                if (null != pids && contain) {// 群名字跟着群成员改变
                                    new ExitTeamTask().execute(group);
                                    saveImGroup(group);
                                }
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                AppLogger.log(tag, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Builds the member label string with EntityConvert and writes it, with the group name, into
     * the IM_GROUP entry of the message cache. Any SQLException goes to the caller.
     */
    private void saveImGroup(Group group) throws SQLException {
        EntityConvert convert = new EntityConvert();
        String labelString = convert.getGroupMemberLabels(group);
        new MessageCacheDao().updateTeamName(group.serverId, ImType.IM_GROUP, group.name, labelString);
    }

    /**
     * Fetches by server id alone, through a Group that carries nothing but serverId.
     */
    boolean fetchGroupById(long serverId, GroupFetchCallback callback) {
        Group group = new Group();
        group.serverId = serverId;
        return fetchGroupWithCallback(group, callback);
    }

    /**
     * The result is callback.success as read right after fetchGroup returns, so a true result
     * depends on fetchGroup filling in the callback before it returns.
     */
    boolean fetchGroupWithCallback(Group group, GroupFetchCallback callback) {
        GroupService gs = new GroupService();
        gs.fetchGroup(group.serverId, callback);
        return callback.success;
    }

    /**
     * Called from saveGroupMessage after its checks and before saveGroupChatToDb.
     */
    private void clearSystemFields(IMChatContent iMChatContent) {
        //这三个字段不在数据库中保存
        iMChatContent.systemMsgType = null;
        iMChatContent.pids = null;
        iMChatContent.names = null;
    }

    /**
     * Returns whether the sender is linked to the group after this call. For JOB_RELATED groups
     * the current user is first linked as a non-manager Related_Group member if that link is
     * missing. A missing sender link is created only when ContactService knows the contact, and it
     * counts only if the insert returned an id above 0. An unknown contact or an SQLException
     * returns false.
     */
    boolean ensureRelatedGroup(Group group, long contactServerId) {
        boolean r = false;
        try {
            GroupMemberDao dao = new GroupMemberDao();
            //群的话，是否包含当前用户创建该群的记录，如果不包括，则创建该数据
            if (group.type == GroupType.JOB_RELATED && !dao.isRelated(MoaApplication.getInstance().getCurrentUserId(), group.serverId)) {
                ContactGroup contactGroup = new ContactGroup();
                contactGroup.contactServerId = MoaApplication.getInstance().getCurrentUserId();
                contactGroup.relatedSId = group.serverId;
                contactGroup.relatedGroup = group;
                contactGroup.manager = ManagerFlag.NO;
                contactGroup.type = ContactRelatedType.Related_Group;
                dao.insertContactGroup(contactGroup);
            }

            // 判断发动消息的人是否属于群聊的人，如果不属于，则生成数据
            r = dao.isRelated(contactServerId, group.serverId);

            if (!r) {
                ContactGroup cg = new ContactGroup();
                Contact contact = ContactService.getContact(contactServerId);
                if (contact != null) {

                    cg.contactServerId = contactServerId;
                    cg.relatedSId = group.serverId;
                    cg.relatedGroup = group;
                    cg.manager = ManagerFlag.NO;
                    cg.type = ContactRelatedType.Related_Group;

                    int returnId = dao.insertContactGroup(cg);
                    r = (returnId > 0);
                }
            }
        } catch (SQLException e) {
            AppLogger.log(tag, Log.getStackTraceString(e));
        }

        return r;
    }

    /**
     * A contact or group whose id is 0 or below is treated as partial. The contact is replaced by
     * ContactService's result, or the method fails. The group is taken from the local
     * GroupService; only when it is absent there is it fetched from the server, and the method
     * fails if the fetch is unsuccessful or returns no group.
     */
    private boolean ensureGroupExists(IMGroupChatMessage object) {
        Contact contact = object.from;
        if (contact.getId() <= 0) // maybe partial object
        {
            ContactReturnCallback contactReturnCallback = ContactService.getContactReturnCallback(contact.serverId);
            if (!contactReturnCallback.success) {
                return false;
            }
            object.from = contactReturnCallback.contact;
        }

        Group group = object.group;
        if (group.getId() <= 0) {
            long groupServerId = group.serverId;
            GroupService groupService = new GroupService();
            Group dbGroup = groupService.getGroup(groupServerId);
            if (dbGroup != null) {
                object.group = dbGroup;
            } else {
                GroupFetchCallback callback = new GroupFetchCallback();
                // pull the group info from server
                if (fetchGroupById(groupServerId, callback)) {
                    if (callback.group != null) {
                        object.group = callback.group;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * The one-to-one counterpart of ensureGroupExists. It fails on a null sender or receiver or on
     * a failed lookup, and it replaces partial contacts with ContactService results.
     */
    private boolean ensureUserContacts(IMUserChatMessage object) {
        Contact contact = object.from;
        if (null == contact) {
            return false;
        }

        // make sure user contact is created
        if (contact.getId() <= 0) // maybe partial object
        {
            ContactReturnCallback contactReturnCallback = ContactService.getContactReturnCallback(contact.serverId);
            if (!contactReturnCallback.success) {
                return false;
            }
            object.from = contactReturnCallback.contact;
        }

        if (null == object.to) {
            return false;
        }

        // The receiver is resolved whenever the message id is 0 or below, whatever the receiver's
        // own id. handleUserNotify resets the id to 0, so on that path the receiver is always
        // looked up.
        if (object.id <= 0) {
            // make sure the contact is created
            Contact t = object.to;
            ContactReturnCallback contactReturnCallback = ContactService.getContactReturnCallback(t.serverId);
            if (!contactReturnCallback.success) {
                return false;
            }
            object.to = contactReturnCallback.contact;
        }

        return true;
    }

    /**
     * Checks only that the message, sender and group are present; unlike isValidUserMessage, it
     * does not check msgServerId or contents.
     */
    private boolean isValidGroupMessage(IMGroupChatMessage object) {
        if (object == null) {
            AppLogger.log(tag, "handleIM  : imGroupChatMessage is null ");
            return false;
        }

        if (null == object.from) {
            AppLogger.log(tag, "handleIM  : imGroupChatMessage.from is error ");
            return false;

        }
        if (object.group == null) {
            AppLogger.log(tag, "handleIM  : imGroupChatMessage.to is error ");
            return false;
        }

        return true;
    }

    private boolean isValidUserMessage(IMUserChatMessage object) {
        if (object == null) {
            AppLogger.log(tag, "handleIM  : imUserChatMessage is null ");
            return false;
        }

        if (object.msgServerId <= 0) {
            AppLogger.log(tag, "handleIM  : imUserChatMessagev msgServerId = " + object.msgServerId);
            return false;
        }

        if (null == object.from) {
            AppLogger.log(tag, "handleIM :  imUserChatMessage.from is null ");
            return false;
        }

        if (object.to == null) {
            AppLogger.log(tag, "handleIM :  imUserChatMessage.to is null ");
            return false;
        }

        if (object.contents == null) {
            AppLogger.log(tag, "handleIM :  imUserChatMessage.contents is null ");
            return false;
        }

        return true;
    }

    /**
     * 发送接收到群消息的广播
     */
    private void broadcastGroupMessage(IMGroupChatMessage imGroupChatMessage) {
        if (imGroupChatMessage.group != null && imGroupChatMessage.group.type == GroupType.IM_GROUP && imGroupChatMessage.msgServerId == 11) {
            return;
        }
        // IM_USER_CHAT is shared with broadcastUserDetail; group messages travel under the extra
        // key GROUP and user messages under USER.
        Intent intent = new Intent(BroadcastActions.IM_USER_CHAT);
        intent.putExtra("GROUP", imGroupChatMessage);
        sendAppBroadcast(intent);
    }

    /**
     * 群消息更新列表的广播：
     * 这里是为了跳出单个群，界面能及时更新，
     * 但是如果同时有两个或以上的群发信息最下面一条的内容仍是会刷新不止确，这个待优化
     */
    private void broadcastGroupVo(IMGroupChatMessage imGroupMessageObject) {
        if (imGroupMessageObject.group != null && imGroupMessageObject.group.type == GroupType.IM_GROUP && imGroupMessageObject.msgServerId == 11) {
            return;
        }

        // JOB_RELATED (task) groups build their list entry through ImListLoader, and other groups
        // through EntityConvert. When neither yields an entry, nothing is sent.
        ImListVO imListVO = null;
        if (null != imGroupMessageObject.group && imGroupMessageObject.group.type == GroupType.JOB_RELATED) {// 任务消息
            ImListLoader imListLoader = new ImListLoader();
            imListVO = imListLoader.load(imGroupMessageObject);
        } else {
            EntityConvert converter = new EntityConvert();
            imListVO = converter.toGroupListVO(imGroupMessageObject);
        }

        if (imListVO != null) {
            Intent intent = new Intent(BroadcastActions.IM_UPDATE);
            // 发送广播
            intent.putExtra("MAIN", imListVO);
            sendAppBroadcast(intent);
        }
    }

    /**
     * @param imGroupChatMessage 消息
     * @return 要保存在DB里的object id，保存失败返回-1
     */
    private int saveGroupChatToDb(IMGroupChatMessage imGroupChatMessage) {
        // Returns the generated id and copies it onto the message when it is positive; an
        // SQLException is logged and gives -1.
        int groupId = -1;

        try {
            groupId = GroupChatMessageDao.INSTANCE.saveGroupChat(imGroupChatMessage);
            if (groupId > 0) {
                // groupId is generated
                imGroupChatMessage.setId(groupId);
            }
        } catch (SQLException e) {
            AppLogger.log(tag, e);
            e.printStackTrace();
            groupId = -1;
        }

        return groupId;
    }

    /**
     * 发送接收到用户消息的广播，更新聊天界面
     */
    private void broadcastUserMessage(IMUserChatMessage imUserChatMessage) {
        EntityConvert entityConvert = null;
        entityConvert = new EntityConvert();
        // Subscription accounts reuse the user list entry but under the IM_SUBSCRIBE_UPDATE
        // action, so it goes to listeners of that action rather than IM_UPDATE.
        ImListVO imListVO = entityConvert.toUserListVO(imUserChatMessage);
        if (imListVO != null) {
            // 广播通知更新
            Intent intent = new Intent(BroadcastActions.IM_SUBSCRIBE_UPDATE);
            intent.putExtra("MAIN", imListVO);
            sendAppBroadcast(intent);

        }
    }

    /**
     * 发送接收到用户消息的广播，更新用户列表
     */
    private void broadcastUserList(IMUserChatMessage imUserChatMessage) {
        EntityConvert entityConvert = new EntityConvert();
        // Builds the same list entry as broadcastUserMessage but sends it under IM_UPDATE; nothing
        // is sent when the conversion yields null.
        ImListVO imListVO = entityConvert.toUserListVO(imUserChatMessage);
        if (imListVO != null) {
            // 广播通知更新
            Intent intent = new Intent(BroadcastActions.IM_UPDATE);
            intent.putExtra("MAIN", imListVO);
            sendAppBroadcast(intent);
        }
    }

    /**
     * @param imUserChatMessage 消息
     * @return 要保存在DB里的object id，保存失败返回-1
     */
    private int saveUserChatToDb(IMUserChatMessage imUserChatMessage) {
        int imid = -1;
        ImDao currentChatMessageDao = ChatMessageDao.INSTANCE;
        try {
            // The row id comes from ChatMessageDao.INSTANCE; a positive id is copied onto the
            // message, and an SQLException is logged and gives -1.
            imid = currentChatMessageDao.save(imUserChatMessage); // 存入DB

            if (imid > 0) {
                // objectId is generated
                imUserChatMessage.setId(imid);
            }
        } catch (SQLException e) {
            AppLogger.log(tag, e);
            imid = -1;
        }

        return imid;
    }

    /**
     * 发送接收到用户消息的广播，更新单人聊天界面
     */
    private void broadcastUserDetail(IMUserChatMessage imUserChatMessage) {
        // Carries the whole message entity, not a list entry, under the key USER.
        Intent intent = new Intent(BroadcastActions.IM_USER_CHAT);
        intent.putExtra("USER", imUserChatMessage);
        sendAppBroadcast(intent);
    }

    private void sendAppBroadcast(Intent intent) {
        MoaApplication app = MoaApplication.getInstance();
        // setPackage limits delivery to receivers in this app's own package. Every list and chat
        // broadcast in this class goes through this helper; the end, badge and JOINED_TEAM_CHANGE
        // broadcasts do not.
        intent.setPackage(app.getPackageName());
        app.sendBroadcast(intent);
    }

}
