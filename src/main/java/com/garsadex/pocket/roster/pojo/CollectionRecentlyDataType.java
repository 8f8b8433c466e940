package com.garsadex.pocket.roster.pojo;

/**
 * 常用联系人记录的种类: 最近联系的人, 或收藏的人
 */
public enum CollectionRecentlyDataType {
    RECENTLY,
    COLLECTION
}
