/*
 * Pairs a contact with the kind of change it had during an organization refresh.
 */
package com.garsadex.pocket.roster.vo;

import com.garsadex.pocket.common.vo.ChangeType;
import com.garsadex.pocket.roster.pojo.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * 组织架构刷新时一个成员的变化
 */
public class ContactChange {

    public Contact contact;

    public ChangeType changeType;

    public ContactChange(Contact contact, ChangeType changeType) {
        this.contact = contact;
        this.changeType = changeType;
    }

    /**
     * 把本地已有的成员当作未变化的项
     */
    public static List<ContactChange> fromContacts(List<Contact> contacts) {
        // Null input gives an empty list; each contact, null entries included, becomes a NOCHANGE
        // item in the same order.
        List<ContactChange> changes = new ArrayList<ContactChange>();
        if (contacts != null) {
            for (Contact c : contacts) {
                changes.add(new ContactChange(c, ChangeType.NOCHANGE));
            }
        }
        return changes;
    }
}
