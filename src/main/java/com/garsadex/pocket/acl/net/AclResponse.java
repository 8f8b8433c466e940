/*
 * Result holder listing AclItem entries; AclChecker builds one itself, and PrivilegeChecker parses
 * one from server JSON.
 */
package com.garsadex.pocket.acl.net;

import java.util.List;

/**
 * 权限查询结果
 */
public class AclResponse {

    public List<AclItem> items;
}
