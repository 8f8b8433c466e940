/*
 * Accepts a group whose serverId equals id; the no-argument constructor leaves id at 0 until it is
 * set.
 */
package com.garsadex.pocket.utils.filter;

import com.garsadex.pocket.roster.pojo.Group;

/**
 * 按服务端 id 选部门/群组。
 */
public class GroupIdFilter implements ItemFilter<Group> {

	public long id;

	public GroupIdFilter() {
	}

	public GroupIdFilter(long id) {
		this.id = id;
	}

	@Override
	public boolean accept(Group item) {
		return item != null && item.serverId == id;
	}
}
