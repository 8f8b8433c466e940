package com.garsadex.pocket.workflow.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.workflow.common.TaskType;
import com.garsadex.pocket.workflow.pojo.WorkflowEntity;
import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The local store of workflow tasks: pending and finished todos (the pending-items list drops a
 * todo that shows up in both), unread counts for the app badge, and the check for a running
 * application of a type that the built-in applications rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkflowDbHelperTest {

    private Dao<WorkflowEntity, Integer> dao;

    @Before
    public void setUp() throws Exception {
        dao = DaoProvider.getDao(WorkflowEntity.class);
        // A delete builder with no where clause removes every row, so each test starts from an
        // empty table even though the helper is a shared singleton.
        dao.deleteBuilder().delete();
    }

    /**
     * Arguments are uniqueId, task type, process type id, current state and read state; the
     * process instance id is derived, for example "t1" gives "p-t1".
     */
    private WorkflowEntity add(String uniqueId, TaskType type, String processTypeId, String state, String read)
            throws Exception {
        WorkflowEntity e = new WorkflowEntity();
        e.uniqueId = uniqueId;
        e.taskType = type;
        e.processInstanceId = "p-" + uniqueId;
        e.processTypeId = processTypeId;
        e.currentState = state;
        e.readState = read;
        dao.create(e);
        return e;
    }

    @Test
    public void untreatedAndCompletedTodosAreSplitByState() throws Exception {
        add("t1", TaskType.todo, "0", "0", "0");
        add("t2", TaskType.todo, "0", null, "1");
        // Same uniqueId as the first row but state "3", so one task appears both pending and
        // finished; the copyto row below shows up in neither list.
        add("t1", TaskType.todo, "0", "3", "1");
        add("c1", TaskType.copyto, "0", "0", "0");

        WorkflowDbHelper db = WorkflowDbHelper.getInstance();
        List<WorkflowEntity> untreated = db.queryUntreated();
        List<WorkflowEntity> done = db.queryCompleted();

        assertEquals(2, untreated.size());
        assertEquals(1, done.size());
        // The same task seen pending and finished counts as one task.
        assertTrue(done.contains(untreated.get(untreated.size() - 1)));

        // Both "t1" rows go, which leaves only "t2" pending and nothing finished.
        assertEquals(2, db.delete("t1", TaskType.todo));
        assertEquals(1, db.queryUntreated().size());
        assertEquals(0, db.queryCompleted().size());
    }

    @Test
    public void countsUnreadRunningTodosAndUnreadCopies() throws Exception {
        add("t1", TaskType.todo, "0", "0", "0");
        add("t2", TaskType.todo, "0", "0", "1");
        add("t3", TaskType.todo, "0", "3", "0");
        add("c1", TaskType.copyto, "0", "3", "0");
        add("c2", TaskType.copyto, "0", "0", "1");

        WorkflowDbHelper db = WorkflowDbHelper.getInstance();
        assertEquals(1, db.countTodo("0"));
        assertEquals(1, db.countPending("0"));

        List<WorkflowEntity> todos = db.queryByProcessInstId("p-t1", TaskType.todo);
        assertEquals(1, todos.size());
        WorkflowEntity e = todos.get(0);
        e.readState = "1";
        // The count drops to 0 afterwards, which shows update writes the changed read state back
        // to the table.
        db.update(e);
        assertEquals(0, db.countTodo("0"));
    }

    @Test
    public void findsOnlyRunningApplicationsOfTheGivenTypes() throws Exception {
        add("s1", TaskType.submit, "22", "3", "1");
        // A submitted application with state "3" is not found, so only running rows match.
        assertNull(WorkflowDbHelper.getInstance().queryWorkflowByType("22"));

        add("s2", TaskType.submit, "22", "0", "1");
        add("x1", TaskType.todo, "13", "0", "0");
        assertNotNull(WorkflowDbHelper.getInstance().queryWorkflowByType("22"));
        assertNull(WorkflowDbHelper.getInstance().queryWorkflowByType("13"));

        // A null state still counts as running here, and the type id may be negative.
        add("s3", TaskType.submit, "-23", null, "1");
        // No row has type "8", so the match comes from "-23", the second entry of the array.
        WorkflowEntity found = WorkflowDbHelper.getInstance().queryWorkflowByTypes(new String[] { "8", "-23" });
        assertNotNull(found);
        assertEquals("s3", found.uniqueId);
    }
}
