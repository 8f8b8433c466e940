/*
 * Reads and writes local contacts keyed by server_id and keeps the search index in step, because
 * every save, update and delete here also touches that index. The writing methods are synchronized
 * on the object, so the find-then-write in saveContact does not interleave with other writes
 * through it. Lookups return null or an empty list when nothing is stored locally.
 */
package com.garsadex.pocket.roster.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.PidType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 本地通讯录(t_contact)的读写; 联系人的搜索索引(t_search)随之维护
 */
public class ContactDao {

    /** 共用的实例 */
    public static ContactDao instance = new ContactDao();

    /**
     * The index store is updated right after each contact row changes, so the two stay matched.
     */
    private final ContactSearch contactSearch = new ContactSearchImpl();

    private Dao<Contact, Integer> dao() throws SQLException {
        return DaoProvider.getDao(Contact.class);
    }

    /**
     * 按服务端ID查找未删除的联系人, 没有时返回 null
     */
    public Contact queryByServerId(long serverId) throws SQLException {
        QueryBuilder<Contact, Integer> builder = dao().queryBuilder();
        builder.where().eq("server_id", serverId);
        return builder.queryForFirst();
    }

    /**
     * 按服务端ID批量查找未删除的联系人, 本地没有的不在结果中
     */
    public List<Contact> queryByIds(Set<Long> serverIds) throws SQLException {
        // Null or empty input returns an empty list without running a query, so no IN clause is
        // built with no values.
        if (serverIds == null || serverIds.isEmpty()) {
            return new ArrayList<Contact>();
        }
        QueryBuilder<Contact, Integer> builder = dao().queryBuilder();
        builder.where().in("server_id", serverIds);
        // Results come sorted by name_acronym ascending, not in the order of serverIds.
        builder.orderBy("name_acronym", true);
        return builder.query();
    }

    /**
     * 保存联系人: 本地已有同一服务端ID的行时覆盖该行, 否则新建; 同时更新搜索索引
     */
    public synchronized Contact saveContact(Contact contact) throws SQLException {
        QueryBuilder<Contact, Integer> builder = dao().queryBuilder();
        builder.where().eq("server_id", contact.serverId);
        Contact old = builder.queryForFirst();
        if (old != null) {
            // Reusing the old row's local id makes update overwrite that row. Without it a second
            // row with the same server_id would be created.
            contact.id = old.id;
            dao().update(contact);
        } else {
            dao().create(contact);
        }
        contactSearch.update(contact);
        return contact;
    }

    /**
     * 按本地ID更新联系人, 同时更新搜索索引
     */
    public synchronized int updateContact(Contact contact) throws SQLException {
        int rows = dao().update(contact);
        contactSearch.update(contact);
        return rows;
    }

    /**
     * 批量更新
     */
    public void updateAll(final List<Contact> contacts) throws SQLException {
        try {
            // All updates run inside one batch task. Each one still goes through updateContact, so
            // the index is refreshed for every contact.
            dao().callBatchTasks(new java.util.concurrent.Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (Contact c : contacts) {
                        updateContact(c);
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            // Non-SQL exceptions from the batch are wrapped, so callers only have to handle
            // SQLException.
            throw new SQLException(e);
        }
    }

    /**
     * 删除本地联系人及其搜索索引
     */
    public synchronized int deleteByServerId(long serverId) throws SQLException {
        // The index row is removed first. If that throws, the contact row stays.
        contactSearch.deleteByContactId(serverId);
        com.j256.ormlite.stmt.DeleteBuilder<Contact, Integer> builder = dao().deleteBuilder();
        builder.where().eq("server_id", serverId);
        return builder.delete();
    }

    /**
     * 公司的管理员, 本地没有时返回 null
     */
    public Contact getAdminContact() throws SQLException {
        QueryBuilder<Contact, Integer> builder = dao().queryBuilder();
        builder.where().eq("pid_type", PidType.ADMIN);
        return builder.queryForFirst();
    }

    /**
     * 当前登录用户在本地通讯录中的记录
     */
    public Contact getSelfContact() throws SQLException {
        return queryByServerId(MoaApplication.getInstance().getCurrentUserId());
    }
}
