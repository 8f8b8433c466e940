/*
 * Drives the chat screens end to end under Robolectric, against a server that the @Rule field
 * starts for each test. A test signs in through JobTestSupport, opens MoaFragmentTabActivity and
 * waits for the first roster sync. It then reaches MoaChatActivity through ChatLauncher, a
 * MESSAGE-tab row or a settings screen, each built from the intent the previous screen started.
 * Other accounts act through PeerClient connections to the same server: they send texts,
 * attachments and read reports, and poll pushes. Assertions read adapter items for send status and
 * text, and laid-out child views for on-screen order and side.
 */
package com.garsadex.pocket.IM.activity.refact;

import static com.garsadex.pocket.JobTestSupport.nextStarted;
import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.graphics.Color;
import android.text.Spanned;
import android.text.format.Formatter;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.ChatLauncher;
import com.garsadex.pocket.IM.activity.ImListVO;
import com.garsadex.pocket.IM.activity.discuss.DiscussListActivity;
import com.garsadex.pocket.IM.activity.discuss.WorkDiscussSettingActivity;
import com.garsadex.pocket.IM.activity.groupchat.GroupChatGridActivity;
import com.garsadex.pocket.IM.activity.groupchat.GroupSingleChatActivity;
import com.garsadex.pocket.IM.activity.message.MessageFragment;
import com.garsadex.pocket.IM.activity.transform.TransformChatActivity;
import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.IM.pojo.IMChatContent;
import com.garsadex.pocket.IM.pojo.IMContentType;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.protocol.Packet;
import com.garsadex.pocket.connect.ConnectManager;
import com.garsadex.pocket.protobuf.PB_Attachment;
import com.garsadex.pocket.protobuf.PB_ImPostUserMsgReq;
import com.garsadex.pocket.protobuf.PB_ImPushReadStatus;
import com.garsadex.pocket.protobuf.PB_ImReportReadStatusReq;
import com.garsadex.pocket.protobuf.PB_RstDept;
import com.garsadex.pocket.protobuf.PB_RstGetGroupsReq;
import com.garsadex.pocket.protobuf.PB_RstGetGroupsRsp;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.protobuf.PB_ImUserMessage;
import com.garsadex.pocket.legwork.activity.LegwrkStatisticsActivity;
import com.garsadex.pocket.roster.db.GroupManager;
import com.garsadex.pocket.roster.pojo.Group;
import com.squareup.wire.ByteString;
import com.squareup.wire.Wire;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.cloud.activity.CloudCheckListActivity;
import com.garsadex.pocket.cloud.activity.base.CloudListAbsActivity;
import com.garsadex.pocket.cloud.pojo.Cloud;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.map.MapActivity;
import com.garsadex.pocket.roster.activity.PersonDetailActivity;
import com.garsadex.pocket.ui.common.FileDetailActivity;
import com.garsadex.pocket.ui.common.ImageShowActivity;
import com.garsadex.pocket.cloud.service.CloudService;
import com.garsadex.pocket.cloud.vo.CloudLineVo;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.utils.BitmapUtils;
import com.garsadex.moa.MOA_JNI;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.mine.activity.SettingActivity;
import com.garsadex.pocket.moapush.api.PushApi;
import com.garsadex.pocket.roster.db.ContactDao;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.activity.CoStructActivity;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.roster.pojo.ContactGroup;
import com.garsadex.pocket.roster.pojo.GroupType;
import com.garsadex.pocket.sync.service.SyncManager;
import com.garsadex.pocket.IM.message.ChatMessageSender;
import com.garsadex.pocket.workflow.activity.WorkflowHomeTest;
import com.garsadex.pocket.workflow.activity.approval.NewWorkFlowApprovalActivity;
import com.garsadex.pocket.workflow.common.TaskType;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garsadex.pocket.StandInServer;

import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import server.Handler;
import server.Session;

/**
 * Chat from the start: log in, open a chat as the app opens it, send and receive; the MESSAGE tab
 * lists the conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

	/**
	 * Server ids of two seeded accounts: ADMIN is the one logIn signs in as, and LINA is the peer
	 * whose PeerClient plays the other side. 10003L, used inline, is a third seeded account.
	 */
	private static final long ADMIN = 10001L;
	private static final long LINA = 10002L;

	/**
	 * A server started for each test; server.get() hands it to PeerClient, handler overrides and
	 * dropConnections.
	 */
	@Rule
	public final StandInServer server = new StandInServer();

	/**
	 * Closes the LINA connection only if the test opened one, and stops SyncManager so that a sync
	 * begun in one test cannot run on into the next.
	 */
	@After
	public void tearDown() throws Exception {
		if (lina != null) {
			lina.close();
		}
		SyncManager.getInstance().stop();
	}

	/** Logs in as the seeded admin and returns the intent the login screen started. */
	private static Intent logIn() throws Exception {
		// Signs in through JobTestSupport and hands back the intent the login screen started;
		// openTabs builds the tab screen from it.
		Intent started = JobTestSupport.logIn("admin@garsadex.example", "Admin@123");
		return started;
	}

	/** Opens the tabs and waits for the roster sync that they start (the user's own card). */
	private static ActivityController<MoaFragmentTabActivity> openTabs(Intent main) throws Exception {
		// setup drives the tabs to resumed. The wait then holds until the roster sync has stored
		// the signed-in user's own contact, which ContactDao lookups and chat launching below
		// depend on.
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
		return openChatShown(from, pid).get();
	}

	private static ActivityController<MoaChatActivity> openChatShown(Activity from, long pid) throws Exception {
		// The contact must already be in the local database, so this helper is only called after
		// openTabs has synced; a null contact fails here, before the launch.
		Contact contact = new ContactDao().queryByServerId(pid);
		assertNotNull(contact);
		new ChatLauncher().startContactChat(from, contact);
		// The chat is built from the exact intent ChatLauncher started, so the extras it sets
		// reach MoaChatActivity as they do in the app.
		Intent chat = nextStarted(from);
		assertEquals(MoaChatActivity.class.getName(), chat.getComponent().getClassName());
		return Robolectric.buildActivity(MoaChatActivity.class, chat).setup();
	}

	/**
	 * Sets the input text and taps send, the same path a user's typing takes; an empty string
	 * still reaches the send button's handler.
	 */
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
		// The tabs are paused and stopped so that only the chat is in the foreground while it
		// sends.
		tabsShown.pause().stop();
		final ListView list = (ListView) chat.findViewById(android.R.id.list);

		// An empty send comes first. The wait below asks for exactly two successful messages, so
		// this one must not become a message.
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
		// After the tabs resume, the MESSAGE fragment's list must come to hold an ImListVO whose
		// contact is LINA; the row is found by contact id, not by text.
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

	/**
	 * LINA's connection, opened on first use through lina() and shared by every helper that acts
	 * for her within one test.
	 */
	private PeerClient lina;

	/** Lina's own signed-in connection to the server, as her client would hold it. */
	private PeerClient lina() throws Exception {
		if (lina == null) {
			lina = new PeerClient(server.get(), LINA);
		}
		return lina;
	}

	/** Lina's client sends an IM request; the answer's body. */
	private byte[] linaPosts(int action, byte[] body) throws Exception {
		// Sends a raw request on module number 4 with the given action and body, and returns the
		// answer's body. It serves requests PeerClient has no helper for, such as read reports and
		// hand-built posts.
		return lina().request((short) 4, action, body);
	}

	/** Lina posts a text to the admin as her client would. */
	private long linaSends(String text) throws Exception {
		// Returns the id the server gave the text; awaitReadUpTo compares read marks against that
		// id.
		return lina().sendText(ADMIN, text);
	}

	/** Lina posts a text into a group as her client would. */
	private void linaPostsTo(long gid, String text) throws Exception {
		lina().postTo(gid, text);
	}

	/**
	 * The chat is open before either text arrives, so the read report must come from messages
	 * shown while it is open; the mark awaited is the second text's id.
	 */
	@Test
	public void messagesSeenInTheOpenChatAreReportedRead() throws Exception {
		openChat(openTabs(logIn()).get(), LINA);
		linaSends("第一条");
		awaitReadUpTo(linaSends("第二条"));
	}

	@Test
	public void unreadMessagesAreReportedReadWhenTheChatOpens() throws Exception {
		MoaFragmentTabActivity tabs = openTabs(logIn()).get();
		linaSends("第一条");
		long last = linaSends("第二条");
		final ListView list = (ListView) openChat(tabs, LINA).findViewById(android.R.id.list);
		awaitReadUpTo(last);
		// Both texts arrived before the chat opened; each must show once, not once from the local
		// store and again from a fetch.
		assertEquals(1, countMessages(list, "第二条"));
	}

	/** Lina learns that the admin has read her messages up to this one. */
	private void awaitReadUpTo(long last) throws Exception {
		// the report may wait on the main thread: poll Lina's connection between idles
		long read = 0;
		// Polls for up to 20 s, idling the main thread each round so a report queued there can go
		// out. Each READ_STATUS push replaces read, and the loop stops once read reaches last.
		// Example: with last 42, pushes of 41 and then 42 end the loop with read 42, and the
		// assert passes.
		long end = System.currentTimeMillis() + 20000;
		while (read < last && System.currentTimeMillis() < end) {
			JobTestSupport.idleMain();
			Packet push = lina.poll(ActionCodes.READ_STATUS);
			if (push == null) {
				// No push yet, so the loop pauses 100 ms before the next idle and poll.
				Thread.sleep(100);
			} else {
				PB_ImPushReadStatus status = new Wire().parseFrom(push.body, PB_ImPushReadStatus.class);
				// The push names ADMIN as the reader of LINA's messages.
				assertEquals(ADMIN, (long) status.pid);
				read = status.read_msg_id;
			}
		}
		// Equality is required, so a mark past last fails too.
		assertEquals(last, read);
	}

	/**
	 * Counts content parts, not messages: every IMChatContent whose text equals the given one adds
	 * one, so a message holding the text twice counts as two. Messages without contents are
	 * skipped.
	 */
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
		// Both texts are sent after the chat has opened, so they must arrive as pushes into the
		// open list, each exactly once.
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

	/**
	 * A reply typed between pushed texts must keep its place on screen, and again when the chat is
	 * reopened from the MESSAGE tab.
	 */
	@Test
	public void myReplyInTheOpenChatStaysBetweenTheTextsAroundIt() throws Exception {
		ActivityController<MoaFragmentTabActivity> shown = openTabs(logIn());
		ActivityController<MoaChatActivity> open = openChatShown(shown.get(), 10003L);
		shown.pause().stop();
		ListView list = (ListView) open.get().findViewById(android.R.id.list);
		// A second peer, for user 10003. It is closed here once its last text is sent, not in
		// tearDown.
		PeerClient zhang = new PeerClient(server.get(), 10003L);
		zhang.sendText(ADMIN, "私聊1");
		zhang.sendText(ADMIN, "私聊2");
		waitForText(list, "私聊2");
		type(open.get(), "私聊回复：收到");
		waitForText(list, "私聊回复：收到");
		zhang.sendText(ADMIN, "私聊3");
		zhang.close();
		waitForText(list, "私聊3");
		// Expected rows top down, with 我: marking the row drawn on the signed-in user's side, as
		// rowsOnScreen builds them.
		List<String> inOrder = Arrays.asList("私聊1", "私聊2", "我:私聊回复：收到", "私聊3");
		assertEquals(inOrder, rowsOnScreen(list));
		// Destroyed so that the reopen below builds a new chat from stored messages instead of
		// reusing this one.
		open.pause().stop().destroy();

		// reopened from the MESSAGE tab: the same order
		ListView again = (ListView) reopenFromMessageTab(shown, ImListVO.ImType.USER).findViewById(android.R.id.list);
		waitForText(again, "私聊3");
		assertEquals(inOrder, rowsOnScreen(again));
	}

	/** Back on the tabs, the MESSAGE tab's first conversation of the type opens its chat. */
	private static MoaChatActivity reopenFromMessageTab(ActivityController<MoaFragmentTabActivity> shown, ImListVO.ImType type)
			throws Exception {
		// Brings the tabs back to resumed so the MESSAGE list is current. It then clicks, with a
		// null view, the first row of the type that rowOf finds, and builds the chat from the
		// intent the tabs start.
		shown.restart().resume();
		MessageFragment messages = (MessageFragment) shown.get().getSupportFragmentManager().findFragmentByTag("MESSAGE");
		ListView conversations = (ListView) messages.getView().findViewById(android.R.id.list);
		conversations.performItemClick(null, rowOf(conversations, type), 0);
		return Robolectric.buildActivity(MoaChatActivity.class, JobTestSupport.awaitStarted(shown.get())).setup().get();
	}

	@Test
	public void groupChatSendsToTheGroup() throws Exception {
		MoaFragmentTabActivity tabs = openTabs(logIn()).get();
		// Group 2 must be one that the seeded roster sync stored locally; the test fails at once
		// if it is missing.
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

	/** Opens the chat's attachment panel and taps the item with this label. */
	private static void attach(MoaChatActivity chat, int label) {
		// Opens the attachment menu and idles, so the panel is built before its children are read.
		chat.findViewById(R.id.imgbtn_send_menu).performClick();
		JobTestSupport.idleMain();
		ViewGroup panel = (ViewGroup) chat.findViewById(R.id.send_expression_attachment_container);
		// The item grid is taken as the panel's last child, and each item is read as a TextView
		// whose text is its label.
		ViewGroup grid = (ViewGroup) panel.getChildAt(panel.getChildCount() - 1);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View item = grid.getChildAt(i);
			if (chat.getString(label).equals(((TextView) item).getText().toString())) {
				item.performClick();
				return;
			}
		}
		// When no item has the label, the test fails with that label named instead of carrying on
		// without a tap.
		throw new AssertionError("no attachment item " + chat.getString(label));
	}

	/** Waits until the chat shows this many sent messages of the type. */
	private static void waitForSent(final ListView list, final IMContentType type, final int count) throws Exception {
		// Waits for exactly count successful messages of the type. A higher count keeps the wait
		// going, so each test passes the number it sent.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				int sent = 0;
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					Object m = list.getAdapter().getItem(i);
					if (m instanceof IMBaseChatMessage && ((IMBaseChatMessage) m).contentType == type
							&& ((IMBaseChatMessage) m).sendStatus == SendStatus.SUCCESS) {
						sent++;
					}
				}
				return sent == count;
			}
		});
	}

	@Test
	public void aPlaceInAGroupChatShowsItsAddressOpeningTheMap() throws Exception {
		MoaFragmentTabActivity tabs = openTabs(logIn()).get();
		// Made on the server with three members, unlike group 2, which comes from the seed.
		Group group = makeGroupChat("周会", GroupType.IM_GROUP, ADMIN, LINA, 10003L);
		new ChatLauncher().startGroupChat(tabs, group);
		MoaChatActivity chat = Robolectric.buildActivity(MoaChatActivity.class, nextStarted(tabs)).setup().get();
		ListView list = (ListView) chat.findViewById(android.R.id.list);

		attach(chat, R.string.im_attach_location);
		Intent map = nextStarted(chat);
		assertEquals(BroadcastActions.ACTION_GARSADEX_MAP, map.getAction());
		// the picker is titled 位置, not 考勤地点
		ActivityController<MapActivity> picker = Robolectric.buildActivity(MapActivity.class, new Intent(map));
		// MapActivity is built from a copy of the map intent with the chat set as its caller, as
		// when the chat starts it for a result.
		shadowOf(picker.get()).setCallingActivity(chat.getComponentName());
		String shown = JobTestSupport.visibleTexts(picker.setup().get().getWindow().getDecorView());
		// visibleTexts returns a bracketed, comma-separated list, so the picker's first visible
		// text, its title, must be the location attach label.
		assertTrue(shown, shown.startsWith("[" + chat.getString(R.string.im_attach_location) + ", "));
		// the map returns no place: nothing is sent
		shadowOf(chat).receiveResult(map, Activity.RESULT_OK, new Intent());
		// An OK result with no location extra shows location_error and sends nothing, so the send
		// below is the first and only LOCATION message.
		assertEquals(chat.getString(R.string.location_error), ShadowToast.getTextOfLatestToast());
		// the map returns the picked place as MapActivity does ("longitude,latitude,address")
		shadowOf(chat).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("location", "116.397,39.908,东城区正义路"));
		// The result's location string is longitude, latitude and address joined by commas; one
		// LOCATION message must then reach SUCCESS.
		waitForSent(list, IMContentType.LOCATION, 1);
		opensTheMapAt(chat, "东城区正义路");
		// a place 李娜 posts from her phone
		lina().postTo(group.serverId, PeerClient.attachment("location",
				"{\"longitude\":\"120.1551\",\"latitude\":\"30.2741\",\"address\":\"杭州市西湖区龙井路1号\"}"));
		// A location that LINA posts as attachment JSON must read and open the same way as the one
		// sent from here.
		opensTheMapAt(chat, "杭州市西湖区龙井路1号");
	}

	/** The chat's place reads its address; tapped, it opens the map there. */
	private static void opensTheMapAt(MoaChatActivity chat, String address) throws Exception {
		// The row's text is the location content label, a space and the address. Tapping it must
		// start the map action, and that screen shows the address in map_address.
		Intent map = tapRowReading(chat, chat.getString(R.string.im_content_location) + " " + address);
		assertEquals(BroadcastActions.ACTION_GARSADEX_MAP, map.getAction());
		MapActivity shown = Robolectric.buildActivity(MapActivity.class, map).setup().get();
		assertEquals(address, ((TextView) shown.findViewById(R.id.map_address)).getText().toString());
	}

	/** A picture as the photo picker hands it over: the compressed file with its key and size. */
	private static BitmapUtils.CompResult picture(String name, int color) throws Exception {
		// A 16 x 12 bitmap of one colour, written as PNG into the cache. The key comes from
		// MOA_JNI.getFileHash over that file and the size from its length, as the picker would
		// report them.
		Bitmap bitmap = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(MoaApplication.getInstance().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		BitmapUtils.CompResult result = new BitmapUtils.CompResult();
		result.file = file;
		result.fileKey = new MOA_JNI().getFileHash(file.getAbsolutePath());
		result.fileSize = file.length();
		result.imageSize = new BitmapUtils.PictureSize(16, 12);
		return result;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pickedPicturesShowAsPicturesOnBothPhonesAndOpenFullSize() throws Exception {
		MoaChatActivity chat = openChat(openTabs(logIn()).get(), 10003L);
		ListView list = (ListView) chat.findViewById(android.R.id.list);

		attach(chat, R.string.im_attach_picture);
		Intent picker = nextStarted(chat);
		ArrayList<BitmapUtils.CompResult> picked = new ArrayList<BitmapUtils.CompResult>();
		picked.add(picture("red.png", Color.RED));
		picked.add(picture("blue.png", Color.BLUE));
		// The picker's result carries both pictures, red first, in the list extra
		// extra_photo_comp_result.
		shadowOf(chat).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putParcelableArrayListExtra("extra_photo_comp_result", picked));
		// Both pictures must reach SUCCESS before their views are checked.
		waitForSent(list, IMContentType.PICTURE, 2);
		picturesOpenFullSize(chat);
		// 张伟's phone fetches them from the file server
		picturesOpenFullSize(zhangOpensTheChatWith("王建国"));
	}

	/** The chat shows the red and the blue picture, laid out on screen; the red one opens full size. */
	private static void picturesOpenFullSize(MoaChatActivity chat) throws Exception {
		// Used for the sender's chat and for user 10003's, so the same checks hold after the other
		// device fetches the files.
		final ListView list = (ListView) chat.findViewById(android.R.id.list);
		final List<View> pictures = new ArrayList<View>();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				pictures.clear();
				// The list goes through visibleTexts first, as in rowsOnScreen, before its
				// children are read; the returned text is not used.
				JobTestSupport.visibleTexts(list);
				for (int i = 0; i < list.getChildCount(); i++) {
					if (list.getChildAt(i) instanceof ViewGroup) {
						// Reads each row's picture view as child 2 of the row's child 1 and leaves
						// out rows whose view there is not visible. A change to the row layout
						// must be mirrored in these indices.
						View picture = ((ViewGroup) ((ViewGroup) list.getChildAt(i)).getChildAt(1)).getChildAt(2);
						if (picture.getVisibility() == View.VISIBLE) {
							pictures.add(picture);
						}
					}
				}
				// Exactly two pictures must be on screen; the list of them is rebuilt on every
				// poll.
				return pictures.size() == 2;
			}
		});
		// Top-down order is send order, so the first picture is red and the second blue.
		awaitPicture(pictures.get(0), Color.RED);
		awaitPicture(pictures.get(1), Color.BLUE);
		((View) pictures.get(0).getParent().getParent()).performClick();
		// The tap on the first picture's grandparent must start ImageShowActivity, whose pager's
		// first page must then show red.
		Intent full = nextStarted(chat);
		assertEquals(ImageShowActivity.class.getName(), full.getComponent().getClassName());
		ImageShowActivity shown = Robolectric.buildActivity(ImageShowActivity.class, full).setup().get();
		awaitPicture(((ViewGroup) shown.findViewById(R.id.image_show_pager)).getChildAt(0), Color.RED);
	}

	/** Waits until the picture view, drawn as laid out on screen, shows the colour at its centre. */
	private static void awaitPicture(final View view, final int color) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll idles the main thread for 300 ms so image loading can go on, then
				// reads the colour at the view's centre.
				JobTestSupport.idleMainFor(300);
				// A null view, a view not shown, or one not laid out yet counts as not ready
				// instead of failing the test.
				if (view == null || !view.isShown() || view.getWidth() == 0) {
					return false;
				}
				return JobTestSupport.near(JobTestSupport.centreColour(view), color);
			}
		});
	}

	/** 张伟 logs in on this phone and opens the chat of his MESSAGE tab's row with this name. */
	private static MoaChatActivity zhangOpensTheChatWith(final String name) throws Exception {
		// Signs in as user 10003 on this same device and opens the tabs, waiting for their sync.
		MoaFragmentTabActivity tabs = openTabs(JobTestSupport.logIn("zhangwei@garsadex.example", "Zw@12345")).get();
		final ListView rows = listIn(tabs.getSupportFragmentManager().findFragmentByTag("MESSAGE").getView());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !conversationOnScreen(rows, name).isEmpty();
			}
		});
		// Each child whose title equals the name is clicked with its adapter position, the first
		// visible position plus the child index. Example: with first visible 2 and a match at
		// child 1, position 3 is clicked.
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView title = (TextView) rows.getChildAt(i).findViewById(R.id.txt_chat_name);
			if (title != null && name.equals(title.getText().toString())) {
				rows.performItemClick(rows.getChildAt(i), rows.getFirstVisiblePosition() + i, 0);
			}
		}
		// The chat is built from the intent the tabs start after the click.
		return Robolectric.buildActivity(MoaChatActivity.class, JobTestSupport.awaitStarted(tabs)).setup().get();
	}

	/** The chat's row laid out on screen (720 x 1280) that reads this text, once it shows. */
	private static View rowReading(MoaChatActivity chat, final String text) throws Exception {
		final ListView list = (ListView) chat.findViewById(android.R.id.list);
		// The one-element array carries the found row out of the anonymous Callable, which cannot
		// assign a local variable.
		final View[] row = new View[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The same layout pass as in rowsOnScreen. Only ViewGroup children are read, and
				// the match is on the whole content text.
				JobTestSupport.visibleTexts(list);
				for (int i = 0; i < list.getChildCount(); i++) {
					if (list.getChildAt(i) instanceof ViewGroup && text.equals(contentOf(list.getChildAt(i)).getText().toString())) {
						row[0] = list.getChildAt(i);
						return true;
					}
				}
				return false;
			}
		});
		return row[0];
	}

	/** Taps the chat's row that reads this text, once it shows; the screen it opens. */
	private static Intent tapRowReading(MoaChatActivity chat, String text) throws Exception {
		// Clicks the matching row and returns the intent it started, or null if it started none;
		// the callers' asserts then fail on that null.
		rowReading(chat, text).performClick();
		return nextStarted(chat);
	}

	/** A chat row's content text. */
	private static TextView contentOf(View row) {
		// The content TextView is child 1 of the row's child 1; rowsOnScreen reads that child 1
		// itself to tell the side.
		return (TextView) ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(1);
	}

	/** The position of the one text message with this text. */
	private static int positionOf(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Only the first content part is compared, so text held in a later part is not found;
			// -1 when nothing matches.
			Object m = list.getAdapter().getItem(i);
			if (m instanceof IMBaseChatMessage && ((IMBaseChatMessage) m).contents != null
					&& text.equals(((IMBaseChatMessage) m).contents.get(0).text)) {
				return i;
			}
		}
		return -1;
	}

	private static SendStatus statusOf(ListView list, String text) {
		int i = positionOf(list, text);
		// null when the text is not listed, which never equals SUCCESS or FAILURE in the waits.
		return i < 0 ? null : ((IMBaseChatMessage) list.getAdapter().getItem(i)).sendStatus;
	}

	/**
	 * With no network the text fails to send, and so does the resend the app queues for it at once; the network is
	 * back when this returns.
	 */
	private static void failsOffline(final MoaChatActivity chat, final ListView list, final String text) throws Exception {
		// Keeps the current network info so it can be put back, then sets none so the send fails.
		ConnectivityManager cm = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		type(chat, text);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// the first failure may be told once the resend has begun, as 发送中
				int told = 0;
				// getBroadcastIntents holds every broadcast the application has sent so far in the
				// test. On a second call the count is therefore already met, and the text's own
				// FAILURE status is what holds the wait.
				for (Intent sent : shadowOf(chat.getApplication()).getBroadcastIntents()) {
					if (BroadcastActions.IM_SEND_STATUS.equals(sent.getAction())) {
						told++;
					}
				}
				// Requires two IM_SEND_STATUS broadcasts and a final status of FAILURE for this
				// text.
				return told >= 2 && statusOf(list, text) == SendStatus.FAILURE;
			}
		});
		// The network info is put back only after the wait, so no resend can succeed while the
		// wait runs.
		shadowOf(cm).setActiveNetworkInfo(online);
	}

	@Test
	public void aMessageThatFailedOfflineIsResentFromItsRowAfterTheTextsThatCameMeanwhile() throws Exception {
		ActivityController<MoaFragmentTabActivity> shown = openTabs(logIn());
		ActivityController<MoaChatActivity> open = openChatShown(shown.get(), LINA);
		shown.pause().stop();
		final ListView list = (ListView) open.get().findViewById(android.R.id.list);
		linaSends("私聊1");
		linaSends("私聊2");
		waitForText(list, "私聊2");
		failsOffline(open.get(), list, "离线一");
		linaSends("私聊3");
		linaSends("私聊4");
		waitForText(list, "私聊4");
		// The failed text stays in place, after the two texts before it and before the two that
		// came after it.
		assertEquals(Arrays.asList("私聊1", "私聊2", "我:离线一", "私聊3", "私聊4"), rowsOnScreen(list));
		list.getChildAt(3).performClick(); // below the time, 私聊1 and 私聊2
		// The dialog's first item is taken as resend.
		ViewGroup items = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.moa_select_items);
		items.getChildAt(0).performClick(); // 重发
		// sent after 私聊4, it is listed after it, as Lina has it (once the resend is answered)
		final List<String> inOrder = Arrays.asList("私聊1", "私聊2", "私聊3", "私聊4", "我:离线一");
		// Once the resend is answered, the text moves to the end.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return inOrder.equals(rowsOnScreen(list));
			}
		});
		open.pause().stop().destroy();

		// reopened from the MESSAGE tab: the same order, and Lina's row there reads it
		ListView again = (ListView) reopenFromMessageTab(shown, ImListVO.ImType.USER).findViewById(android.R.id.list);
		waitForText(again, "离线一");
		assertEquals(inOrder, rowsOnScreen(again));
		// The tabs' MESSAGE list is checked too: LINA's row must come to read the resent text.
		final ListView conversations = (ListView) shown.get().getSupportFragmentManager().findFragmentByTag("MESSAGE")
				.getView().findViewById(android.R.id.list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return conversationOnScreen(conversations, "李娜").contains("离线一");
			}
		});
	}

	/** The texts of the conversation row with this name, as the MESSAGE tab lays it out on screen (720 x 1280). */
	private static String conversationOnScreen(ListView rows, String name) {
		// Lays the list out and returns the matched row's visible texts. It returns an empty
		// string when no row has that title, which callers test with isEmpty or contains.
		JobTestSupport.visibleTexts(rows);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView title = (TextView) rows.getChildAt(i).findViewById(R.id.txt_chat_name);
			if (title != null && name.equals(title.getText().toString())) {
				return JobTestSupport.visibleTexts(rows.getChildAt(i));
			}
		}
		return "";
	}

	/**
	 * Posts made while signed out must be counted and previewed when the same account signs in
	 * again.
	 */
	@Test
	public void aGroupsRowOnTheMessageTabReadsThePostsMadeWhileLoggedOut() throws Exception {
		ActivityController<MoaFragmentTabActivity> shown = openTabs(logIn());
		MoaFragmentTabActivity tabs = shown.get();
		Group group = makeGroupChat("周会", GroupType.IM_GROUP, ADMIN, LINA, 10003L);
		new ChatLauncher().startGroupChat(tabs, group);
		ActivityController<MoaChatActivity> open = Robolectric.buildActivity(MoaChatActivity.class, nextStarted(tabs)).setup();
		linaPostsTo(group.serverId, "在线1");
		linaPostsTo(group.serverId, "在线2");
		waitForText((ListView) open.get().findViewById(android.R.id.list), "在线2");
		open.pause().stop().destroy();
		// 设置 → 退出登录
		((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		// Tab 3 holds the SETTING fragment; idling builds it before setting_item is clicked.
		JobTestSupport.idleMain();
		tabs.findViewById(R.id.setting_item).performClick();
		JobTestSupport.open(tabs, SettingActivity.class).findViewById(R.id.btn_logout).performClick();
		// Confirms the logout dialog; the next line waits until the app starts the next screen on
		// its own.
		ShadowDialog.getLatestDialog().findViewById(R.id.moa_alert_positive).performClick();
		JobTestSupport.awaitStartedByApp();
		shown.pause().stop().destroy(); // the login screen clears the task
		// Three posts while no session is open, so they wait for the next sign-in.
		for (int i = 1; i <= 3; i++) {
			linaPostsTo(group.serverId, "离线" + i);
		}

		// logged in again, the group's row reads the last post with the three unread
		tabs = openTabs(logIn()).get();
		final ListView rows = (ListView) tabs.getSupportFragmentManager().findFragmentByTag("MESSAGE").getView()
				.findViewById(android.R.id.list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The row's texts end with the last post under its sender's name, followed by the
				// unread count 3 as the final entry of the bracketed list.
				return conversationOnScreen(rows, "周会").endsWith("李娜:离线3, 3]");
			}
		});
		// Checked again after settling, so no later refresh may replace the count or the preview.
		JobTestSupport.settle();
		assertTrue(conversationOnScreen(rows, "周会").endsWith("李娜:离线3, 3]"));
	}

	@Test
	public void textsSentWhileAwayReachTheMessageTabAfterLogin() throws Exception {
		// Both texts are sent before any sign-in, so they can reach the app only through the fetch
		// that follows login.
		linaSends("今天请假");
		linaSends("有事电话联系");
		MoaFragmentTabActivity tabs = openTabs(logIn()).get();
		MessageFragment messages = (MessageFragment) tabs.getSupportFragmentManager().findFragmentByTag("MESSAGE");
		final ListView rows = (ListView) messages.getView().findViewById(android.R.id.list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < rows.getAdapter().getCount(); i++) {
					Object row = rows.getAdapter().getItem(i);
					if (row instanceof ImListVO && ((ImListVO) row).contact != null
							&& ((ImListVO) row).contact.serverId == LINA) {
						// The first LINA row decides the result: its preview must contain the
						// later text.
						return ((ImListVO) row).content.contains("有事电话联系");
					}
				}
				return false;
			}
		});
	}

	@Test
	public void aReadMarkMadeWhileAwayShowsInTheChat() throws Exception {
		// the admin's text from his other client, read by Lina while this app was signed out
		PeerClient other = new PeerClient(server.get(), ADMIN);
		// The read report names ADMIN as the sender whose messages LINA has read, up to the id
		// that the other ADMIN client's text got.
		PB_ImReportReadStatusReq read = new PB_ImReportReadStatusReq();
		read.pid = ADMIN;
		read.read_msg_id = other.sendText(LINA, "周报发你了");
		other.close();
		// LINA's client reports the read mark through a raw request while this app is not yet
		// signed in.
		linaPosts(ActionCodes.IM_REPORT_READ_STATUS, read.toByteArray());

		MoaFragmentTabActivity tabs = openTabs(logIn()).get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The app stores the other side's read marks under this preference key; the chat
				// is opened only once it is written.
				return MoaApplication.getInstance().getPreferences().getString("msg_other_side_read_status") != null;
			}
		});
		MoaChatActivity chat = openChat(tabs, LINA);
		final ListView list = (ListView) chat.findViewById(android.R.id.list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return positionOf(list, "周报发你了") >= 0;
			}
		});
		// The row is built through the adapter, not read from the screen, and must show the
		// read-status label.
		View row = list.getAdapter().getView(positionOf(list, "周报发你了"), null, list);
		assertTrue(JobTestSupport.visibleTexts(row).contains(chat.getString(R.string.im_status_read)));
	}

	@Test
	public void aMessageThatFailedOfflineIsResentWhenTheNetworkReturns() throws Exception {
		MoaChatActivity chat = openChat(openTabs(logIn()).get(), LINA);
		ListView list = (ListView) chat.findViewById(android.R.id.list);
		// After this returns, the network is back and the text is FAILURE.
		failsOffline(chat, list, "路上没信号");
		// with the network back the old connection is gone: the app connects and signs in again
		server.get().dropConnections();
		// Dropping every connection makes the app reconnect and sign in again. The queued resend
		// must then bring the text to SUCCESS, and the text must be listed only once.
		waitForText(list, "路上没信号");
		assertEquals(1, countMessages(list, "路上没信号"));
	}

	@Test
	public void aRecordedVoiceIsSentWithItsLength() throws Exception {
		MoaChatActivity chat = openChat(openTabs(logIn()).get(), LINA);
		ListView list = (ListView) chat.findViewById(android.R.id.list);
		// Nothing exists at this path yet, so the first hand-over finds no file.
		File amr = new File(chat.getCacheDir(), "voice.amr");

		// the recorder left no file: nothing is sent
		chat.onVoiceRecorded(amr.getAbsolutePath(), 2000);
		// The missing file shows voice_record_error and sends nothing, so the one VOICE message
		// awaited below is the 3500 ms one.
		assertEquals(chat.getString(R.string.voice_record_error), ShadowToast.getTextOfLatestToast());
		// a 3.5 s recording, handed over as VoiceRecordFragment does when the button is released
		FileOutputStream out = new FileOutputStream(amr);
		// The bytes begin with the AMR file header; only a non-empty file is needed here.
		out.write("#!AMR\n0123456789".getBytes(StandardCharsets.US_ASCII));
		out.close();
		chat.onVoiceRecorded(amr.getAbsolutePath(), 3500);
		waitForSent(list, IMContentType.VOICE, 1);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object m = list.getAdapter().getItem(i);
			if (m instanceof IMBaseChatMessage && ((IMBaseChatMessage) m).contentType == IMContentType.VOICE) {
				// 3500 ms is sent as a length of 3, so the milliseconds are cut down to whole
				// seconds.
				assertEquals(3L, ((IMBaseChatMessage) m).contents.get(0).voiceTime);
			}
		}
	}

	@Test
	public void anEmojiFromThePanelIsSentAndShowsAsItsPicture() throws Exception {
		MoaChatActivity chat = openChat(openTabs(logIn()).get(), 10003L);
		// Opens the emoji panel; the first cell of the first grid is the smile.
		chat.findViewById(R.id.imgbtn_send_express).performClick();
		JobTestSupport.idleMain();
		ViewGroup panel = (ViewGroup) chat.findViewById(R.id.send_expression_attachment_container);
		// The grid is the first child of the panel's last child.
		ViewGroup grid = (ViewGroup) ((ViewGroup) panel.getChildAt(panel.getChildCount() - 1)).getChildAt(0);
		grid.getChildAt(0).performClick();
		EditText edit = (EditText) chat.findViewById(R.id.edttxt_content);
		// The box holds the emoji's key text, drawn over by an ImageSpan whose source names the
		// picture.
		assertEquals("[e]smile[/e]", edit.getText().toString());
		assertEquals("emoji_smile", edit.getText().getSpans(0, edit.length(), ImageSpan.class)[0].getSource());
		// With text in the box, the send button shows.
		assertTrue(chat.findViewById(R.id.btn_send_content).isShown());
		chat.findViewById(R.id.btn_send_content).performClick();
		showsTheSmile(chat);
		showsTheSmile(zhangOpensTheChatWith("王建国"));
	}

	/** The chat's row of the sent key shows the smile's picture over it. */
	private static void showsTheSmile(MoaChatActivity chat) throws Exception {
		// Reads the row whose content text is the key and requires a single ImageSpan covering it
		// from start to end, so the key itself is never seen.
		Spanned shown = (Spanned) contentOf(rowReading(chat, "[e]smile[/e]")).getText();
		ImageSpan[] pictures = shown.getSpans(0, shown.length(), ImageSpan.class);
		assertEquals(1, pictures.length);
		assertEquals("emoji_smile", pictures[0].getSource());
		assertEquals(0, shown.getSpanStart(pictures[0]));
		assertEquals(shown.length(), shown.getSpanEnd(pictures[0]));
	}

	@Test
	public void aCardChosenInTheChooserShowsItsNameAndDepartmentOpeningThePerson() throws Exception {
		// only colleagues who have logged in once can be picked
		JobTestSupport.logInOverNet("lina@garsadex.example", "Lina@2024");
		// LINA has signed in over the network once before, so she can be chosen.
		ActivityController<MoaFragmentTabActivity> tabs = openTabs(logIn());
		ActivityController<MoaChatActivity> shown = openChatShown(tabs.get(), 10003L);
		// The tabs go to the background while the card is chosen; they are brought back later to
		// check the MESSAGE row.
		tabs.pause().stop();
		MoaChatActivity chat = shown.get();

		attach(chat, R.string.im_attach_card);
		CommonChooseActivity chooser = JobTestSupport.open(chat, CommonChooseActivity.class);
		// The department is picked first, then the colleague in the CoStructActivity it opens.
		pick(chooser, "销售部");
		Activity sales = JobTestSupport.open(chooser, CoStructActivity.class);
		pick(sales, "李娜");
		sales.findViewById(R.id.choose_confirm).performClick();
		// Confirming starts an intent back to the chat; newIntent delivers it to the chat already
		// open, which then sends the card.
		shown.newIntent(JobTestSupport.awaitStarted(sales));
		waitForSent((ListView) chat.findViewById(android.R.id.list), IMContentType.CT_USER_CARD, 1);
		opensLinasCard(chat);

		// back on the MESSAGE tab the conversation's row reads as a card
		tabs.restart().resume();
		// The conversation with user 10003 must come to preview the card label and LINA's name.
		final ListView rows = (ListView) tabs.get().getSupportFragmentManager().findFragmentByTag("MESSAGE").getView()
				.findViewById(android.R.id.list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return conversationOnScreen(rows, "张伟").contains("[名片] 李娜");
			}
		});
		// User 10003's device must show and open the same card.
		opensLinasCard(zhangOpensTheChatWith("王建国"));
	}

	/** The chat's card reads 李娜 and her department; tapped, it opens her detail. */
	private static void opensLinasCard(MoaChatActivity chat) throws Exception {
		// The row reads the card label, the name and the department. Tapping it starts
		// PersonDetailActivity, which must come to show the name.
		Intent person = tapRowReading(chat, "[名片] 李娜 销售部");
		assertEquals(PersonDetailActivity.class.getName(), person.getComponent().getClassName());
		final View detail = Robolectric.buildActivity(PersonDetailActivity.class, person).setup().get().getWindow().getDecorView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return JobTestSupport.visibleTexts(detail).contains("李娜");
			}
		});
	}

	private static SendStatus waitForText(final ListView list, final String text) throws Exception {
		// Waits for the first matching message's status to reach SUCCESS and returns it, so
		// callers always get SUCCESS back.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return statusOf(list, text) == SendStatus.SUCCESS;
			}
		});
		return statusOf(list, text);
	}

	@Test
	public void aSelectedMessageIsForwardedToARecentGroupChat() throws Exception {
		MoaFragmentTabActivity tabs = openTabs(logIn()).get();
		// Group 2 gets a text first so that it is among the recent chats the forward screen lists.
		Group group = GroupManager.dao.getGroup(2L);
		new ChatLauncher().startGroupChat(tabs, group);
		MoaChatActivity groupChat = Robolectric.buildActivity(MoaChatActivity.class, nextStarted(tabs)).setup().get();
		type(groupChat, "各位好");
		waitForText((ListView) groupChat.findViewById(android.R.id.list), "各位好");
		MoaChatActivity chat = openChat(tabs, LINA);
		ListView list = (ListView) chat.findViewById(android.R.id.list);
		type(chat, "下午三点开会");
		waitForText(list, "下午三点开会");

		// long-press the message, then forward it
		list.getAdapter().getView(positionOf(list, "下午三点开会"), null, list).performLongClick();
		// The long press before this line put the chat in selection mode; edit_bar_send_mail
		// forwards the selection.
		chat.findViewById(R.id.edit_bar_send_mail).performClick();
		Intent forward = nextStarted(chat);
		assertEquals(TransformChatActivity.class.getName(), forward.getComponent().getClassName());
		TransformChatActivity transform = Robolectric.buildActivity(TransformChatActivity.class, forward).setup().get();
		final ListView recent = (ListView) transform.findViewById(R.id.recently_chat);
		final String groupName = group.name;
		final int[] row = {-1};
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter can still be null while the screen loads. Each row is built so its
				// name can be read.
				for (int i = 0; recent.getAdapter() != null && i < recent.getAdapter().getCount(); i++) {
					View v = recent.getAdapter().getView(i, null, recent);
					TextView name = (TextView) v.findViewById(R.id.transform_recent_chat_name);
					if (name != null && groupName.equals(name.getText().toString())) {
						row[0] = i;
						return true;
					}
				}
				return false;
			}
		});
		// Clicks the group's row, passing its position as both position and id, then confirms the
		// dialog.
		recent.performItemClick(recent.getAdapter().getView(row[0], null, recent), row[0], row[0]);
		ShadowDialog.getLatestDialog().findViewById(R.id.moa_alert_positive).performClick();
		Intent target = nextStarted(transform);
		MoaChatActivity forwarded = Robolectric.buildActivity(MoaChatActivity.class, target).setup().get();
		ListView groupList = (ListView) forwarded.findViewById(android.R.id.list);
		waitForText(groupList, "下午三点开会");
		// The forwarded text lands in the group chat as a group message.
		assertEquals(true, groupList.getAdapter().getItem(positionOf(groupList, "下午三点开会")) instanceof IMGroupChatMessage);
	}

	/** A group of the admin, Lina and one more, made on the server as the team screen makes it. */
	private static Group makeGroupChat(String name, GroupType type, long... pids) throws Exception {
		// Members are given by server id alone, and the creator is passed in pids too.
		Group group = new Group();
		group.name = name;
		group.type = type;
		List<ContactGroup> members = new ArrayList<ContactGroup>();
		for (long pid : pids) {
			ContactGroup member = new ContactGroup();
			member.contactServerId = pid;
			members.add(member);
		}
		final boolean[] made = new boolean[1];
		GroupManager.dao.createGroup(group, members, new ResultCallback() {
			public <T> void onResult(CallbackResult<T> result) {
				// Only a result without error sets made, so a failed create keeps the wait going.
				made[0] = !result.isError;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return made[0];
			}
		});
		// The same Group object is returned, and callers read its serverId next.
		return group;
	}

	@Test
	public void theGroupChatSettingsSwitchItsAlertAndQuitTheGroup() throws Exception {
		MoaFragmentTabActivity tabs = openTabs(logIn()).get();
		Group group = makeGroupChat("周会", GroupType.IM_GROUP, ADMIN, LINA, 10003L);
		new ChatLauncher().startGroupChat(tabs, group);
		MoaChatActivity chat = Robolectric.buildActivity(MoaChatActivity.class, nextStarted(tabs)).setup().get();
		type(chat, "各位好");
		waitForText((ListView) chat.findViewById(android.R.id.list), "各位好");
		// chat_title_right opens the group's settings, GroupChatGridActivity.
		chat.findViewById(R.id.chat_title_right).performClick();
		Intent open = nextStarted(chat);
		assertEquals(GroupChatGridActivity.class.getName(), open.getComponent().getClassName());
		final GroupChatGridActivity first = Robolectric.buildActivity(GroupChatGridActivity.class, open).setup().get();

		// a new group chat's 新消息提醒 reads on; a refused tap shows the error and leaves it on
		assertTrue(alertChecked(first));
		// refuse makes the server reject PUSH_SET_SESSION and returns the handler it replaced,
		// which is kept and put back below.
		final Handler setSession = JobTestSupport.refuse(server.get(), ActionCodes.PUSH_SET_SESSION);
		// The toast count before the tap; the wait ends on any new toast.
		final int toasts = ShadowToast.shownToastCount();
		first.findViewById(R.id.new_msg_alert).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() > toasts;
			}
		});
		// Settled and checked again, so the refused change must not show as off later.
		JobTestSupport.settle();
		assertTrue(alertChecked(first));

		// the next tap, accepted, on the box itself, turns it off, which the stand-in keeps, and so it reads reopened
		server.get().register(ActionCodes.PUSH_SET_SESSION, true, setSession);
		// This tap goes to the box itself rather than to its row.
		JobTestSupport.tapOn(first.findViewById(R.id.img_choose));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !alertChecked(first);
			}
		});
		JobTestSupport.Wait params = new JobTestSupport.Wait();
		// Reads the push settings back from the server; the data must hold the group's key set to
		// false. Example: group 12 gives "g12":false.
		PushApi.getPushParams(params);
		assertTrue(String.valueOf(params.get().data), String.valueOf(params.get().data).contains("\"g" + group.serverId + "\":false"));
		// Closed and opened again from the chat, so the box must read the stored off state.
		first.finish();
		chat.findViewById(R.id.chat_title_right).performClick();
		final GroupChatGridActivity settings = JobTestSupport.open(chat, GroupChatGridActivity.class);
		assertFalse(alertChecked(settings));

		// on the phone's screen a swipe up brings 聊天记录, which opens the group's posts, and 退出群聊
		swipeUpAndTap(settings, settings.findViewById(R.id.form_chat_record));
		// Chat record, swiped into view and tapped, opens a chat in record mode that shows the
		// local-only note.
		MoaChatActivity record = Robolectric.buildActivity(MoaChatActivity.class, JobTestSupport.awaitStarted(settings)).setup().get();
		assertTrue(JobTestSupport.visibleTexts(record.getWindow().getDecorView()).contains("仅显示本机保存的记录"));
		waitForText((ListView) record.findViewById(android.R.id.list), "各位好");
		// Quit is swiped into view the same way, tapped and then confirmed.
		swipeUpAndTap(settings, settings.findViewById(R.id.btn_cancel_group_chat));
		ShadowDialog.getLatestDialog().findViewById(R.id.moa_alert_positive).performClick();
		final Intent[] main = new Intent[1];
		// Polls nextStarted until the settings start the tabs.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				main[0] = nextStarted(settings);
				return main[0] != null;
			}
		});
		assertEquals(MoaFragmentTabActivity.class.getName(), main[0].getComponent().getClassName());
		// The local group is marked deleted, not removed.
		assertEquals(IsDelete.YES, GroupManager.dao.getGroup(group.serverId).isDelete);
		// on the server the owner is gone from the group, which Lina now owns
		PB_RstGetGroupsReq get = new PB_RstGetGroupsReq();
		get.ids = Arrays.asList(group.serverId);
		// LINA's connection asks the roster module for the group; ADMIN must be gone from its
		// members and LINA must now own it.
		PB_RstDept left = new Wire().parseFrom(lina().request(ContactNetService.MODULE_ROSTER,
				ContactNetService.ROSTER_GET_GROUPS, get.toByteArray()), PB_RstGetGroupsRsp.class).groups.get(0);
		assertFalse(left.member_ids.contains(ADMIN));
		assertEquals(LINA, (long) left.owner_id);
	}

	/** Whether the settings' 新消息通知 box reads checked, as the screen lays it out (720 x 1280). */
	private static boolean alertChecked(Activity settings) {
		// Fails, rather than answering, when the label or the laid-out box is missing, so a hidden
		// box is never read as unchecked.
		assertTrue(JobTestSupport.visibleTexts(settings.getWindow().getDecorView()).contains("新消息通知"));
		CheckBox box = (CheckBox) settings.findViewById(R.id.img_choose);
		assertTrue(box.isShown() && box.getWidth() > 0);
		return box.isChecked();
	}

	@Test
	public void aGroupsAlertSwitchesAtTheFirstTapOnceTheStandInIsBackWithinReach() throws Exception {
		MoaChatActivity chat = groupOfThreeMadeInTheApp();
		// The group's server id comes from the entity extra of the chat's intent.
		long gid = ((Group) chat.getIntent().getParcelableExtra("entity")).serverId;
		chat.findViewById(R.id.chat_title_right).performClick();
		final GroupChatGridActivity settings = JobTestSupport.open(chat, GroupChatGridActivity.class);
		assertTrue(alertChecked(settings));
		// the stand-in out of reach (its address names a port held bound, where nothing listens): the tap tells so
		try (Socket held = new Socket()) {
			// Binding to port 0 on loopback takes a free port and holds it with no listener, so
			// connecting there is refused; the socket closes when the try block ends.
			held.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			ConnectManager.setServerAddress("127.0.0.1", held.getLocalPort());
			final int toasts = ShadowToast.shownToastCount();
			JobTestSupport.tapOn(settings.findViewById(R.id.new_msg_alert));
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ShadowToast.shownToastCount() > toasts;
				}
			});
			// The toast the app shows when it cannot reach the server.
			assertEquals("网络连接异常，请稍后重试", ShadowToast.getTextOfLatestToast());
			JobTestSupport.settle();
			assertTrue(alertChecked(settings));
			// Points the app back at the test server before the socket closes.
			ConnectManager.setServerAddress("127.0.0.1", server.get().getPort());
		}
		// back within reach, the first tap turns the alert off, which the stand-in keeps, and so it reads reopened
		final int toasts = ShadowToast.shownToastCount();
		JobTestSupport.tapOn(settings.findViewById(R.id.new_msg_alert));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Ends on either the box turning off or a new toast; if the box is still on, the
				// assert below shows the latest toast as its message.
				return !alertChecked(settings) || ShadowToast.shownToastCount() > toasts;
			}
		});
		assertFalse(ShadowToast.getTextOfLatestToast(), alertChecked(settings));
		JobTestSupport.Wait params = new JobTestSupport.Wait();
		PushApi.getPushParams(params);
		assertTrue(String.valueOf(params.get().data), String.valueOf(params.get().data).contains("\"g" + gid + "\":false"));
		settings.finish();
		chat.findViewById(R.id.chat_title_right).performClick();
		// Opened again from the chat, the box reads off.
		assertFalse(alertChecked(JobTestSupport.open(chat, GroupChatGridActivity.class)));
	}

	@Test
	public void aGroupsSettingsWithAMemberWhoLeftFetchTheGroupOnceAndRest() throws Exception {
		MoaChatActivity chat = groupOfThreeMadeInTheApp();
		// 李娜 leaves the company: the group on the server still counts her, the grid shows two
		Contact left = ContactService.getContact(LINA);
		// LINA's work status is set to LEAVE on the server.
		left.workStatus = com.garsadex.pocket.roster.pojo.WorkStatus.LEAVE;
		JobTestSupport.Wait done = new JobTestSupport.Wait();
		ContactNetService.updateWorkStatus(left, done);
		assertFalse(done.get().isError);
		// syncStructure must return 0 here.
		assertEquals(0, com.garsadex.pocket.roster.activity.StructureService.syncStructure());
		// Wraps the roster group handler so that every fetch is counted, then answered as before.
		final Handler groups = server.get().handler(ContactNetService.ROSTER_GET_GROUPS);
		final java.util.concurrent.atomic.AtomicInteger fetches = new java.util.concurrent.atomic.AtomicInteger();
		server.get().register(ContactNetService.ROSTER_GET_GROUPS, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				fetches.incrementAndGet();
				return groups.handle(s, body);
			}
		});
		chat.findViewById(R.id.chat_title_right).performClick();
		JobTestSupport.open(chat, GroupChatGridActivity.class);
		// Idles the main thread for 3 s, every 50 ms, so any repeated fetch has time to happen;
		// the count is then expected to be 2.
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			JobTestSupport.idleMain();
		}
		// the settings' sync and its member fetch, then no more
		assertEquals(2, fetches.get());
	}

	/** A finger's slow swipe up the screen as its window lays it out, then a tap on the view, which must lie on it. */
	private static void swipeUpAndTap(Activity screen, View view) {
		// The decor view is laid out again and idled so that getWidth and getHeight are current.
		View root = screen.getWindow().getDecorView();
		root.requestLayout();
		JobTestSupport.idleMain();
		long t = SystemClock.uptimeMillis();
		// The swipe starts at mid-width, 90% of the way down the window.
		float x = root.getWidth() / 2f, y = root.getHeight() * 0.9f;
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves, 20 ms apart, each 8% of the height further up, ending 80% higher. Example:
		// with height 1280 the swipe starts at y 1152, moves 102.4 per step and ends at 128.
		for (int i = 1; i <= 10; i++) {
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y - root.getHeight() * 0.08f * i, 0));
		}
		// held still before lifting, so the page does not fling on
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x, y - root.getHeight() * 0.8f, 0));
		// The move at 500 ms sits where the tenth one ended, so the lift at 520 ms comes with no
		// speed.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 520, MotionEvent.ACTION_UP, x, y - root.getHeight() * 0.8f, 0));
		JobTestSupport.idleMain();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The view must now be shown and lie wholly inside the window before it is tapped.
		assertTrue(view.isShown() && view.getHeight() > 0 && at[1] >= 0 && at[1] + view.getHeight() <= root.getHeight());
		t = SystemClock.uptimeMillis();
		// A 50 ms tap at the view's centre, in window coordinates.
		x = at[0] + view.getWidth() / 2f;
		y = at[1] + view.getHeight() / 2f;
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		JobTestSupport.idleMain();
	}

	/** The chooser's row showing this text (a department or a colleague), tapped once it is listed. */
	public static void pick(Activity chooser, final String text) throws Exception {
		// Finds the list inside choose_container. Rows are built through the adapter, so the match
		// does not depend on what is on screen.
		final ListView rows = listIn(chooser.findViewById(R.id.choose_container));
		final View[] row = new View[1];
		final int[] at = {-1};
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (at[0] = 0; at[0] < rows.getAdapter().getCount(); at[0]++) {
					row[0] = rows.getAdapter().getView(at[0], null, rows);
					// Matches by contains on the row's visible texts, so the first row whose texts
					// include the string wins.
					if (JobTestSupport.visibleTexts(row[0]).contains(text)) {
						return true;
					}
				}
				return false;
			}
		});
		// The position is passed as both position and id.
		rows.performItemClick(row[0], at[0], at[0]);
	}

	/** The check box of the chooser's row with this name, as the list lays it out on screen (720 x 1280). */
	private static CheckBox boxOnScreen(Activity chooser, String name) {
		// Only rows on screen are searched; the result is null when the name is not among them.
		ListView rows = listIn(chooser.findViewById(R.id.choose_container));
		JobTestSupport.visibleTexts(rows);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.company_choose_row_name)).getText().toString())) {
				return (CheckBox) rows.getChildAt(i).findViewById(R.id.company_choose_row_check);
			}
		}
		return null;
	}

	private static ListView listIn(View view) {
		// Depth first: returns the first ListView found, descending only into ViewGroups that are
		// not themselves ListViews, and null when none is found.
		for (int i = 0; !(view instanceof ListView) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = listIn(((ViewGroup) view).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return view instanceof ListView ? (ListView) view : null;
	}

	/** The group chat of three that opens when 张伟's chat settings' + picks 李娜 too. */
	private static MoaChatActivity groupOfThreeMadeInTheApp() throws Exception {
		// External storage is reported mounted for this flow.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// only colleagues who have logged in once can be picked
		JobTestSupport.logInOverNet("lina@garsadex.example", "Lina@2024");
		// Both other members have signed in over the network once, so both can be picked.
		JobTestSupport.logInOverNet("zhangwei@garsadex.example", "Zw@12345");
		MoaChatActivity chat = openChat(openTabs(logIn()).get(), 10003L);
		// chat_title_right_image opens the one-to-one chat's settings, and item_add there starts
		// choosing members.
		chat.findViewById(R.id.chat_title_right_image).performClick();
		GroupSingleChatActivity single = JobTestSupport.open(chat, GroupSingleChatActivity.class);
		single.findViewById(R.id.item_add).performClick();
		CommonChooseActivity chooser = JobTestSupport.open(single, CommonChooseActivity.class);
		pick(chooser, "销售部");
		Activity sales = JobTestSupport.open(chooser, CoStructActivity.class);
		pick(sales, "李娜");
		sales.findViewById(R.id.choose_confirm).performClick();
		// Confirming starts the new group's chat, which is built here from that intent.
		return Robolectric.buildActivity(MoaChatActivity.class, JobTestSupport.awaitStarted(sales)).setup().get();
	}

	@Test
	public void aBurstPostedIntoTheOpenGroupChatShowsEveryMessage() throws Exception {
		MoaChatActivity group = groupOfThreeMadeInTheApp();
		final ListView list = (ListView) group.findViewById(android.R.id.list);
		// 张伟 and 李娜 post in turn while the chat is open: a burst whose ids run past 11
		long gid = ((Group) group.getIntent().getParcelableExtra("entity")).serverId;
		// Odd posts come from user 10003 and even posts from LINA, in turn.
		PeerClient zhang = new PeerClient(server.get(), 10003L);
		for (int i = 1; i <= 20; i++) {
			(i % 2 == 1 ? zhang : lina()).postTo(gid, "库位" + i + "号");
		}
		zhang.close();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// scrolled from the top to the bottom
				HashSet<String> rows = new HashSet<String>();
				// setSelection walks every position and collects the rows shown at each step into
				// a set, so the check covers the whole list, not just one screen.
				for (int i = 0; i < list.getCount(); i++) {
					list.setSelection(i);
					rows.addAll(rowsOnScreen(list));
				}
				// All 20 texts must have been seen.
				for (int i = 1; i <= 20; i++) {
					if (!rows.contains("库位" + i + "号")) {
						return false;
					}
				}
				return true;
			}
		});
	}

	@Test
	public void aGroupMadeWhileAMemberWasAwayReachesHisNewPhoneWithItsPosts() throws Exception {
		MoaChatActivity group = groupOfThreeMadeInTheApp();
		// The name the app gave the new group, read from the entity extra.
		String name = ((Group) group.getIntent().getParcelableExtra("entity")).name;
		type(group, "周五下午三点在二号站开安全例会");
		type(group, "请各自带上巡检记录本");
		waitForText((ListView) group.findViewById(android.R.id.list), "请各自带上巡检记录本");

		// 张伟, away all along, logs in on a new phone: the group's row reads the last post, the chat has both
		ActivityController<MoaFragmentTabActivity> shown = openTabs(JobTestSupport.logIn("zhangwei@garsadex.example", "Zw@12345"));
		// User 10003 signs in on this device without ever having opened the group.
		final ListView rows = listIn(shown.get().getSupportFragmentManager().findFragmentByTag("MESSAGE").getView());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return conversationOnScreen(rows, name).contains("王建国:请各自带上巡检记录本");
			}
		});
		ListView chat = (ListView) reopenFromMessageTab(shown, ImListVO.ImType.IM_GROUP).findViewById(android.R.id.list);
		waitForText(chat, "请各自带上巡检记录本");
		// Exactly the two posts, in sending order, and neither on the user's own side.
		assertEquals(Arrays.asList("周五下午三点在二号站开安全例会", "请各自带上巡检记录本"), rowsOnScreen(chat));
	}

	@Test
	public void aMemberRemovedFromAGroupMadeInTheAppIsAddedBack() throws Exception {
		MoaChatActivity group = groupOfThreeMadeInTheApp();
		group.findViewById(R.id.chat_title_right).performClick();
		final ActivityController<GroupChatGridActivity> settings = Robolectric.buildActivity(GroupChatGridActivity.class,
				nextStarted(group)).setup();
		// Tags -2 and -1 mark the delete and add tiles in this window.
		final View grid = settings.get().getWindow().getDecorView();

		// the owner removes 李娜: her tile goes and the progress closes
		grid.findViewWithTag(-2).performClick(); // 删除
		ViewGroup tiles = (ViewGroup) settings.get().findViewById(R.id.grid_layout);
		for (int i = 0; i < tiles.getChildCount(); i++) {
			// LINA's tile is the one whose head image tag is her Contact; its delete badge is
			// clicked.
			Object tag = tiles.getChildAt(i).findViewById(R.id.img_head).getTag();
			if (tag instanceof Contact && ((Contact) tag).serverId == LINA) {
				tiles.getChildAt(i).findViewById(R.id.img_delete).performClick();
			}
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Her name must leave the grid, and the latest dialog, the progress, must be
				// closed.
				return !JobTestSupport.visibleTexts(grid).contains("李娜") && !ShadowDialog.getLatestDialog().isShowing();
			}
		});

		// + opens the chooser with nothing picked yet; 李娜 picked again shows in the grid
		grid.findViewWithTag(-1).performClick(); // 添加
		CommonChooseActivity chooser = JobTestSupport.open(settings.get(), CommonChooseActivity.class);
		// The confirm button reads the plain choose_confirm string, so nothing is preselected.
		assertEquals(chooser.getString(R.string.choose_confirm), ((TextView) chooser.findViewById(R.id.choose_confirm)).getText().toString());
		pick(chooser, "销售部");
		Activity sales = JobTestSupport.open(chooser, CoStructActivity.class);
		pick(sales, "李娜");
		sales.findViewById(R.id.choose_confirm).performClick();
		// The chooser's result reaches the already open settings through newIntent.
		settings.newIntent(JobTestSupport.awaitStarted(sales));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return JobTestSupport.visibleTexts(grid).contains("李娜");
			}
		});

		// + again: in 销售部 李娜, a member now, shows chosen and grey, and a tap leaves her so
		grid.findViewWithTag(-1).performClick(); // 添加
		chooser = JobTestSupport.open(settings.get(), CommonChooseActivity.class);
		pick(chooser, "销售部");
		sales = JobTestSupport.open(chooser, CoStructActivity.class);
		pick(sales, "李娜");
		// boxOnScreen reads the row as laid out; the box is checked and disabled because LINA is
		// already a member.
		CheckBox box = boxOnScreen(sales, "李娜");
		assertTrue(box.isChecked());
		assertFalse(box.isEnabled());
		assertEquals(sales.getString(R.string.choose_confirm), ((TextView) sales.findViewById(R.id.choose_confirm)).getText().toString());

		// a chat's settings' + starts again from that colleague alone
		MoaChatActivity chat = openChat(settings.get(), 10003L);
		chat.findViewById(R.id.chat_title_right_image).performClick();
		JobTestSupport.open(chat, GroupSingleChatActivity.class).findViewById(R.id.item_add).performClick();
		// From a one-to-one chat, adding starts with that contact alone selected, not the group's
		// members.
		assertEquals(Arrays.asList(ContactService.getContact(10003L)), MoaApplication.getInstance().getContactSelection().getSelectedContacts());
	}

	@Test
	public void aDiscussionOpensFromTheMessageTabAndItsSettingsSwitchItsAlert() throws Exception {
		ActivityController<MoaFragmentTabActivity> shown = openTabs(logIn());
		MoaFragmentTabActivity tabs = shown.get();
		// A JOB_RELATED group appears as a discussion.
		Group discussion = makeGroupChat("报销流程讨论", GroupType.JOB_RELATED, ADMIN, LINA, 10003L);
		linaPostsTo(discussion.serverId, "发票已补");
		linaPostsTo(discussion.serverId, "请审批");

		// the MESSAGE tab folds the discussions into one row, which opens their list
		shown.pause().resume();
		// The pause and resume just before this refresh the MESSAGE list.
		MessageFragment messages = (MessageFragment) tabs.getSupportFragmentManager().findFragmentByTag("MESSAGE");
		final ListView rows = (ListView) messages.getView().findViewById(android.R.id.list);
		// All discussions share one row of type DISCUSSGROUP; clicking it opens
		// DiscussListActivity.
		rows.performItemClick(null, rowOf(rows, ImListVO.ImType.DISCUSSGROUP), 0);
		final MoaFragmentTabActivity from = tabs;
		final Intent[] list = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				list[0] = nextStarted(from);
				return list[0] != null;
			}
		});
		assertEquals(DiscussListActivity.class.getName(), list[0].getComponent().getClassName());
		DiscussListActivity discussions = Robolectric.buildActivity(DiscussListActivity.class, list[0]).setup().get();
		JobTestSupport.idleMain();
		ListView discussRows = (ListView) discussions.findViewById(android.R.id.list);
		int at = -1;
		// The discussion is found by server id, and the last match is kept.
		for (int i = 0; i < discussRows.getAdapter().getCount(); i++) {
			Object item = discussRows.getAdapter().getItem(i);
			if (item instanceof ImListVO && ((ImListVO) item).group != null
					&& ((ImListVO) item).group.serverId == discussion.serverId) {
				at = i;
			}
		}
		assertTrue(at >= 0);
		discussRows.performItemClick(null, at, 0);

		// its chat shows Lina's posts; the title's settings switch the discussion's alert
		MoaChatActivity chat = Robolectric.buildActivity(MoaChatActivity.class, nextStarted(discussions)).setup().get();
		final ListView talk = (ListView) chat.findViewById(android.R.id.list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return countMessages(talk, "发票已补") == 1 && countMessages(talk, "请审批") == 1;
			}
		});
		chat.findViewById(R.id.chat_title_right).performClick();
		Intent open = nextStarted(chat);
		assertEquals(WorkDiscussSettingActivity.class.getName(), open.getComponent().getClassName());
		WorkDiscussSettingActivity settings = Robolectric.buildActivity(WorkDiscussSettingActivity.class, open).setup().get();
		final ImageView alert = (ImageView) settings.findViewById(R.id.img_choose);
		// The alert icon's resource id before the tap; the wait holds until a different drawable
		// is set.
		final int before = shadowOf(alert.getDrawable()).getCreatedFromResId();
		settings.findViewById(R.id.ll_message_notify).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(alert.getDrawable()).getCreatedFromResId() != before;
			}
		});
	}

	/** Waits for the first row of the type in a conversation list; its position. */
	private static int rowOf(final ListView rows, final ImListVO.ImType type) throws Exception {
		// Returns the adapter position of the first matching row once one exists.
		final int[] row = {-1};
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < rows.getAdapter().getCount(); i++) {
					Object item = rows.getAdapter().getItem(i);
					if (item instanceof ImListVO && ((ImListVO) item).imType == type) {
						row[0] = i;
						return true;
					}
				}
				return false;
			}
		});
		return row[0];
	}

	/** Lina sends the admin a statistics card with this JSON; the admin taps it in their chat. */
	private Intent tapStatisticsCard(final String json) throws Exception {
		// Builds a raw message from LINA to ADMIN with one attachment of type 10001, whose
		// typeinfo is statistics and whose value is the JSON.
		MoaChatActivity chat = openChat(openTabs(logIn()).get(), LINA);
		final ListView list = (ListView) chat.findViewById(android.R.id.list);
		PB_Attachment card = new PB_Attachment();
		card.type = 10001;
		card.typeinfo = ByteString.of("statistics".getBytes(StandardCharsets.UTF_8));
		card.value = ByteString.of(json.getBytes(StandardCharsets.UTF_8));
		PB_ImUserMessage msg = new PB_ImUserMessage();
		msg.to_pid = ADMIN;
		msg.atts = Arrays.asList(card);
		PB_ImPostUserMsgReq post = new PB_ImPostUserMsgReq();
		post.msg = msg;
		// Posted through linaPosts rather than sendText, so the attachment goes out exactly as
		// built.
		linaPosts(ActionCodes.IM_POST_USER_MSG, post.toByteArray());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The card's row is found by its JSON as the first content text. It is then built
				// through the adapter and clicked, and the started intent is returned.
				return positionOf(list, json) >= 0;
			}
		});
		list.getAdapter().getView(positionOf(list, json), null, list).performClick();
		return nextStarted(chat);
	}

	@Test
	public void aReportStatisticsCardOpensWhoSubmittedInItsDepartment() throws Exception {
		Intent open = tapStatisticsCard("{\"type\":\"dailySubmittedStatistics\",\"date\":1765500000000,\"departmentSid\":2,"
				+ "\"departmentName\":\"销售部\",\"isSubmitted\":true}");
		assertEquals(com.garsadex.pocket.workreport.activity.DailyReportDepartSubmitStatActivity.class.getName(),
				open.getComponent().getClassName());
		// Extra names are checked as the opened screen spells them, including extra_deaprt_sid.
		assertEquals(2L, open.getLongExtra("extra_deaprt_sid", 0));
	}

	@Test
	public void anAttendanceMonthCardOpensThePersonsReport() throws Exception {
		Intent open = tapStatisticsCard("{\"type\":\"waPersonalMonthStatement\",\"date\":1765500000000,\"personSid\":3,\"waSid\":5}");
		assertEquals(com.garsadex.pocket.workattendance.activity.report.PersonalReportActivity.class.getName(),
				open.getComponent().getClassName());
		assertEquals(5L, open.getLongExtra("serverid", 0));
		assertEquals(3L, open.getLongExtra("pid", 0));
	}

	@Test
	public void aStatisticsCardOpensItsDaysLegworkStatistics() throws Exception {
		Intent open = tapStatisticsCard("{\"type\":\"customervisitsDayStatistics\",\"date\":1765500000000,\"departmentSid\":3,\"departmentName\":\"销售部\"}");
		assertEquals(LegwrkStatisticsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1765500000000L, open.getLongExtra("date", 0));
		// The date passes through unchanged, beside the type and depart_sid extras.
		assertEquals(2, open.getIntExtra("type", 0));
		assertEquals(3L, open.getLongExtra("depart_sid", 0));
	}

	@Test
	public void anApprovalsDiscussionOpensByItsProcessAndTakesATextAfterJoining() throws Exception {
		MoaFragmentTabActivity tabs = openTabs(logIn()).get();
		// as the approval screen opens it when it knows no discussion group: by the process id
		new ChatLauncher().startGroupChatWithOptions(tabs, null, "7001", false, true,
				ChatLauncher.DiscussType.WORKFLOW, "李娜的请假");
		// Opened with no group and process id 7001; the chat must not finish for lack of a group.
		final MoaChatActivity chat = Robolectric.buildActivity(MoaChatActivity.class, nextStarted(tabs)).setup().get();
		assertTrue(!chat.isFinishing());
		final ListView list = (ListView) chat.findViewById(android.R.id.list);
		// first the discussion is joined (its messages fetched), then the input bar shows
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The text is typed only after the chat reaches Chat mode, which follows joining.
				return chat.getChatMode() == MoaChatActivity.ChatMode.Chat;
			}
		});
		type(chat, "请补充病假证明");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return statusOf(list, "请补充病假证明") == SendStatus.SUCCESS;
			}
		});
	}

	@Test
	public void anApprovalsDiscussionShowsTheApprovalAboveTheChatWhichATapOpens() throws Exception {
		JobTestSupport.openTabs("admin@garsadex.example", "Admin@123");
		// Sets up a workflow type and has LINA apply through WorkflowHomeTest.
		WorkflowHomeTest.saveType("用印申请");
		WorkflowHomeTest.apply(WorkflowHomeTest.home("lina@garsadex.example", "Lina@2024"), "用印申请", "合同盖章");
		// the admin opens it from 待我审批, then its 工作讨论
		WorkflowHomeTest.PushedTasks tasks = new WorkflowHomeTest.PushedTasks();
		NewWorkFlowApprovalActivity approval = WorkflowHomeTest.approval(tasks,
				WorkflowHomeTest.home("admin@garsadex.example", "Admin@123", TaskType.todo), "李娜的用印申请");
		WorkflowHomeTest.row(approval, "理由：合同盖章");
		approval.findViewById(R.id.view_title_right).performClick();
		final MoaChatActivity chat = JobTestSupport.open(approval, MoaChatActivity.class);
		tasks.approval.pause().stop();
		// below the title: the application and its reason
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View detail = chat.findViewById(R.id.detail_title_container);
				// The detail header's texts must appear as one run: title, reason, then the
				// view-details label.
				return detail != null && JobTestSupport.visibleTexts(chat.getWindow().getDecorView()).contains("李娜的用印申请, 理由：合同盖章, 查看详情");
			}
		});
		// its title names it too
		assertTrue(JobTestSupport.visibleTexts(chat.getWindow().getDecorView()).startsWith("[李娜的用印申请, "));
		View detail = chat.findViewById(R.id.detail_layout);
		assertTrue(detail.isShown() && detail.getHeight() > 0);
		// Tapping the header starts the approval screen again.
		detail.performClick();
		// the approval opened again from here, closed at the end (it listens for approval events while it lives)
		ActivityController<NewWorkFlowApprovalActivity> opened = Robolectric.buildActivity(NewWorkFlowApprovalActivity.class,
				nextStarted(chat)).setup();
		WorkflowHomeTest.row(opened.get(), "理由：合同盖章");
		// Both approval screens are destroyed before the test ends.
		opened.pause().stop().destroy();
		tasks.approval.destroy();
	}

	@Test
	public void aDiscussionWithNeitherGroupNorProcessClosesWithADataError() throws Exception {
		MoaFragmentTabActivity tabs = openTabs(logIn()).get();
		// With neither a group nor a process id, the chat finishes at once and shows data_error.
		new ChatLauncher().startGroupChatWithOptions(tabs, null, null, false, true, ChatLauncher.DiscussType.WORKFLOW, null);
		MoaChatActivity chat = Robolectric.buildActivity(MoaChatActivity.class, nextStarted(tabs)).setup().get();
		assertTrue(chat.isFinishing());
		assertEquals(chat.getString(R.string.data_error), ShadowToast.getTextOfLatestToast());
	}

	/** Lina writes to the admin, or into the group when there is one. */
	private void linaWrites(Group group, String text) throws Exception {
		// A null group means a one-to-one text; otherwise the text is posted into the group.
		if (group == null) {
			linaSends(text);
		} else {
			linaPostsTo(group.serverId, text);
		}
	}

	/**
	 * Two texts from Lina deleted here, then a page of newer ones; the chat record opened from the chat's settings. In a
	 * group of the admin, Lina and 张伟 when inGroup, else in the chat with Lina.
	 */
	private MoaChatActivity chatRecordAfterDeletingTwo(boolean inGroup) throws Exception {
		MoaFragmentTabActivity tabs = openTabs(logIn()).get();
		// A group only when inGroup; null otherwise, which selects the one-to-one paths below.
		Group group = inGroup ? makeGroupChat("周会", GroupType.IM_GROUP, ADMIN, LINA, 10003L) : null;
		if (inGroup) {
			new ChatLauncher().startGroupChat(tabs, group);
		}
		final MoaChatActivity chat = inGroup ? Robolectric.buildActivity(MoaChatActivity.class, nextStarted(tabs)).setup().get()
				: openChat(tabs, LINA);
		final ListView list = (ListView) chat.findViewById(android.R.id.list);
		linaWrites(group, "第一条");
		linaWrites(group, "第二条");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return countMessages(list, "第一条") == 1 && countMessages(list, "第二条") == 1;
			}
		});

		// A long press enters selection with the first text, a click adds the second, then delete
		// and confirm.
		list.getAdapter().getView(positionOf(list, "第一条"), null, list).performLongClick();
		list.getAdapter().getView(positionOf(list, "第二条"), null, list).performClick();
		chat.findViewById(R.id.edit_bar_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.moa_alert_positive).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return countMessages(list, "第一条") == 0 && countMessages(list, "第二条") == 0;
			}
		});
		// Twenty more texts, numbered 3 to 22, so the two deleted texts lie below a page of newer
		// ones.
		for (int i = 3; i <= 22; i++) {
			linaWrites(group, "第" + i + "条");
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return countMessages(list, "第22条") == 1;
			}
		});

		// A group's settings open from chat_title_right, a one-to-one chat's from
		// chat_title_right_image.
		chat.findViewById(inGroup ? R.id.chat_title_right : R.id.chat_title_right_image).performClick();
		Activity settings = inGroup ? JobTestSupport.open(chat, GroupChatGridActivity.class)
				: JobTestSupport.open(chat, GroupSingleChatActivity.class);
		settings.findViewById(R.id.form_chat_record).performClick();
		MoaChatActivity record = Robolectric.buildActivity(MoaChatActivity.class, JobTestSupport.awaitStarted(settings))
				.setup().get();
		final ListView records = (ListView) record.findViewById(android.R.id.list);
		// The record is returned once it lists the newest text.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return countMessages(records, "第22条") == 1;
			}
		});
		return record;
	}

	/**
	 * The landscape qualifier gives a low screen, so the record entry starts below the bottom.
	 */
	@Test
	@Config(qualifiers = "+land")
	public void aChatsSettingsOnALowScreenScrollUpToTheChatRecordWhichOpens() throws Exception {
		ActivityController<MoaFragmentTabActivity> shown = openTabs(logIn());
		linaSends("明天开会");
		shown.pause().stop();
		MoaChatActivity chat = reopenFromMessageTab(shown, ImListVO.ImType.USER);
		chat.findViewById(R.id.chat_title_right_image).performClick();
		GroupSingleChatActivity settings = JobTestSupport.open(chat, GroupSingleChatActivity.class);
		// on the 470 x 320 screen 聊天记录 lies below the bottom; a swipe up brings it in, the title staying, and a tap opens
		// the chat's record, with its note (roaming is not bought)
		View record = settings.findViewById(R.id.form_chat_record);
		// The title's top before the swipe, compared with its top after it.
		int title = topOf(settings.findViewById(R.id.title_container));
		// Precondition: the record item's bottom lies past the window's height.
		assertTrue(topOf(record) + record.getHeight() > settings.getWindow().getDecorView().getHeight());
		swipeUpAndTap(settings, record);
		assertEquals(title, topOf(settings.findViewById(R.id.title_container)));
		MoaChatActivity shownRecord = Robolectric.buildActivity(MoaChatActivity.class, JobTestSupport.awaitStarted(settings))
				.setup().get();
		assertTrue(JobTestSupport.visibleTexts(shownRecord.getWindow().getDecorView())
				.contains(shownRecord.getString(R.string.chat_roam_record_tip)));
		waitForText((ListView) shownRecord.findViewById(android.R.id.list), "明天开会");
	}

	/** Where the view's top lies in its window, as the screen lays it out. */
	private static int topOf(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return at[1];
	}

	/** The company orders chat record roaming in the store; the test's own call pays the order. */
	private void buyRoaming() throws Exception {
		// One unit of product 17, bought through JobTestSupport.buyInStore.
		JsonObject item = new JsonObject();
		item.addProperty("productId", "17");
		item.addProperty("num", 1);
		JsonArray items = new JsonArray();
		items.add(item);
		JobTestSupport.buyInStore(server.get(), items);
	}

	@Test
	public void messagesDeletedHereRoamBackIntoTheChatRecordOnceRoamingIsBought() throws Exception {
		buyRoaming();
		roamBack(chatRecordAfterDeletingTwo(false));
	}

	@Test
	public void groupMessagesDeletedHereRoamBackIntoTheGroupsChatRecordOnceRoamingIsBought() throws Exception {
		buyRoaming();
		roamBack(chatRecordAfterDeletingTwo(true));
	}

	/** At the top of the record the two deleted texts load from the server, each listed once. */
	private static void roamBack(MoaChatActivity record) throws Exception {
		final ListView records = (ListView) record.findViewById(android.R.id.list);
		// With roaming bought, the top tip stays GONE.
		assertEquals(View.GONE, record.findViewById(R.id.content_top_tip).getVisibility());
		// Tells the record that its list went idle at the top, which starts loading older
		// messages.
		record.onScrollStateChanged(records, AbsListView.OnScrollListener.SCROLL_STATE_IDLE); // at the top
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return countMessages(records, "第一条") == 1 && countMessages(records, "第二条") == 1;
			}
		});
	}

	/** The chat rows laid out on screen (720 x 1280), top down: each text, with "我:" before those drawn on my side. */
	private static List<String> rowsOnScreen(ListView list) {
		// Lays the list out first. Each ViewGroup row gives its content text, prefixed with 我:
		// when its body starts right of the left edge. Example: a body at left 0 gives the text
		// alone, and a body at left 200 gives 我: and the text.
		JobTestSupport.visibleTexts(list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i) instanceof ViewGroup) {
				ViewGroup body = (ViewGroup) ((ViewGroup) list.getChildAt(i)).getChildAt(1);
				rows.add((body.getLeft() > 0 ? "我:" : "") + contentOf(list.getChildAt(i)).getText());
			}
		}
		return rows;
	}

	@Test
	public void groupMessagesPostedWhileTheChatIsOpenAreListedOnceWithRoamingBought() throws Exception {
		buyRoaming();
		ActivityController<MoaFragmentTabActivity> shown = openTabs(logIn());
		MoaFragmentTabActivity tabs = shown.get();
		Group group = makeGroupChat("盘点", GroupType.IM_GROUP, ADMIN, LINA, 10003L);
		new ChatLauncher().startGroupChat(tabs, group);
		ActivityController<MoaChatActivity> open = Robolectric.buildActivity(MoaChatActivity.class, nextStarted(tabs)).setup();
		final ListView list = (ListView) open.get().findViewById(android.R.id.list);
		type(open.get(), "我来盘点");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return statusOf(list, "我来盘点") == SendStatus.SUCCESS;
			}
		});
		// 张伟 and 李娜 post at the same time from their phones, the odd and the even numbers
		final long gid = group.serverId;
		// Two peers: user 10003 and LINA.
		final PeerClient[] colleagues = {new PeerClient(server.get(), 10003L), lina()};
		for (int c = 0; c < 2; c++) {
			// c 0 posts 1, 3, ... 29 as user 10003 and c 1 posts 2, 4, ... 30 as LINA, both
			// threads at once.
			final int first = c + 1;
			new Thread() {
				public void run() {
					try {
						for (int i = first; i <= 30; i += 2) {
							colleagues[first - 1].postTo(gid, "库位" + i + "号");
						}
					} catch (Exception e) {
						// A failed post ends its thread with the exception.
						throw new RuntimeException(e);
					}
				}
			}.start();
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return countMessages(list, "库位30号") == 1;
			}
		});
		open.pause().stop().destroy();

		// reopened from the MESSAGE tab: the last posts are listed once each
		MoaChatActivity chat = reopenFromMessageTab(shown, ImListVO.ImType.IM_GROUP);
		final ListView again = (ListView) chat.findViewById(android.R.id.list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return countMessages(again, "库位30号") > 0;
			}
		});
		JobTestSupport.settle();
		// Scrolled to the last position, the rows on screen must include the last post and hold no
		// text twice.
		again.setSelection(again.getCount() - 1); // scrolled to the bottom
		List<String> rows = rowsOnScreen(again);
		assertTrue(rows.toString(), rows.contains("库位30号"));
		// No duplicates: a set of the rows is as long as the list.
		assertEquals(rows.toString(), new HashSet<String>(rows).size(), rows.size());

		// 聊天记录 scrolled to the top: the roamed page has my own text on my side, each listed once
		chat.findViewById(R.id.chat_title_right).performClick();
		Activity settings = JobTestSupport.open(chat, GroupChatGridActivity.class);
		settings.findViewById(R.id.form_chat_record).performClick();
		final MoaChatActivity record = Robolectric.buildActivity(MoaChatActivity.class, JobTestSupport.awaitStarted(settings))
				.setup().get();
		final ListView records = (ListView) record.findViewById(android.R.id.list);
		// Each poll selects the top and reports idle again, since one load may not reach the first
		// posts.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				records.setSelection(0);
				rowsOnScreen(records);
				record.onScrollStateChanged(records, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
				return countMessages(records, "库位1号") > 0;
			}
		});
		JobTestSupport.settle();
		// At the very top, the first row is the user's own text.
		records.setSelectionFromTop(0, 0);
		rows = rowsOnScreen(records);
		assertEquals(rows.toString(), "我:我来盘点", rows.get(0));
		assertEquals(rows.toString(), new HashSet<String>(rows).size(), rows.size());
	}

	@Test
	public void unboughtRoamingShowsTheHintAndLoadsNothingFromTheServer() throws Exception {
		MoaChatActivity record = chatRecordAfterDeletingTwo(false);
		ListView records = (ListView) record.findViewById(android.R.id.list);
		// Reaching the top without roaming bought loads nothing.
		record.onScrollStateChanged(records, AbsListView.OnScrollListener.SCROLL_STATE_IDLE); // at the top
		JobTestSupport.settle();
		assertEquals(0, countMessages(records, "第一条"));
		// nor does the server hand the history to an unbought company
		JobTestSupport.Capture roam = new JobTestSupport.Capture();
		// Asks the server directly for LINA's roamed history; the result must be an error.
		new ChatMessageSender().loadUserRoamMessages(LINA, 0, 20, roam, false);
		assertTrue(roam.result.isError);

		// The top tip opens a hint screen with the roam title and the not-bought hint.
		record.findViewById(R.id.content_top_tip).performClick();
		Intent hint = nextStarted(record);
		assertEquals(record.getString(R.string.chat_roam_record), hint.getStringExtra("extra_title"));
		assertEquals(record.getString(R.string.chat_roam_record_not_buy_no_privilege), hint.getStringExtra("extra_hint"));
	}

	/** The chooser's current folder has a row with this name: taps it. */
	private static void tapRow(final CloudCheckListActivity chooser, final String name) throws Exception {
		// The current folder's fragment is found by a tag equal to getCurrentItem's string; it may
		// be missing or may have no adapter yet.
		final ListView[] rows = new ListView[1];
		final int[] at = {-1};
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				CloudListAbsActivity.CloudItemFragment<?> top = chooser.getCurrentItem() == null ? null
						: (CloudListAbsActivity.CloudItemFragment<?>) chooser.getSupportFragmentManager()
								.findFragmentByTag(chooser.getCurrentItem().toString());
				for (int i = 0; top != null && top.getAdapter() != null && i < top.getAdapter().getCount(); i++) {
					if (name.equals(((CloudLineVo) top.getAdapter().getItem(i)).name)) {
						rows[0] = top.getListView();
						at[0] = i;
						return true;
					}
				}
				return false;
			}
		});
		// The adapter index is shifted by the header count to give the list position.
		rows[0].performItemClick(null, at[0] + rows[0].getHeaderViewsCount(), 0);
		JobTestSupport.idleMain();
	}

	@Test
	public void aFileChosenFromTheCloudDiskShowsItsNameAndSizeOpeningItsDetail() throws Exception {
		MoaChatActivity chat = openChat(openTabs(logIn()).get(), 10003L);
		// a file in the admin's personal files, kept there as 存到云盘 keeps one: its key and size
		CloudLineVo personal = null;
		// The last PERSON line at the root is the personal folder; it must exist, because parentId
		// below reads it.
		for (CloudLineVo line : CloudService.queryRootRemote(new ArrayList<CloudLineVo>()).data) {
			if (line.lineType == Cloud.LineType.PERSON) {
				personal = line;
			}
		}
		Cloud file = new Cloud();
		file.parentId = personal.id;
		file.name = "采购清单2026.xlsx";
		file.cloudType = Cloud.CloudType.FILE;
		file.cloudPermitType = Cloud.LineType.PERSON;
		// A file attachment carrying the key and size 12800 in its JSON.
		file.attachment = new Attachment(10000, "file", "{\"fileKey\":\"cg2026\",\"size\":12800}", 12800, file.name);
		final boolean[] made = new boolean[1];
		CloudService.createCloud(file, new ResultCallback() {
			public <T> void onResult(CallbackResult<T> result) {
				made[0] = !result.isError;
			}
		});
		// Checked right after the call, so createCloud's callback has already run by then.
		assertTrue(made[0]);

		attach(chat, R.string.im_attach_file);
		Intent choose = nextStarted(chat);
		assertEquals(CloudCheckListActivity.class.getName(), choose.getComponent().getClassName());
		CloudCheckListActivity chooser = Robolectric.buildActivity(CloudCheckListActivity.class, choose).setup().get();
		tapRow(chooser, personal.name);
		tapRow(chooser, "采购清单2026.xlsx");
		// view_title_right confirms the choice and starts the chat again.
		chooser.findViewById(R.id.view_title_right).performClick();
		MoaChatActivity back = Robolectric.buildActivity(MoaChatActivity.class, nextStarted(chooser)).setup().get();
		waitForSent((ListView) back.findViewById(android.R.id.list), IMContentType.CLOUD_DISK, 1);
		opensTheFile(back);
		opensTheFile(zhangOpensTheChatWith("王建国"));
	}

	/** The chat's file reads its name and size; tapped, it opens its detail, where it is downloaded. */
	private static void opensTheFile(MoaChatActivity chat) throws Exception {
		// The size is formatted the same way the app formats it, so the expected text follows the
		// device locale.
		String size = Formatter.formatFileSize(chat, 12800);
		Intent detail = tapRowReading(chat, chat.getString(R.string.im_content_file) + " 采购清单2026.xlsx " + size);
		assertEquals(FileDetailActivity.class.getName(), detail.getComponent().getClassName());
		FileDetailActivity shown = Robolectric.buildActivity(FileDetailActivity.class, detail).setup().get();
		String texts = JobTestSupport.visibleTexts(shown.getWindow().getDecorView());
		assertTrue(texts, texts.contains("采购清单2026.xlsx") && texts.contains(shown.getString(R.string.file_size, size)));
	}

	@Test
	public void aDropDuringTheFirstContactsSyncStillFillsTheMessageTabAndMine() throws Exception {
		// 王建国 was born in this month: the system account's reminder (系统通知) comes at the first sync
		server.get().getState().user(ADMIN).birthday = "1980-" + new java.text.SimpleDateFormat("MM").format(new java.util.Date()) + "-08";
		// the network goes off for a moment as the first contacts sync asks for the company: the connection is cut
		final Handler organ = server.get().handler(ContactNetService.ROSTER_GET_ORGAN);
		// Set by the first ROSTER_GET_ORGAN call only.
		final AtomicBoolean dropped = new AtomicBoolean();
		server.get().register(ContactNetService.ROSTER_GET_ORGAN, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				// compareAndSet drops every connection on the first call alone; later calls are
				// answered without a drop.
				if (dropped.compareAndSet(false, true)) {
					server.get().dropConnections();
				}
				return organ.handle(session, body);
			}
		});
		// Built straight from the login intent, without openTabs' wait, so the drop can come
		// during the first sync.
		MoaFragmentTabActivity tabs = Robolectric.buildActivity(MoaFragmentTabActivity.class,
				JobTestSupport.logIn("zhangwei@garsadex.example", "Zw@12345")).setup().get();
		final ListView rows = listIn(tabs.getSupportFragmentManager().findFragmentByTag("MESSAGE").getView());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the drop has happened and the system notice row shows.
				return dropped.get() && !conversationOnScreen(rows, "系统通知").isEmpty();
			}
		});
		// ADMIN's client sends after the drop, and the row must come to show the text.
		PeerClient wang = new PeerClient(server.get(), ADMIN);
		wang.sendText(10003L, "网络恢复了吗");
		wang.close();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return conversationOnScreen(rows, "王建国").contains("网络恢复了吗");
			}
		});

		// 我: his name, department and the 公司 row, without the address book opened
		((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		JobTestSupport.idleMain();
		// The SETTING fragment must show the user's name, department and the company row.
		String mine = JobTestSupport.visibleTexts(tabs.getSupportFragmentManager().findFragmentByTag("SETTING").getView());
		assertTrue(mine, mine.contains("张伟") && mine.contains("研发部") && mine.contains("公司"));
	}

	@Test
	public void textsLeftUnsentStayBeforeTheTextThatCameAfterThemWhoseRowReadsTheNewestAndAResentOneMovesLast()
			throws Exception {
		ActivityController<MoaFragmentTabActivity> shown = openTabs(logIn());
		ActivityController<MoaChatActivity> open = openChatShown(shown.get(), LINA);
		shown.pause().stop();
		ListView list = (ListView) open.get().findViewById(android.R.id.list);
		linaSends("对话1");
		waitForText(list, "对话1");
		// Two texts fail offline in turn, between two received ones.
		failsOffline(open.get(), list, "断网丙");
		failsOffline(open.get(), list, "断网丁");
		linaSends("对话2");
		waitForText(list, "对话2");
		List<String> inOrder = Arrays.asList("对话1", "我:断网丙", "我:断网丁", "对话2");
		assertEquals(inOrder, rowsOnScreen(list));
		open.pause().stop().destroy();

		// reopened from the MESSAGE tab, whose row reads 对话2: the same order, both still unsent
		final MoaChatActivity again = reopenFromMessageTab(shown, ImListVO.ImType.USER);
		final ListView rows = (ListView) again.findViewById(android.R.id.list);
		waitForText(rows, "对话2");
		assertEquals(inOrder, rowsOnScreen(rows));
		assertEquals(SendStatus.FAILURE, statusOf(rows, "断网丙"));
		final ListView conversations = (ListView) shown.get().getSupportFragmentManager().findFragmentByTag("MESSAGE")
				.getView().findViewById(android.R.id.list);
		// The conversation row previews the last received text, not the failed ones.
		String row = conversationOnScreen(conversations, "李娜");
		assertTrue(row, row.contains("对话2") && !row.contains("断网"));
		// The tabs are sent back under the chat before the resend.
		shown.pause().stop(); // under the chat

		// 重发 from 断网丙's row: it moves after 对话2, and the row on 消息 reads it
		rows.getChildAt(2).performClick(); // below the time and 对话1
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.moa_select_items)).getChildAt(0).performClick();
		// After the resend, that text moves to the end while the other failed text stays in place.
		final List<String> resent = Arrays.asList("对话1", "我:断网丁", "对话2", "我:断网丙");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return resent.equals(rowsOnScreen(rows)) && statusOf(rows, "断网丙") == SendStatus.SUCCESS;
			}
		});
		// The chat is closed and the tabs are resumed so the row can be read again.
		again.finish();
		shown.restart().resume();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return conversationOnScreen(conversations, "李娜").contains("断网丙");
			}
		});
	}

	@Test
	public void groupPostsLeftUnsentStayBeforeThePostAfterThemAndOneResentFromTheReopenedChatReachesTheOthersLast()
			throws Exception {
		ActivityController<MoaFragmentTabActivity> shown = openTabs(logIn());
		Group group = makeGroupChat("周会", GroupType.IM_GROUP, ADMIN, LINA, 10003L);
		linaPostsTo(group.serverId, "乙1");
		ListView conversations = listIn(shown.get().getSupportFragmentManager().findFragmentByTag("MESSAGE").getView());
		// The group chat is opened from its MESSAGE row.
		conversations.performItemClick(null, rowOf(conversations, ImListVO.ImType.IM_GROUP), 0);
		shown.pause().stop();
		ActivityController<MoaChatActivity> open = Robolectric.buildActivity(MoaChatActivity.class,
				JobTestSupport.awaitStarted(shown.get())).setup();
		ListView list = (ListView) open.get().findViewById(android.R.id.list);
		waitForText(list, "乙1");
		failsOffline(open.get(), list, "群断A");
		failsOffline(open.get(), list, "群断B");
		linaPostsTo(group.serverId, "乙2");
		waitForText(list, "乙2");
		List<String> inOrder = Arrays.asList("乙1", "我:群断A", "我:群断B", "乙2");
		assertEquals(inOrder, rowsOnScreen(list));
		open.pause().stop().destroy();

		// reopened from the MESSAGE tab: the same order; 重发 from 群断A's row sends it, after 乙2
		final MoaChatActivity again = reopenFromMessageTab(shown, ImListVO.ImType.IM_GROUP);
		final ListView rows = (ListView) again.findViewById(android.R.id.list);
		waitForText(rows, "乙2");
		assertEquals(inOrder, rowsOnScreen(rows));
		shown.pause().stop(); // under the chat
		// The failed post's row is found by its text and clicked; the dialog's first item resends
		// it.
		rowReading(again, "群断A").performClick();
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.moa_select_items)).getChildAt(0).performClick();
		final List<String> resent = Arrays.asList("乙1", "我:群断B", "乙2", "我:群断A");
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The wait ends when the order matches and the resent row no longer shows any text
				// containing 发送.
				return resent.equals(rowsOnScreen(rows)) && !JobTestSupport.visibleTexts(rowReading(again, "群断A")).contains("发送");
			}
		});
		again.finish();
		shown.restart().resume();
		final ListView groups = conversations;
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return conversationOnScreen(groups, "周会").contains("群断A");
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// LINA's connection must receive the resent post as a GROUP_MSG push.
				Packet pushed = lina().poll(ActionCodes.GROUP_MSG);
				return pushed != null && new String(pushed.body, StandardCharsets.UTF_8).contains("群断A");
			}
		});
		shown.pause().stop().destroy();
		ListView zhangs = (ListView) zhangOpensTheChatWith("周会").findViewById(android.R.id.list);
		waitForText(zhangs, "群断A");
		// User 10003 sees the resent post after the received ones and never sees the other failed
		// post.
		assertEquals(Arrays.asList("乙1", "乙2", "群断A"), rowsOnScreen(zhangs));
	}

	@Test
	public void aTextWithAnEmojiReadsAsPlainTextOnTheMessageTabSentAndAsADraft() throws Exception {
		ActivityController<MoaFragmentTabActivity> shown = openTabs(logIn());
		ActivityController<MoaChatActivity> open = openChatShown(shown.get(), 10003L);
		shown.pause().stop();
		EditText edit = (EditText) open.get().findViewById(R.id.edttxt_content);
		edit.setText("干得好");
		// The cursor is placed at the end, so the emoji is appended.
		edit.setSelection(edit.length());
		thumbsUp(open.get());
		open.get().findViewById(R.id.btn_send_content).performClick();
		// The sent text holds the emoji as its key.
		waitForText((ListView) open.get().findViewById(android.R.id.list), "干得好[e]thumbs_up[/e]");
		// The first back closes the emoji panel; the second leaves the chat.
		open.get().onBackPressed(); // the panel closes
		open.get().onBackPressed();
		open.pause().stop().destroy();
		shown.restart().resume();
		final ListView rows = listIn(shown.get().getSupportFragmentManager().findFragmentByTag("MESSAGE").getView());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The row shows the emoji as [thumbs_up] instead of its key.
				return conversationOnScreen(rows, "张伟").contains("干得好[thumbs_up]");
			}
		});

		// an emoji left in the box: the row reads the draft
		shown.pause().stop();
		MoaChatActivity again = reopenFromMessageTab(shown, ImListVO.ImType.USER);
		thumbsUp(again);
		again.onBackPressed();
		again.onBackPressed();
		// the chat stores its draft in the background; the tab reads it when shown again
		final com.garsadex.pocket.draft.pojo.Draft left = new com.garsadex.pocket.draft.pojo.Draft();
		left.draftType = com.garsadex.pocket.draft.pojo.Draft.DraftType.Chat_Contact;
		left.serverId = "10003";
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return com.garsadex.pocket.draft.dao.DraftDao.instance.findIdAndDedupe(left) != 0;
			}
		});
		// Stopped and restarted so that the tab reads the draft.
		shown.pause().stop();
		shown.restart().resume();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return conversationOnScreen(rows, "张伟").contains("[草稿], [thumbs_up]");
			}
		});
		// No raw key text may remain in the row.
		assertFalse(conversationOnScreen(rows, "张伟").contains("[e]"));

		// 张伟's row of the chat reads the sent text so too
		final ListView his = listIn(openTabs(JobTestSupport.logIn("zhangwei@garsadex.example", "Zw@12345"))
				.get().getSupportFragmentManager().findFragmentByTag("MESSAGE").getView());
		// The other side's row reads the same plain form.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return conversationOnScreen(his, "王建国").contains("干得好[thumbs_up]");
			}
		});
	}

	/** Opens the chat's emoji panel and taps 👍. */
	private static void thumbsUp(MoaChatActivity chat) {
		chat.findViewById(R.id.imgbtn_send_express).performClick();
		JobTestSupport.idleMain();
		ArrayList<View> found = new ArrayList<View>();
		// Found by content description thumbs_up; the first match is tapped.
		chat.findViewById(R.id.send_expression_attachment_container).findViewsWithText(found, "thumbs_up",
				View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
	}
}
