/*
 * Checks the task store that TaskDaoImpl builds the task lists from. setUp sets the logged-in
 * person id to ME and empties the Task table, so each test starts from a known user and no rows.
 * Tasks are built by small helpers and written through saveTask. The tests then read them back
 * through the list queries, through queryByServerId, or through the raw DAO count.
 */
package com.garsadex.pocket.task.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.task.pojo.SimpleContact;
import com.garsadex.pocket.task.pojo.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The local task store the task lists are built from: finished main tasks paged by finish time,
 * unfinished main tasks I am principal or member of, and deletion of a task with its sub-tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskDaoImplTest {

	/**
	 * ME is the id stored as the logged-in person in setUp, so "my" tasks are those that name ME
	 * as head or member. OTHER is never the logged-in person.
	 */
	private static final long ME = 100;
	private static final long OTHER = 200;

	@Before
	public void setUp() throws Exception {
		// This must run before any query that filters on the current user. The queries here
		// compare contacts with this stored id.
		MoaApplication.getInstance().getPreferences().saveLong("login_pid", ME);
		// Deleting every Task row keeps counts and list contents from leaking between tests.
		DaoProvider.getDao(Task.class).deleteBuilder().delete();
	}

	private static SimpleContact person(long sid) {
		SimpleContact c = new SimpleContact();
		c.serverId = sid;
		c.name = "p" + sid;
		return c;
	}

	/**
	 * Every task built here is created by OTHER and has exactly one head contact. memberContacts
	 * is set only when member is not null.
	 */
	private static Task task(long sid, long head, Long member) {
		Task t = new Task();
		t.serverId = sid;
		t.taskContent = "任务" + sid;
		t.createPerson = person(OTHER);
		t.headContacts = new ArrayList<SimpleContact>(Arrays.asList(person(head)));
		if (member != null) {
			t.memberContacts = new ArrayList<SimpleContact>(Arrays.asList(person(member)));
		}
		return t;
	}

	/**
	 * A finished task always has ME as its head and has no member.
	 */
	private static Task finished(long sid, long finishTime, long finishId) {
		Task t = task(sid, ME, null);
		t.taskStatue = Task.TaskStatue.TS_FINISHED;
		t.finishTime = finishTime;
		t.finishId = finishId;
		return t;
	}

	/**
	 * Collecting server ids lets a list's order be compared in a single assertEquals.
	 */
	private static List<Long> sids(List<Task> tasks) {
		List<Long> ids = new ArrayList<Long>();
		for (Task t : tasks) {
			ids.add(t.serverId);
		}
		return ids;
	}

	@Test
	public void finishedMainTasksArePagedByFinishTime() throws Exception {
		// finish ids run the other way round from finish times
		TaskDaoImpl.instance.saveTask(finished(1, 1000, 30), 1L);
		// In every saveTask call here, the second argument has the same value as the task's
		// serverId.
		TaskDaoImpl.instance.saveTask(finished(2, 2000, 20), 2L);
		TaskDaoImpl.instance.saveTask(finished(3, 3000, 10), 3L);
		Task sub = finished(4, 4000, 5);
		// This is a sub-task, so the main-task query must leave it out even though its finish time
		// of 4000 is the latest.
		sub.parentServerId = 1;
		TaskDaoImpl.instance.saveTask(sub, 4L);

		// Page size 2 with cursor 0 gives finish times 3000 and then 2000, so the result is tasks
		// 3 and 2. Ordering by finishId would have given 1 and 2 instead.
		assertEquals(Arrays.asList(3L, 2L), sids(TaskDaoImpl.instance.querySuccessMainTasks(2, 0)));
		// the next page: tasks finished before the last one shown
		assertEquals(Arrays.asList(1L), sids(TaskDaoImpl.instance.querySuccessMainTasks(2, 2000)));
	}

	@Test
	public void unfinishedListHoldsMyMainTasksNewestFirst() throws Exception {
		Task mine = task(10, ME, null);
		mine.createTime = 1000;
		Task asMember = task(11, OTHER, ME);
		asMember.createTime = 2000;
		Task notMine = task(12, OTHER, OTHER);
		notMine.createTime = 3000;
		Task sub = task(13, ME, null);
		sub.parentServerId = 10;
		// Only 10, where ME is head, and 11, where ME is a member, qualify. Task 12 names only
		// OTHER, 13 is a sub-task, and 14 is finished.
		for (Task t : Arrays.asList(mine, asMember, notMine, sub, finished(14, 500, 1))) {
			TaskDaoImpl.instance.saveTask(t, t.serverId);
		}

		List<Task> list = TaskDaoImpl.instance.queryUnfinishedMainTasks();
		// The order follows createTime, newest first: 11 was created at 2000 and 10 at 1000.
		assertEquals(Arrays.asList(11L, 10L), sids(list));
		// the contact lists come back from their stored columns
		assertEquals("p" + ME, list.get(1).headContacts.get(0).name);
		assertEquals(OTHER, list.get(0).createPerson.serverId);
	}

	@Test
	public void savingByServerIdUpdatesTheStoredTask() throws Exception {
		TaskDaoImpl.instance.saveTask(task(20, ME, null), 20L);
		Task changed = task(20, ME, OTHER);
		changed.taskContent = "改过的内容";
		TaskDaoImpl.instance.saveTask(changed, 20L);

		// A count of 1 shows that the second save with the same server id replaced the row instead
		// of adding one.
		assertEquals(1, DaoProvider.getDao(Task.class).countOf());
		Task stored = TaskDaoImpl.instance.queryByServerId(20);
		assertEquals("改过的内容", stored.taskContent);
		assertEquals(OTHER, stored.memberContacts.get(0).serverId);
	}

	@Test
	public void deletingATaskRemovesItsSubTasks() throws Exception {
		Task parent = task(30, ME, null);
		// The link runs both ways: the parent lists the child in childTaskIds, and the child
		// points back through parentServerId.
		parent.childTaskIds = new ArrayList<Long>(Arrays.asList(31L));
		Task child = task(31, ME, null);
		child.parentServerId = 30;
		TaskDaoImpl.instance.saveTask(parent, 30L);
		TaskDaoImpl.instance.saveTask(child, 31L);
		TaskDaoImpl.instance.saveTask(task(32, ME, null), 32L);

		TaskDaoImpl.instance.deleteTasksWithRelated(Arrays.asList(30L));

		assertNull(TaskDaoImpl.instance.queryByServerId(30));
		assertNull(TaskDaoImpl.instance.queryByServerId(31));
		// Task 32 has no link to 30, so it must survive the delete.
		assertNotNull(TaskDaoImpl.instance.queryByServerId(32));
	}
}
