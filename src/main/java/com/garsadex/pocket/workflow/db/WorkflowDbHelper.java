/*
 * Lazily created singleton over the ORMLite DAO for WorkflowEntity rows; each call fetches the DAO
 * from DaoProvider. A row counts as running when currentState is null or "0", and as finished
 * otherwise. Most queries combine that test with a taskType filter, and the ordered ones sort by
 * id descending so the newest rows come first. The three list queries log a SQLException and
 * return an empty list. The other methods pass SQLException to the caller.
 */
package com.garsadex.pocket.workflow.db;

import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.workflow.common.TaskType;
import com.garsadex.pocket.workflow.pojo.WorkflowEntity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地流程任务表的读写
 */
public class WorkflowDbHelper {
    /** 处理中的流程状态 */
    private static final String STATE_RUNNING = "0";

    private static WorkflowDbHelper instance;

    /**
     * synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized WorkflowDbHelper getInstance() {
        if (instance == null) {
            instance = new WorkflowDbHelper();
        }
        return instance;
    }

    private Dao<WorkflowEntity, Integer> dao() throws SQLException {
        return DaoProvider.getDao(WorkflowEntity.class);
    }

    /** 条件：流程处理中（状态为空或"0"） */
    private static Where<WorkflowEntity, Integer> running(Where<WorkflowEntity, Integer> where) throws SQLException {
        // Builds "currentState IS NULL OR currentState = '0'" on the caller's Where, and returns
        // it to be nested inside an and().
        return where.or(where.isNull("currentState"), where.eq("currentState", STATE_RUNNING));
    }

    /** 待我处理且流程未结束的任务；读库失败时返回空列表 */
    public List<WorkflowEntity> queryUntreated() {
        try {
            QueryBuilder<WorkflowEntity, Integer> qb = dao().queryBuilder();
            Where<WorkflowEntity, Integer> where = qb.where();
            where.and(where.eq("taskType", TaskType.todo), running(where));
            // Newest rows first, assuming ids grow as rows are added.
            qb.orderBy("id", false);
            return qb.query();
        } catch (SQLException e) {
            AppLogger.error("[WorkflowDbHelper.queryUntreated]", e);
            // Returns an empty list on failure, so callers can iterate without a null check.
            return new ArrayList<WorkflowEntity>();
        }
    }

    /** 待我处理但流程已结束的任务；读库失败时返回空列表 */
    public List<WorkflowEntity> queryCompleted() {
        try {
            QueryBuilder<WorkflowEntity, Integer> qb = dao().queryBuilder();
            Where<WorkflowEntity, Integer> where = qb.where();
            where.and(where.eq("taskType", TaskType.todo), where.isNotNull("currentState"),
                    where.ne("currentState", STATE_RUNNING));
            // Same order as queryUntreated. The where clause above is its exact complement:
            // currentState is set and is not "0".
            qb.orderBy("id", false);
            return qb.query();
        } catch (SQLException e) {
            AppLogger.error("[WorkflowDbHelper.queryCompleted]", e);
            return new ArrayList<WorkflowEntity>();
        }
    }

    public int delete(String uniqueId, TaskType taskType) throws SQLException {
        DeleteBuilder<WorkflowEntity, Integer> db = dao().deleteBuilder();
        // Matches both uniqueId and task type, so the same uniqueId under another task type stays.
        db.where().eq("uniqueId", uniqueId).and().eq("taskType", taskType);
        return db.delete();
    }

    /** 删去某一流程的各类任务（流程被删除时） */
    public int deleteByProcessInstId(String processInstId) throws SQLException {
        DeleteBuilder<WorkflowEntity, Integer> db = dao().deleteBuilder();
        // No task type filter, so every kind of task for the process is removed.
        db.where().eq("processInstanceId", processInstId);
        return db.delete();
    }

    public int update(WorkflowEntity entity) throws SQLException {
        // ORMLite updates by id and returns the number of rows changed.
        return dao().update(entity);
    }

    /** 未结束的待办数（按已读状态） */
    public long countTodo(String readState) throws SQLException {
        QueryBuilder<WorkflowEntity, Integer> qb = dao().queryBuilder();
        Where<WorkflowEntity, Integer> where = qb.where();
        where.and(where.eq("taskType", TaskType.todo), where.eq("readState", readState), running(where));
        // Counts rows only; no entities are loaded.
        return qb.countOf();
    }

    /** 抄送给我的待阅数（按已读状态） */
    public long countPending(String readState) throws SQLException {
        QueryBuilder<WorkflowEntity, Integer> qb = dao().queryBuilder();
        // No running filter, so copies of finished processes are counted too.
        qb.where().eq("taskType", TaskType.copyto).and().eq("readState", readState);
        return qb.countOf();
    }

    /** 我发起的、指定类型且未结束的流程，没有返回null */
    public WorkflowEntity queryWorkflowByType(String processTypeId) throws SQLException {
        // Wraps the single id in an array to reuse the IN query.
        return queryWorkflowByTypes(new String[] { processTypeId });
    }

    /** 我发起的、属于其中某一类型且未结束的流程，没有返回null */
    public WorkflowEntity queryWorkflowByTypes(String[] processTypeIds) throws SQLException {
        QueryBuilder<WorkflowEntity, Integer> qb = dao().queryBuilder();
        Where<WorkflowEntity, Integer> where = qb.where();
        where.and(where.eq("taskType", TaskType.submit), where.in("processTypeId", (Object[]) processTypeIds),
                running(where));
        qb.orderBy("id", false);
        // queryForFirst under id-descending order gives the newest match, or null.
        return qb.queryForFirst();
    }

    /** 某一类任务，新的在前（工作流首页的列表）；读库失败时返回空列表 */
    public List<WorkflowEntity> queryByTaskType(TaskType taskType) {
        try {
            // orderBy set on the builder before where() still applies to the query.
            return dao().queryBuilder().orderBy("id", false).where().eq("taskType", taskType).query();
        } catch (SQLException e) {
            AppLogger.error("[WorkflowDbHelper.queryByTaskType]", e);
            return new ArrayList<WorkflowEntity>();
        }
    }

    public List<WorkflowEntity> queryByProcessInstId(String processInstId, TaskType taskType) throws SQLException {
        QueryBuilder<WorkflowEntity, Integer> qb = dao().queryBuilder();
        // Returns rows in no set order.
        qb.where().eq("processInstanceId", processInstId).and().eq("taskType", taskType);
        return qb.query();
    }
}
