/*
 * Stores one join-company apply as an OrmLite row in t_apply, indexed by the server apply ID;
 * JoinApplyNetService.toApply fills it from the server message.
 */
package com.garsadex.pocket.roster.pojo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsadex.pocket.common.pojo.BaseModel;

/**
 * 申请加入公司的一条记录(本地表 t_apply)
 */
@DatabaseTable(tableName = "t_apply")
public class Apply extends BaseModel {

    /** 服务端的申请ID */
    @DatabaseField(columnName = "apply_id", index = true)
    public long applyId;

    /** 申请人姓名 */
    @DatabaseField(columnName = "username")
    public String username;

    /** 申请人手机号 */
    @DatabaseField(columnName = "phone")
    public String phone;

    /**
     * New records start as WAITING until the server reports ACCEPT or REJECT.
     */
    @DatabaseField(columnName = "apply_status")
    public ApplyStatus applyStatus = ApplyStatus.WAITING;

    /** 申请时间 */
    @DatabaseField(columnName = "apply_time")
    public long applyTime;
}
