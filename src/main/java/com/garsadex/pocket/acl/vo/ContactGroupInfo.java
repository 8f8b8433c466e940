/*
 * Holder for the contacts that loadPrivilegeMembers resolves and passes to its callback.
 */
package com.garsadex.pocket.acl.vo;

import com.garsadex.pocket.roster.pojo.Contact;

import java.util.List;

/**
 * 持有某项管理权限的联系人
 */
public class ContactGroupInfo {

    public List<Contact> contacts;
}
