/*
 * Reads and writes locally stored Subscribe rows through ORMLite, keyed by the server-side
 * subscribe_id column. Every query, update and delete here runs WhereHelper.applyDefaultFilter on
 * its Where clause. SubscribeService reaches this code through the single INSTANCE. Rows read
 * through listAll, listByBooted and getBySubscribeId pass through SubscribeFiller.afterLoad.
 * Writes through insert and update first run SubscribeFiller.beforeSave and stamp the current user
 * and client device values. batchInsertOrUpdate feeds lists into the inherited insertOrUpdate
 * inside ORMLite batch tasks.
 */
package com.garsadex.pocket.subscribe.model;

import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.MoaApplication;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.common.dao.WhereHelper;
import com.garsadex.pocket.common.service.BatchTaskOptimizer;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.log.AppLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * dao操作类
 */
public class SubscribeDaoImpl extends SubscribeListBase {
    /**
     * Shared instance used by SubscribeService for every local subscription access shown here.
     */
    public static SubscribeDaoImpl INSTANCE = new SubscribeDaoImpl();

    @Override
    public Object queryByServerId(Class clazz, long subscribeId) throws SQLException {
        // Delegates without SubscribeFiller.afterLoad, so the returned row is as stored;
        // getBySubscribeId is the variant that applies it.
        return findBySubscribeId(clazz, subscribeId);
    }

    /**
     * 按serverId查询
     */
    public Subscribe findBySubscribeId(Class<?> clazz, long subscribeId) throws SQLException {
        //参数检查
        if (clazz == null) {
            throw new IllegalArgumentException("T is null");
        }
        // Zero and negative ids are rejected before any query, so callers get an exception rather
        // than an empty result, e.g. subscribeId 0 throws with a message ending in 0.
        if (subscribeId <= 0) {
            throw new IllegalArgumentException("subscribeId must > 0; subscribeId = " + subscribeId);
        }

        QueryBuilder builder = DaoProvider.getDao(clazz).queryBuilder();
        Where where = builder.where();
        where.eq("subscribe_id", subscribeId);
        WhereHelper.applyDefaultFilter(where);

        List<Subscribe> entities = builder.query();
        // When several rows share the id only the first returned row is used; an empty result
        // yields null.
        if (entities != null && entities.size() >= 1) {
            return entities.get(0);
        }
        return null;
    }

    @Override
    public int deleteByServerId(Class<?> clazz, long subscribeId) throws SQLException {
        // Builds the delete on the Subscribe table and returns the count of deleted rows matching
        // both the default filter and the id, 0 when none match.
        DeleteBuilder builder = DaoProvider.getDao(Subscribe.class).deleteBuilder();
        Where where = builder.where();
        WhereHelper.applyDefaultFilter(where);
        where.and();
        where.eq("subscribe_id", subscribeId);
        return builder.delete();
    }

    @Override
    public long update(Dao<?, Integer> dao, Subscribe subscribe, Subscribe entity) throws SQLException {
        // A null subscribe is logged and reported as -1 instead of throwing, so callers must treat
        // a negative id as failure.
        if (subscribe == null) {
            AppLogger.warn("[update]subscribe == null!!!");
            return -1;
        }
        SubscribeFiller.beforeSave(subscribe);
        long ownId = MoaApplication.getInstance().getCurrentUserId();
        // The current user and client device values replace the entity's own only when positive; 0
        // or a negative value leaves the incoming field unchanged.
        if (ownId > 0) {
            subscribe.setOwnId(ownId);
        }
        long clientId = AndroidUtils.getClientDevTypeOrdinal();
        if (clientId > 0) {
            subscribe.clientId = clientId;
        }
        // Copying the local primary key from the existing row lets ORMLite's update(), which
        // matches by id, overwrite that row.
        subscribe.setId(entity.id);
        ((Dao) dao).update(subscribe);
        return subscribe.id;
    }

    @Override
    public long insert(Dao<?, Integer> dao, Subscribe subscribe) throws SQLException {
        if (subscribe == null) {
            AppLogger.warn("[insert]subscribe == null!!!");
            return -1;
        }
        SubscribeFiller.beforeSave(subscribe);
        long ownId = MoaApplication.getInstance().getCurrentUserId();
        if (ownId > 0) {
            subscribe.setOwnId(ownId);
        }
        long clientId = AndroidUtils.getClientDevTypeOrdinal();
        if (clientId > 0) {
            subscribe.clientId = clientId;
        }
        // createIfNotExists looks up the id first; if a row with that id already exists it returns
        // that row instead of inserting, so the returned id is the stored one.
        subscribe = (Subscribe) ((Dao) dao).createIfNotExists(subscribe);
        return subscribe.id;
    }

    public List<Subscribe> listAll() throws SQLException {
        QueryBuilder builder = DaoProvider.getDao(Subscribe.class).queryBuilder();
        WhereHelper.applyDefaultFilter(builder.where());
        List<Subscribe> subscribes = (List<Subscribe>) builder.query();
        // A null result becomes an empty list so callers can iterate without a null check.
        if (subscribes == null) {
            subscribes = new ArrayList<>();
        }
        for (Subscribe subscribe : subscribes) {
            SubscribeFiller.afterLoad(subscribe);
        }
        return subscribes;
    }

    public List<Subscribe> listByBooted(boolean isBooted) throws SQLException {
        QueryBuilder builder = DaoProvider.getDao(Subscribe.class).queryBuilder();
        Where where = builder.where();
        WhereHelper.applyDefaultFilter(where);
        where.and();
        // Status 1 selects booted rows and statuses 2 and 3 the others; a row with any other
        // status appears in neither list.
        if (isBooted) {
            where.eq("status", 1);
        } else {
            List<Integer> list = new ArrayList<>();
            list.add(2);
            list.add(3);
            where.in("status", list);
        }
        List<Subscribe> subscribes = (List<Subscribe>) builder.query();
        if (subscribes == null) {
            subscribes = new ArrayList<>();
        }
        for (Subscribe subscribe : subscribes) {
            SubscribeFiller.afterLoad(subscribe);
        }
        return subscribes;
    }

    /**
     * 按serverId查询
     */
    public Subscribe getBySubscribeId(long subscribeId) throws SQLException {
        Subscribe subscribe = findBySubscribeId(Subscribe.class, subscribeId);
        if (subscribe != null) {
            SubscribeFiller.afterLoad(subscribe);
        }
        return subscribe;
    }

    public void updateSubscribeTime(long subscribeId, long subscribeTime) throws SQLException {
        UpdateBuilder builder = DaoProvider.getDao(Subscribe.class).updateBuilder();
        Where where = builder.where();
        WhereHelper.applyDefaultFilter(where);
        where.and();
        where.eq("subscribe_id", subscribeId);
        // Setting status to 1 in the same UPDATE marks the subscription booted together with its
        // new time, so no separate updateStatus call is needed.
        builder.updateColumnValue("subscribe_time", subscribeTime);
        builder.updateColumnValue("status", 1);
        builder.update();
    }

    public void updateStatus(long subscribeId, int status) throws SQLException {
        UpdateBuilder builder = DaoProvider.getDao(Subscribe.class).updateBuilder();
        Where where = builder.where();
        WhereHelper.applyDefaultFilter(where);
        where.and();
        where.eq("subscribe_id", subscribeId);
        builder.updateColumnValue("status", status);
        builder.update();
    }

    /**
     * Each batch handed to processBatch runs inside ORMLite callBatchTasks; null entries are
     * skipped, and an item whose insertOrUpdate throws or returns an id of 0 or less makes the
     * batch report false without stopping the remaining items.
     */
    public boolean batchInsertOrUpdate(List<Subscribe> subscribes) throws SQLException {
        return new BatchTaskOptimizer<Subscribe>() {

            @Override
            public boolean processBatch(final List<Subscribe> subscribes) {
                try {
                    return DaoProvider.getDao(Subscribe.class).callBatchTasks(new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            boolean allSuccess = true;
                            long id;
                            for (Subscribe subscribe : subscribes) {
                                if (subscribe != null) {
                                    try {
                                        id = SubscribeDaoImpl.this.insertOrUpdate(subscribe, subscribe.subscribeId);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        id = 0L;
                                    }
                                    if (id <= 0) {
                                        allSuccess = false;
                                    }
                                }
                            }
                            return allSuccess;
                        }
                    });
                } catch (Exception e) {
                    // A failure of callBatchTasks itself reports the batch as failed rather than
                    // propagating the exception.
                    e.printStackTrace();
                    return false;
                }
            }

        }.processAll(subscribes);
    }

    /**
     * Deletes every row whose subscribe_id is in the list and passes the default filter, returning
     * true once delete() completes without throwing, whatever the number of rows removed.
     */
    public boolean batchDelete(List<Long> subscribeIds) throws SQLException {
        DeleteBuilder builder = DaoProvider.getDao(Subscribe.class).deleteBuilder();
        Where where = builder.where();
        where.in("subscribe_id", subscribeIds);
        WhereHelper.applyDefaultFilter(where);
        builder.delete();
        return true;
    }
}
