/*
 * Stores one workflow task row in the "workflow" table through ORMLite and carries it between
 * components as a Parcelable. Parceling writes all thirteen fields in a fixed order, and the
 * parcel constructor reads them back in that same order, so a new field must be added to both at
 * the same position. Identity for equals and hashCode is the pair uniqueId and taskType, not the
 * generated row id.
 */
package com.garsadex.pocket.workflow.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.garsadex.pocket.workflow.common.TaskType;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 本地保存的流程任务（待审批、我发起的、抄送我的）
 */
@DatabaseTable(tableName = "workflow")
public class WorkflowEntity implements Parcelable {

    /**
     * Assigned by the database on insert; an entity not yet saved keeps 0.
     */
    @DatabaseField(generatedId = true)
    public int id;

    /** 任务唯一标识 */
    @DatabaseField(columnName = "uniqueId")
    public String uniqueId;

    /**
     * Stored as the enum constant's name, so renaming a TaskType constant leaves rows already
     * saved unreadable as that constant.
     */
    @DatabaseField(columnName = "taskType", dataType = DataType.ENUM_STRING)
    public TaskType taskType;

    @DatabaseField(columnName = "processInstanceId")
    public String processInstanceId;

    @DatabaseField(columnName = "taskInstanceId")
    public String taskInstanceId;

    @DatabaseField(columnName = "taskOrigin")
    public String taskOrigin;

    /** 流程类型名称 */
    @DatabaseField(columnName = "type")
    public String type;

    @DatabaseField(columnName = "typeId")
    public String typeId;

    @DatabaseField(columnName = "processTypeId")
    public String processTypeId;

    /** 关联讨论组id */
    @DatabaseField(columnName = "jobRelatedId")
    public String jobRelatedId;

    @DatabaseField(columnName = "submitUserName")
    public String submitUserName;

    /** 流程状态："0"或空为处理中，其余为已结束（"3"为通过） */
    @DatabaseField(columnName = "currentState")
    public String currentState;

    /** 已读状态："0"未读，"1"已读 */
    @DatabaseField(columnName = "readState")
    public String readState;

    public WorkflowEntity() {
    }

    protected WorkflowEntity(Parcel in) {
        id = in.readInt();
        uniqueId = in.readString();
        String t = in.readString();
        // valueOf throws IllegalArgumentException for a name that is not in TaskType; the null
        // string that writeToParcel writes for a null taskType comes back as null.
        taskType = t == null ? null : TaskType.valueOf(t);
        processInstanceId = in.readString();
        taskInstanceId = in.readString();
        taskOrigin = in.readString();
        type = in.readString();
        typeId = in.readString();
        processTypeId = in.readString();
        jobRelatedId = in.readString();
        submitUserName = in.readString();
        currentState = in.readString();
        readState = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(uniqueId);
        // A null taskType is written as a null string, so it survives the round trip.
        dest.writeString(taskType == null ? null : taskType.name());
        dest.writeString(processInstanceId);
        dest.writeString(taskInstanceId);
        dest.writeString(taskOrigin);
        dest.writeString(type);
        dest.writeString(typeId);
        dest.writeString(processTypeId);
        dest.writeString(jobRelatedId);
        dest.writeString(submitUserName);
        dest.writeString(currentState);
        dest.writeString(readState);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WorkflowEntity> CREATOR = new Creator<WorkflowEntity>() {
        @Override
        public WorkflowEntity createFromParcel(Parcel in) {
            return new WorkflowEntity(in);
        }

        @Override
        public WorkflowEntity[] newArray(int size) {
            return new WorkflowEntity[size];
        }
    };

    /** 同一任务（uniqueId + taskType）视为同一条 */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WorkflowEntity)) {
            return false;
        }
        WorkflowEntity other = (WorkflowEntity) o;
        // An entity with a null uniqueId equals only itself, because the test needs a non-null
        // uniqueId.
        return uniqueId != null && uniqueId.equals(other.uniqueId) && taskType == other.taskType;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal entities share a hash: a uniqueId hash h
        // and a taskType hash t give h * 31 + t, and a null field counts as 0.
        return (uniqueId == null ? 0 : uniqueId.hashCode()) * 31 + (taskType == null ? 0 : taskType.hashCode());
    }

    @Override
    public String toString() {
        // Leaves out id, taskOrigin, typeId, jobRelatedId and submitUserName.
        return "WorkflowEntity{uniqueId=" + uniqueId + ", taskType=" + taskType + ", processInstanceId="
                + processInstanceId + ", taskInstanceId=" + taskInstanceId + ", type=" + type + ", processTypeId="
                + processTypeId + ", currentState=" + currentState + ", readState=" + readState + "}";
    }
}
