/*
 * Holds a new team's group data together with the server IDs of its members.
 */
package com.garsadex.pocket.roster.net;

import com.garsadex.pocket.roster.pojo.Group;

import java.util.List;

/**
 * 新建团队的请求: 团队资料(名称、类型、群主), 以及成员(含群主)的服务端ID
 */
public class TeamCreateRequest {

    public Group group;

    public List<Long> memberIds;
}
