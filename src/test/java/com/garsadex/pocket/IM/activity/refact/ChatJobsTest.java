package com.garsadex.pocket.IM.activity.refact;

import static com.garsadex.pocket.JobTestSupport.nextStarted;
import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.ChatLauncher;
import com.garsadex.pocket.IM.activity.ImListVO;
import com.garsadex.pocket.IM.activity.message.MessageFragment;
import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.IM.pojo.IMChatContent;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.protocol.Packet;
import com.garsadex.pocket.protobuf.PB_Attachment;
import com.garsadex.pocket.protobuf.PB_AthVerifyTicketReq;
import com.garsadex.pocket.protobuf.PB_ImPostUserMsgReq;
import com.garsadex.pocket.protobuf.PB_ImPostUserMsgRsp;
import com.garsadex.pocket.protobuf.PB_ImPushReadStatus;
import com.garsadex.pocket.protobuf.PB_ImUserMessage;
import com.garsadex.pocket.roster.db.GroupManager;
import com.garsadex.pocket.roster.pojo.Group;
import com.squareup.wire.ByteString;
import com.squareup.wire.Wire;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.roster.db.ContactDao;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.sync.service.SyncManager;
import com.garsadex.pocket.StandInServer;

import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;

import server.ServerState;

/**
 * Chat from the start: log in, open a chat as the app opens it, send and receive; the MESSAGE tab
 * lists the conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

	private static final long ADMIN = 10001L;
	private static final long LINA = 10002L;

	@Rule
	public final StandInServer server = new StandInServer();

	@After
	public void tearDown() throws Exception {
		if (lina != null) {
			lina.close();
		}
		SyncManager.getInstance().stop();
	}

	/** Logs in as the seeded admin and returns the intent the login screen started. */
	private static Intent logIn() throws Exception {
		Intent started = JobTestSupport.logIn("admin@garsadex.example", "Admin@123");
		return started;
	}

	/** Opens the tabs and waits for the roster sync that they start (the user's own card). */
	private static ActivityController<MoaFragmentTabActivity> openTabs(Intent main) throws Exception {
		ActivityController<MoaFragmentTabActivity> tabs = Robolectric.buildActivity(MoaFragmentTabActivity.class, main).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MoaApplication.getInstance().getCurrentContact() != null;
			}
		});
		return tabs;
	}

	/** Opens the chat with a contact as ChatLauncher does. */
	private static MoaChatActivity openChat(Activity from, long pid) throws Exception {
		Contact contact = new ContactDao().queryByServerId(pid);
		assertNotNull(contact);
		new ChatLauncher().startContactChat(from, contact);
		Intent chat = nextStarted(from);
		assertEquals(MoaChatActivity.class.getName(), chat.getComponent().getClassName());
		return Robolectric.buildActivity(MoaChatActivity.class, chat).setup().get();
	}

	private static void type(MoaChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.edttxt_content)).setText(text);
		chat.findViewById(R.id.btn_send_content).performClick();
	}

	@Test
	public void sentTextsReachTheServerAndTheMessageTab() throws Exception {
		Intent main = logIn();
		ActivityController<MoaFragmentTabActivity> tabsShown = openTabs(main);
		final MoaFragmentTabActivity tabs = tabsShown.get();
		MoaChatActivity chat = openChat(tabs, LINA);
		tabsShown.pause().stop();
		final ListView list = (ListView) chat.findViewById(android.R.id.list);

		type(chat, "");
		type(chat, "明天开会");
		type(chat, "十点");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				int sent = 0;
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					Object m = list.getAdapter().getItem(i);
					if (m instanceof IMBaseChatMessage && ((IMBaseChatMessage) m).sendStatus == SendStatus.SUCCESS) {
						sent++;
					}
				}
				return sent == 2;
			}
		});

		// back to the tabs: the MESSAGE tab lists the conversation
		tabsShown.restart().resume();
		final MessageFragment messages = (MessageFragment) tabs.getSupportFragmentManager().findFragmentByTag("MESSAGE");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView rows = (ListView) messages.getView().findViewById(android.R.id.list);
				for (int i = 0; i < rows.getAdapter().getCount(); i++) {
					Object row = rows.getAdapter().getItem(i);
					if (row instanceof ImListVO && ((ImListVO) row).contact != null
							&& ((ImListVO) row).contact.serverId == LINA) {
						return true;
					}
				}
				return false;
			}
		});
	}

	private Socket lina;
	private DataInputStream linaIn;
	private int serial = 1;

	/** Lina, signed in on a connection of her own, posts a text to the admin as her client would. */
	private long linaSends(String text) throws Exception {
		DataOutputStream out;
		if (lina == null) {
			ServerState.Ticket t = server.get().getState().issueTicket(server.get().getState().user(LINA));
			lina = new Socket(InetAddress.getLoopbackAddress(), server.get().getPort());
			lina.setSoTimeout(10000);
			linaIn = new DataInputStream(new BufferedInputStream(lina.getInputStream()));
			out = new DataOutputStream(lina.getOutputStream());
			PB_AthVerifyTicketReq verify = new PB_AthVerifyTicketReq();
			verify.pid = LINA;
			verify.ticket = ByteString.of(t.value.getBytes(StandardCharsets.UTF_8));
			new Packet((short) 2, ActionCodes.VERIFY_TICKET, serial++, 0, verify.toByteArray()).write(out);
			out.flush();
			Packet.read(linaIn);
		}
		out = new DataOutputStream(lina.getOutputStream());
		PB_Attachment att = new PB_Attachment();
		att.type = 10001;
		att.typeinfo = ByteString.of("text".getBytes(StandardCharsets.UTF_8));
		att.value = ByteString.of(("{\"text\":\"" + text + "\"}").getBytes(StandardCharsets.UTF_8));
		PB_ImUserMessage msg = new PB_ImUserMessage();
		msg.to_pid = ADMIN;
		msg.atts = Arrays.asList(att);
		PB_ImPostUserMsgReq post = new PB_ImPostUserMsgReq();
		post.msg = msg;
		new Packet((short) 4, ActionCodes.IM_POST_USER_MSG, serial++, 0, post.toByteArray()).write(out);
		out.flush();
		PB_ImPostUserMsgRsp rsp = new Wire().parseFrom(Packet.read(linaIn).body, PB_ImPostUserMsgRsp.class);
		assertEquals(0, (int) rsp.result);
		return rsp.msg_id;
	}

	@Test
	public void messagesSeenInTheOpenChatAreReportedRead() throws Exception {
		openChat(openTabs(logIn()).get(), LINA);
		linaSends("第一条");
		long last = linaSends("第二条");
		// the report may wait on the main thread: poll Lina's connection between idles
		lina.setSoTimeout(200);
		long read = 0;
		long end = System.currentTimeMillis() + 20000;
		while (read < last && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (linaIn.available() == 0) {
				Thread.sleep(100);
				continue;
			}
			Packet push = Packet.read(linaIn);
			if (push.action == ActionCodes.READ_STATUS) {
				PB_ImPushReadStatus status = new Wire().parseFrom(push.body, PB_ImPushReadStatus.class);
				assertEquals(ADMIN, (long) status.pid);
				read = status.read_msg_id;
			}
		}
		assertEquals(last, read);
	}

	private static int countMessages(ListView list, String text) {
		int n = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object m = list.getAdapter().getItem(i);
			if (m instanceof IMBaseChatMessage && ((IMBaseChatMessage) m).contents != null) {
				for (IMChatContent c : ((IMBaseChatMessage) m).contents) {
					if (text.equals(c.text)) {
						n++;
					}
				}
			}
		}
		return n;
	}

	@Test
	public void pushedMessagesReachTheOpenChat() throws Exception {
		MoaChatActivity chat = openChat(openTabs(logIn()).get(), LINA);
		final ListView list = (ListView) chat.findViewById(android.R.id.list);

		linaSends("收到请回复");
		linaSends("在吗");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return countMessages(list, "收到请回复") == 1 && countMessages(list, "在吗") == 1;
			}
		});
	}

	@Test
	public void groupChatSendsToTheGroup() throws Exception {
		MoaFragmentTabActivity tabs = openTabs(logIn()).get();
		Group group = GroupManager.dao.getGroup(2L);
		assertNotNull(group);
		new ChatLauncher().startGroupChat(tabs, group);
		Intent intent = nextStarted(tabs);
		MoaChatActivity chat = Robolectric.buildActivity(MoaChatActivity.class, intent).setup().get();
		final ListView list = (ListView) chat.findViewById(android.R.id.list);

		type(chat, "各位好");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					Object m = list.getAdapter().getItem(i);
					if (m instanceof IMGroupChatMessage && ((IMGroupChatMessage) m).sendStatus == SendStatus.SUCCESS) {
						return true;
					}
				}
				return false;
			}
		});
	}
}
