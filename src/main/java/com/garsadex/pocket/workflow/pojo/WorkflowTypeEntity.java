/*
 * Stores one workflow type row in the "workflow_type" table through ORMLite, with the list it
 * belongs to in type, a sort number and a status. The status is a boxed Integer, so a row with a
 * NULL status reads back as null, while a new object starts at 0.
 */
package com.garsadex.pocket.workflow.pojo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 本地保存的流程类型（type: "manager" 管理列表，"apply" 可发起列表）
 */
@DatabaseTable(tableName = "workflow_type")
public class WorkflowTypeEntity {

    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField(columnName = "processDefineId")
    public String processDefineId;

    @DatabaseField(columnName = "processTypeId")
    public String processTypeId;

    @DatabaseField(columnName = "processName")
    public String processName;

    @DatabaseField(columnName = "type")
    public String type;

    /** 0 启用，1 停用 */
    @DatabaseField(columnName = "status")
    public Integer status = 0;

    @DatabaseField(columnName = "sortNo")
    public int sortNo;

    @Override
    public String toString() {
        // Leaves out id and sortNo.
        return "WorkflowTypeEntity{processDefineId=" + processDefineId + ", processTypeId=" + processTypeId
                + ", processName=" + processName + ", type=" + type + ", status=" + status + "}";
    }
}
