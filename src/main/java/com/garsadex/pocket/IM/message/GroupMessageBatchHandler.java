/*
 * Saves batches of group chat messages as a BatchTaskOptimizer subclass. saveGroupMessages first
 * fills in missing sender contact ids. For each message it then checks for a stored row with the
 * same server id and group, skipping it unless that row is deleted and the message sets
 * replacesDeleted. For the user's own messages it sets id to choose between update and insert,
 * then saves each message in its own callBatchTasks call while holding a lock on
 * GroupChatMessageDao.class. The highest saved server id per group is collected and afterwards
 * moves the sync status forward. Any SQL or save exception ends the call with false.
 */
package com.garsadex.pocket.IM.message;

import android.annotation.SuppressLint;
import android.util.Log;

import com.garsadex.pocket.IM.cache.GroupChatMessageDao;
import com.garsadex.pocket.IM.pojo.IMContentType;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.common.pojo.SyncTableStatus;
import com.garsadex.pocket.common.service.BatchTaskOptimizer;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.sync.service.SyncStatusService;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public class GroupMessageBatchHandler extends BatchTaskOptimizer<IMGroupChatMessage> {

	private final String tag = "IMGroupMessageBatchHandle";

	@Override
	public boolean processBatch(List<IMGroupChatMessage> list) {
		// A null list returns false without touching the store.
		if (list == null) {
			return false;
		}
		return saveGroupMessages(list);
	}

	@SuppressLint("UseSparseArrays")
	public boolean saveGroupMessages(List<IMGroupChatMessage> messageList) {
		// 最新的msgSId按照groupId存放
		Map<Long, Long> map = new HashMap<Long, Long>();
		// Must run before the loop so that each saved message already carries its sender's local
		// contact id.
		this.fillMissingContactIds(messageList);
		boolean success = false;
		for (IMGroupChatMessage message : messageList) {
			if (message == null) {
				continue;
			}
			long msgServerId = message.msgServerId;
			long fTo = message.groupServerId;
			try {
				IMGroupChatMessage chatMessage = new GroupChatMessageDao().queryByServerId(msgServerId, fTo);
				// A stored row leads to a save only when it is marked deleted and the incoming
				// message sets replacesDeleted; the system data copied from it is kept.
				if (chatMessage != null) {
					// 更新的时候，如果消息类型为系统消息，继承已经存在的消息的附加数据
					if (chatMessage.contentType == IMContentType.SYSTEM) {
						message.systemData = chatMessage.systemData;
					}
					// 已存在且未删除的消息跳过；已删除的消息只有允许覆盖时才处理
					if (chatMessage.isDelete != IsDelete.YES) {
						continue;
					}
					if (!message.replacesDeleted) {
						continue;
					}

				}
			} catch (SQLException e) {
				AppLogger.log(tag, "queryChatMessageByServerId has SQLException ; msgSId = " + msgServerId + "; fTo = " + fTo
						+ "; error message = " + Log.getStackTraceString(e));
				// Returns at once: messages saved earlier stay saved, but the sync-status step
				// after the loop is skipped.
				return false;
			}

			message.setSendStatus(SendStatus.SUCCESS);
			long selfID = MoaApplication.getInstance().getCurrentUserId();
			// For the user's own messages id decides update or insert; any other sender gets id 0.
			if (message.from.serverId == selfID) {
				message.setSelfMessage(true);
				// When the lookup finds a row with the same sender and group: an old server id
				// above 0 that differs forces an insert; an equal one reuses the row id; an old id
				// of 0 with a new one updates that row. If both ids are 0, id is left as it
				// arrived. For example, a row with id 12 and server id 0 receiving server id 345
				// becomes an update of row 12.
				if (message.sendToServerId > 0) {
					try {
						IMGroupChatMessage chat = new GroupChatMessageDao().queryBySendToServerId(message.sendToServerId);
						if (chat == null) {
							message.id = 0;// 使得执行插入
							message.sendToServerId = 0;
						} else {
							final long oldFSId = chat.from.serverId;
							final long oldGSId = chat.groupServerId;
							final long oldMSId = chat.msgServerId;

							final long nSId = message.from.serverId;
							final long nGSId = message.groupServerId;
							final long nMSId = message.msgServerId;
							if (oldFSId == nSId && oldGSId == nGSId) {
								if (oldMSId > 0 && oldMSId != nMSId) {
									message.id = 0;// 避免更新msgSId
									message.sendToServerId = 0;
								} else if (oldMSId > 0 && oldMSId == nMSId) {
									message.id = chat.id;

								} else if (oldMSId == 0 && oldMSId != nMSId) {
									message.id = chat.id;// 使得执行更新
								}
							} else {
								message.id = 0;// 执行插入
								message.sendToServerId = 0;
							}
						}
					} catch (SQLException e) {
						AppLogger.log(this.tag, Log.getStackTraceString(e));
						// A failed lookup falls back to insert and drops the sendToServerId link.
						message.sendToServerId = 0;
						message.id = 0;// 执行插入
					}
				} else if (message.getId() > 0) {
					try {
						IMGroupChatMessage chat = new GroupChatMessageDao().queryById(message.getId());
						if (chat == null) {
							message.setId(0);
						} else {
							final long oldFSId = chat.from.serverId;
							final long oldGSId = chat.groupServerId;
							final long oldMSId = chat.msgServerId;
							final long nSId = message.from.serverId;
							final long nGSId = message.groupServerId;
							final long nMSId = message.msgServerId;
							if (oldFSId == nSId && oldGSId == nGSId) {
								if (oldMSId > 0 && oldMSId != nMSId) {
									message.setId(0);
								}
							} else {
								message.setId(0);
							}
						}
					} catch (SQLException e) {
						AppLogger.log(this.tag, Log.getStackTraceString(e));
						message.setId(0);
					}
				}
			} else {
				// Id 0 is the value used above to request an insert.
				message.setId(0);
			}

			try {
				final IMGroupChatMessage chatMessage = message;
				// Each message gets its own batch call. success is overwritten each time, so the
				// method returns the result of the last message that reached a save.
				// 推送的保存等这一批存完再查找(同一把锁，先于事务)
				synchronized (GroupChatMessageDao.class) {
					success = DaoProvider.getDao(IMGroupChatMessage.class).callBatchTasks(new Callable<Boolean>() {

						public Boolean call() throws Exception {
							// Only a positive result from saveGroupMessage counts as success.
							long result = new ImPushHandler().saveGroupMessage(chatMessage, true);
							if (result > 0) {
								return true;
							}
							return false;
						}
					});
				}
			} catch (Exception e) {
				AppLogger.log(this.tag, "batch : checkMemberExistAndSaveMessage has SQLException ; imGroupChatMessage = "
						+ message.toString() + Log.getStackTraceString(e));
				return false;
			}

			// 记录每个群保存成功的最大msgSId
			if (success) {
				Long oldSId = map.get(fTo);
				if (oldSId == null) {
					map.put(fTo, msgServerId);
				} else {
					if (msgServerId > oldSId) {
						map.put(fTo, msgServerId);
					}
				}
			}
		}
		if (map != null) {
			Set<Map.Entry<Long, Long>> entrySet = map.entrySet();
			for (Map.Entry<Long, Long> entry : entrySet) {
				long gSId = entry.getKey();
				long msgSId = entry.getValue();

				SyncStatusService syncStatusService = new SyncStatusService();
				SyncTableStatus sts = syncStatusService.getSyncTableStatus(gSId);
				// The status only moves forward: it is written when no row exists or when column1
				// is below the saved max. With column1 110 and max 105 it stays at 110.
				if (sts != null) {
					if (sts.column1 < msgSId) {
						syncStatusService.updateSyncStatus(gSId, msgSId);
					}
				} else {
					syncStatusService.updateSyncStatus(gSId, msgSId);
				}
			}
			map.clear();
		}

		// Returns the result of the last save: an earlier failure followed by a success returns
		// true, and an empty list returns false.
		return success;
	}

	// 为本地id缺失的发送者补全联系人id
	private void fillMissingContactIds(List<IMGroupChatMessage> messageList) {
		// Maps each sender server id to one message from that sender, so each sender is looked up
		// only once.
		HashMap<Long, IMGroupChatMessage> needFetch = new HashMap<Long, IMGroupChatMessage>();

		for (IMGroupChatMessage msg : messageList) {
			if (msg != null && msg.from != null) {
				if (msg.from.id == 0 && msg.from.serverId > 0) {
					// Keyed by sender serverId, so each sender is looked up once; every message from
					// that sender gets the id below.
					needFetch.put(msg.from.serverId, msg);
				}
			}
		}
		// Contacts are fetched only when checkLocalContacts returns 1; otherwise ids stay 0.
		if (ContactService.checkLocalContacts(needFetch.keySet()) == 1) {
			List<Contact> contacts = ContactService.getContacts(needFetch.keySet());
			if (contacts != null) {
				for (Contact contact : contacts) {
					if (contact != null) {
						// The contact id goes onto the mapped message's sender and onto every
						// other message from that sender whose id is still 0.
						Contact its = needFetch.get(contact.serverId).from;
						if (its != null) {
							its.id = contact.id;
							for (IMGroupChatMessage msg : messageList) {
								if (msg != null && msg.from != null && msg.from.id == 0 && msg.from.serverId == its.serverId) {
									msg.from.id = contact.id;
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onBatchFailed(List<IMGroupChatMessage> failedList) {
	}

}
