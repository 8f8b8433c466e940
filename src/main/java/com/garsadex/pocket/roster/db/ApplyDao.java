/*
 * A single shared DAO over the local join-request rows, which match server requests by apply_id.
 * save inserts a new row or overwrites the one with that id.
 */
package com.garsadex.pocket.roster.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.roster.pojo.Apply;

import java.sql.SQLException;
import java.util.List;

/**
 * 加入公司申请的本地记录(t_apply)
 */
public class ApplyDao {

    private static final ApplyDao instance = new ApplyDao();

    public static ApplyDao getInstance() {
        return instance;
    }

    private Dao<Apply, Integer> dao() throws SQLException {
        return DaoProvider.getDao(Apply.class);
    }

    /**
     * 全部申请, 新的在前
     */
    public List<Apply> queryAll() throws SQLException {
        // Sorting apply_time descending puts the newest request first.
        return dao().queryBuilder().orderBy("apply_time", false).query();
    }

    /**
     * 按服务端申请ID查找, 没有时返回 null
     */
    public Apply queryById(long applyId) throws SQLException {
        QueryBuilder<Apply, Integer> builder = dao().queryBuilder();
        builder.where().eq("apply_id", applyId);
        return builder.queryForFirst();
    }

    /**
     * 保存: 已有同一申请ID的行时覆盖它
     */
    public synchronized void save(Apply apply) throws SQLException {
        // The lookup and the write sit in one synchronized method, so two saves of the same
        // applyId through this instance cannot both create a row.
        Apply old = queryById(apply.applyId);
        if (old != null) {
            // Taking the existing row's local id makes update overwrite that row instead of adding
            // a second one.
            apply.id = old.id;
            dao().update(apply);
        } else {
            dao().create(apply);
        }
    }
}
