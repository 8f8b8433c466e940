/*
 * Accepts a contact whose serverId equals id; the no-argument constructor leaves id at 0 until it
 * is set.
 */
package com.garsadex.pocket.utils.filter;

import com.garsadex.pocket.roster.pojo.Contact;

/**
 * 按服务端 id 选联系人。
 */
public class ContactIdFilter implements ItemFilter<Contact> {

	public long id;

	public ContactIdFilter() {
	}

	public ContactIdFilter(long id) {
		this.id = id;
	}

	@Override
	public boolean accept(Contact item) {
		return item != null && item.serverId == id;
	}
}
