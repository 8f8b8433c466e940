/*
 * Keeps the local copy of view permissions in one ORMLite table, one row per contact and
 * permission type, with the type stored as the enum's name. Rows read out are passed through
 * unpack() before they are returned, and rows written go through pack() first, so callers work
 * with the member and group lists. savePermission replaces a row rather than adding one, and
 * members() expands a permission into a flat list of contact IDs using the local group membership.
 */
package com.garsadex.pocket.legwork.service;

import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission.PermissionType;
import com.garsadex.pocket.roster.db.GroupMemberDao;
import com.garsadex.pocket.roster.pojo.Contact;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 查看权限的本地存储(t_legwork_permission)
 */
public class LegWorkPermissionService {

    public static final LegWorkPermissionService INSTANCE = new LegWorkPermissionService();

    private LegWorkPermissionService() {
    }

    /**
     * Looked up from DaoProvider on every call instead of being held in a field.
     */
    private Dao<LegWorkPermission, Integer> dao() throws SQLException {
        return DaoProvider.getDao(LegWorkPermission.class);
    }

    /**
     * 某人在某类数据上的查看权限, 没有记录时返回null
     */
    public LegWorkPermission getPermission(long contactId, PermissionType type) throws SQLException {
        List<LegWorkPermission> rows = dao().queryBuilder().where().eq("contact_id", contactId)
                .and().eq("type", type.name()).query();
        // If several rows match, only the first is returned; savePermission keeps it to one row
        // per contact and type.
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        LegWorkPermission permission = rows.get(0);
        permission.unpack();
        return permission;
    }

    /**
     * permission 让我查看的同事: 所列成员, 及所列部门的成员
     */
    public List<Long> members(LegWorkPermission permission) throws SQLException {
        // Direct members come first, then each group's members in group order. IDs are not
        // deduplicated, so a contact listed directly and also in a group appears twice. A null
        // permission yields an empty list.
        List<Long> ids = new ArrayList<Long>();
        if (permission != null && permission.memberIds != null) {
            ids.addAll(permission.memberIds);
        }
        if (permission != null && permission.groupIds != null) {
            for (Long group : permission.groupIds) {
                for (Contact c : new GroupMemberDao().getMembers(group)) {
                    ids.add(c.serverId);
                }
            }
        }
        return ids;
    }

    /**
     * 某类数据上的全部查看权限
     */
    public List<LegWorkPermission> getPermissions(PermissionType type) throws SQLException {
        List<LegWorkPermission> rows = dao().queryBuilder().orderBy("id", true).where()
                .eq("type", type.name()).query();
        for (LegWorkPermission p : rows) {
            p.unpack();
        }
        return rows;
    }

    /**
     * 保存一人一类的权限, 替换已有记录
     */
    public void savePermission(LegWorkPermission permission) throws SQLException {
        Dao<LegWorkPermission, Integer> dao = dao();
        DeleteBuilder<LegWorkPermission, Integer> builder = dao.deleteBuilder();
        // Matches on the permission's own type string, so callers must set it to the enum name
        // first, as LegWorkRequests does; otherwise the old row is not matched and stays beside
        // the new one.
        builder.where().eq("contact_id", permission.contactId).and().eq("type", permission.type);
        // Deleting before the create keeps one row per contact and type; the two are separate
        // statements.
        builder.delete();
        permission.pack();
        dao.create(permission);
    }

    /**
     * 去掉某人在某类数据上的查看权限
     */
    public void deletePermission(long contactId, PermissionType type) throws SQLException {
        DeleteBuilder<LegWorkPermission, Integer> builder = dao().deleteBuilder();
        builder.where().eq("contact_id", contactId).and().eq("type", type.name());
        builder.delete();
    }
}
