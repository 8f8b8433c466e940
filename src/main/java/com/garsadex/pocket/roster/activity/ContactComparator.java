/*
 * Orders a mixed list of Group and Contact objects: every Group sorts before every Contact, and
 * groups compare equal so a stable sort such as Collections.sort keeps their existing order.
 * Contacts sort by name acronym, ignoring case.
 */
package com.garsadex.pocket.roster.activity;

import android.text.TextUtils;

import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;

import java.util.Comparator;

/**
 * 用来对通讯录的联系人和分组进行排序
 * */
public class ContactComparator implements Comparator<Object> {

	@Override
	public int compare(Object lhs, Object rhs) {
		int result = 0;
		if (lhs instanceof Group && rhs instanceof Group) {
			// 分组之间保持原有顺序
		} else if (lhs instanceof Group && rhs instanceof Contact) {
			result = -1;
		} else if (lhs instanceof Contact && rhs instanceof Group) {
			result = 1;
		} else if (lhs instanceof Contact && rhs instanceof Contact) {
			Contact lhsContact = (Contact) lhs;
			Contact rhsContact = (Contact) rhs;
			// Contacts sort by name acronym, ignoring case. An empty acronym sorts first; two
			// empty acronyms compare equal.
			if (TextUtils.isEmpty(lhsContact.getNameAcronym())) {
				result = TextUtils.isEmpty(rhsContact.getNameAcronym()) ? 0 : -1;
			} else {
				if (TextUtils.isEmpty(rhsContact.getNameAcronym())) {
					result = 1;
				} else {
					// Example: acronyms "ZS" and "ls" compare as 'Z' against 'L' ignoring case,
					// which is positive, so the contact with "ls" sorts first.
					result = lhsContact.getNameAcronym().compareToIgnoreCase(rhsContact.getNameAcronym());
				}
			}
		}
		return result;
	}

}
