/*
 * Reads and writes local groups and departments by server_id, and pushes group changes to the
 * server. createGroup, updateGroup and saveMembers all go through saveRemote. saveRemote sends the
 * group with ContactNetService.saveGroup and stores the returned group with saveGroup. When the
 * returned group carries memberIds, it also rebuilds the group's member rows, and then it passes
 * the raw server result on. saveGroup wraps its lookup and its write in a savepoint instead of a
 * lock.
 */
package com.garsadex.pocket.roster.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.DatabaseConnection;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.roster.pojo.ContactGroup;
import com.garsadex.pocket.roster.pojo.ContactRelatedType;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.GroupType;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 本地群组与部门(t_group)的读写
 */
public class GroupManager {

    /** 共用的实例 */
    public static final GroupManager dao = new GroupManager();

    private Dao<Group, Integer> groupDao() throws SQLException {
        return DaoProvider.getDao(Group.class);
    }

    /**
     * 按服务端ID查找群组(已删除的也返回, 调用方看 isDelete), 没有时返回 null
     */
    public Group getGroup(long serverId) throws SQLException {
        QueryBuilder<Group, Integer> builder = groupDao().queryBuilder();
        builder.where().eq("server_id", serverId);
        return builder.queryForFirst();
    }

    /**
     * 部门的直接下级部门(不含已删除的)
     */
    public List<Group> getChildGroups(Long parentServerId) throws SQLException {
        QueryBuilder<Group, Integer> builder = groupDao().queryBuilder();
        // pid holds the parent's server id, and deleted children are filtered out in the query.
        builder.where().eq("pid", parentServerId).and().eq("is_delete", IsDelete.NO);
        return builder.query();
    }

    /**
     * 本地的团队(私密 CUSTOMER 和公开 AUTHENTICATION, 不含已删除的), 按名称排序
     */
    public List<Group> getTeams() throws SQLException {
        QueryBuilder<Group, Integer> builder = groupDao().queryBuilder();
        builder.where().in("type", GroupType.CUSTOMER, GroupType.AUTHENTICATION).and().eq("is_delete", IsDelete.NO);
        builder.orderBy("name", true);
        return builder.query();
    }

    /**
     * 按服务端ID批量查找, 本地没有的不在结果中
     */
    public List<Group> queryGroupsByIds(Collection<Long> serverIds) throws SQLException {
        // Null or empty input returns an empty list without running a query.
        if (serverIds == null || serverIds.isEmpty()) {
            return new ArrayList<Group>();
        }
        QueryBuilder<Group, Integer> builder = groupDao().queryBuilder();
        builder.where().in("server_id", serverIds);
        return builder.query();
    }

    /**
     * 保存群组: 本地已有同一服务端ID的行时覆盖该行, 否则新建。查找和写入在一个数据库事务中(已在事务中时嵌套其中), 不用对象锁:
     * 批量保存消息的事务中也会存群组, 持锁等数据库的线程和在事务中等锁的线程会一直互等
     */
    public Group saveGroup(Group group) throws SQLException {
        // A savepoint on the read-write connection lets the lookup in saveRow and the write that
        // follows commit or roll back together.
        DatabaseConnection connection = groupDao().getConnectionSource().getReadWriteConnection(null);
        Savepoint transaction = connection.setSavePoint(null);
        try {
            saveRow(group);
            connection.commit(transaction);
            // Clearing the savepoint marks success, so the finally block rolls back only when
            // saveRow or commit threw.
            transaction = null;
        } finally {
            if (transaction != null) {
                connection.rollback(transaction);
            }
        }
        return group;
    }

    /**
     * The old row's local id is copied onto group so that update overwrites that row. With no old
     * row, a new one is created.
     */
    private Group saveRow(Group group) throws SQLException {
        QueryBuilder<Group, Integer> builder = groupDao().queryBuilder();
        builder.where().eq("server_id", group.serverId);
        Group old = builder.queryForFirst();
        if (old != null) {
            group.id = old.id;
            groupDao().update(group);
        } else {
            groupDao().create(group);
        }
        return group;
    }

    /**
     * 在服务端新建群组(带成员)并存入本地; 成功后 group 带上服务端ID, 结果的 data 为该ID(Long)
     */
    public void createGroup(final Group group, List<ContactGroup> members, final ResultCallback callback) {
        // A zero server id sends the group as new. members must not be null.
        group.serverId = 0;
        group.memberIds = new ArrayList<Long>();
        for (ContactGroup cg : members) {
            long pid = cg.contact != null ? cg.contact.serverId : cg.contactServerId;
            // Drops ids that are not positive and drops duplicates, keeping the order. For
            // example, members with ids 5, 5, 0 and 7 give memberIds [5, 7].
            if (pid > 0 && !group.memberIds.contains(pid)) {
                group.memberIds.add(pid);
            }
        }
        saveRemote(group, new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                ResultCallback.CallbackResult<Long> out = new ResultCallback.CallbackResult<Long>();
                out.isError = result.isError;
                out.errorCode = result.errorCode;
                if (!result.isError) {
                    Group saved = (Group) result.data;
                    // The caller's object takes the server id, member count and version from the
                    // saved group.
                    group.serverId = saved.serverId;
                    group.memberCount = saved.memberCount;
                    group.version = saved.version;
                    out.data = saved.serverId;
                }
                callback.onResult(out);
            }
        });
    }

    /**
     * 在服务端修改群组资料并存入本地; 成功时结果的 data 为改动的本地行数(1)
     */
    public void updateGroup(Group group, final ResultCallback callback) throws SQLException {
        // memberIds is cleared before sending, so the request carries no member list.
        group.memberIds = null;
        saveRemote(group, new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                CallbackResult<Integer> out = new CallbackResult<Integer>();
                out.isError = result.isError;
                out.errorCode = result.errorCode;
                // Unlike createGroup, this also passes on the server message.
                out.message = result.message;
                if (!result.isError) {
                    out.data = 1;
                }
                callback.onResult(out);
            }
        });
    }

    /**
     * 在服务端按 group.memberIds 设置成员并存入本地; 结果的 data 为保存后的群组
     */
    public void saveMembers(Group group, ResultCallback callback) {
        saveRemote(group, callback);
    }

    private void saveRemote(Group group, final ResultCallback callback) {
        ContactNetService.saveGroup(group, new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                // Local saving happens only on success. A local SQLException is logged, and the
                // callback still gets the server's success.
                if (!result.isError) {
                    try {
                        Group saved = saveGroup((Group) result.data);
                        GroupMemberDao members = new GroupMemberDao();
                        if (saved.memberIds != null) {
                            // The existing member rows are deleted, then inserted again from
                            // saved.memberIds, each with the current time as its join time. A null
                            // list leaves the rows untouched.
                            members.deleteByGroup(saved.serverId);
                            for (Long pid : saved.memberIds) {
                                ContactGroup cg = new ContactGroup();
                                cg.contactServerId = pid;
                                cg.relatedSId = saved.serverId;
                                cg.type = ContactRelatedType.Related_Group;
                                cg.joinTime = System.currentTimeMillis();
                                members.insertContactGroup(cg);
                            }
                        }
                    } catch (SQLException e) {
                        AppLogger.error("GroupManager", e);
                    }
                }
                // The callback always gets the unchanged server result, and saveMembers callers
                // read its data as the saved group.
                callback.onResult(result);
            }
        });
    }
}
