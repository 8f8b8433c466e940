/*
 * Single shared access point to the local expense table through an ORMLite Dao looked up on each
 * call. Lookups return the first matching row, and counts and lists feed the to-do views. Every
 * SQLException is logged and turned into null, 0, an empty list or a no-op, so callers never see
 * database errors.
 */
package com.garsadex.pocket.expenses.dao;

import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.expenses.pojo.Expense;
import com.garsadex.pocket.log.AppLogger;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地报销单表
 */
public class ExpenseDao {
    private static ExpenseDao instance;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ExpenseDao getInstance() {
        if (instance == null) {
            instance = new ExpenseDao();
        }
        return instance;
    }

    /**
     * The Dao is fetched from DaoProvider on each call rather than cached here.
     */
    private Dao<Expense, Integer> dao() {
        return DaoProvider.getDao(Expense.class);
    }

    /** 按待办标识查找，没有或读库失败返回null */
    public Expense queryByUniqueId(String uniqueId) {
        return queryFirst("unique_id", uniqueId);
    }

    /** 按报销单id查找（每张报销单一行），没有或读库失败返回null */
    public Expense queryByServerId(long serverId) {
        return queryFirst("server_id", serverId);
    }

    private Expense queryFirst(String column, Object value) {
        try {
            // queryForFirst returns null when no row matches, so a missing row and a read failure
            // look the same to callers.
            return dao().queryBuilder().where().eq(column, value).queryForFirst();
        } catch (SQLException e) {
            AppLogger.error("[ExpenseDao.queryFirst]" + column, e);
            return null;
        }
    }

    /** 新增或更新一行，读写库失败时记日志 */
    public void save(Expense expense) {
        try {
            // ORMLite creates a row when the id is unset or not found, and otherwise updates the
            // row with that id.
            dao().createOrUpdate(expense);
        } catch (SQLException e) {
            AppLogger.error("[ExpenseDao.save]", e);
        }
    }

    /** 需要我以某种方式处理的报销单数 */
    public long countByHandleType(int handleType) {
        try {
            return dao().queryBuilder().where().eq("handle_type", handleType).countOf();
        } catch (SQLException e) {
            AppLogger.error("[ExpenseDao.countByHandleType]", e);
            // A failure reads as 0, the same as having nothing to handle.
            return 0;
        }
    }

    /** 需要我处理的报销单，新的在前 */
    public List<Expense> queryPending() {
        try {
            // Newest first. Rows with handle type 0 are left out, so only items that need action
            // are returned.
            return dao().queryBuilder().orderBy("created_time", false).where()
                    .in("handle_type", Expense.HANDLE_APPROVE, Expense.HANDLE_MINE).query();
        } catch (SQLException e) {
            AppLogger.error("[ExpenseDao.queryPending]", e);
            return new ArrayList<Expense>();
        }
    }
}
