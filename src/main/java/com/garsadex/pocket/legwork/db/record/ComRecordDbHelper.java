/*
 * Static helpers for the t_com_record table. Writes run pack first and reads run unpack after, so
 * the attachment list matches its JSON column. save upserts by serverId, batchDelete removes by
 * serverId and queryFollowUp pages records by creation time.
 */
package com.garsadex.pocket.legwork.db.record;

import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.legwork.pojo.ComRecord;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

/**
 * 跟进记录本地表 t_com_record 的读写
 */
public class ComRecordDbHelper {

    static Dao<ComRecord, Integer> dao() throws SQLException {
        return DaoProvider.getDao(ComRecord.class);
    }

    /**
     * 跟进记录: type 0 为客户的(不属于销售机会), 1 为销售机会的; 创建时间早于 beforeTime(为0时不限),
     * 由近到远取 count 条
     */
    public static List<ComRecord> queryFollowUp(int type, long beforeTime, int count) throws SQLException {
        // Rows come newest first by created_time, capped at count.
        Where<ComRecord, Integer> where = dao().queryBuilder().orderBy("created_time", false).limit((long) count).where();
        // Only type 1 selects sales-opportunity records (sales_id > 0). Any other value, not just
        // 0, selects customer records with sales_id 0.
        if (type == 1) {
            where.gt("sales_id", 0L);
        } else {
            where.eq("sales_id", 0L);
        }
        // A beforeTime of 0 or less returns the newest page. Otherwise only strictly older rows
        // are kept, e.g. beforeTime 1000 keeps created_time 999 but not 1000.
        if (beforeTime > 0) {
            where.and().lt("created_time", beforeTime);
        }
        List<ComRecord> list = where.query();
        for (ComRecord r : list) {
            r.unpack();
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
        DeleteBuilder<ComRecord, Integer> builder = dao().deleteBuilder();
        builder.where().in("server_id", serverIds);
        return builder.delete();
    }

    /**
     * 按 serverId 插入或更新
     */
    public static void save(ComRecord record) throws SQLException {
        Dao<ComRecord, Integer> dao = dao();
        // A record without a positive serverId is always inserted. Otherwise the first row with
        // that serverId is looked up for reuse.
        ComRecord old = record.getServerId() > 0
                ? dao.queryBuilder().where().eq("server_id", record.getServerId()).queryForFirst() : null;
        record.pack();
        if (old == null) {
            dao.create(record);
        } else {
            // Reusing the local id makes update overwrite that row.
            record.id = old.id;
            dao.update(record);
        }
    }
}
