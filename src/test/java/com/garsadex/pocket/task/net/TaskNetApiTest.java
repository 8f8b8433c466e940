package com.garsadex.pocket.task.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.login.protocol.LoginProtobufNetTest;
import com.garsadex.pocket.task.pojo.Task;
import com.garsadex.pocket.task.result.TaskFinishResult;
import com.garsadex.pocket.StandInServer;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * A task created on the stand-in server, then finished: the list moves it from the unfinished to
 * the finished tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskNetApiTest {

	@Rule
	public final StandInServer server = new StandInServer();

	static class Capture implements ResultCallback {
		CallbackResult<?> result;

		@Override
		public <T> void onResult(CallbackResult<T> r) {
			result = r;
		}

		Object data() {
			assertNotNull(result);
			assertFalse("error " + result.errorCode, result.isError);
			return result.data;
		}
	}

	@Before
	public void setUp() throws Exception {
		assertFalse(LoginProtobufNetTest.login(LoginProtobufNetTest.ACCOUNT, LoginProtobufNetTest.PASSWORD).isError);
	}

	private static TaskListResult list() {
		Capture c = new Capture();
		TaskNetApi.queryTaskList(null, 0, 0, new ArrayList<Task>(), c);
		return (TaskListResult) c.data();
	}

	@Test
	public void taskCreatedThenFinished() throws Exception {
		Task task = new Task();
		task.taskContent = "整理季度报表";
		task.deadTime = System.currentTimeMillis() + 86400000L;
		Capture created = new Capture();
		TaskNetApi.createTask(task, created);
		Task saved = (Task) created.data();
		assertTrue(saved.serverId > 0);

		TaskListResult before = list();
		assertEquals(1, before.unfinishedTasks.size());
		assertEquals("整理季度报表", before.unfinishedTasks.get(0).taskContent);
		assertTrue(before.successTasks.isEmpty());

		Capture finished = new Capture();
		TaskNetApi.finishTask(saved.serverId, finished);
		TaskFinishResult r = (TaskFinishResult) finished.data();
		assertEquals(Task.TaskStatue.TS_FINISHED, r.taskStatue);
		assertTrue(r.finishTime > 0);

		TaskListResult after = list();
		assertTrue(after.unfinishedTasks.isEmpty());
		assertEquals(1, after.successTasks.size());
		assertEquals(saved.serverId, after.successTasks.get(0).serverId);
	}
}
