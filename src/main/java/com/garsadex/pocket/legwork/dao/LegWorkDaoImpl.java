/*
 * Upserts a list of visits one at a time through LegWorkDbHelper.save, using the shared static
 * instance.
 */
package com.garsadex.pocket.legwork.dao;

import com.garsadex.pocket.legwork.db.legwork.LegWorkDbHelper;
import com.garsadex.pocket.legwork.pojo.LegWork;

import java.sql.SQLException;
import java.util.List;

/**
 * 外勤本地表的批量写入(按 serverId 插入或更新, 见 LegWorkDbHelper.save)
 */
public class LegWorkDaoImpl {

    public static final LegWorkDaoImpl dao = new LegWorkDaoImpl();

    public void batchInsertOrUpdate(List<LegWork> legWorks) throws SQLException {
        if (legWorks == null) {
            return;
        }
        // Rows are saved separately. An SQLException stops the loop, leaving earlier rows stored
        // and later ones unsaved.
        for (LegWork lw : legWorks) {
            LegWorkDbHelper.save(lw);
        }
    }
}
