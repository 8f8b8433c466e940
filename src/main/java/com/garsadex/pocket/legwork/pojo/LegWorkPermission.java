/*
 * Viewing permission of one contact for one data type, stored in t_legwork_permission. Its three
 * id lists are flattened into comma-separated text columns: pack turns the lists into text before
 * writing, and unpack parses them back after reading. viewsAll and getPermissionType interpret the
 * stored values.
 */
package com.garsadex.pocket.legwork.pojo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * 查看权限: 某人(contactId)在某类数据(type)上可查看的成员与部门.
 * 列表以逗号分隔的文本存入 t_legwork_permission.
 */
@DatabaseTable(tableName = "t_legwork_permission")
public class LegWorkPermission {

    /**
     * 权限类型
     */
    public enum PermissionType {
        /**
         * The constant names are what the type column stores and what getPermissionType parses.
         */
        PERMISSION_NOTIFY,
        PERMISSION_CUSTOMER,
        PERMISSION_WRK_REPORT,
        PERMISSION_SALES_CHANGE,
        PERMISSION_LEG_WRK,
        PERMISSION_CLOUD_DISK
    }

    @DatabaseField(generatedId = true, columnName = "id")
    public int id;

    /**
     * 被授权人
     */
    @DatabaseField(columnName = "contact_id", index = true)
    public long contactId;

    /**
     * 权限类型, PermissionType 的名称
     */
    @DatabaseField(columnName = "type")
    public String type;

    @DatabaseField(columnName = "member_ids")
    String memberIdsText;

    @DatabaseField(columnName = "group_ids")
    String groupIdsText;

    @DatabaseField(columnName = "permission_values")
    String permissionValuesText;

    /**
     * 可查看的成员
     */
    public List<Long> memberIds;

    /**
     * 可查看的部门
     */
    public List<Long> groupIds;

    /**
     * 权限值, 第一项为1表示可查看全部
     */
    public List<Long> permissionValues;

    /** 权限值第一项为1: 可查看全部 */
    public boolean viewsAll() {
        // Each check guards the next, so a null list, an empty list or a null first item all give
        // false before any comparison. For example, [1, 7] gives true and [0, 1] gives false.
        return permissionValues != null && !permissionValues.isEmpty() && permissionValues.get(0) != null
                && permissionValues.get(0) == 1L;
    }

    public PermissionType getPermissionType() {
        // valueOf throws IllegalArgumentException for text that is not one of the constant names.
        return type == null ? null : PermissionType.valueOf(type);
    }

    /** 入库前把列表写成文本 */
    public void pack() {
        memberIdsText = join(memberIds);
        groupIdsText = join(groupIds);
        permissionValuesText = join(permissionValues);
    }

    /** 出库后把文本还原成列表 */
    public void unpack() {
        memberIds = split(memberIdsText);
        groupIds = split(groupIdsText);
        permissionValues = split(permissionValuesText);
    }

    static String join(List<Long> ids) {
        // A null list maps to a null column, while an empty list maps to an empty string.
        if (ids == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            // Null ids are dropped, e.g. [3, null, 8] becomes "3,8".
            if (id == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id.longValue());
        }
        return sb.toString();
    }

    static List<Long> split(String text) {
        List<Long> ids = new ArrayList<Long>();
        // Null and empty text both give an empty list, so unpack never leaves a list null. Pieces
        // are trimmed, so "3, 8" parses, but a piece that is not a number throws
        // NumberFormatException.
        if (text != null && text.length() > 0) {
            for (String s : text.split(",")) {
                ids.add(Long.valueOf(s.trim()));
            }
        }
        return ids;
    }
}
