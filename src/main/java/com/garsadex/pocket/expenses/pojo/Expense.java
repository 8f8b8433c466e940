package com.garsadex.pocket.expenses.pojo;

import com.garsadex.pocket.common.pojo.BaseModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 报销单。本地表 expense 保存与我有关、需要处理的报销单（用于待办与提醒）。
 */
@DatabaseTable(tableName = "expense")
public class Expense extends BaseModel {
    /** 待我审批 */
    public static final int HANDLE_APPROVE = 1;
    /** 待我处理（我发起的） */
    public static final int HANDLE_MINE = 2;

    @DatabaseField(columnName = "server_id")
    public long serverId;

    /** 待办的唯一标识 */
    @DatabaseField(columnName = "unique_id", index = true)
    public String uniqueId;

    @DatabaseField(columnName = "title")
    public String title;

    @DatabaseField(columnName = "remark")
    public String remark;

    /** 补助（元） */
    @DatabaseField(columnName = "assistance")
    public double assistance;

    /** 明细合计（元，不含补助） */
    @DatabaseField(columnName = "total_amount")
    public double totalAmount;

    /** 报销人id */
    @DatabaseField(columnName = "created_by")
    public String createdBy;

    @DatabaseField(columnName = "created_time")
    public long createdTime;

    /** 需要我处理的方式：HANDLE_APPROVE 或 HANDLE_MINE，0 表示无需处理 */
    @DatabaseField(columnName = "handle_type")
    public int handleType;
}
