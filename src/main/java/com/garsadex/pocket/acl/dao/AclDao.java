/*
 * Lazily created singleton ORMLite DAO for ACL rows that link a contact server id ("f_con_ser_id")
 * to a module ("model_id"). Every query and delete adds WhereHelper.applyDefaultFilter to its
 * where clause. addIfAbsent looks for an existing row before inserting, and insert stamps the
 * owner id and client device type. The lookups and the delete reject non-positive ids without
 * touching the database.
 */
package com.garsadex.pocket.acl.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.acl.pojo.ACL;
import com.garsadex.pocket.common.dao.WhereHelper;
import com.garsadex.pocket.db.DaoProvider;

import java.sql.SQLException;
import java.util.List;

/**
 * 模块管理权限dao
 */
public class AclDao {

    private static AclDao instance = null;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public synchronized static AclDao getInstance() {
        if (instance == null) {
            instance = new AclDao();
        }
        return instance;
    }

    private AclDao() {
    }

    /**
     * 已存在时返回1, 否则插入
     */
    public int addIfAbsent(ACL acl) throws SQLException {
        ACL existed = findByConAndModel(acl.conSId, acl.moduleId);
        if (existed != null) {
            return 1;
        }
        return insert(acl);
    }

    /**
     * 插入一条数据
     */
    private int insert(ACL acl) throws SQLException {
        Dao dao = DaoProvider.getDao(ACL.class);
        // The owner and client type passed in are overwritten on every insert.
        acl.setOwnId(MoaApplication.getInstance().getCurrentUserId());
        acl.clientId = AndroidUtils.getClientDevTypeOrdinal();
        return dao.create(acl);
    }

    /**
     * 按关联人ID和模块ID查询
     */
    private ACL findByConAndModel(long conSId, long moduleId) throws SQLException {
        if (conSId <= 0 || moduleId <= 0) {
            return null;
        }
        Dao<?, Integer> dao = DaoProvider.getDao(ACL.class);
        QueryBuilder<?, Integer> qb = dao.queryBuilder();
        Where where = qb.where();
        where.eq("f_con_ser_id", conSId).and().eq("model_id", moduleId);
        WhereHelper.applyDefaultFilter(where);
        List<?> records = qb.query();
        // With duplicate rows, only the first returned record is used.
        return records != null && records.size() >= 1 ? (ACL) records.get(0) : null;
    }

    /**
     * 按当前用户ID和模块ID查询, 若存在, 返回ACL, 否则返回null
     */
    public ACL findByModel(long moduleId) throws SQLException {
        if (moduleId <= 0) {
            return null;
        }
        Dao<?, Integer> dao = DaoProvider.getDao(ACL.class);
        long ownId = MoaApplication.getInstance().getCurrentUserId();
        QueryBuilder<?, Integer> qb = dao.queryBuilder();
        Where where = qb.where();
        where.eq("f_con_ser_id", ownId).and().eq("model_id", moduleId);
        WhereHelper.applyDefaultFilter(where);
        List<?> records = qb.query();
        return records != null && records.size() >= 1 ? (ACL) records.get(0) : null;
    }


    /**
     * Returns -1 for non-positive ids. Otherwise it returns the number of rows deleted, which is 0
     * when nothing matched.
     */
    public int deleteByConAndModel(long conSId, int moduleId) throws SQLException {
        if (conSId <= 0 || moduleId <= 0) {
            return -1;
        }
        Dao<?, Integer> dao = DaoProvider.getDao(ACL.class);
        DeleteBuilder<?, Integer> builder = dao.deleteBuilder();
        Where where = builder.where();
        where.eq("f_con_ser_id", conSId).and().eq("model_id", moduleId);
        WhereHelper.applyDefaultFilter(where);
        return builder.delete();
    }
}
