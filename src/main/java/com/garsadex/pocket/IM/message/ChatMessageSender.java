/*
 * Stores and sends group chat messages, updates stored send statuses for private and group chats,
 * builds session and roaming-history requests, and deletes or sends single messages in the
 * background. A group send first persists the request through the shared group DAO. It then either
 * marks the message failed and reports no network, or posts it with a DAO-owned PostCallback that
 * carries both the request and the caller's callback. Roaming loads stop locally when the start id
 * is negative; otherwise they hand a protobuf request to ImProtobufNet, synchronously or
 * asynchronously. Status updates split messages by SendStatus: finished ones are updated by id in
 * bulk, and sending ones are saved one by one through saveChatMessage.
 */
package com.garsadex.pocket.IM.message;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.garsadex.moa.MOA_JNI;
import com.garsadex.pocket.IM.activity.ChatMessageFactory;
import com.garsadex.pocket.IM.activity.ChatScene;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IM.activity.refact.sender.ImStateCallback;
import com.garsadex.pocket.IM.activity.refact.sender.MessageSender;
import com.garsadex.pocket.IM.cache.ChatMessageDao;
import com.garsadex.pocket.IM.cache.GroupChatMessageDao;
import com.garsadex.pocket.IM.net.GroupMsgRequest;
import com.garsadex.pocket.IM.net.ImMessageHolder;
import com.garsadex.pocket.IM.net.ImProtobufNet;
import com.garsadex.pocket.IM.net.ImMessageHolder;
import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.IM.pojo.IMChatContent;
import com.garsadex.pocket.IM.pojo.IMContentType;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.IM.pojo.IMUserChatMessage;
import com.garsadex.pocket.IM.sync.GroupRoamCallback;
import com.garsadex.pocket.IM.sync.UserRoamCallback;
import com.garsadex.pocket.IM.vo.MessageQueryResult;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.file.service.FileService;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_ImRoamGroupMsgReq;
import com.garsadex.pocket.protobuf.PB_ImRoamUserMsgReq;
import com.garsadex.pocket.protobuf.PB_ImSession;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.storefunction.birthdaybless.vo.BirthdayBlessContent;
import com.garsadex.pocket.utils.BackgroundTask;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ChatMessageSender {
    private static final String TAG = ChatMessageSender.class.getSimpleName();
    /**
     * Shared group DAO instance; PostCallback and ResendCallback objects are created as inner
     * instances of it, so they are bound to this same DAO.
     */
    private GroupChatMessageDao chatDao = GroupChatMessageDao.GroupMessageCounter;
    /**
     * Shared DAO for one-to-one IMUserChatMessage records, used whenever a message or mode is
     * private.
     */
    private ChatMessageDao sessionDao = ChatMessageDao.INSTANCE;

    /**
     * 发送消息
     *
     * @param request  添加网络请求参数
     * @param callback 添加回调函数
     */

    public void sendMessage(GroupMsgRequest request, ResultCallback callback) {
        // Both null checks return silently, so nothing is saved and the callback is never invoked.
        if (request == null || callback == null) {
            return;
        }
        // 拉取排序号
        long orderBy = request.message.orderBy;
        long serverId = request.message.groupServerId;
        // An orderBy of 0 is treated as unassigned, so it is read from the database for the group
        // and written back into the request before saving; if the query throws, orderBy stays 0
        // and the send still goes ahead.
        if (orderBy == 0) {
            try {
                orderBy = new GroupChatMessageDao().queryOrderBy(serverId);
                request.message.orderBy = orderBy;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Saving happens before the network check, so the message is stored even when it cannot be
        // sent, and the offline branch only has to mark it failed.
        chatDao.saveMessage(request);
        if (!NetChangeReciver.isNetworkAvailable()) {
            try {
                chatDao.markSendFailed(request.message);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            CallbackUtils.noNetErrorCallback(callback);
        } else {
            // PostCallback is an inner class of the DAO, so it must be created through chatDao,
            // and it needs both the request and the caller's callback set before the post.
            GroupChatMessageDao.PostCallback pCallback = chatDao.new PostCallback();
            pCallback.request = request;
            pCallback.callback = callback;
            try {
                ImProtobufNet.postGroupMessage(request, pCallback);
            } catch (IOException e) {
                // A synchronous IOException is reported through pCallback rather than directly
                // through the caller's callback.
                CallbackUtils.exceptionCallback(pCallback);
                e.printStackTrace();
            }
        }
    }

    /**
     * 重发消息
     *
     * @param request  添加网络请求参数
     * @param callback 添加回调函数
     */

    public void sendMessageWithRetry(GroupMsgRequest request, ResultCallback callback) throws IOException {
        // Unlike sendMessage, a resend neither saves the request, fills orderBy nor checks the
        // network, and an IOException from posting is thrown to the caller.
        if (request == null || callback == null) {
            return;
        }
        GroupChatMessageDao.ResendCallback resendCallback = chatDao.new ResendCallback();
        resendCallback.request = request;
        resendCallback.callback = callback;
        ImProtobufNet.postGroupMessage(request, resendCallback);
    }

    /**
     * 发送消息(无网络时直接回调错误)
     *
     * @param request  添加网络请求参数
     * @param callback 添加回调函数
     */

    public void sendMessageOffline(GroupMsgRequest request, ResultCallback callback) {
        // Same network branch as sendMessage but without saving or the orderBy lookup, and the
        // post goes through the async variant, which declares no IOException here.
        if (!NetChangeReciver.isNetworkAvailable()) {
            try {
                chatDao.markSendFailed(request.message);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            CallbackUtils.noNetErrorCallback(callback);
        } else {
            GroupChatMessageDao.PostCallback pCallback = chatDao.new PostCallback();
            pCallback.request = request;
            pCallback.callback = callback;
            ImProtobufNet.postGroupMessageAsync(request, pCallback);
        }
    }

    /**
     * 发送图片消息
     *
     * @param request  添加网络请求参数
     * @param callback 添加回调函数
     */

    public void sendGroupPictureMessage(final GroupMsgRequest request, final ResultCallback callback) {
        // Only the first content item is used; it must carry the local original picture path and a
        // JSON text describing the picture.
        IMChatContent content = request.message.contents.get(0);
        final String originPath = content.originalPicturePath;
        // With no original path there is nothing to upload, so the caller gets a default
        // CallbackResult at once and no hash or token request happens.
        if (TextUtils.isEmpty(originPath)) {
            AppLogger.log(TAG, "大图地址为空，直接发送图片msg:" + request.message);
            callback.onResult(new ResultCallback.CallbackResult());
            return;
        } else {
            File f = new File(originPath);
            // The hash is computed by the native library from the absolute path and stored on the
            // content as attachHashCode before the upload token is requested.
            String fileSha1 = new MOA_JNI().getFileHash(f.getAbsolutePath());
            AppLogger.log(TAG, "sendGroupPictureMessage  msg:" + request.message + "  hash:" + fileSha1);
            content.attachHashCode = fileSha1;
            Gson gson = new Gson();
            // The size sent with the token request comes from the JSON in content.text, not from
            // the file on disk.
            ImJsonParser.ImPictureOrFile pictureMessage = gson.fromJson(content.text, ImJsonParser.ImPictureOrFile.class);
            // 图片上传
            try {
                // The anonymous callback forwards the token result unchanged to the caller.
                FileService.getUploadToken(fileSha1, pictureMessage.size, pictureMessage, new ResultCallback() {
                    @Override
                    public <T> void onResult(CallbackResult<T> result) {
                        callback.onResult(result);
                    }
                });
            } catch (Exception e) {
                // Any exception from the upload request becomes an error result on the caller's
                // callback.
                CallbackUtils.exceptionCallback(callback);
            }
        }
    }

    /**
     * 更新消息的发送状态
     *
     * @param msgs
     * @param mode
     */

    public void updateSendStatus(List<IMBaseChatMessage> msgs, ChatScene.Mode mode) {
        try {
            // Mode chooses the DAO only for the bulk update; the later per-message save picks its
            // DAO by message type instead.
            if (mode == ChatScene.Mode.Private_Message) {
                // 更新已成功或失败消息的状态
                List<IMBaseChatMessage> storedList = filterByStatus(msgs, SendStatus.SUCCESS, SendStatus.FAILURE);
                sessionDao.updateStatusByIds(extractIds(storedList));

            } else {
                List<IMBaseChatMessage> storedList = filterByStatus(msgs, SendStatus.SUCCESS, SendStatus.FAILURE);
                // 更新已成功或失败消息的状态
                chatDao.updateStatusByIds(extractIds(storedList));
            }
            // 发送中的消息逐条保存
            List<IMBaseChatMessage> newSendingList = filterByStatus(msgs, SendStatus.SENDING);
            // Because everything shares one try, an SQLException in the bulk update also skips
            // saving the sending messages.
            for (IMBaseChatMessage msg : newSendingList) {
                saveChatMessage(msg);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存消息
     *
     * @param msg
     */

    public int saveChatMessage(IMBaseChatMessage msg) {
        // Stays -1 if a database call throws; otherwise it is the value returned by
        // updateStatusById.
        int ret = -1;
        try {
            // Looks up the local id in the DAO that matches the message type: IMUserChatMessage
            // goes to sessionDao, and every other type goes to chatDao.
            if ((msg instanceof IMUserChatMessage ? sessionDao.queryById(msg.getId()) : chatDao.queryById(msg.getId())) != null) {
                if (msg instanceof IMUserChatMessage) {
                    ret = sessionDao.updateStatusById(msg.getId());
                } else {
                    ret = chatDao.updateStatusById(msg.getId());
                }
            } else {
                // A new row is inserted first and its status is then set by the same id, so both
                // paths end with updateStatusById.
                if (msg instanceof IMUserChatMessage) {
                    sessionDao.insertMessage((IMUserChatMessage) msg);
                    ret = sessionDao.updateStatusById(msg.getId());
                } else {
                    chatDao.insertMessage((IMGroupChatMessage) msg);
                    ret = chatDao.updateStatusById(msg.getId());
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 按发送状态过滤
     *
     * @param msgs
     * @param values
     * @return
     */

    private List<IMBaseChatMessage> filterByStatus(List<IMBaseChatMessage> msgs, SendStatus... values) {
        List<IMBaseChatMessage> result = new ArrayList<IMBaseChatMessage>();
        // A null or empty list yields an empty, non-null list.
        if (null != msgs && msgs.size() > 0) {
            for (IMBaseChatMessage msg : msgs) {
                // A message is added once per matching entry in values; with values SUCCESS,
                // FAILURE and a message in FAILURE, only the second test matches, so it is added
                // once. Input order is kept.
                for (SendStatus val : values) {
                    if (val == msg.getSendStatus()) {
                        result.add(msg);
                    }
                }
            }
        }

        return result;
    }

    /**
     * 提取Ids
     */

    private List<Integer> extractIds(List<? extends IMBaseChatMessage> msgs) {
        // Ids come out in the same order as the messages, and null or empty input gives an empty
        // list.
        List<Integer> ids = new ArrayList<Integer>();
        if (null != msgs && msgs.size() > 0) {
            for (IMBaseChatMessage msg : msgs) {
                ids.add(msg.getId());
            }
        }

        return ids;
    }

    /**
     * 发送会话
     *
     * @param pids
     * @param gids
     * @param ops
     */

    public void requestSessions(Iterable<Long> pids, Iterable<Long> gids, int ops) {
        ArrayList<PB_ImSession> sessions = new ArrayList<>();
        if (pids != null) {
            // Zero ids are skipped, each session sets only pid or only gid, and private sessions
            // are listed before group ones.
            for (long pid : pids) {
                if (pid != 0) {
                    PB_ImSession session = new PB_ImSession();
                    session.pid = pid;
                    sessions.add(session);
                }
            }
        }

        if (gids != null) {
            for (long gid : gids) {
                if (gid != 0) {
                    PB_ImSession session = new PB_ImSession();
                    session.gid = gid;
                    sessions.add(session);
                }
            }
        }

        ImProtobufNet net = new ImProtobufNet();
        // ops is passed through unchanged with the collected sessions, and an empty list is still
        // sent.
        net.modifySessions(sessions, ops);
    }

    public boolean containsId(long id) {
        List<Long> organizeIds = new ArrayList<>();

        return organizeIds.contains(id);
    }

    /**
     * 漫游拉取数据
     *
     * @param pid      联系人服务器Id
     * @param startId
     * @param count
     * @param callback
     */

    public void loadUserRoamMessages(long pid, long startId, int count, ResultCallback callback, boolean async) {
        // 没有更多的数据
        if (startId < 0) {
            // A negative start id means there is no more history: the callback gets a non-error
            // result whose nextId repeats the start id, so -1 in gives nextId -1, and no request
            // is made.
            AppLogger.log(TAG, " 没有更多的数据 startMsgId = " + startId);
            MessageQueryResult result = new MessageQueryResult();
            result.nextId = startId;
            ResultCallback.CallbackResult callbackResult = new ResultCallback.CallbackResult();
            callbackResult.isError = false;
            callbackResult.data = result;
            callback.onResult(callbackResult);
            return;
        }
        PB_ImRoamUserMsgReq req = new PB_ImRoamUserMsgReq();
        req.pid = pid;
        // A start id of 0 leaves start_id unset on the request; only positive ids are sent.
        if (startId > 0) {
            req.start_id = startId;
        }
        req.count = count;
        UserRoamCallback userRoamCallback = new UserRoamCallback(callback);
        // async picks between the async and blocking ImProtobufNet calls, and UserRoamCallback
        // wraps the caller's callback either way.
        if (async) {
            new ImProtobufNet().roamUserMessagesAsync(req, userRoamCallback);
        } else {
            new ImProtobufNet().roamUserMessages(req, userRoamCallback);
        }
    }

    public void loadGroupRoamMessages(long gid, long startId, int count, ResultCallback callback, boolean async) {
        // Mirrors loadUserRoamMessages for a group id: a negative start id ends the load locally,
        // and GroupRoamCallback wraps the callback.
        if (startId < 0) {
            AppLogger.log(TAG, " 没有更多的数据 startMsgId = " + startId);
            MessageQueryResult result = new MessageQueryResult();
            result.nextId = startId;
            ResultCallback.CallbackResult callbackResult = new ResultCallback.CallbackResult();
            callbackResult.isError = false;
            callbackResult.data = result;
            callback.onResult(callbackResult);
            return;
        }
        PB_ImRoamGroupMsgReq req = new PB_ImRoamGroupMsgReq();
        req.gid = gid;
        if (startId > 0) {
            req.start_id = startId;
        }
        req.count = count;
        GroupRoamCallback tmpCallback = new GroupRoamCallback(callback);
        if (async) {
            new ImProtobufNet().roamGroupMessagesAsync(req, tmpCallback);
        } else {
            new ImProtobufNet().roamGroupMessages(req, tmpCallback);
        }
    }

    public static void deleteChatMessageAsync(final IMBaseChatMessage chatMessage) {
        // The delete runs on a BackgroundTask, the message type picks the DAO, other types are
        // ignored, and any exception is logged rather than thrown.
        new BackgroundTask() {
            @Override
            public void doWork() {
                try {
                    if (chatMessage instanceof IMUserChatMessage) {
                        IMUserChatMessage userMessage = (IMUserChatMessage) chatMessage;
                        ChatMessageDao.INSTANCE.deleteMessage(userMessage);
                    } else if (chatMessage instanceof IMGroupChatMessage) {
                        IMGroupChatMessage groupMessage = (IMGroupChatMessage) chatMessage;
                        GroupChatMessageDao.GroupMessageCounter.deleteMessage(groupMessage);
                    }

                } catch (Exception e) {
                    AppLogger.error("exception", e);
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 生日祝福发送短信息
     */
    public static void sendBirthdayBless(Contact contact, String message, String name){
        // The bless content is serialized with Gson into the message text, with type
        // "birthday_bless" and the BIRTHDAY_BLESS content type.
        BirthdayBlessContent blessContent = new BirthdayBlessContent();
        blessContent.type = "birthday_bless";
        blessContent.message = message;
        blessContent.name = name;

        try{
            Gson gson = new Gson();
            final ImMessageHolder holder = ChatMessageFactory.createMessage(gson.toJson(blessContent), contact, IMContentType.BIRTHDAY_BLESS, null);
            // Sending runs on a new thread with a null state callback, so the caller gets no
            // result; the catch only covers building the message, not failures inside the thread.
            Thread sendingThread = new Thread(){
                @Override
                public void run() {
                    new MessageSender().send(holder, (ImStateCallback) null);
                }
            };
            sendingThread.start();
        }catch (Exception e){
            AppLogger.error(TAG, e);
            e.printStackTrace();
        }
    }

}
