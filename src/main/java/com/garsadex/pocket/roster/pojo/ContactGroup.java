package com.garsadex.pocket.roster.pojo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsadex.pocket.common.pojo.BaseModel;
import com.garsadex.pocket.common.pojo.IsDelete;

/**
 * 联系人与群组(部门)的成员关系(本地表 t_contact_group)
 */
@DatabaseTable(tableName = "t_contact_group")
public class ContactGroup extends BaseModel {

    /** 是否已删除 */
    @DatabaseField(columnName = "is_delete")
    public IsDelete isDelete = IsDelete.NO;

    /** 成员的服务端ID */
    @DatabaseField(columnName = "contact_server_id", index = true)
    public long contactServerId;

    /** 群组的服务端ID */
    @DatabaseField(columnName = "related_sid", index = true)
    public long relatedSId;

    /** 关系类型 */
    @DatabaseField(columnName = "type")
    public ContactRelatedType type;

    /** 是否为管理者 */
    @DatabaseField(columnName = "manager")
    public ManagerFlag manager;

    /** 加入时间 */
    @DatabaseField(columnName = "join_time")
    public long joinTime;

    /** 成员(不入库) */
    public Contact contact;

    /** 群组(不入库) */
    public Group relatedGroup;

    /**
     * 群消息提醒方式
     */
    public enum GroupNotifyType {
        /** 提醒 */
        PUSH,
        /** 不提醒 */
        NO_PUSH
    }
}
