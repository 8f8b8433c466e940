/*
 * Robolectric tests of MessageSender against the local server. Before each test the app signs in
 * with LoginProtobufNetTest's account. Each test then builds a message with ChatMessageFactory,
 * sends it, and checks three things: the callback order recorded by Events, the row in
 * ChatMessageDao and, where a second socket is signed in, the push that socket reads.
 * signInReceiver opens that socket with a ticket issued through the server's state, reads the
 * ticket answer and hands back the input stream; the socket is a field so tearDown can close it.
 * The last test checks that MessageAutoResender's loader drops a resend record for a message that
 * is already sent.
 */
package com.garsadex.pocket.IM.activity.refact.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.IM.activity.ChatMessageFactory;
import com.garsadex.pocket.IM.activity.refact.resender.MessageAutoResender;
import com.garsadex.pocket.IM.cache.ChatMessageDao;
import com.garsadex.pocket.IM.net.ImMessageHolder;
import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.IM.pojo.IMChatContent;
import com.garsadex.pocket.IM.pojo.IMContentType;
import com.garsadex.pocket.IM.pojo.IMUserChatMessage;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.common.protocol.Packet;
import com.garsadex.pocket.common.service.PersonalConfigureService;
import com.garsadex.pocket.login.protocol.LoginProtobufNetTest;
import com.garsadex.pocket.protobuf.PB_AthVerifyTicketReq;
import com.garsadex.pocket.protobuf.PB_AthVerifyTicketRsp;
import com.garsadex.pocket.protobuf.PB_ContentType;
import com.garsadex.pocket.protobuf.PB_ImNotifyUserMsg;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.StandInServer;
import com.squareup.wire.ByteString;
import com.squareup.wire.Wire;

import org.junit.Rule;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import server.ServerState;

/**
 * A message sent to the stand-in server is stored there and pushed to the receiver's connection;
 * the sender's local copy ends as sent (or failed when the server refuses it).
 */
@RunWith(RobolectricTestRunner.class)
public class MessageSenderTest {

	/**
	 * Used both as the message target and as the pid the second socket signs in as.
	 */
	private static final long ADMIN = 10001L;

	@Rule
	public final StandInServer server = new StandInServer();
	private Socket receiver;

	@Before
	public void setUp() throws Exception {
		// Sending needs a signed-in app, so setUp fails the test at once if the login result is an
		// error.
		assertFalse(LoginProtobufNetTest.login(LoginProtobufNetTest.ACCOUNT, LoginProtobufNetTest.PASSWORD).isError);
	}

	@After
	public void tearDown() throws Exception {
		// Null in the tests that never sign in a receiver.
		if (receiver != null) {
			receiver.close();
		}
	}

	/** the other user, signed in on a connection of its own with a ticket the server issued */
	private DataInputStream signInReceiver(long pid) throws Exception {
		// The ticket is taken straight from the server's state for that user, so this socket needs
		// no login exchange of its own.
		ServerState.Ticket t = server.get().getState().issueTicket(server.get().getState().user(pid));
		receiver = new Socket(InetAddress.getLoopbackAddress(), server.get().getPort());
		// A 10-second read timeout makes a later Packet.read throw instead of hanging when no push
		// arrives.
		receiver.setSoTimeout(10000);
		PB_AthVerifyTicketReq req = new PB_AthVerifyTicketReq();
		req.pid = pid;
		req.ticket = ByteString.of(t.value.getBytes(StandardCharsets.UTF_8));
		DataOutputStream out = new DataOutputStream(receiver.getOutputStream());
		// Serial 1 is the only request sent on this socket, so the first packet read back is taken
		// as its answer.
		new Packet((short) 2, ActionCodes.VERIFY_TICKET, 1, 0, req.toByteArray()).write(out);
		// Flushed so the request is sent before the blocking read below.
		out.flush();
		// This same stream goes back to the test, so pushes read later continue after the ticket
		// answer.
		DataInputStream in = new DataInputStream(new BufferedInputStream(receiver.getInputStream()));
		Packet rsp = Packet.read(in);
		// The connection is only used once the ticket answer's result is 0.
		assertEquals(0, (int) new Wire().parseFrom(rsp.body, PB_AthVerifyTicketRsp.class).result);
		return in;
	}

	/**
	 * Only serverId is set; the tests address messages by it alone.
	 */
	private static Contact contact(long serverId) {
		Contact c = new Contact();
		c.serverId = serverId;
		return c;
	}

	/**
	 * Records each callback name in call order, so a test can compare the whole sequence as one
	 * string such as "[start, success]".
	 */
	private static class Events implements ImStateCallback {
		final List<String> seen = new ArrayList<String>();

		public void onStart(IMBaseChatMessage m) {
			seen.add("start");
		}

		public void onProgress(IMBaseChatMessage m) {
			seen.add("progress");
		}

		public void onSendSuccess(IMBaseChatMessage m) {
			seen.add("success");
		}

		public void onSendFailed(IMBaseChatMessage m) {
			seen.add("failed");
		}

		public void onCancel(IMBaseChatMessage m) {
			seen.add("cancel");
		}
	}

	@Test
	public void sentMessageIsPushedToTheReceiver() throws Exception {
		DataInputStream pushes = signInReceiver(ADMIN);
		ImMessageHolder holder = ChatMessageFactory.createMessage("下午三点开会", contact(ADMIN), IMContentType.TXT, null);
		Events events = new Events();

		// The status comes back from send itself, and the callback sequence is checked right after
		// it with no waiting.
		assertEquals(SendStatus.SUCCESS, new MessageSender().send(holder, events));

		assertEquals("[start, success]", events.seen.toString());
		IMUserChatMessage stored = ChatMessageDao.INSTANCE.queryById(holder.message.id);
		assertNotNull(stored);
		assertEquals(SendStatus.SUCCESS, stored.sendStatus);
		// A positive server id shows the server's answer was written back into the local row.
		assertTrue(stored.msgServerId > 0);

		// Blocks until the push arrives or the 10-second timeout throws.
		Packet push = Packet.read(pushes);
		assertEquals(ActionCodes.USER_MSG, push.action);
		PB_ImNotifyUserMsg notify = new Wire().parseFrom(push.body, PB_ImNotifyUserMsg.class);
		assertEquals(stored.msgServerId, (long) notify.msg.msg_id);
		assertEquals(10002L, (long) notify.msg.from_pid);
		assertEquals(ADMIN, (long) notify.msg.to_pid);
		assertTrue(new String(notify.msg.atts.get(0).value.toByteArray(), StandardCharsets.UTF_8).contains("下午三点开会"));
	}

	@Test
	public void messageToUnknownUserEndsFailed() throws Exception {
		// 99999 is not a user the server knows, so the post is refused.
		ImMessageHolder holder = ChatMessageFactory.createMessage("hello", contact(99999L), IMContentType.TXT, null);
		Events events = new Events();

		assertEquals(SendStatus.FAILURE, new MessageSender().send(holder, events));

		// A text message goes from start straight to failed, with no progress step between.
		assertEquals("[start, failed]", events.seen.toString());
		assertEquals(SendStatus.FAILURE, ChatMessageDao.INSTANCE.queryById(holder.message.id).sendStatus);
	}

	@Test
	public void aCommentGoesToTheReceiverWithItsData() throws Exception {
		DataInputStream pushes = signInReceiver(ADMIN);
		// No text is passed; the comment's data is then set on the first content, which the
		// factory has to have created for CT_BB.
		ImMessageHolder holder = ChatMessageFactory.createMessage(null, contact(ADMIN), IMContentType.CT_BB, null);
		IMChatContent content = holder.message.contents.get(0);
		content.contentId = 7L;
		content.contentUser = new IMChatContent.UserContent();
		content.contentUser.setData("写得很好".getBytes(StandardCharsets.UTF_8));

		assertEquals(SendStatus.SUCCESS, new MessageSender().send(holder, new Events()));

		PB_ImNotifyUserMsg notify = new Wire().parseFrom(Packet.read(pushes).body, PB_ImNotifyUserMsg.class);
		// The content type, id 7 and UTF-8 data must all survive the trip through the server into
		// the push.
		assertEquals(PB_ContentType.CT_BB, notify.msg.contents.get(0).type);
		assertEquals(7L, (long) notify.msg.contents.get(0).content_id);
		assertEquals("写得很好", new String(notify.msg.contents.get(0).user.data.toByteArray(), StandardCharsets.UTF_8));
	}

	@Test
	public void theResendRecordOfAMessageSentMeanwhileIsDroppedOnLoading() throws Exception {
		ImMessageHolder holder = ChatMessageFactory.createMessage("已经发出", contact(ADMIN), IMContentType.TXT, null);
		// The message is already SUCCESS before its record is written, so the loader finds it
		// sent.
		assertEquals(SendStatus.SUCCESS, new MessageSender().send(holder, new Events()));
		// the record the resender keeps for a message handed to it (MessageAutoResender.addTask)
		PersonalConfigureService.save(ConfigureModule.RESEND_MESSAGE,
				"{\"msgType\":1,\"msgId\":" + holder.message.id + "}", "1-" + holder.message.id);

		// run() is called on the current thread, so the check below needs no waiting.
		new MessageAutoResender.ResendLoader().run();

		// An empty list means the loader removed the record rather than keeping it for a resend.
		assertTrue(PersonalConfigureService.getList(ConfigureModule.RESEND_MESSAGE).isEmpty());
	}
}
