package com.garsadex.pocket.search.vo;

import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天记录搜索结果的一行: 一个会话(单聊 contact 或群聊 group)。recordCount 大于 1 时是该会话命中记录的汇总, children 为各条记录。
 */
public class SearchImLineVo implements Cloneable {
	public Contact contact;
	public Group group;
	/** 群成员, 多头像显示用 */
	public List<Contact> members;
	public int recordCount;
	public List<SearchImLineVo> children;
	public String lastContent;
	public long lastTime;
	/** 命中消息的定位(消息 server id 与 orderBy) */
	public long rangeStart;
	public long rangeEnd;
	public long avatarState;

	/** 浅拷贝, children 另建一个列表, 以便清空拷贝的 children 而不影响原对象 */
	public Object copy() throws CloneNotSupportedException {
		SearchImLineVo vo = (SearchImLineVo) clone();
		if (children != null) {
			vo.children = new ArrayList<SearchImLineVo>(children);
		}
		return vo;
	}
}
