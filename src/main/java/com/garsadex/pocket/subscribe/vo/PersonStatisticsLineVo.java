/*
 * A plain row holder: a person id, its resolved contact, and that person's count.
 */
package com.garsadex.pocket.subscribe.vo;

import com.garsadex.pocket.roster.pojo.Contact;

/**
 * 按人统计列表的一行
 */
public class PersonStatisticsLineVo {

    public long personId;

    public Contact contact;

    public int total;
}
