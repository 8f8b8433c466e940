package com.garsadex.pocket.roster.net;

import com.garsadex.pocket.roster.pojo.Group;

/**
 * 编辑子部门时的一项修改。operation: 0 新增(serverId 为负的临时编号), 1 改名, 2 保存子部门顺序
 * (group 为上级部门, subGids 为新顺序), 3 删除
 */
public class GroupSaveRequest {

    public Group group;

    public int operation;
}
