/*
 * Maps one row of the local contact search index: three text columns that searches match, a name
 * acronym, a soft-delete flag and a foreign link whose column stores the contact's server ID
 * rather than a local key. Because foreignAutoRefresh is set, reading a row also loads the linked
 * contact.
 */
package com.garsadex.pocket.roster.pojo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsadex.pocket.common.pojo.BaseModel;
import com.garsadex.pocket.common.pojo.IsDelete;

/**
 * 通讯录搜索索引的一行(本地表 t_search)
 * column1: 姓名、全拼、首字母、工号、电话; column2: 职位、部门; column3: 所在地
 */
@DatabaseTable(tableName = "t_search")
public class SearchDefinition extends BaseModel {

    /** 是否已删除 */
    @DatabaseField(columnName = "is_delete")
    public IsDelete isDelete = IsDelete.NO;

    /** 本地生成的行标识, 每次重建索引时更新 */
    @DatabaseField(columnName = "client_id")
    public long clientId;

    /** 对应的联系人, 列中存其服务端ID */
    @DatabaseField(columnName = "f_contact_id", foreign = true, foreignColumnName = "server_id", foreignAutoRefresh = true)
    public Contact contact;

    @DatabaseField(columnName = "data_type")
    public SearchDataType dataType;

    @DatabaseField(columnName = "column1")
    public String column1;

    @DatabaseField(columnName = "column2")
    public String column2;

    @DatabaseField(columnName = "column3")
    public String column3;

    @DatabaseField(columnName = "name_acronym")
    public String nameAcronym;
}
