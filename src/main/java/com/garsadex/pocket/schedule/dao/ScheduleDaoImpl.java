/*
 * Reads and writes Schedule rows through ORMLite: insert and updateExisting flatten the in-memory
 * lists into stored strings, and the full-row list and find methods expand them again. The stored
 * columns are attachments as JSON and contact ids, group ids and repeat days as comma-joined text.
 * Every query or delete builds its own Where and applies WhereHelper.applyDefaultFilter before
 * running. The list methods split by relate_module (1 versus 2 or 4), by the valid flag and by an
 * optional creator or quit_status filter. The invalid-row queries page by time, newest first.
 */
package com.garsadex.pocket.schedule.dao;

import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.MoaApplication;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.common.dao.WhereHelper;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.schedule.pojo.Schedule;
import com.garsadex.pocket.utils.ClipboardUtils;
import com.garsadex.pocket.utils.ClipboardUtils.ToStringConverter;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class ScheduleDaoImpl extends ScheduleBaseDao {

    /**
     * Shared, publicly reassignable instance; the class has no fields of its own, so every call
     * works only on the DAO fetched from DaoProvider.
     */
    public static ScheduleDaoImpl INSTANCE = new ScheduleDaoImpl();

    private static final String TAG = "ScheduleDaoImpl";

    @Override
    public long updateExisting(Dao<?, Integer> dao, Schedule schedule, Schedule ischedule) throws SQLException {
        // Flattens the in-memory collections into the stored text columns before the update, since
        // only those string fields are written; a null element in any list is joined as an empty
        // string.
        schedule.jsonAttachments = WhereHelper.toJsonAttachments(schedule.attachments);
        schedule.remindPidsStr = ClipboardUtils.join(schedule.contactIds, new ToStringConverter<Long>() {
            @Override
            public String convert(Long t) {
                return t == null ? "" : String.valueOf(t);
            }
        }, ",");
        schedule.remindGidsStr = ClipboardUtils.join(schedule.groupIds, new ToStringConverter<Long>() {
            @Override
            public String convert(Long t) {
                return t == null ? "" : String.valueOf(t);
            }
        }, ",");
        schedule.repeatingDaysStr = ClipboardUtils.join(schedule.repeatDays, new ToStringConverter<Integer>() {
            @Override
            public String convert(Integer t) {
                return t == null ? "" : String.valueOf(t);
            }
        }, ",");
        // Owner and client id are overwritten only when the lookup returns a positive value; with
        // no logged-in user (id 0 or below) the incoming ownId is kept as is.
        long owner_id = MoaApplication.getInstance().getCurrentUserId();
        if (owner_id > 0) {
            schedule.ownId = owner_id;
        }

        long clientId = AndroidUtils.getClientDevTypeOrdinal();
        if (clientId > 0) {
            schedule.clientId = clientId;
        }

        // The update targets the row by primary key, so the local id of the stored copy must be
        // copied in; without it the update would address whatever id the incoming object carried.
        schedule.id = ischedule.id;

        // The raw cast lets the wildcard-typed DAO accept a Schedule; the result is ORMLite's
        // count of updated rows.
        return ((Dao) dao).update(schedule);
    }

    @Override
    public long insert(Dao<?, Integer> dao, Schedule schedule) throws SQLException {
        // Same flattening and owner/client stamping as updateExisting, so rows written by either
        // path store the lists identically.
        schedule.jsonAttachments = WhereHelper.toJsonAttachments(schedule.attachments);
        schedule.remindPidsStr = ClipboardUtils.join(schedule.contactIds, new ToStringConverter<Long>() {
            @Override
            public String convert(Long t) {
                return t == null ? "" : String.valueOf(t);
            }
        }, ",");
        schedule.remindGidsStr = ClipboardUtils.join(schedule.groupIds, new ToStringConverter<Long>() {
            @Override
            public String convert(Long t) {
                return t == null ? "" : String.valueOf(t);
            }
        }, ",");
        schedule.repeatingDaysStr = ClipboardUtils.join(schedule.repeatDays, new ToStringConverter<Integer>() {
            @Override
            public String convert(Integer t) {
                return t == null ? "" : String.valueOf(t);
            }
        }, ",");
        long owner_id = MoaApplication.getInstance().getCurrentUserId();
        if (owner_id > 0) {
            schedule.ownId = owner_id;
        }

        long clientId = AndroidUtils.getClientDevTypeOrdinal();
        if (clientId > 0) {
            schedule.clientId = clientId;
        }

        // No id is set here, so the row gets a new primary key; the returned value is ORMLite's
        // count of created rows.
        return ((Dao) dao).create(schedule);
    }

    /**
     * Saves each non-null schedule by its server id inside one batch call and returns -1 when
     * anything throws.
     */
    public int saveAll(final Iterable<Schedule> schedules) throws SQLException {
        int nRet = -1;
        try {
            // callBatchTasks runs the whole loop as one batch on the DAO's connection, so all
            // saves share that batch instead of each committing on its own.
            nRet = DaoProvider.getDao(Schedule.class).callBatchTasks(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    int totalSave = 0;

                    if (schedules != null)
                        for (Schedule schedule : schedules) {
                            if (schedule == null)
                                continue;

                            totalSave = (int) saveTask(schedule, schedule.serverId);
                            // Stops at the first save that reports zero or less and returns that
                            // value, leaving the remaining schedules unsaved; if the iterable is
                            // null or holds only nulls, the result is 0.
                            if (totalSave <= 0) {
                                return totalSave;
                            }
                        }

                    return totalSave;
                }
            });
        } catch (Exception e) {
            // Any failure, including a SQLException from inside the batch, is logged with its
            // stack trace and turned into -1, so callers see a return code rather than an
            // exception.
            AppLogger.error(TAG, Log.getStackTraceString(e));
            return -1;
        }
        return nRet;
    }

    public void deleteAll() throws SQLException {
        Dao<?, Integer> dao = DaoProvider.getDao(Schedule.class);
        DeleteBuilder<?, Integer> builder = dao.deleteBuilder();
        // The condition id >= 0 matches every row with a non-negative id and gives the default
        // filter a clause to sit alongside.
        Where<?, Integer> where = builder.where();
        where.ge("id", 0);

        WhereHelper.applyDefaultFilter(where);

        builder.delete();
    }

    /**
     * Returns the number of rows deleted whose server_id is in the given set, within the default
     * filter.
     */
    public int deleteByServerIds(Iterable<Long> serverIds) throws SQLException {

        Dao<?, Integer> dao = DaoProvider.getDao(Schedule.class);
        DeleteBuilder<?, Integer> builder = dao.deleteBuilder();
        Where<?, Integer> where = builder.where();
        where.in("server_id", serverIds);

        WhereHelper.applyDefaultFilter(where);

        return builder.delete();
    }

    @Override
    public List<Schedule> listValidByRelateServer(long relateServerId, int filterType) throws SQLException {
        Dao<?, Integer> dao = DaoProvider.getDao(Schedule.class);

        QueryBuilder<?, Integer> queryBuilder = dao.queryBuilder();
        // Valid rows linked to one related server in modules 2 or 4; the and() calls chain each
        // clause to the one before it, and filterType is not used.
        Where<?, Integer> where = queryBuilder.where();

        where.eq("valid", true);

        where.and();
        where.eq("relate_server_id", relateServerId);

        where.and();
        where.in("relate_module", 2, 4);

        WhereHelper.applyDefaultFilter(where);

        // Only these three columns are loaded, so the other fields of each returned Schedule are
        // left unfilled and the stored list strings are not parsed.
        queryBuilder.selectColumns("server_id", "version", "valid");

        return (List<Schedule>) queryBuilder.query();
    }

    @Override
    public List<Schedule> listValid(int type) throws SQLException {
        Dao<?, Integer> dao = DaoProvider.getDao(Schedule.class);

        QueryBuilder<?, Integer> queryBuilder = dao.queryBuilder();
        Where<?, Integer> where = queryBuilder.where();

        where.eq("valid", true);

        // Type 1 restricts to rows created by the current user, stored as text so the id is turned
        // into a string; type 2 keeps only quit_status 2; any other value adds no extra clause.
        if (type == 1) {
            long loginSid = MoaApplication.getInstance().getCurrentUserId();
            if (loginSid > 0) {
                where.and();
                where.eq("created_by", "" + loginSid);
            } else {
                // With no positive user id the creator clause is skipped entirely, so type 1 then
                // returns valid module-1 rows of every creator.
                AppLogger.error(TAG, "loginSid = " + loginSid);
            }
        } else if (type == 2) {
            where.and();
            where.eq("quit_status", 2);
        }

        where.and();
        where.eq("relate_module", 1);

        WhereHelper.applyDefaultFilter(where);

        // next_schedule_time is loaded as well, unlike the related-server variant, so callers can
        // compare times without a full-row read.
        queryBuilder.selectColumns("server_id", "version", "valid", "next_schedule_time");

        return (List<Schedule>) queryBuilder.query();
    }

    @Override
    public List<Schedule> listInvalidByAwokeTime(long relateServerId, int filterType, long time, long limit)
            throws SQLException {
        Dao<?, Integer> dao = DaoProvider.getDao(Schedule.class);

        QueryBuilder<?, Integer> queryBuilder = dao.queryBuilder();
        Where<?, Integer> where = queryBuilder.where();

        where.eq("valid", false);

        where.and();
        where.eq("relate_server_id", relateServerId);

        where.and();
        where.in("relate_module", 2, 4);

        where.and();
        // A zero time means no upper bound: time 0 gives last_awoke_time > 0, while time 5000
        // gives last_awoke_time <= 5000, so the bound is inclusive and rows stamped exactly 5000
        // come back again.
        if (time == 0) {
            where.gt("last_awoke_time", time);
        } else {
            where.le("last_awoke_time", time);
        }

        WhereHelper.applyDefaultFilter(where);

        queryBuilder.selectColumns("server_id", "version", "valid");
        // At most limit rows are returned, taken after the descending sort below.
        queryBuilder.limit(limit);
        // Newest awoke time first, with server_id descending as tie-breaker, so rows sharing one
        // time still come back in a fixed order.
        queryBuilder.orderBy("last_awoke_time", false);
        queryBuilder.orderBy("server_id", false);

        return (List<Schedule>) queryBuilder.query();
    }

    @Override
    public List<Schedule> listInvalidByScheduleTime(int filterType, long time, long limit) throws SQLException {
        Dao<?, Integer> dao = DaoProvider.getDao(Schedule.class);

        QueryBuilder<?, Integer> queryBuilder = dao.queryBuilder();
        Where<?, Integer> where = queryBuilder.where();

        where.eq("valid", false);

        // Same creator and quit_status rules as listValid, here applied to invalid module-1 rows.
        if (filterType == 1) {
            long loginSid = MoaApplication.getInstance().getCurrentUserId();
            if (loginSid > 0) {
                where.and();
                where.eq("created_by", "" + loginSid);
            } else {
                AppLogger.error(TAG, "loginSid = " + loginSid);
            }
        } else if (filterType == 2) {
            where.and();
            where.eq("quit_status", 2);
        }

        where.and();
        where.eq("relate_module", 1);

        where.and();
        // Same zero-means-unbounded rule on last_schedule_time: time 0 selects all rows with a
        // positive schedule time, otherwise the rows at or before time.
        if (time == 0) {
            where.gt("last_schedule_time", time);
        } else {
            where.le("last_schedule_time", time);
        }

        WhereHelper.applyDefaultFilter(where);

        queryBuilder.selectColumns("server_id", "version", "valid", "last_schedule_time");
        queryBuilder.limit(limit);
        queryBuilder.orderBy("last_schedule_time", false);
        queryBuilder.orderBy("server_id", false);

        return (List<Schedule>) queryBuilder.query();
    }

    /**
     * Loads full rows for valid related-server schedules in modules 2 or 4, newest created first,
     * and rebuilds their list fields; filterType is not used.
     */
    public List<Schedule> listByRelateServerSorted(long relateServerId, int filterType) throws SQLException {
        Dao<?, Integer> dao = DaoProvider.getDao(Schedule.class);

        QueryBuilder<?, Integer> queryBuilder = dao.queryBuilder();
        Where<?, Integer> where = queryBuilder.where();

        where.eq("valid", true);

        where.and();
        where.eq("relate_server_id", relateServerId);

        where.and();
        where.in("relate_module", 2, 4);

        WhereHelper.applyDefaultFilter(where);

        queryBuilder.orderBy("created_time", false);

        List<Schedule> schedules = (List<Schedule>) queryBuilder.query();

        // A null result from the query is passed through as null rather than an empty list.
        if (schedules == null) {
            return null;
        }

        for (Schedule schedule : schedules) {
            if (schedule == null)
                continue;

            // Reverses the flattening done by insert and updateExisting, so callers get the
            // attachments, contact ids, group ids and repeat days as collections again.
            schedule.attachments = WhereHelper.parseAttachments(schedule.jsonAttachments);
            schedule.contactIds = ClipboardUtils.splitLongs(schedule.remindPidsStr, ",");
            schedule.groupIds = ClipboardUtils.splitLongs(schedule.remindGidsStr, ",");
            schedule.repeatDays = ClipboardUtils.splitInts(schedule.repeatingDaysStr, ",");
        }

        return schedules;
    }

    /**
     * Full rows of valid module-1 schedules, soonest next_schedule_time first, with the same
     * creator and quit_status rules as listValid.
     */
    public List<Schedule> listValidSortedByNextTime(int filterType) throws SQLException {
        Dao<?, Integer> dao = DaoProvider.getDao(Schedule.class);

        QueryBuilder<?, Integer> queryBuilder = dao.queryBuilder();
        Where<?, Integer> where = queryBuilder.where();

        where.eq("valid", true);

        if (filterType == 1) {
            long loginSid = MoaApplication.getInstance().getCurrentUserId();
            if (loginSid > 0) {
                where.and();
                where.eq("created_by", "" + loginSid);
            } else {
                AppLogger.error(TAG, "loginSid = " + loginSid);
            }
        } else if (filterType == 2) {
            where.and();
            where.eq("quit_status", 2);
        }

        where.and();
        where.eq("relate_module", 1);

        WhereHelper.applyDefaultFilter(where);

        // Ascending order here, unlike the time-paged queries, which sort descending.
        queryBuilder.orderBy("next_schedule_time", true);

        List<Schedule> schedules = (List<Schedule>) queryBuilder.query();

        if (schedules == null) {
            return null;
        }

        for (Schedule schedule : schedules) {
            if (schedule == null)
                continue;

            schedule.attachments = WhereHelper.parseAttachments(schedule.jsonAttachments);
            schedule.contactIds = ClipboardUtils.splitLongs(schedule.remindPidsStr, ",");
            schedule.groupIds = ClipboardUtils.splitLongs(schedule.remindGidsStr, ",");
            schedule.repeatDays = ClipboardUtils.splitInts(schedule.repeatingDaysStr, ",");
        }

        return schedules;
    }

    public List<Schedule> listInvalidByAwokeTimeExcluding(long relateServerId, int filterType, long time, long limit,
            Iterable<Long> excludeServerIds) throws SQLException {
        Dao<?, Integer> dao = DaoProvider.getDao(Schedule.class);

        QueryBuilder<?, Integer> queryBuilder = dao.queryBuilder();
        Where<?, Integer> where = queryBuilder.where();

        where.eq("valid", false);

        where.and();
        where.eq("relate_server_id", relateServerId);

        where.and();
        where.in("relate_module", 2, 4);

        // Rows whose server_id is in the exclusion set are dropped; a null set adds no clause, so
        // the query behaves like listInvalidByAwokeTime with full rows.
        if (excludeServerIds != null) {
            where.and();
            where.notIn("server_id", excludeServerIds);
        }

        where.and();
        if (time == 0) {
            where.gt("last_awoke_time", time);
        } else {
            where.le("last_awoke_time", time);
        }

        WhereHelper.applyDefaultFilter(where);

        queryBuilder.limit(limit);
        queryBuilder.orderBy("last_awoke_time", false);
        queryBuilder.orderBy("server_id", false);

        List<Schedule> schedules = (List<Schedule>) queryBuilder.query();

        if (schedules == null) {
            return null;
        }

        // Only attachments are parsed here; contactIds, groupIds and repeatDays keep whatever the
        // row mapping left in them.
        for (Schedule schedule : schedules) {
            if (schedule == null)
                continue;
            schedule.attachments = WhereHelper.parseAttachments(schedule.jsonAttachments);
        }

        return schedules;
    }

    /**
     * Full-row variant of listInvalidByScheduleTime with an optional server-id exclusion; creator,
     * quit_status and time rules match that method.
     */
    public List<Schedule> listInvalidByScheduleTimeExcluding(int filterType, long time, long limit,
            Iterable<Long> excludeServerIds) throws SQLException {
        Dao<?, Integer> dao = DaoProvider.getDao(Schedule.class);

        QueryBuilder<?, Integer> queryBuilder = dao.queryBuilder();
        Where<?, Integer> where = queryBuilder.where();

        where.eq("valid", false);

        if (filterType == 1) {
            long loginSid = MoaApplication.getInstance().getCurrentUserId();
            if (loginSid > 0) {
                where.and();
                where.eq("created_by", "" + loginSid);
            } else {
                AppLogger.error(TAG, "loginSid = " + loginSid);
            }
        } else if (filterType == 2) {
            where.and();
            where.eq("quit_status", 2);
        }

        where.and();
        where.eq("relate_module", 1);

        // A null exclusion set skips the not-in clause; otherwise listed server ids are removed
        // before the limit is applied.
        if (excludeServerIds != null) {
            where.and();
            where.notIn("server_id", excludeServerIds);
        }

        where.and();
        if (time == 0) {
            where.gt("last_schedule_time", time);
        } else {
            where.le("last_schedule_time", time);
        }

        WhereHelper.applyDefaultFilter(where);

        queryBuilder.limit(limit);
        queryBuilder.orderBy("last_schedule_time", false);
        queryBuilder.orderBy("server_id", false);

        List<Schedule> schedules = (List<Schedule>) queryBuilder.query();

        if (schedules == null) {
            return null;
        }

        for (Schedule schedule : schedules) {
            if (schedule == null)
                continue;
            // As in the awoke-time variant, only the attachments field is rebuilt from JSON.
            schedule.attachments = WhereHelper.parseAttachments(schedule.jsonAttachments);
        }

        return schedules;
    }

    /**
     * 根据服务器ID找到本地日程对象
     */
    public Schedule findByServerId(long serverId) throws SQLException {
        // Looks up rows by server_id in any module and any valid state, rebuilding each row's list
        // fields.
        Dao<?, Integer> dao = DaoProvider.getDao(Schedule.class);
        QueryBuilder<?, Integer> builder = dao.queryBuilder();
        Where<?, Integer> where = builder.where();

        where.eq("server_id", serverId);
        WhereHelper.applyDefaultFilter(where);
        List<Schedule> list = (List<Schedule>) builder.query();
        if (list != null) {
            for (Schedule schedule : list) {
                if (schedule == null)
                    continue;
                schedule.attachments = WhereHelper.parseAttachments(schedule.jsonAttachments);
                schedule.contactIds = ClipboardUtils.splitLongs(schedule.remindPidsStr, ",");
                schedule.groupIds = ClipboardUtils.splitLongs(schedule.remindGidsStr, ",");
                schedule.repeatDays = ClipboardUtils.splitInts(schedule.repeatingDaysStr, ",");
            }
        }
        // Returns a row only when exactly one matches; zero matches or duplicate server ids both
        // give null.
        return list != null && list.size() == 1 ? list.get(0) : null;
    }

    /**
     * Partial rows for module 1 only, loading both schedule times along with version and valid;
     * the list fields are not rebuilt.
     */
    public List<Schedule> listByServerIds(List<Long> serverIds) throws SQLException {
        Dao<?, Integer> dao = DaoProvider.getDao(Schedule.class);
        QueryBuilder<?, Integer> queryBuilder = dao.queryBuilder();
        Where<?, Integer> where = queryBuilder.where();

        where.eq("relate_module", 1);

        where.and();
        where.in("server_id", serverIds);

        WhereHelper.applyDefaultFilter(where);

        queryBuilder.selectColumns("server_id", "version", "valid", "last_schedule_time", "next_schedule_time");

        return (List<Schedule>) queryBuilder.query();
    }

    /**
     * 根据服务器ID集合查找特定模块下的日程对象
     */
    public List<Schedule> listByServerIdsAndModule(Iterable<Long> serverIds, int module) throws SQLException {
        // Full rows for the given server ids in the given module, with all four list fields
        // rebuilt.
        Dao<?, Integer> dao = DaoProvider.getDao(Schedule.class);
        QueryBuilder<?, Integer> builder = dao.queryBuilder();
        Where<?, Integer> where = builder.where();

        where.eq("relate_module", module);
        where.and();
        where.in("server_id", serverIds);

        WhereHelper.applyDefaultFilter(where);
        List<Schedule> list = (List<Schedule>) builder.query();
        if (list != null) {
            for (Schedule schedule : list) {
                // Unlike the other full-row loops, null entries are not skipped here.
                schedule.attachments = WhereHelper.parseAttachments(schedule.jsonAttachments);
                schedule.contactIds = ClipboardUtils.splitLongs(schedule.remindPidsStr, ",");
                schedule.groupIds = ClipboardUtils.splitLongs(schedule.remindGidsStr, ",");
                schedule.repeatDays = ClipboardUtils.splitInts(schedule.repeatingDaysStr, ",");
            }
        }
        return list;
    }

    /**
     * Sets quit_status on every row whose server_id is listed, within the default filter, and
     * returns ORMLite's count of updated rows.
     */
    public int updateQuitStatus(List<Long> serverIds, int status) throws SQLException {
        Dao<?, Integer> dao = DaoProvider.getDao(Schedule.class);
        UpdateBuilder<?, Integer> ub = dao.updateBuilder();

        Where<?, Integer> where = ub.where();
        where.in("server_id", serverIds);
        WhereHelper.applyDefaultFilter(where);

        // Only quit_status is written; the valid flag and the time columns of the matched rows are
        // left unchanged.
        ub.updateColumnValue("quit_status", status);

        return ub.update();
    }
}
