/*
 * Drives the roster layer end to end against the server rule: each test logs in over the network,
 * then either runs a structure or contact sync and checks what lands in the local store, or sends
 * an edit or work-status change and checks the callback result. Network calls report through a
 * Wait, whose get() blocks the test thread until the callback arrives. The last two tests run a
 * fetch inside a batch transaction on a message table, one of them with a structure sync on
 * another thread at the same time.
 */
package com.garsadex.pocket.roster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.scope.PersonScope;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.login.protocol.LoginProtobufNetTest;
import com.garsadex.pocket.protobuf.PB_PersonContral;
import com.garsadex.pocket.protobuf.PB_RstCheckTransferRsp;
import com.garsadex.pocket.roster.db.GroupManager;
import com.garsadex.pocket.roster.db.GroupMemberDao;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.roster.net.ContactProtocolBuilder;
import com.garsadex.pocket.roster.net.ContactResponse;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.ContactGroup;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.roster.pojo.SearchDefinition;
import com.garsadex.pocket.roster.pojo.WorkStatus;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.roster.service.GroupService;
import com.garsadex.pocket.roster.callback.ContactReturnCallback;
import com.garsadex.pocket.IM.pojo.IMUserChatMessage;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.JobTestSupport.Wait;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * The address book against the stand-in server: the org structure synced into the local store,
 * then edits and a leave with handover, and what a member may not do.
 */
@RunWith(RobolectricTestRunner.class)
public class OrganSyncTest {

	private static final String ADMIN = "admin@garsadex.example";
	private static final String ADMIN_PASSWORD = "Admin@123";

	/**
	 * JUnit requires rule fields to be public; server.get() is used later to read the captcha the
	 * server issued.
	 */
	@Rule
	public final StandInServer server = new StandInServer();

	@Before
	public void setUp() throws Exception {
		// Empties the four tables the sync fills, so the member and child-group counts below see
		// only rows written by the test's own sync.
		DaoProvider.getDao(SearchDefinition.class).deleteBuilder().delete();
		DaoProvider.getDao(ContactGroup.class).deleteBuilder().delete();
		DaoProvider.getDao(Group.class).deleteBuilder().delete();
		DaoProvider.getDao(Contact.class).deleteBuilder().delete();
	}

	/**
	 * Builds a PersonScope.PART control with status set to true; both handover calls send it, and
	 * the second differs only in the captcha placed in changeWorkStatusReason.
	 */
	private static PB_PersonContral leaveControl() {
		PB_PersonContral control = new ContactProtocolBuilder().buildPersonControl(PersonScope.PART);
		control.status = true;
		return control;
	}

	@Test
	public void orgStructureIsSyncedIntoTheLocalStore() throws Exception {
		JobTestSupport.logInOverNet(ADMIN, ADMIN_PASSWORD);

		// syncStructure returns 0 on success, and NOT_LOGGED_IN when no login has run.
		assertEquals(0, StructureService.syncStructure());

		// Group 1 must have exactly two child groups; the first member listed for each of groups 2
		// and 3 is then checked by name.
		assertEquals(2, GroupManager.dao.getChildGroups(1L).size());
		GroupMemberDao members = new GroupMemberDao();
		assertEquals("李娜", members.getMembers(2).get(0).name);
		assertEquals("张伟", members.getMembers(3).get(0).name);
		Contact admin = ContactService.getContact(10001);
		assertNotNull(admin);
		assertEquals(PidType.ADMIN, admin.pidType);
		// The first entry in the contactBlob phone list is the admin's phone, the same number the
		// leave test reads a captcha for.
		assertEquals("13800000001", admin.contactBlob.phoneTypeList.get(0).value);
	}

	@Test
	public void onlyMembersWhoSignedInComeBackActivated() throws Exception {
		JobTestSupport.logInOverNet(ADMIN, ADMIN_PASSWORD);
		assertEquals(0, StructureService.syncStructure());

		// Contact 10001 has logged in, so it comes back NORMAL; 10002 has not and stays INIT.
		assertEquals(WorkStatus.NORMAL, ContactService.getContact(10001).workStatus);
		assertEquals(WorkStatus.INIT, ContactService.getContact(10002).workStatus);
	}

	@Test
	public void syncBeforeLoginIsRefused() throws Exception {
		// No login ran, so the sync is refused and writes nothing, leaving group 2 without
		// members.
		assertEquals(ErrorCodes.NOT_LOGGED_IN, StructureService.syncStructure());
		assertTrue(new GroupMemberDao().getMembers(2).isEmpty());
	}

	@Test
	public void editedCardReachesOtherMembersOnTheirNextSync() throws Exception {
		JobTestSupport.logInOverNet(ADMIN, ADMIN_PASSWORD);
		assertEquals(0, StructureService.syncStructure());
		Contact lina = ContactService.getContact(10002);
		// Keeps the card's version from before the edit so it can be compared with the version in
		// the reply.
		int before = lina.version;

		lina.post = "销售经理";
		Wait w = new Wait();
		ContactNetService.updateContact(lina, new ContactProtocolBuilder().buildPersonControl(PersonScope.PART), w);
		CallbackResult<?> r = w.get();

		assertFalse(r.toString(), r.isError);
		// On success the first list entry is a ContactResponse that carries the server's new
		// version for the card.
		int after = ((ContactResponse) r.list.get(0)).version;
		assertTrue(after > before);
		// the local copy still holds the old version, so a contact sync fetches the new card
		DaoProvider.getDao(Contact.class).deleteBuilder().delete();
		// syncContacts takes the set of server ids to fetch and returns 0 on success; the stored
		// card must then hold the new post.
		assertEquals(0, ContactService.syncContacts(Collections.singleton(10002L)));
		assertEquals("销售经理", ContactService.getContact(10002).post);
	}

	@Test
	public void memberMayNotEditAnotherMembersCard() throws Exception {
		// Logs in as the ordinary account used by the login tests, not as the admin.
		JobTestSupport.logInOverNet(LoginProtobufNetTest.ACCOUNT, LoginProtobufNetTest.PASSWORD);
		// Only the server id, name and post are set; the server must refuse the edit with
		// NO_PERMISSION.
		Contact zhang = new Contact();
		zhang.serverId = 10003;
		zhang.name = "张伟";
		zhang.post = "架构师";

		Wait w = new Wait();
		ContactNetService.updateContact(zhang, new ContactProtocolBuilder().buildPersonControl(PersonScope.PART), w);
		CallbackResult<?> r = w.get();

		assertTrue(r.isError);
		assertEquals(ErrorCodes.NO_PERMISSION, r.errorCode);
	}

	@Test
	public void adminLeavesOnlyAfterHandingOver() throws Exception {
		JobTestSupport.logInOverNet(ADMIN, ADMIN_PASSWORD);
		assertEquals(0, StructureService.syncStructure());
		Contact admin = ContactService.getContact(10001);

		Wait check = new Wait();
		// checkTransfer asks whether this member must hand over before leaving; need_transfer
		// equal to 1 means yes.
		new ContactNetService().checkTransfer(admin.serverId, check);
		assertEquals(1, ((PB_RstCheckTransferRsp) check.get().data).need_transfer.intValue());

		// leaving without a handover person is refused
		admin.workStatus = WorkStatus.LEAVE;
		Wait alone = new Wait();
		// This overload names no handover person, so setting LEAVE must fail.
		ContactNetService.updateWorkStatus(admin, alone);
		assertTrue(alone.get().isError);

		Wait handed = new Wait();
		// With contact 10002 named as the handover person, the request gets a non-error reply.
		ContactNetService.updateWorkStatus(admin, 10002L, leaveControl(), handed);
		assertFalse(handed.get().isError);
		// leaving by oneself is confirmed with the code then sent to one's phone
		admin.changeWorkStatusReason = server.get().getState().captcha("13800000001").code;
		Wait confirmed = new Wait();
		ContactNetService.updateWorkStatus(admin, 10002L, leaveControl(), confirmed);
		CallbackResult<?> r = confirmed.get();
		assertFalse(r.toString(), r.isError);

		// A fresh sync shows the outcome: the admin is LEAVE and the handover person now has the
		// ADMIN pid type.
		assertEquals(0, StructureService.syncStructure());
		assertEquals(WorkStatus.LEAVE, ContactService.getContact(10001).workStatus);
		assertEquals(PidType.ADMIN, ContactService.getContact(10002).pidType);
		// a member who left stays in the department's records but no longer shows in it
		assertTrue(new GroupMemberDao().getMembers(1).isEmpty());
		assertEquals(1, new GroupMemberDao().listAllMembers(1).size());
	}

	/** A message from a colleague not yet on the phone is saved in one transaction with his card, fetched meanwhile. */
	@Test
	public void aCardFetchedWhileReceivedMessagesAreSavedIsStoredInTheSameTransaction() throws Exception {
		JobTestSupport.logInOverNet(ADMIN, ADMIN_PASSWORD);
		// callBatchTasks runs the Callable inside one transaction on the user-message table;
		// contact 10002 is absent because setUp cleared contacts, so getContactReturnCallback has
		// to fetch and store it within that transaction.
		ContactReturnCallback found = DaoProvider.getDao(IMUserChatMessage.class).callBatchTasks(new Callable<ContactReturnCallback>() {
			public ContactReturnCallback call() {
				return ContactService.getContactReturnCallback(10002L);
			}
		});
		assertTrue(found.success);
		// Read after the batch has returned, so the stored card must be visible outside the
		// transaction.
		assertEquals("李娜", ContactService.getContact(10002).name);
	}

	/**
	 * Received group messages are saved in one transaction, and the group they name is fetched and stored within it,
	 * while the login's structure sync stores its departments on another thread: both end, each with its rows.
	 */
	@Test
	public void aGroupFetchedWhileReceivedMessagesAreSavedAndTheStructureSyncedMeanwhileAreBothStored() throws Exception {
		JobTestSupport.logInOverNet(ADMIN, ADMIN_PASSWORD);
		// A one-element array lets the thread hand back syncStructure's result; -1 means the sync
		// has not finished.
		final int[] synced = {-1};
		// Created here but started only from inside the transaction below, so the sync runs while
		// that transaction is open.
		final Thread sync = new Thread() {
			public void run() {
				synced[0] = StructureService.syncStructure();
			}
		};
		final Wait fetched = new Wait();
		new Thread() {
			public void run() {
				try {
					DaoProvider.getDao(IMGroupChatMessage.class).callBatchTasks(new Callable<Void>() {
						public Void call() throws Exception {
							sync.start();
							// meanwhile the sync's departments reach the store, which waits for this transaction
							Thread.sleep(1000);
							// Still inside the transaction after the sleep; fetchGroup reports
							// group 2 through fetched.
							new GroupService().fetchGroup(2, fetched);
							return null;
						}
					});
				} catch (Exception e) {
					// callBatchTasks throws a checked exception, which run() cannot declare, so it
					// is rethrown unchecked.
					throw new IllegalStateException(e);
				}
			}
		}.start();
		assertEquals("销售部", ((Group) fetched.get().data).name);
		// Waits up to 20 seconds for the sync thread; then both its result of 0 and the two child
		// groups of group 1 must be there.
		sync.join(20000);
		assertEquals(0, synced[0]);
		assertEquals(2, GroupManager.dao.getChildGroups(1L).size());
	}
}
