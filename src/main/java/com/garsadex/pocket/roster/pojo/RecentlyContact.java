/*
 * Maps one row of the recent-contacts table: the contact's server ID, indexed for lookup, and the
 * time of the last contact.
 */
package com.garsadex.pocket.roster.pojo;

import com.garsadex.pocket.common.pojo.BaseModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 最近联系人的一条记录
 */
@DatabaseTable(tableName = "t_recently_contact")
public class RecentlyContact extends BaseModel {

    @DatabaseField(columnName = "server_id", index = true)
    public long serverId;

    /** 最近一次联系的时间 */
    @DatabaseField(columnName = "contact_time")
    public long contactTime;
}
