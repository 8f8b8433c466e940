/*
 * Storage contract for purchases, which concrete DAOs implement. Syncing from the server goes
 * through sync, which hands the whole batch to the implementation's batch upsert. The abstract
 * members cover single inserts and overwrites, lookups, deletes, paging, unsent records and the
 * usable count.
 */
package com.garsadex.pocket.expenses.dao;

import com.garsadex.pocket.common.dao.BaseDao;
import com.garsadex.pocket.expenses.pojo.Purchase;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

/**
 * 消费记录dao接口
 */
public abstract class PurchaseBaseDao extends BaseDao<Purchase> {

    /** 同步：serverId 或 appFlagId 已存在则更新，否则插入 */
    protected abstract long insertOrUpdate(Purchase t, long serverId, boolean isIgnoreSameVersion) throws SQLException;

    /** 批量同步 */
    protected abstract boolean batchInsertOrUpdate(List<Purchase> purchases) throws SQLException;

    /** 服务器上的消费记录写入本地：已有的（版本更新时）更新，没有的插入 */
    public boolean sync(List<Purchase> purchases) throws SQLException {
        // The result is whatever the implementation's batch upsert returns. SQLExceptions
        // propagate to the caller.
        return batchInsertOrUpdate(purchases);
    }

    /** 插入一条（保存前转换字段，补上当前用户） */
    public abstract long insert(Dao<?, Integer> dao, Purchase t) throws SQLException;

    /** 用 t 覆盖已存在的 exist（取 exist 的本地id） */
    public abstract long updateExisting(Dao<?, Integer> dao, Purchase t, Purchase exist) throws SQLException;

    /**
     * Looks up a row by its local id.
     */
    public abstract Purchase queryById(int id) throws SQLException;

    public abstract void deleteByServerId(long serverId) throws SQLException;

    public abstract void deleteById(int id) throws SQLException;

    /** 按 (purchase_date, server_id) 倒序分页，传0取第一页 */
    public abstract List<Purchase> queryByPage(long prevPurchaseTime, long prevReqId, int requestCount)
            throws SQLException;

    /** 未发送成功的记录 */
    public abstract List<Purchase> queryUnSuccess() throws SQLException;

    public abstract void batchDelete(List<Long> serverIds) throws SQLException;

    /** 已同步且未使用的记录数 */
    public abstract long countPurchases() throws SQLException;
}
