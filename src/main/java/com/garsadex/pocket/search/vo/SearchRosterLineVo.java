/*
 * Wraps one matched contact as a roster row; toString shows the contact inside.
 */
package com.garsadex.pocket.search.vo;

import com.garsadex.pocket.roster.pojo.Contact;

/**
 * 通讯录搜索结果的一行
 */
public class SearchRosterLineVo {
	public Contact contact;

	public SearchRosterLineVo(Contact contact) {
		this.contact = contact;
	}

	@Override
	public String toString() {
		return "SearchRosterLineVo{" + contact + "}";
	}
}
