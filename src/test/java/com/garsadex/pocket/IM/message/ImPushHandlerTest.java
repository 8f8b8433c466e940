/*
 * Robolectric tests feed protobuf push bodies straight to ImPushHandler.dispatch with an action
 * code, then read the outcome back through ChatMessageDao. setUp empties the user message table,
 * stores ME as the login pid and saves both contacts. textMessage builds a PB_ImNotifyUserMsg body
 * with one attachment whose JSON value carries the text. The read-status test stores an own
 * message through USER_MSG_SYNC first, so that the READ_STATUS push has a row to mark.
 */
package com.garsadex.pocket.IM.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.IM.cache.ChatMessageDao;
import com.garsadex.pocket.IM.pojo.IMContentType;
import com.garsadex.pocket.IM.pojo.IMUserChatMessage;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.protobuf.PB_Attachment;
import com.garsadex.pocket.protobuf.PB_ImNotifyUserMsg;
import com.garsadex.pocket.protobuf.PB_ImPushReadStatus;
import com.garsadex.pocket.protobuf.PB_ImUserMessage;
import com.garsadex.pocket.roster.db.ContactDao;
import com.garsadex.pocket.roster.pojo.Contact;
import com.squareup.wire.ByteString;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * A message pushed by the server (SyncMessageProcessor hands it to ImPushHandler.dispatch) ends up
 * in the local message store.
 */
@RunWith(RobolectricTestRunner.class)
public class ImPushHandlerTest {

	private static final long ME = 100L;
	private static final long BOB = 200L;

	@Before
	public void setUp() throws Exception {
		DaoProvider.getDao(IMUserChatMessage.class).deleteBuilder().delete();
		// ME is stored as the own pid before any message is dispatched.
		MoaApplication.getInstance().getPreferences().saveLong("login_pid", ME);
		// Both sides are in the local contacts, as after the roster sync at login: a message whose
		// sender or receiver cannot be resolved is not stored.
		contact(ME, "Me");
		contact(BOB, "Bob");
	}

	private static void contact(long serverId, String name) throws Exception {
		Contact c = new Contact();
		c.serverId = serverId;
		c.name = name;
		new ContactDao().saveContact(c);
	}

	private static byte[] textMessage(long msgId, long from, long to, String text) {
		PB_Attachment att = new PB_Attachment();
		att.type = 10001;
		att.typeinfo = ByteString.of("text".getBytes());
		att.value = ByteString.of(("{\"text\":\"" + text + "\"}").getBytes());
		PB_ImUserMessage msg = new PB_ImUserMessage();
		msg.msg_id = msgId;
		msg.from_pid = from;
		msg.from_name = "Bob";
		msg.to_pid = to;
		// A fixed arrival time keeps the pushed message the same on every run.
		msg.arrivetime = 1700000000000L;
		msg.atts = Arrays.asList(att);
		PB_ImNotifyUserMsg notify = new PB_ImNotifyUserMsg();
		notify.msg = msg;
		return notify.toByteArray();
	}

	@Test
	public void pushedUserMessageIsStoredUnread() throws Exception {
		new ImPushHandler().dispatch(ActionCodes.USER_MSG, textMessage(501, BOB, ME, "你好"));

		IMUserChatMessage stored = ChatMessageDao.INSTANCE.findMessage(501);
		assertNotNull(stored);
		assertEquals(BOB, stored.from.serverId);
		assertEquals(IMContentType.TXT, stored.contents.get(0).contentType);
		assertEquals("你好", stored.contents.get(0).text);
		// A pushed incoming message counts as unread for its sender.
		assertEquals(1, ChatMessageDao.INSTANCE.countUnread(BOB));
	}

	@Test
	public void messageWithoutReceiverIsDropped() throws Exception {
		// to_pid 0 matches neither saved contact, so nothing is stored under id 502.
		new ImPushHandler().dispatch(ActionCodes.USER_MSG, textMessage(502, BOB, 0, "x"));
		assertNull(ChatMessageDao.INSTANCE.findMessage(502));
	}

	@Test
	public void readStatusMarksMyMessagesReadByTheOtherSide() throws Exception {
		// USER_MSG_SYNC carries a message from ME to BOB, which is stored as an own message that
		// the read status can then mark.
		new ImPushHandler().dispatch(ActionCodes.USER_MSG_SYNC, textMessage(601, ME, BOB, "mine"));
		PB_ImPushReadStatus status = new PB_ImPushReadStatus();
		status.pid = BOB;
		status.read_msg_id = 601L;
		// read_msg_id 601 names the newest message BOB has read, here the one just stored.
		new ImPushHandler().dispatch(ActionCodes.READ_STATUS, status.toByteArray());

		assertTrue(ChatMessageDao.INSTANCE.findMessage(601).otherSideIsRead);
	}
}
