/*
 * Stores Purchase records through an ORMLite DAO from DaoProvider. Sync data enters through
 * batchInsertOrUpdate, which runs insertOrUpdate for each record inside callBatchTasks.
 * insertOrUpdate finds a matching row with queryByServerIdOrAppId, then inserts or goes to
 * updateWithVersionCheck. Every write runs PurchaseHelper.beforeSave and stamps the current user
 * and client type, and every read runs PurchaseHelper.afterLoad. All queries start from
 * WhereHelper.applyDefaultFilter.
 */
package com.garsadex.pocket.expenses.dao;

import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.MoaApplication;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.common.dao.WhereHelper;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.common.service.BatchTaskOptimizer;
import com.garsadex.pocket.expenses.pojo.Purchase;
import com.garsadex.pocket.log.AppLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteException;

public class PurchaseDaoImpl extends PurchaseBaseDao {
    private static PurchaseBaseDao instance;

    /**
     * 获取实例
     */
    public static PurchaseBaseDao getInstance() {
        // The instance is created lazily on the first call and reused after that.
        if (null == instance) {
            instance = new PurchaseDaoImpl();
        }
        return instance;
    }

    /**
     * 同步操作之一（不存在则插入，否则更新）
     * 
     * @param t
     * @param serverId
     *            新的serverID
     * @param isIgnoreSameVersion
     *            版本相同时是否忽略
     */
    @Override
    protected long insertOrUpdate(Purchase t, long serverId, boolean isIgnoreSameVersion) throws SQLException {
        AppLogger.info("interface", "[insertOrUpdate]t= " + t + " serverId=" + serverId + " isIgnoreSameVersion="
                + isIgnoreSameVersion);

        if (t == null) {
            throw new IllegalArgumentException("Purchase is null");
        }

        // A serverId of 0 is accepted and means the record has no server id yet. Only negative
        // values are rejected.
        if (serverId < 0) {
            throw new IllegalArgumentException("serverId must > 0; serverId = " + serverId);
        }

        Dao dao = DaoProvider.getDao(Purchase.class);

        long id = -1;
        // 同步操作没有创建时，直接插入
        if (serverId == 0) {
            // A record with no server id cannot match a server row, so it is inserted without a
            // lookup.
            id = insert(dao, t);
        } else {
            Purchase exist = queryByServerIdOrAppId(serverId, t.appFlagId);
            if (null == exist) {
                id = insert(dao, t);
            } else if (exist.serverId == 0) {
                // 本地创建、还没有serverId的记录没有服务端版本可比，直接用同步数据覆盖
                id = updateExisting(dao, t, exist);
            } else {
                // A row that already has a server id is compared by version. isIgnoreSameVersion
                // decides whether an update with the same version is skipped.
                id = updateWithVersionCheck(dao, t, exist, isIgnoreSameVersion);
            }
        }

        return id;
    }

    /**
     * 通过服务端ID或者客户端ID查找
     * 
     * @param serverId
     */
    public Purchase queryByServerIdOrAppId(long serverId, String appFlagId) throws SQLException {
        // A match on either server_id or appFlagId counts, so a local row created with the same
        // appFlagId is found before it has a server id.
        AppLogger.info("interface", "[queryByServerIdOrAppId]appFalgId= " + appFlagId + " serverId=" + serverId);
        if (serverId <= 0) {
            throw new IllegalArgumentException("serverId must > 0; serverId = " + serverId);
        }

        Dao dao = DaoProvider.getDao(Purchase.class);

        QueryBuilder<Purchase, Integer> builder = dao.queryBuilder();
        Where<Purchase, Integer> where = builder.where();

        // If appFlagId is null or empty, only server_id is matched, so unrelated rows with an
        // empty flag cannot match.
        if (appFlagId != null && !appFlagId.isEmpty()) {
            where.or(where.eq("server_id", serverId), where.eq("appFlagId", appFlagId));
        } else {
            where.eq("server_id", serverId);
        }

        WhereHelper.applyDefaultFilter(where);

        List<Purchase> result = builder.query();

        Purchase r = null;
        if (result != null && result.size() >= 1) {
            AppLogger.info("interface", "[queryByServerIdOrAppId]end result has rusult");
            // If several rows match, the first one the query returns is used.
            r = result.get(0);
        } else {
            AppLogger.info("interface", "[queryByServerIdOrAppId]end result == null");
        }
        return r;
    }

    @Override
    public long updateExisting(Dao<?, Integer> dao, Purchase t, Purchase exist) throws SQLException {
        // Always writes, because version checking is turned off for this path.
        return updateWithVersionCheck(dao, t, exist, false);
    }

    /**
     * 同步操作之一，更新
     * 
     * @param dao
     * @param t
     * @param exist
     * @param isIgnoreSameVersion
     *            版本相同时是否忽略
     */
    public long updateWithVersionCheck(Dao<?, Integer> dao, Purchase t, Purchase exist, boolean isIgnoreSameVersion)
            throws SQLException {
        AppLogger.info("interface", "[update]purchase=" + t + "exist" + exist + " isIgnoreSameVersion="
                + isIgnoreSameVersion);
        long reslut;
        if (t == null) {
            AppLogger.info("[update]purchase == null!!!");
            reslut = -1;
        } else if (isIgnoreSameVersion && t.version == exist.version && t.sendStatus != exist.sendStatus) {
            // 版本相同但发送状态不同时忽略
            AppLogger.info("[update]purchase.version == exist.version ruturn");
            reslut = t.id;
        } else {
            PurchaseHelper.beforeSave(t);

            long ownId = MoaApplication.getInstance().getCurrentUserId();
            // The owner and client id are overwritten only when positive. Otherwise t keeps the
            // values it came with.
            if (ownId > 0) {
                t.setOwnId(ownId);
            }
            long clientId = AndroidUtils.getClientDevTypeOrdinal();
            if (clientId > 0) {
                t.clientId = clientId;
            }

            // Copies the stored row's local id onto t, so that update() replaces that row instead
            // of one chosen by t's incoming id.
            t.setId(exist.id);
            ((Dao) dao).update(t);
            AppLogger.info("interface", "[update]end result=" + t.id);
            reslut = t.id;
        }
        return reslut;

    }

    /**
     * 插入
     * 
     * @param dao
     * @param t
     */
    @Override
    public long insert(Dao<?, Integer> dao, Purchase t) throws SQLException {
        AppLogger.info("interface", "[insert]purchase=" + t);
        long reslut;
        if (t == null) {
            AppLogger.info("[insert]purchase == null!!!");
            reslut = -1;
        } else {
            PurchaseHelper.beforeSave(t);
            long ownId = MoaApplication.getInstance().getCurrentUserId();
            if (ownId > 0) {
                t.setOwnId(ownId);
            }
            long clientId = AndroidUtils.getClientDevTypeOrdinal();
            if (clientId > 0) {
                t.clientId = clientId;
            }

            // The id is read from the object that createIfNotExists returns. The result is -1 only
            // when t is null.
            reslut = ((Purchase) ((Dao) dao).createIfNotExists(t)).id;
            AppLogger.info("interface", "[insert]end result=" + reslut);
        }
        return reslut;
    }

    /**
     * 根据本地id查询
     * 
     * @param id
     */
    @Override
    public Purchase queryById(int id) throws SQLException {
        AppLogger.info("interface", "[queryById]id=" + id);
        // afterLoad runs only on a found record. A missing id returns null.
        Purchase result = findById(Purchase.class, id);
        if (null == result) {
            result = null;
        } else {
            PurchaseHelper.afterLoad(result);
        }

        return result;
    }

    @Override
    public void deleteByServerId(long serverId) throws SQLException {
        AppLogger.info("interface", "[deleteByServerId]serverId=" + serverId);
        // The count of removed rows is only logged and is not returned to the caller.
        long result = super.removeByServerId(Purchase.class, serverId);
        AppLogger.info("interface", "[deleteByServerId]result=" + result);
    }

    @Override
    public void deleteById(int id) throws SQLException {
        AppLogger.info("interface", "[deleteById]localId=" + id);
        long result = super.removeById(Purchase.class, id);
        AppLogger.info("interface", "[deleteById]result=" + result);
    }

    @Override
    public List<Purchase> queryByPage(long prevPurchaseTime, long prevReqId, int requestCount) throws SQLException {

        AppLogger.info("interface", "[queryByPage] purchaseTime = " + prevPurchaseTime + ", prevReqId="
                + prevReqId + ", count" + requestCount);

        List<Purchase> result = new ArrayList<Purchase>();
        Dao dao = DaoProvider.getDao(Purchase.class);

        QueryBuilder<Purchase, Integer> builder = dao.queryBuilder();
        Where<Purchase, Integer> where = builder.where();

        // Keyset paging continues strictly after the previous page's last row. For example, time
        // 1000 and id 50 return rows dated before 1000, plus rows dated exactly 1000 with
        // server_id below 50. If either value is not positive, paging starts from the newest row.
        if (prevPurchaseTime > 0 && prevReqId > 0) {
            where.or(
                    where.lt("purchase_date", prevPurchaseTime),
                    where.eq("purchase_date", prevPurchaseTime).and().lt("server_id", prevReqId)
                    );

            WhereHelper.applyDefaultFilter(where);
        } else {
            WhereHelper.applyDefaultFilter(where);
        }

        where.and();
        where.eq("send_status", SendStatus.SUCCESS);

        where.and();
        where.eq("is_used", 0);

        // This order must match the keyset condition above, purchase_date then server_id, both
        // descending, or pages would skip or repeat rows.
        builder.orderBy("purchase_date", false);
        builder.orderBy("server_id", false);

        // A negative count means no limit. A count of 0 returns an empty list.
        if (requestCount >= 0) {
            builder.limit((long) requestCount); // 0 will get empty
        }

        try {
            // On an SQLiteException, the statement is logged and the list from before the query
            // stays empty. Other SQLExceptions go to the caller.
            result = builder.query();
        } catch (SQLiteException lte) {
            try {
                AppLogger.error("[PurchaseDaoImpl.queryByPage]query异常，失败语句是" + builder.prepareStatementString(), lte);
            } catch (Exception e) {
                AppLogger.error("[PurchaseDaoImpl.queryByPage]query.prepareStatementString异常", lte);
            }
        }

        if (null == result) {
            result = new ArrayList<Purchase>();
        }

        for (Purchase t : result) {
            PurchaseHelper.afterLoad(t);
        }

        return result;
    }

    @Override
    public List<Purchase> queryUnSuccess() throws SQLException {
        AppLogger.info("interface", "[queryUnSuccess]");

        Dao dao = DaoProvider.getDao(Purchase.class);

        QueryBuilder<Purchase, Integer> builder = dao.queryBuilder();
        Where<Purchase, Integer> where = builder.where();

        WhereHelper.applyDefaultFilter(where);

        where.and();
        where.ne("send_status", SendStatus.SUCCESS);
        where.and();
        where.eq("is_used", 0);

        // Rows are ordered by send_status descending, then by newest created first.
        builder.orderBy("send_status", false);
        builder.orderBy("created_time", false);

        List<Purchase> result = builder.query();

        if (null == result) {
            result = new ArrayList<Purchase>();
        }

        // The server clock is refreshed once before the stale checks in the loop.
        ServerClock.syncServerClock();
        for (Purchase t : result) {
            PurchaseHelper.afterLoad(t);
            // A record that WhereHelper judges stale is changed to FAILURE and written back, so
            // the returned list already shows the new status.
            if (WhereHelper.isStale(t.sendStatus, t.createdTime)) {
                t.sendStatus = SendStatus.FAILURE;
                updateStatus((Object) t, t.id);
            }
        }

        return result;
    }

    @Override
    public void batchDelete(List<Long> serverIds) throws SQLException {
        AppLogger.info("interface", "[batchDelete]serverIds=" + serverIds);
        Dao dao = DaoProvider.getDao(Purchase.class);

        DeleteBuilder<Purchase, Integer> builder = dao.deleteBuilder();
        Where<Purchase, Integer> where = builder.where();

        // Only rows that pass the default filter and whose server_id is in the list are deleted.
        // The number deleted is only logged.
        WhereHelper.applyDefaultFilter(where);
        where.and();
        where.in("server_id", serverIds);

        long result = builder.delete();
        AppLogger.info("interface", "[batchDelete]end result=" + result);
    }

    /**
     * 即是插入又是更新，如果id存在，则是更新，否则插入。
     * 
     * @param purchases
     */
    @Override
    protected boolean batchInsertOrUpdate(final List<Purchase> purchases) throws SQLException {
        AppLogger.info("interface", "[batchInsertOrUpdate]purchases=" + purchases);

        // processBatch receives the lists that BatchTaskOptimizer.processAll hands it, and each
        // list runs as one callBatchTasks call.
        BatchTaskOptimizer<Purchase> optimizer = new BatchTaskOptimizer<Purchase>() {

            @Override
            public boolean processBatch(final List<Purchase> purchases) {
                boolean result = false;

                try {
                    result = DaoProvider.getDao(Purchase.class).callBatchTasks(new Callable<Boolean>() {

                        @Override
                        public Boolean call() throws Exception {
                            boolean result = true;

                            for (Purchase t : purchases) {
                                if (t != null) {
                                    long l = 0;
                                    try {
                                        // isIgnoreSameVersion is true here. An SQLException for
                                        // one record is printed and the loop goes on, so the other
                                        // records are still written.
                                        l = insertOrUpdate(t, t.serverId, true);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                    // A failed or null-purchase write, with a result of 0 or -1,
                                    // marks the batch false. Null list entries are skipped and do
                                    // not change the result.
                                    if (l <= 0) {
                                        result = false;
                                    }
                                }
                            }
                            return result;
                        }
                    });
                } catch (Exception e) {
                    // Any exception thrown out of callBatchTasks makes this batch report false.
                    e.printStackTrace();
                    result = false;
                }

                return result;
            }
        };

        return optimizer.processAll(purchases);
    }

    @Override
    public long countPurchases() throws SQLException {
        AppLogger.info("interface", "[queryPurcahseNum]");
        Dao dao = DaoProvider.getDao(Purchase.class);
        QueryBuilder<Purchase, Integer> queryBuilder = dao.queryBuilder();
        Where<Purchase, Integer> where = queryBuilder.where();
        WhereHelper.applyDefaultFilter(where);
        where.and();
        where.notIn("server_id", 0);
        where.and();
        where.eq("is_used", 0);

        return queryBuilder.countOf();
    }
}
