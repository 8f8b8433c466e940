/*
 * Saves batches of one-to-one chat messages from the server inside a single DAO batch call, then
 * records the last server message id as the sync position. For each message, resolveMessages skips
 * ones already stored and marks the rest as sent successfully. For messages sent by the current
 * user, it also works out which local row id to carry before handing the message to ImPushHandler
 * for saving. A failed save stops the batch at once and returns false.
 */
package com.garsadex.pocket.IM.message;

import com.garsadex.pocket.IM.cache.ChatMessageDao;
import com.garsadex.pocket.IM.pojo.IMUserChatMessage;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.common.service.BatchTaskOptimizer;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.sync.service.SyncStatusService;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 批量保存单聊消息
 */
public class UserChatMessageSaver extends BatchTaskOptimizer<IMUserChatMessage> {

    /**
     * Returns the value of resolveMessages run inside callBatchTasks, or false if that call
     * throws.
     */
    @Override
    public boolean processBatch(final List<IMUserChatMessage> messages) {
        boolean lastSuc = false;
        try {
            Boolean b = DaoProvider.getDao(IMUserChatMessage.class).callBatchTasks(
                    new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            return resolveMessages(messages);
                        }
                    });
            lastSuc = b;
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastSuc;
    }

    @Override
    public void onBatchFailed(List<IMUserChatMessage> list) {
    }

    public boolean resolveMessages(List<IMUserChatMessage> messages) {
        // Reflects only the last message that reached the save step; if every message is skipped
        // it stays false, even though the sync id is still updated.
        boolean lastSuc = false;
        IMUserChatMessage lastMessage = null;
        for (IMUserChatMessage message : messages) {
            long serialId;
            if (message != null) {
                serialId = message.msgServerId;
                lastMessage = message;
            } else {
                continue;
            }
            // 以服务器的msgServerId为准 本地已存在且未删除则跳过
            try {
                // Checks for duplicates by msgServerId: an existing undeleted row skips the
                // message, and a deleted row is replaced only when the server message sets
                // replacesDeleted. A lookup error is logged and the message is treated as new.
                IMUserChatMessage msg = new ChatMessageDao().findMessage(serialId);
                if (msg != null) {
                    if (msg.isDelete != IsDelete.YES) {
                        continue;
                    } else {
                        // 本地消息已删除时 由服务器消息的标记决定是否覆盖
                        if (!message.replacesDeleted) {
                            continue;
                        }
                    }
                }
            } catch (SQLException e) {
                AppLogger.error("exception", e);
            }
            message.setSendStatus(SendStatus.SUCCESS);
            long myId = MoaApplication.getInstance().getCurrentUserId();
            // Messages from other users are always saved with id 0; only the current user's own
            // messages may be matched to an existing local row.
            if (message.from.serverId == myId) {
                message.setSelfMessage(true);
                // 如果是自己发的消息则判断是操作还是新增数据
                if (message.sendToServerId > 0) {
                    // A positive sendToServerId is matched against local rows, and any mismatch
                    // clears both id and sendToServerId, so the message is saved without a link to
                    // a local row.
                    try {
                        IMUserChatMessage m = new ChatMessageDao().findBySendToServerId(message.sendToServerId);
                        if (m == null) { // 本地不存在 则插入
                            message.id = 0;
                            message.sendToServerId = 0;
                        } else {
                            long localFromId = m.from.serverId;
                            long localToId = m.to.serverId;
                            long dbMsgServerId = m.msgServerId;
                            long serverFromId = message.from.serverId;
                            long serverToId = message.to.serverId;
                            long serverMsgServerId = message.msgServerId;
                            // Worked cases with the same sender and receiver: local msgServerId 0
                            // with server 5001 takes the local row id, and local 5001 with server
                            // 5001 also takes it. Local 4000 with server 5001 clears the id, and
                            // when both are 0 the id is left as it came.
                            if (localFromId != serverFromId || localToId != serverToId) { // 消息和记录不一致
                                message.id = 0;
                                message.sendToServerId = 0;
                            } else {
                                // 先判断msg_server_id是否存在和是否一致
                                if (dbMsgServerId > 0 && dbMsgServerId != serverMsgServerId) {
                                    message.id = 0;
                                    message.sendToServerId = 0;
                                } else if (dbMsgServerId > 0 && dbMsgServerId == serverMsgServerId) {
                                    message.id = m.id;
                                } else if (dbMsgServerId == 0 && dbMsgServerId != serverMsgServerId) {
                                    message.id = m.id;
                                }
                            }
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                        message.id = 0;
                        message.sendToServerId = 0;
                    }
                } else if (message.getId() > 0) {
                    try {
                        IMUserChatMessage m = new ChatMessageDao().queryById(message.getId());
                        if (m == null) {// 本地不存在 则插入
                            message.setId(0);
                        } else {
                            long localFromId = m.from.serverId;
                            long localToId = m.to.serverId;
                            long dbMsgServerId = m.msgServerId;
                            long serverFromId = message.from.serverId;
                            long serverToId = message.to.serverId;
                            long serverMsgServerId = message.msgServerId;
                            if (localFromId != serverFromId || localToId != serverToId) {
                                message.setId(0);
                            } else {
                                // 先判断msg_server_id是否存在和是否一致
                                if (dbMsgServerId > 0 && dbMsgServerId != serverMsgServerId) {
                                    message.setId(0);
                                }
                            }
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                        message.setId(0);
                    }
                }
            } else {
                message.setId(0);
            }
            // saveUserMessage returns a status; zero or less ends the batch immediately and skips
            // the sync id update.
            long status = new ImPushHandler().saveUserMessage(message);
            ImPushHandler.MessageOptions options = new ImPushHandler.MessageOptions();
            options.enabled = true;
            // Runs the ignore check with options enabled; its return value is not used here.
            new ImPushHandler().isIgnoredMessage(message, options);
            if (status <= 0) {
                lastSuc = false;
                return lastSuc;
            } else {
                lastSuc = true;
            }
        }
        if (lastMessage != null) {
            // The recorded sync position is the msgServerId of the last non-null list element, whether that
            // element was saved or skipped as already present.
            long last = lastMessage.msgServerId;
            //最后一条同步id
            new SyncStatusService().updateLastSyncId(last);
        }
        return lastSuc;
    }
}
