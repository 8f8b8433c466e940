/*
 * Plain data holder with public fields and no behavior.
 */
package com.garsadex.pocket.customer.pojo;

import com.garsadex.pocket.task.pojo.SimpleContact;

/**
 * 一次短信群发的记录: 发送人、发送时间和正文; recordId 递增, 分页以它为游标
 */
public class CustomerSendRecord {

    public long recordId;
    public SimpleContact sender;
    public long sendTime;
    public String content;
}
