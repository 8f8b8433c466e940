/*
 * Plain data holder that pairs one acl type with the ids of the members who hold it.
 */
package com.garsadex.pocket.acl.net;

import java.util.List;

/**
 * 一种权限及持有它的成员
 */
public class AclItem {

    public int aclType;

    public List<Long> memberIds;
}
