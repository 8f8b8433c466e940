package com.garsadex.pocket.roster.net;

import java.util.List;

/**
 * 在服务端搜索成员: 关键字, 已取到的最大ID, 条数, 以及要排除的已显示成员
 */
public class ContactSearchRequest {

    public String keyword;

    public long maxId;

    public int limit;

    public List<Long> excludedIds;
}
