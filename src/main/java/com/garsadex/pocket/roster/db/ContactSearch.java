package com.garsadex.pocket.roster.db;

import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.SearchDefinition;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * 通讯录本地搜索索引
 */
public interface ContactSearch {

    /**
     * 在 key 列中查找包含全部关键字的行
     */
    List<SearchDefinition> search(String key, long offset, long limit, Set<Long> filterContactSet, String... originKeywords) throws SQLException;

    /** 为联系人建立索引行, 返回行ID */
    int add(Contact contact) throws SQLException;

    /** 删除联系人的索引行 */
    int deleteByContactId(long contactId) throws SQLException;

    /** 按联系人当前的资料重建索引行 */
    int update(Contact contact) throws SQLException;
}
