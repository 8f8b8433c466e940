/*
 * ORMLite entity for the t_acl table, where each row links a contact id to a module id and also
 * carries owner and client ids. PrivilegeChecker reads these rows by model_id and creates new ones
 * through the two-argument constructor.
 */
package com.garsadex.pocket.acl.pojo;

import com.garsadex.pocket.common.pojo.BaseModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 模块管理权限: 某联系人(f_con_ser_id)持有某模块(model_id)的管理权限
 */
@DatabaseTable(tableName = "t_acl")
public class ACL extends BaseModel {

    /**
     * 持有权限的联系人ID
     */
    @DatabaseField(columnName = "f_con_ser_id")
    public long conSId;

    /**
     * 模块ID, 见 PrivilegeType.moduleId
     */
    @DatabaseField(columnName = "model_id")
    public long moduleId;

    /**
     * 所属用户
     */
    @DatabaseField(columnName = "own_id")
    public long ownId;

    /**
     * Neither constructor sets this, so it stays 0 unless something assigns it.
     */
    @DatabaseField(columnName = "client_id")
    public long clientId;

    /**
     * No-argument constructor that ORMLite uses to build the rows it reads.
     */
    public ACL() {
    }

    public ACL(long conSId, long moduleId) {
        this.conSId = conSId;
        this.moduleId = moduleId;
    }

    public void setOwnId(long ownId) {
        this.ownId = ownId;
    }
}
