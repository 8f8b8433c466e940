/*
 * Orders group members with the group owner first and everyone else by the shared contact-name
 * comparator.
 */
package com.garsadex.pocket.IM.activity.groupchat;

import com.garsadex.pocket.IM.activity.comparator.ContactNameComparator;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;

import java.util.Comparator;

/**
 * 群成员排序：群主在前，其余按姓名拼音
 */
public class GroupMemberComparator implements Comparator<Contact> {

	private final long ownerId;
	private final ContactNameComparator names = new ContactNameComparator();

	public GroupMemberComparator(Group group) {
		this.ownerId = group != null ? group.groupOwnId : 0;
	}

	@Override
	public int compare(Contact a, Contact b) {
		// An owner id of 0, as when no group was given, marks nobody as owner; a null contact is
		// never the owner.
		boolean aOwner = a != null && ownerId != 0 && a.serverId == ownerId;
		boolean bOwner = b != null && ownerId != 0 && b.serverId == ownerId;
		if (aOwner != bOwner) {
			return aOwner ? -1 : 1;
		}
		return names.compare(a, b);
	}
}
