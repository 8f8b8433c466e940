/*
 * Checks WorkflowTypeDao against the local table. parseTypes turns a server answer into entities,
 * or into null when the answer failed or carries no processList. replaceType swaps the rows of one
 * kind, and queryByType, queryWorkflowTypes, updateStatus and deleteByType read or change rows by
 * kind. Each test starts from a table emptied in setUp and uses the single instance from
 * getInstance.
 */
package com.garsadex.pocket.workflow.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.workflow.pojo.WorkflowTypeEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The local table of workflow types: a synced list replaces only the rows of its own kind
 * ("manager" or "apply"), a failed answer changes nothing, and the first-start reset empties the
 * manager list.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkflowTypeDaoTest {

    /**
     * Two entries under data.processList: define id 7 with type 22 and status 0, and define id 12
     * with type 13 and status 1. Stored under both kinds, this gives each kind two rows.
     */
    private static final String LIST = "{\"success\":true,\"data\":{\"processList\":["
            + "{\"processDefineId\":\"7\",\"processTypeId\":\"22\",\"processName\":\"通知权限\",\"status\":0},"
            + "{\"processDefineId\":\"12\",\"processTypeId\":\"13\",\"processName\":\"修改姓名\",\"status\":1}]}}";

    /**
     * The instance is shared by every test, so the emptying in setUp is what keeps rows from
     * carrying over between tests.
     */
    private final WorkflowTypeDao dao = WorkflowTypeDao.getInstance();

    @Before
    public void setUp() throws Exception {
        // Deletes every WorkflowTypeEntity row through its ORM DAO, so the sizes asserted below
        // count only rows the test itself stored.
        DaoProvider.getDao(WorkflowTypeEntity.class).deleteBuilder().delete();
    }

    @Test
    public void syncedListReplacesOnlyItsOwnKind() throws Exception {
        dao.replaceType("apply", WorkflowTypeDao.parseTypes(LIST));
        dao.replaceType("manager", WorkflowTypeDao.parseTypes(LIST));
        // This manager list has one entry and no status. The asserts below show that it replaces
        // both earlier manager rows, and that the missing status reads back as 0, not null.
        dao.replaceType("manager", WorkflowTypeDao.parseTypes(
                "{\"success\":true,\"data\":{\"processList\":[{\"processDefineId\":\"9\",\"processTypeId\":\"1\"}]}}"));

        List<WorkflowTypeEntity> manager = dao.queryByType("manager");
        assertEquals(1, manager.size());
        assertEquals("9", manager.get(0).processDefineId);
        assertEquals(Integer.valueOf(0), manager.get(0).status);

        // Type 22 is found under apply only, because the manager rows holding it were replaced.
        // The lookup by processTypeId and kind therefore yields just define id 7.
        List<WorkflowTypeEntity> notify = dao.queryWorkflowTypes("22", "apply");
        assertEquals(1, notify.size());
        assertEquals("7", notify.get(0).processDefineId);
        assertTrue(dao.queryWorkflowTypes("22", "manager").isEmpty());
    }

    @Test
    public void failedOrEmptyAnswersAreNotLists() {
        assertNull(WorkflowTypeDao.parseTypes(null));
        // A success of false, and a success whose data lacks processList, both give null rather
        // than an empty list.
        assertNull(WorkflowTypeDao.parseTypes("{\"success\":false,\"msg\":\"无权限\"}"));
        assertNull(WorkflowTypeDao.parseTypes("{\"success\":true,\"data\":{}}"));
    }

    @Test
    public void firstStartResetClearsTheManagerList() throws Exception {
        dao.replaceType("manager", WorkflowTypeDao.parseTypes(LIST));
        dao.replaceType("apply", WorkflowTypeDao.parseTypes(LIST));

        // Both counts are the two manager rows stored from LIST. The two apply rows stay
        // untouched, as the last assertion shows.
        assertEquals(2, dao.updateStatus("manager", 0));
        assertEquals(2, dao.deleteByType("manager"));
        assertTrue(dao.queryByType("manager").isEmpty());
        assertEquals(2, dao.queryByType("apply").size());
    }
}
