/*
 * Orders contact changes by their contacts using ContactNameComparator. A null change is treated
 * as a null contact and so sorts last.
 */
package com.garsadex.pocket.IM.activity.comparator;

import com.garsadex.pocket.roster.vo.ContactChange;

import java.util.Comparator;

/**
 * 通讯录变动按联系人姓名拼音排序
 */
public class ContactChangeComparator implements Comparator<ContactChange> {

	private final ContactNameComparator names = new ContactNameComparator();

	@Override
	public int compare(ContactChange a, ContactChange b) {
		return names.compare(a == null ? null : a.contact, b == null ? null : b.contact);
	}
}
