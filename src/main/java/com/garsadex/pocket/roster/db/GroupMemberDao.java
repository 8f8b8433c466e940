/*
 * Manages membership rows that link contact server ids to group server ids, and insertContactGroup
 * keeps one row per pair. Member lists join these rows to local contacts by id, so a member
 * without a local contact row is left out. getMembers also drops members who have left or are
 * deleted.
 */
package com.garsadex.pocket.roster.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.ContactGroup;
import com.garsadex.pocket.roster.pojo.WorkStatus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 联系人与群组(部门)的成员关系(t_contact_group)
 */
public class GroupMemberDao {

    private Dao<ContactGroup, Integer> dao() throws SQLException {
        return DaoProvider.getDao(ContactGroup.class);
    }

    /**
     * 记录一条成员关系; 已有同一联系人和群组的关系时覆盖它。返回受影响的行数
     */
    public synchronized int insertContactGroup(ContactGroup cg) throws SQLException {
        // Fills in missing ids from the attached objects, so callers may set either the objects or
        // the ids. Both ids must be set before the pair lookup runs.
        if (cg.relatedGroup != null && cg.relatedSId == 0) {
            cg.relatedSId = cg.relatedGroup.serverId;
        }
        if (cg.contact != null && cg.contactServerId == 0) {
            cg.contactServerId = cg.contact.serverId;
        }
        QueryBuilder<ContactGroup, Integer> builder = dao().queryBuilder();
        builder.where().eq("contact_server_id", cg.contactServerId).and().eq("related_sid", cg.relatedSId);
        ContactGroup old = builder.queryForFirst();
        if (old != null) {
            cg.id = old.id;
            // Updating on the old row's id keeps a single row per contact and group. The update's
            // row count is returned.
            return dao().update(cg);
        }
        return dao().create(cg);
    }

    /**
     * 联系人是否为群组(部门)的成员
     */
    public boolean isRelated(long contactServerId, long groupServerId) throws SQLException {
        QueryBuilder<ContactGroup, Integer> builder = dao().queryBuilder();
        builder.where().eq("contact_server_id", contactServerId)
                .and().eq("related_sid", groupServerId);
        return builder.countOf() > 0;
    }

    /**
     * 群组(部门)中在职且未删除的成员, 按姓名首字母排序
     */
    public List<Contact> getMembers(long groupServerId) throws SQLException {
        List<Contact> result = new ArrayList<Contact>();
        for (Contact c : listAllMembers(groupServerId)) {
            // Filtering happens in memory after the query, so the name_acronym order from
            // queryByIds is kept.
            if (c.workStatus != WorkStatus.LEAVE && c.isDelete != IsDelete.YES) {
                result.add(c);
            }
        }
        return result;
    }

    /**
     * 群组(部门)中本地有记录的全部成员(含离职), 按姓名首字母排序
     */
    public List<Contact> listAllMembers(long groupServerId) throws SQLException {
        QueryBuilder<ContactGroup, Integer> builder = dao().queryBuilder();
        builder.where().eq("related_sid", groupServerId);
        // The set removes duplicate rows for the same contact before the IN query.
        Set<Long> ids = new HashSet<Long>();
        for (ContactGroup cg : builder.query()) {
            ids.add(cg.contactServerId);
        }
        return new ContactDao().queryByIds(ids);
    }

    /**
     * 删除群组(部门)的全部成员关系
     */
    public synchronized int deleteByGroup(long groupServerId) throws SQLException {
        com.j256.ormlite.stmt.DeleteBuilder<ContactGroup, Integer> builder = dao().deleteBuilder();
        // Every row of this group is deleted, and the count is 0 when there were none.
        builder.where().eq("related_sid", groupServerId);
        return builder.delete();
    }
}
