/*
 * Checks a task's round trip through TaskNetApi against the server provided by the rule. Each test
 * first logs in over the network. It then creates a task, lists tasks, finishes the task and lists
 * them again. Each call's callback result is caught in a Capture and read back through data().
 */
package com.garsadex.pocket.task.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.login.protocol.LoginProtobufNetTest;
import com.garsadex.pocket.task.pojo.Task;
import com.garsadex.pocket.task.result.TaskFinishResult;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.JobTestSupport.Capture;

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

	@Before
	public void setUp() throws Exception {
		// The account and password come from LoginProtobufNetTest, so the calls below run as that
		// logged-in user.
		JobTestSupport.logInOverNet(LoginProtobufNetTest.ACCOUNT, LoginProtobufNetTest.PASSWORD);
	}

	private static TaskListResult list() {
		Capture c = new Capture();
		TaskNetApi.queryTaskList(null, 0, 0, new ArrayList<Task>(), c);
		// The list result carries two separate lists, unfinishedTasks and successTasks. The
		// assertions compare the two before and after finishing.
		return (TaskListResult) c.data();
	}

	@Test
	public void taskCreatedThenFinished() throws Exception {
		Task task = new Task();
		task.taskContent = "整理季度报表";
		// The deadline is 86400000 ms, or 24 hours, after now.
		task.deadTime = System.currentTimeMillis() + 86400000L;
		Capture created = new Capture();
		TaskNetApi.createTask(task, created);
		Task saved = (Task) created.data();
		// A positive serverId shows that the server assigned an id. finishTask below needs that
		// id.
		assertTrue(saved.serverId > 0);

		TaskListResult before = list();
		// One unfinished task and no finished ones: the new task is the only task listed.
		assertEquals(1, before.unfinishedTasks.size());
		assertEquals("整理季度报表", before.unfinishedTasks.get(0).taskContent);
		assertTrue(before.successTasks.isEmpty());

		Capture finished = new Capture();
		TaskNetApi.finishTask(saved.serverId, finished);
		TaskFinishResult r = (TaskFinishResult) finished.data();
		assertEquals(Task.TaskStatue.TS_FINISHED, r.taskStatue);
		assertTrue(r.finishTime > 0);

		TaskListResult after = list();
		// After finishing, the task is no longer among the unfinished tasks and is the single
		// finished one.
		assertTrue(after.unfinishedTasks.isEmpty());
		assertEquals(1, after.successTasks.size());
		assertEquals(saved.serverId, after.successTasks.get(0).serverId);
	}
}
