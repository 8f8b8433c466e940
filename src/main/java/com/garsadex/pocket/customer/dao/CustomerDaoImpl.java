/*
 * Singleton over the local customer table through ORMLite, fetching the Dao from DaoProvider on
 * every call. Reads run unpack() on returned rows so the text columns become list fields, and
 * writes run pack() first; rows are matched by server_id while the generated id stays local.
 */
package com.garsadex.pocket.customer.dao;

import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.db.DaoProvider;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 客户本地表 t_customer
 */
public class CustomerDaoImpl {

    public static final CustomerDaoImpl dao = new CustomerDaoImpl();

    private CustomerDaoImpl() {
    }

    private Dao<Customer, Integer> getDao() throws SQLException {
        return DaoProvider.getDao(Customer.class);
    }

    private static List<Customer> unpack(List<Customer> list) {
        for (Customer c : list) {
            c.unpack();
        }
        return list;
    }

    /**
     * 未删除的全部客户
     */
    public List<Customer> queryAll() throws SQLException {
        return unpack(getDao().queryBuilder().where().eq("is_delete", IsDelete.NO).query());
    }

    public Customer queryByServerId(long serverId) throws SQLException {
        // server_id is declared unique, so at most one row matches; returns null when there is
        // none.
        Customer c = getDao().queryBuilder().where().eq("server_id", serverId).queryForFirst();
        if (c != null) {
            c.unpack();
        }
        return c;
    }

    public List<Customer> queryByServerIds(Collection<Long> serverIds) throws SQLException {
        // A null or empty collection returns a new empty list without querying.
        if (serverIds == null || serverIds.isEmpty()) {
            return new ArrayList<Customer>();
        }
        return unpack(getDao().queryBuilder().where().in("server_id", serverIds).query());
    }

    /**
     * 按名称模糊搜索未删除的客户, 按创建时间倒序分页
     */
    public List<Customer> searchGlobal(String keyword, long offset, long limit) throws SQLException {
        QueryBuilder<Customer, Integer> qb = getDao().queryBuilder();
        qb.where().eq("is_delete", IsDelete.NO).and()
                .like("name", new SelectArg("%" + (keyword == null ? "" : keyword.replace("%", "")) + "%"));
        // Negative offsets clamp to 0; for example, offset -20 with limit 20 returns the 20 newest
        // rows.
        qb.orderBy("create_time", false).offset(Math.max(0, offset)).limit(limit);
        return unpack(qb.query());
    }

    /**
     * 按 serverId 插入或更新
     */
    public void insertOrUpdate(Customer customer) throws SQLException {
        Dao<Customer, Integer> dao = getDao();
        // The existing row is needed for its local id, because dao.update matches rows on the
        // generated id.
        Customer old = dao.queryBuilder().where().eq("server_id", customer.serverId).queryForFirst();
        customer.pack();
        if (old == null) {
            dao.create(customer);
        } else {
            customer.id = old.id;
            dao.update(customer);
        }
    }

    public void batchInsertOrUpdate(List<Customer> customers) throws SQLException {
        if (customers != null) {
            for (Customer c : customers) {
                // Each item is looked up and written separately; an exception stops the loop and
                // leaves the earlier items written.
                insertOrUpdate(c);
            }
        }
    }

    /**
     * 最大的 serverId, 新客户的ID在此之上递增
     */
    public long maxServerId() throws SQLException {
        // Deleted rows count too; an empty table gives 0.
        Customer c = getDao().queryBuilder().orderBy("server_id", false).queryForFirst();
        return c == null ? 0 : c.serverId;
    }
}
