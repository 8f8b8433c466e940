/*
 * Converts viewing-permission entries into display objects and back. fromPermission resolves the
 * person, member contacts and groups through ContactService and GroupService, and toPermission
 * rebuilds the id lists from those objects. The list variants skip null entries, and fromContacts
 * creates entries with no members or groups. copyOf gives the copy its own member and group lists,
 * so adding to or removing from one does not change the other. compareTo orders entries for
 * display by name key, then by id.
 */
package com.garsadex.pocket.legwork.vo;

import com.garsadex.pocket.legwork.pojo.LegWorkPermission;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.roster.service.GroupService;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个人的查看权限(显示用): 本人, 以及他可查看的成员和部门. 按本人的拼音(没有时按姓名)排序.
 */
public class LegWorkPermissionVo implements Comparable<LegWorkPermissionVo> {

    /** 权限值, 1 表示可查看全部 */
    public int type;
    /**
     * Holds the person's id even when the contact lookup finds nothing; toPermission prefers
     * contact.serverId when a contact is set.
     */
    public long contactServerId;
    public Contact contact;
    public List<Contact> contacts = new ArrayList<Contact>();
    public List<Group> groups = new ArrayList<Group>();

    public static LegWorkPermissionVo fromPermission(LegWorkPermission p) {
        if (p == null) {
            return null;
        }
        LegWorkPermissionVo vo = new LegWorkPermissionVo();
        vo.contactServerId = p.contactId;
        vo.contact = ContactService.getContact(p.contactId);
        // Only the first permission value is read; with no values or a null first value, type
        // stays 0.
        if (p.permissionValues != null && !p.permissionValues.isEmpty() && p.permissionValues.get(0) != null) {
            vo.type = p.permissionValues.get(0).intValue();
        }
        if (p.memberIds != null) {
            for (Long id : p.memberIds) {
                Contact c = ContactService.getContact(id);
                // Members whose contact cannot be found are dropped here, so a later toPermission
                // no longer carries their ids.
                if (c != null) {
                    vo.contacts.add(c);
                }
            }
        }
        if (p.groupIds != null) {
            GroupService groupService = new GroupService();
            for (Long id : p.groupIds) {
                Group g = groupService.getGroup(id);
                // A group that cannot be found is replaced by a placeholder holding only its id,
                // so the id survives a round trip through toPermission.
                if (g == null) {
                    g = new Group();
                    g.serverId = id;
                }
                vo.groups.add(g);
            }
        }
        return vo;
    }

    public static List<LegWorkPermissionVo> fromPermissions(List<LegWorkPermission> permissions) {
        List<LegWorkPermissionVo> vos = new ArrayList<LegWorkPermissionVo>();
        if (permissions != null) {
            for (LegWorkPermission p : permissions) {
                LegWorkPermissionVo vo = fromPermission(p);
                if (vo != null) {
                    vos.add(vo);
                }
            }
        }
        return vos;
    }

    public static LegWorkPermission toPermission(LegWorkPermissionVo vo) {
        LegWorkPermission p = new LegWorkPermission();
        p.contactId = vo.contact != null ? vo.contact.serverId : vo.contactServerId;
        p.memberIds = new ArrayList<Long>();
        for (Contact c : vo.contacts) {
            if (c != null) {
                p.memberIds.add(c.serverId);
            }
        }
        p.groupIds = new ArrayList<Long>();
        for (Group g : vo.groups) {
            if (g != null) {
                p.groupIds.add(g.serverId);
            }
        }
        p.permissionValues = new ArrayList<Long>();
        // Exactly one permission value is written, taken from type.
        p.permissionValues.add((long) vo.type);
        return p;
    }

    public static List<LegWorkPermission> toPermissions(List<LegWorkPermissionVo> vos) {
        List<LegWorkPermission> list = new ArrayList<LegWorkPermission>();
        if (vos != null) {
            for (LegWorkPermissionVo vo : vos) {
                if (vo != null) {
                    list.add(toPermission(vo));
                }
            }
        }
        return list;
    }

    /** 每个联系人一项, 都用同一个权限值 */
    public static List<LegWorkPermissionVo> fromContacts(List<Contact> contacts, int type) {
        List<LegWorkPermissionVo> vos = new ArrayList<LegWorkPermissionVo>();
        if (contacts != null) {
            for (Contact c : contacts) {
                if (c != null) {
                    LegWorkPermissionVo vo = new LegWorkPermissionVo();
                    vo.type = type;
                    vo.contact = c;
                    vo.contactServerId = c.serverId;
                    vos.add(vo);
                }
            }
        }
        return vos;
    }

    /** 各项本人的ID */
    public static List<Long> toIds(List<LegWorkPermissionVo> vos) {
        List<Long> ids = new ArrayList<Long>();
        // Expects a non-null list with non-null entries; it adds one id per entry, in list order.
        for (LegWorkPermissionVo vo : vos) {
            ids.add(vo.contactServerId);
        }
        return ids;
    }

    public static LegWorkPermissionVo copyOf(LegWorkPermissionVo other) {
        LegWorkPermissionVo vo = new LegWorkPermissionVo();
        vo.type = other.type;
        vo.contactServerId = other.contactServerId;
        vo.contact = other.contact;
        // The lists are new, but the Contact and Group objects inside them are shared with other.
        vo.contacts = new ArrayList<Contact>(other.contacts);
        vo.groups = new ArrayList<Group>(other.groups);
        return vo;
    }

    private String sortKey() {
        if (contact == null) {
            return "";
        }
        // The key is spell, else name, else the empty string, so entries without a contact or name
        // sort before the rest.
        return contact.spell != null ? contact.spell : (contact.name != null ? contact.name : "");
    }

    @Override
    public int compareTo(LegWorkPermissionVo other) {
        // Keys are compared ignoring case, so "li" and "Li" tie, and the smaller contactServerId
        // then comes first; entries differ in order unless both key and id match.
        int c = sortKey().compareToIgnoreCase(other.sortKey());
        return c != 0 ? c : Long.compare(contactServerId, other.contactServerId);
    }
}
