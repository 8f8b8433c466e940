/*
 * Kind of a search index row; CONTACT is its only value.
 */
package com.garsadex.pocket.roster.pojo;

/**
 * 搜索索引中一行数据的类型
 */
public enum SearchDataType {
    CONTACT
}
