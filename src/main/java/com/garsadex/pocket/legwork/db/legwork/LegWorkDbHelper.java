/*
 * Static helpers for the t_legwork table. Each call fetches the DAO from DaoProvider, runs pack
 * before writing and unpack after reading, so the position and member fields match their columns.
 * save upserts by serverId, update writes by local id, batchDelete removes by serverId and
 * queryFollowUp pages submitted visits by check-in time.
 */
package com.garsadex.pocket.legwork.db.legwork;

import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.legwork.pojo.LegWork;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

/**
 * 外勤本地表 t_legwork 的读写
 */
public class LegWorkDbHelper {

    static Dao<LegWork, Integer> dao() throws SQLException {
        return DaoProvider.getDao(LegWork.class);
    }

    /**
     * 已提交的外勤, 签到时间早于 beforeTime(为0时不限), 由近到远取 count 条
     */
    public static List<LegWork> queryFollowUp(long beforeTime, int count) throws SQLException {
        // Rows come newest first by lwtime, capped at count, and only NORMAL rows are included, so
        // drafts never appear.
        Where<LegWork, Integer> where = dao().queryBuilder().orderBy("lwtime", false).limit((long) count)
                .where().eq("data_type", LegWork.DataType.NORMAL);
        // With beforeTime set, only rows strictly older are kept, so the row at beforeTime itself
        // is not returned again.
        if (beforeTime > 0) {
            where.and().lt("lwtime", beforeTime);
        }
        List<LegWork> list = where.query();
        for (LegWork lw : list) {
            lw.unpack();
        }
        return list;
    }

    /**
     * 按 serverId 删除
     */
    public static int batchDelete(List<Long> serverIds) throws SQLException {
        // Null or empty input returns 0 without running a query.
        if (serverIds == null || serverIds.isEmpty()) {
            return 0;
        }
        DeleteBuilder<LegWork, Integer> builder = dao().deleteBuilder();
        builder.where().in("server_id", serverIds);
        return builder.delete();
    }

    /**
     * 按本地ID更新
     */
    public static int update(LegWork legWork, int id) throws SQLException {
        // The caller's id replaces any id already on the object, so the row with that local id is
        // the one rewritten.
        legWork.id = id;
        legWork.pack();
        return dao().update(legWork);
    }

    /**
     * 按 serverId 插入或更新
     */
    public static void save(LegWork legWork) throws SQLException {
        Dao<LegWork, Integer> dao = dao();
        // A serverId of 0 or less means the visit has no server id, so it is always inserted as a
        // new row.
        LegWork old = legWork.serverId > 0 ? dao.queryBuilder().where().eq("server_id", legWork.serverId).queryForFirst() : null;
        legWork.pack();
        if (old == null) {
            dao.create(legWork);
        } else {
            // Copying the existing local id makes update replace that row instead of adding a
            // second row with the same serverId.
            legWork.id = old.id;
            dao.update(legWork);
        }
    }
}
