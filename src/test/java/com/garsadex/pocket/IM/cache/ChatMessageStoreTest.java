/*
 * Robolectric tests of ChatMessageDao, GroupChatMessageDao and MessageCacheDao, plus the Parcel
 * round trip of a user message. Before each test the three tables are emptied and ME is stored as
 * the login pid, so every test starts with no rows and a known own side. The builders give each
 * row an orderBy equal to its server id, so ordering assertions can be read from the ids.
 * createdTime is 1000 plus the id for user messages and the id itself for cache rows.
 */
package com.garsadex.pocket.IM.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.garsadex.pocket.IM.activity.ImListVO.ImType;
import com.garsadex.pocket.IM.pojo.IMChatContent;
import com.garsadex.pocket.IM.pojo.IMContentType;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.IM.pojo.IMUserChatMessage;
import com.garsadex.pocket.IM.pojo.MessageCache;
import com.garsadex.pocket.IM.vo.MessageSyncItem;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.roster.pojo.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The local message store: single and group chat messages and the conversation cache, on
 * Robolectric's SQLite.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageStoreTest {

	/**
	 * Distinct pids keep the rows of different chats apart; TEAM and TEAM + 1 serve as two
	 * separate groups.
	 */
	private static final long ME = 100L;
	private static final long BOB = 200L;
	private static final long CAROL = 300L;
	private static final long TEAM = 9000L;

	/**
	 * Runs before each test, so counts are not affected by rows left by an earlier test.
	 */
	@Before
	public void emptyTables() throws Exception {
		DaoProvider.getDao(IMUserChatMessage.class).deleteBuilder().delete();
		DaoProvider.getDao(IMGroupChatMessage.class).deleteBuilder().delete();
		DaoProvider.getDao(MessageCache.class).deleteBuilder().delete();
		// The own pid is stored before any DAO call.
		MoaApplication.getInstance().getPreferences().saveLong("login_pid", ME);
	}

	private static Contact contact(long serverId, String name) {
		Contact c = new Contact();
		c.serverId = serverId;
		c.name = name;
		return c;
	}

	/**
	 * Builds a successful message with one TXT content; orderBy copies msgServerId and createdTime
	 * is 1000 + msgServerId, e.g. id 5 gives 1005.
	 */
	private static IMUserChatMessage userMessage(long from, long to, long msgServerId, String text) {
		IMUserChatMessage m = new IMUserChatMessage();
		m.from = contact(from, "u" + from);
		m.to = contact(to, "u" + to);
		m.msgServerId = msgServerId;
		m.orderBy = msgServerId;
		m.createdTime = 1000L + msgServerId;
		m.sendStatus = SendStatus.SUCCESS;
		IMChatContent c = new IMChatContent();
		c.contentType = IMContentType.TXT;
		c.text = text;
		m.contents = new ArrayList<IMChatContent>(Arrays.asList(c));
		m.contentType = IMContentType.TXT;
		m.txtContent = text;
		return m;
	}

	/**
	 * Group rows carry no contents; the read flag is chosen per call so unread counts can be
	 * arranged.
	 */
	private static IMGroupChatMessage groupMessage(long from, long group, long msgServerId, boolean read) {
		IMGroupChatMessage m = new IMGroupChatMessage();
		m.from = contact(from, "u" + from);
		m.groupServerId = group;
		m.msgServerId = msgServerId;
		m.orderBy = msgServerId;
		m.isRead = read;
		m.sendStatus = SendStatus.SUCCESS;
		return m;
	}

	@Test
	public void storedMessageComesBackWithItsContentsAndPeople() throws Exception {
		// insertMessage returns the new row id, which is compared with the id read back below.
		int id = ChatMessageDao.INSTANCE.insertMessage(userMessage(BOB, ME, 5, "你好"));
		assertTrue(id > 0);

		IMUserChatMessage back = ChatMessageDao.INSTANCE.findMessage(5);
		assertEquals(id, back.getId());
		assertEquals(BOB, back.from.serverId);
		// The name is the one the builder set, "u200" for BOB.
		assertEquals("u200", back.from.name);
		assertEquals(ME, back.to.serverId);
		assertEquals(1, back.contents.size());
		assertEquals(IMContentType.TXT, back.contents.get(0).contentType);
		assertEquals("你好", back.contents.get(0).text);
		assertEquals(IsDelete.NO, back.isDelete);
		// No row has server id 6, so the lookup gives null.
		assertNull(ChatMessageDao.INSTANCE.findMessage(6));
	}

	@Test
	public void conversationPagesNewestFirstAndOnlyWithThatContact() throws Exception {
		ChatMessageDao dao = ChatMessageDao.INSTANCE;
		dao.insertMessage(userMessage(BOB, ME, 1, "a"));
		dao.insertMessage(userMessage(ME, BOB, 2, "b"));
		dao.insertMessage(userMessage(CAROL, ME, 3, "other chat"));
		dao.insertMessage(userMessage(BOB, ME, 4, "c"));

		// The arguments are contact, offset and page size. Rows come newest first and include both
		// directions with BOB, so 4 then 2, while CAROL's 3 is left out.
		List<IMUserChatMessage> first = dao.queryUserMessages(BOB, 0, 2);
		assertEquals(2, first.size());
		assertEquals(4, first.get(0).msgServerId);
		assertEquals(2, first.get(1).msgServerId);

		// the next page skips the rows already shown
		List<IMUserChatMessage> next = dao.queryUserMessages(BOB, first.size(), 2);
		// Offset 2 leaves only BOB's oldest message, id 1.
		assertEquals(1, next.size());
		assertEquals(1, next.get(0).msgServerId);

		assertEquals(2, dao.countMessagesBefore(BOB, 2));
		// Compared as sets, so the order of session ids does not matter.
		assertEquals(new HashSet<Long>(Arrays.asList(BOB, CAROL)), new HashSet<Long>(dao.getSessionIds()));
	}

	@Test
	public void saveUpdatesAnExistingRowAndInsertsAnUnknownOne() throws Exception {
		ChatMessageDao dao = ChatMessageDao.INSTANCE;
		IMUserChatMessage m = userMessage(ME, BOB, 0, "draft");
		m.sendStatus = SendStatus.SENDING;
		int id = dao.save(m);

		m.msgServerId = 77;
		m.sendStatus = SendStatus.SUCCESS;
		// Saving the same object again returns the same id and updates that row in place.
		assertEquals(id, dao.save(m));
		assertEquals(SendStatus.SUCCESS, dao.queryById(id).sendStatus);
		assertEquals(77, dao.queryById(id).msgServerId);

		// An id with no row behind it makes save insert a new row and return a fresh id.
		m.id = 12345;
		int other = dao.save(m);
		assertTrue(other > 0 && other != id);
	}

	@Test
	public void readMarksCountOnlyUnreadMessagesFromTheContact() throws Exception {
		ChatMessageDao dao = ChatMessageDao.INSTANCE;
		dao.insertMessage(userMessage(BOB, ME, 1, "a"));
		dao.insertMessage(userMessage(BOB, ME, 2, "b"));
		IMUserChatMessage mine = userMessage(ME, BOB, 3, "c");
		mine.isRead = true;
		dao.insertMessage(mine);
		// Only BOB's two incoming messages count, since the own message 3 is built as read.
		assertEquals(2, dao.countUnread(BOB));

		assertEquals(1, dao.markReadById(1, BOB));
		// Marking an already read row returns 0, so the return value is the number of rows
		// changed.
		assertEquals(0, dao.markReadById(1, BOB));
		assertEquals(1, dao.countUnread(BOB));
		// Only message 2 was still unread, so one row changes.
		assertEquals(1, dao.markAllRead(BOB));
		assertEquals(0, dao.countUnread(BOB));
	}

	@Test
	public void otherSideReadMovesUpToTheReportedMessage() throws Exception {
		ChatMessageDao dao = ChatMessageDao.INSTANCE;
		dao.insertMessage(userMessage(ME, BOB, 10, "a"));
		dao.insertMessage(userMessage(ME, BOB, 11, "b"));
		dao.insertMessage(userMessage(ME, BOB, 12, "c"));
		MessageSyncItem item = new MessageSyncItem();
		item.pid = BOB;
		item.readMsgId = 11;

		// readMsgId 11 marks own messages to BOB up to and including 11, so 10 and 11 change while
		// 12 stays unread by the other side.
		assertEquals(2, dao.updateReadStatus(Arrays.asList(item)));
		assertTrue(dao.findMessage(11).otherSideIsRead);
		assertFalse(dao.findMessage(12).otherSideIsRead);
		// Rows already marked are not changed again, so repeating the same item returns 0.
		assertEquals(0, dao.updateReadStatus(Arrays.asList(item)));
	}

	@Test
	public void recallDeletesOnlyTheSendersMessage() throws Exception {
		ChatMessageDao dao = ChatMessageDao.INSTANCE;
		dao.insertMessage(userMessage(BOB, ME, 20, "recalled"));
		dao.insertMessage(userMessage(CAROL, ME, 21, "kept"));

		// The content holds the recalled message's server id as text; 21 is CAROL's and cannot be
		// deleted as BOB's, and a non-numeric value deletes nothing.
		assertEquals(0, dao.deleteByContent(BOB, "21"));
		assertEquals(0, dao.deleteByContent(BOB, "not a number"));
		assertEquals(1, dao.deleteByContent(BOB, "20"));
		assertNull(dao.findMessage(20));
		assertNotNull(dao.findMessage(21));
	}

	@Test
	public void sendingMessagesLeftOverBecomeFailedButFinishedOnesStay() throws Exception {
		ChatMessageDao dao = ChatMessageDao.INSTANCE;
		IMUserChatMessage sending = userMessage(ME, BOB, 0, "a");
		sending.sendStatus = SendStatus.SENDING;
		int a = dao.insertMessage(sending);
		int b = dao.insertMessage(userMessage(ME, BOB, 31, "b"));

		// Of the two ids, only the SENDING row changes, so the count is 1.
		assertEquals(1, dao.updateStatusByIds(Arrays.asList(a, b)));
		assertEquals(SendStatus.FAILURE, dao.queryById(a).sendStatus);
		assertEquals(SendStatus.SUCCESS, dao.queryById(b).sendStatus);
	}

	@Test
	public void latestMessagePerConversationSkipsDeletedOnes() throws Exception {
		ChatMessageDao dao = ChatMessageDao.INSTANCE;
		dao.insertMessage(userMessage(BOB, ME, 1, "old"));
		dao.insertMessage(userMessage(ME, BOB, 2, "new"));
		IMUserChatMessage deleted = userMessage(CAROL, ME, 3, "gone");
		deleted.isDelete = IsDelete.YES;
		dao.insertMessage(deleted);

		// One row per conversation: BOB's newest is id 2, and CAROL's only message is deleted, so
		// her conversation gives no row.
		List<IMUserChatMessage> latest = dao.queryLatestMessages();
		assertEquals(1, latest.size());
		assertEquals(2, latest.get(0).msgServerId);
	}

	@Test
	public void groupCounterAndPositionsFollowTheGroupsMessages() throws Exception {
		GroupChatMessageDao dao = GroupChatMessageDao.GroupMessageCounter;
		// A group with no messages returns 0.
		assertEquals(0, dao.queryOrderBy(TEAM));
		dao.insertMessage(groupMessage(BOB, TEAM, 40, false));
		dao.insertMessage(groupMessage(CAROL, TEAM, 41, false));
		dao.insertMessage(groupMessage(BOB, TEAM + 1, 90, false));

		// The builder copies the server id into orderBy, so TEAM's highest orderBy and its highest
		// server id are both 41; the latest server id across all groups is 90.
		assertEquals(41, dao.queryOrderBy(TEAM));
		assertEquals(41, dao.queryMaxServerId(TEAM));
		assertEquals(90, dao.queryLatestServerId());
		assertEquals(2, dao.getUnreadCount(TEAM));
		assertNotNull(dao.queryByServerId(41, TEAM));
		// Server id 41 exists only in TEAM, so the lookup is scoped to the group.
		assertNull(dao.queryByServerId(41, TEAM + 1));

		assertEquals(2, dao.deleteGroup(TEAM));
		assertEquals(0, dao.getUnreadCount(TEAM));
		assertEquals(1, dao.getUnreadCount(TEAM + 1));
		assertEquals(3, dao.countByIds(new HashSet<Long>(Arrays.asList(TEAM, TEAM + 1))));
	}

	@Test
	public void clearingHistoryKeepsTheNewestMessages() throws Exception {
		GroupChatMessageDao dao = GroupChatMessageDao.GroupMessageCounter;
		for (long i = 1; i <= 5; i++) {
			dao.insertMessage(groupMessage(BOB, TEAM, i, true));
		}
		// Keeping the newest 2 of 5 messages deletes 3 rows.
		assertEquals(3, dao.deleteMessages(TEAM, 2));
		List<IMGroupChatMessage> left = dao.queryAllMessages();
		assertEquals(2, left.size());
		// The remaining rows come back oldest first, 4 then 5.
		assertEquals(4, left.get(0).msgServerId);
		assertEquals(5, left.get(1).msgServerId);
	}

	@Test
	public void removedConversationReturnsOnlyWithANewerMessage() throws Exception {
		MessageCacheDao dao = MessageCacheDao.instance;
		dao.saveOrUpdateCache(cache(BOB, 5, "hi"));
		MessageCache row = dao.find(BOB, ImType.USER);
		row.removed = true;
		dao.update(row);

		// Saving again with the same message id 5 leaves the conversation removed; only the newer
		// id 6 below clears the flag and replaces the latest content.
		dao.saveOrUpdateCache(cache(BOB, 5, "hi"));
		assertTrue(dao.find(BOB, ImType.USER).removed);
		dao.saveOrUpdateCache(cache(BOB, 6, "again"));
		assertFalse(dao.find(BOB, ImType.USER).removed);
		assertEquals("again", dao.find(BOB, ImType.USER).latestContent);
	}

	@Test
	public void draftAndUnreadCountSurviveNewMessages() throws Exception {
		MessageCacheDao dao = MessageCacheDao.instance;
		dao.saveOrUpdateCache(cache(BOB, 1, "hi"));
		// The draft is saved through updateDraft on a cache matched by serverId and type.
		MessageCache draft = new MessageCache();
		draft.serverId = BOB;
		draft.imType = ImType.USER;
		draft.draftContent = "写到一半";
		dao.updateDraft(draft);
		dao.updateUnReadCount(BOB, ImType.USER, 3);

		// Saving a newer message must not overwrite the draft or the unread count set separately.
		dao.saveOrUpdateCache(cache(BOB, 2, "next"));
		MessageCache row = dao.find(BOB, ImType.USER);
		assertEquals("写到一半", row.draftContent);
		assertEquals(3, row.unreadCount);
		assertEquals("next", row.latestContent);
		// 同一serverId的群会话是另一行
		assertNull(dao.find(BOB, ImType.IM_GROUP));
	}

	@Test
	public void messagePassedInAnIntentKeepsContentsAndPeople() {
		IMUserChatMessage m = userMessage(BOB, ME, 8, "带过去");
		m.id = 3;
		Parcel p = Parcel.obtain();
		m.writeToParcel(p, 0);
		// The parcel is rewound to position 0 before reading; otherwise createFromParcel would
		// start reading at the end of the written data.
		p.setDataPosition(0);
		IMUserChatMessage back = IMUserChatMessage.CREATOR.createFromParcel(p);
		// Recycled once it has been read back.
		p.recycle();

		assertEquals(3, back.id);
		assertEquals(8, back.msgServerId);
		assertEquals(BOB, back.from.serverId);
		assertEquals(ME, back.to.serverId);
		assertEquals("带过去", back.contents.get(0).text);
		assertEquals(SendStatus.SUCCESS, back.sendStatus);
	}

	/**
	 * latestMessageSId and createdTime both take msgServerId, so a higher id is also the newer
	 * message.
	 */
	private static MessageCache cache(long serverId, long msgServerId, String content) {
		MessageCache c = new MessageCache();
		c.serverId = serverId;
		c.imType = ImType.USER;
		c.name = "u" + serverId;
		c.latestContent = content;
		c.latestMessageSId = msgServerId;
		c.createdTime = msgServerId;
		return c;
	}
}
