/*
 * Carries the contacts that a server-side member search returned.
 */
package com.garsadex.pocket.roster.net;

import com.garsadex.pocket.roster.pojo.Contact;

import java.util.List;

/**
 * 服务端搜索成员的结果
 */
public class ContactSearchResponse {

    public List<Contact> contacts;
}
