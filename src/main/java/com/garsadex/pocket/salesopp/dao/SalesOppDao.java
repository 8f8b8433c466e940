/*
 * Singleton access to t_sales_opp through the ORMLite DAO obtained from DaoProvider. Reads unpack
 * each row, so saleStep and followers are filled for callers. Writes expect objects already packed
 * by SalesOppDaoHelper.prepare, because the JSON columns are stored exactly as they stand on the
 * object.
 */
package com.garsadex.pocket.salesopp.dao;

import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.salesopp.pojo.SalesOpp;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

/**
 * 销售机会本地表 t_sales_opp
 */
public class SalesOppDao {

    private static final SalesOppDao INSTANCE = new SalesOppDao();

    public static SalesOppDao getInstance() {
        return INSTANCE;
    }

    /**
     * The DAO is asked for on every call; this class holds no reference to it.
     */
    private Dao<SalesOpp, Integer> dao() throws SQLException {
        return DaoProvider.getDao(SalesOpp.class);
    }

    public SalesOpp queryByServerId(long serverId) throws SQLException {
        // Returns null when no row has that server_id; only a found row is unpacked.
        SalesOpp opp = dao().queryBuilder().where().eq("server_id", serverId).queryForFirst();
        if (opp != null) {
            opp.unpack();
        }
        return opp;
    }

    public List<SalesOpp> queryByServerIds(Collection<Long> serverIds) throws SQLException {
        List<SalesOpp> list = dao().queryBuilder().where().in("server_id", serverIds).query();
        for (SalesOpp opp : list) {
            opp.unpack();
        }
        return list;
    }

    /** 某客户未删除的销售机会数 */
    public long countOfCustomer(long custSid) throws SQLException {
        // Counts rows of the customer whose is_delete is NO, whoever follows them.
        return dao().queryBuilder().where().eq("cust_sid", custSid).and().eq("is_delete", com.garsadex.pocket.common.pojo.IsDelete.NO).countOf();
    }

    /** 按 serverId 插入或更新(已准备好的对象) */
    public void batchInsertOrUpdate(List<SalesOpp> opps) throws SQLException {
        Dao<SalesOpp, Integer> dao = dao();
        for (SalesOpp opp : opps) {
            // Rows are matched on server_id, not on the local id. The existing row's generated id
            // is copied onto the incoming object so that update hits that row instead of inserting
            // a second one with the same unique server_id.
            SalesOpp old = dao.queryBuilder().where().eq("server_id", opp.serverId).queryForFirst();
            if (old == null) {
                dao.create(opp);
            } else {
                opp.id = old.id;
                dao.update(opp);
            }
        }
    }
}
