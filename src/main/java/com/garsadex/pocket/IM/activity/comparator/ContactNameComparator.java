/*
 * Sorts contacts case-insensitively by spell, else by name; null contacts go last.
 */
package com.garsadex.pocket.IM.activity.comparator;

import com.garsadex.pocket.roster.pojo.Contact;

import java.util.Comparator;

/**
 * 联系人按姓名拼音排序(没有拼音时按姓名)，null排在最后
 */
public class ContactNameComparator implements Comparator<Contact> {

	@Override
	public int compare(Contact a, Contact b) {
		if (a == b) {
			return 0;
		}
		if (a == null) {
			return 1;
		}
		if (b == null) {
			return -1;
		}
		return key(a).compareToIgnoreCase(key(b));
	}

	static String key(Contact c) {
		if (c.spell != null && c.spell.length() > 0) {
			return c.spell;
		}
		// A contact with neither spell nor name keys as "", so it sorts ahead of all others.
		return c.name != null ? c.name : "";
	}
}
