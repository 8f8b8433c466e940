package com.garsadex.pocket.workflow.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.login.protocol.LoginProtobufNetTest;
import com.garsadex.pocket.login.protocol.LoginResponse;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.entity.request.ProcessRequestBuilder;
import com.garsadex.pocket.workflow.entity.response.BaseWorkflowResp;
import com.garsadex.pocket.workflow.http.ProcessStartTask;
import com.garsadex.pocket.workflow.pojo.WorkflowTypeEntity;
import com.garsadex.pocket.StandInServer;
import com.google.gson.JsonArray;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Workflow type admin against the stand-in: types saved with saveOrEditProcDefForPhone come back
 * through loadAllProcessesForPhone / loadUserPermProcesses into the local WorkflowTypeDao table;
 * a type without a name is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkflowTypeSyncTest {

	@Rule
	public final StandInServer server = new StandInServer();

	@Before
	public void setUp() throws Exception {
		// Emptied first, so the counts the wait looks for come only from this test's sync.
		DaoProvider.getDao(WorkflowTypeEntity.class).deleteBuilder().delete();
		CallbackResult<?> r = LoginProtobufNetTest.login("admin@garsadex.example", "Admin@123");
		assertFalse(r.toString(), r.isError);
		// as LoginActivity does after a successful login
		LoginResponse rsp = (LoginResponse) r.data;
		// The workflow requests read the login stored here, so it has to be saved before any type
		// is saved.
		ServerClock.saveLogin(rsp.sessionKey, rsp.userId, rsp.deviceId, rsp.message);
	}

	private static BaseWorkflowResp saveType(String name) throws Exception {
		ProcessRequestBuilder request = new ProcessRequestBuilder();
		request.process.setName(name);
		request.process.setDesc("");
		// Saves the name with an empty description and an empty JSON array, waiting up to 20
		// seconds for the answer.
		ProcessStartTask task = new ProcessStartTask(WorkflowUrls.getSaveProcDefUrl(), request, new JsonArray());
		task.execute();
		return (BaseWorkflowResp) task.get(20, TimeUnit.SECONDS);
	}

	/**
	 * Polls the rows of one kind every 100 ms, up to 200 times or about 20 seconds. It returns as
	 * soon as the size matches. Otherwise it returns the last list read, so the assertEquals on
	 * the size then reports the count actually found.
	 */
	private static List<WorkflowTypeEntity> waitFor(String type, int count) throws Exception {
		List<WorkflowTypeEntity> list = null;
		for (int i = 0; i < 200; i++) {
			list = WorkflowTypeDao.getInstance().queryByType(type);
			if (list.size() == count) {
				break;
			}
			Thread.sleep(100);
		}
		return list;
	}

	@Test
	public void savedTypesAreSyncedIntoTheLocalTable() throws Exception {
		assertTrue(saveType("采购申请").success);
		assertTrue(saveType("用印申请").success);

		// The sync fills the table in the background, so the waits below poll for the rows.
		WorkflowTypeDao.getInstance().syncFromServer(Integer.MAX_VALUE, false);

		List<WorkflowTypeEntity> managed = waitFor(WorkflowTypeDao.TYPE_MANAGER, 2);
		assertEquals(2, managed.size());
		assertEquals("采购申请", managed.get(0).processName);
		// The manager rows come back in the order the types were saved.
		assertEquals("用印申请", managed.get(1).processName);
		// and the built-in applications: attendance results, change of name, a privilege
		List<WorkflowTypeEntity> apply = waitFor(WorkflowTypeDao.TYPE_APPLY, 5);
		assertEquals("7", apply.get(2).processTypeId);
		assertEquals("13", apply.get(3).processDefineId);
	}

	@Test
	public void typeWithoutNameIsRefused() throws Exception {
		// An empty name fails, so the later sync finds just the one named type under manager.
		assertFalse(saveType("").success);
		assertTrue(saveType("出差申请").success);

		WorkflowTypeDao.getInstance().syncFromServer(Integer.MAX_VALUE, false);

		List<WorkflowTypeEntity> managed = waitFor(WorkflowTypeDao.TYPE_MANAGER, 1);
		assertEquals(1, managed.size());
		assertEquals("出差申请", managed.get(0).processName);
	}
}
