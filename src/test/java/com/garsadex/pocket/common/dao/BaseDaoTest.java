package com.garsadex.pocket.common.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.task.dao.TaskDaoImpl;
import com.garsadex.pocket.task.pojo.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Saving a synced task through the DAO base: the first save by server id inserts a row, a later
 * save of the same server id overwrites that row (same local id), and removal by server id
 * deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseDaoTest {

	private static Task task(long serverId, String content) {
		Task t = new Task();
		t.serverId = serverId;
		t.taskContent = content;
		t.isDelete = IsDelete.NO;
		return t;
	}

	@Test
	public void saveByServerIdInsertsThenUpdatesTheSameRow() throws Exception {
		TaskDaoImpl dao = TaskDaoImpl.instance;
		long firstId = dao.saveTask(task(501L, "first"), 501L);

		long secondId = dao.saveTask(task(501L, "second"), 501L);
		assertEquals(firstId, secondId);

		Task stored = dao.queryByServerId(501L);
		assertNotNull(stored);
		assertEquals("second", stored.taskContent);

		assertEquals(1, dao.removeByServerId(Task.class, 501L));
		assertNull(dao.queryByServerId(501L));
	}

	@Test
	public void saveByLocalIdWithoutARowInserts() throws Exception {
		TaskDaoImpl dao = TaskDaoImpl.instance;
		long id = dao.saveTask(task(602L, "local"), 0);
		Task stored = dao.findById(Task.class, id);
		assertNotNull(stored);
		assertEquals(602L, stored.serverId);
	}
}
