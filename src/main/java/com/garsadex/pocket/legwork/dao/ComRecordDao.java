/*
 * Reads one follow-up record by its local generated id and restores its attachment list from the
 * JSON column.
 */
package com.garsadex.pocket.legwork.dao;

import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.legwork.pojo.ComRecord;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * 跟进记录本地表的读取
 */
public class ComRecordDao {

    private final Dao<ComRecord, Integer> dao;

    public ComRecordDao() throws SQLException {
        dao = DaoProvider.getDao(ComRecord.class);
    }

    /**
     * 按本地记录ID读取, 没有时为 null
     */
    public ComRecord queryById(int id) throws SQLException {
        // queryForId returns null for an unknown id, so unpack runs only on a row that was found.
        ComRecord record = dao.queryForId(id);
        if (record != null) {
            record.unpack();
        }
        return record;
    }
}
