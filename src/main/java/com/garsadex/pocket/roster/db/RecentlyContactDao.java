/*
 * A single shared DAO that deletes recent-contact rows by server id.
 */
package com.garsadex.pocket.roster.db;

import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.roster.pojo.RecentlyContact;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

/**
 * 最近联系人表
 */
public class RecentlyContactDao {

    public static final RecentlyContactDao instance = new RecentlyContactDao();

    /**
     * The DAO is looked up from DaoProvider on every call.
     */
    private Dao<RecentlyContact, Integer> dao() throws SQLException {
        return DaoProvider.getDao(RecentlyContact.class);
    }

    /**
     * 删除某人的最近联系记录(此人已不存在时), 返回删除的行数
     */
    public int deleteByServerId(long serverId) throws SQLException {
        DeleteBuilder<RecentlyContact, Integer> builder = dao().deleteBuilder();
        // Removes every row with this server_id, not just the first one. The count is 0 when there
        // were none.
        builder.where().eq("server_id", serverId);
        return builder.delete();
    }
}
