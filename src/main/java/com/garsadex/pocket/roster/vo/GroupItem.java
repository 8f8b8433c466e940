/*
 * Pairs a department with its kind of change during an organisation refresh; fromGroups wraps
 * departments already stored as NOCHANGE items in input order, and returns an empty list for null
 * input.
 */
package com.garsadex.pocket.roster.vo;

import com.garsadex.pocket.common.vo.ChangeType;
import com.garsadex.pocket.roster.pojo.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * 组织架构刷新时一个部门的变化
 */
public class GroupItem {

    public Group group;

    public ChangeType changeType;

    public GroupItem(Group group, ChangeType changeType) {
        this.group = group;
        this.changeType = changeType;
    }

    /**
     * 把本地已有的部门当作未变化的项
     */
    public static List<GroupItem> fromGroups(List<Group> groups) {
        List<GroupItem> items = new ArrayList<GroupItem>();
        if (groups != null) {
            for (Group g : groups) {
                items.add(new GroupItem(g, ChangeType.NOCHANGE));
            }
        }
        return items;
    }
}
