/*
 * Carries one parsed roster packet: a group, contact changes, group items, whether parsing changed
 * anything, and the data version with a completeness flag.
 */
package com.garsadex.pocket.roster.activity;

import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.vo.ContactChange;
import com.garsadex.pocket.roster.vo.GroupItem;

import java.util.List;

public class RosterSnapshot {

	public Group group;
	public List<ContactChange> contacts;
	public List<GroupItem> items;

	// 通讯录解析数据包，是否更新了
	public boolean changed = false;

	public SnapshotInfo info;

	/** 通讯录基本信息 */
	public static class SnapshotInfo {

		/** 通讯录数据版本 */
		public long version;
		/** 是否是完整信息 */
		public boolean complete;
	}

}
