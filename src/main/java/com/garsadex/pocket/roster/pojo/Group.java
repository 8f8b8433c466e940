/*
 * Maps one group or department row of the local group table and carries it between Android
 * components as a Parcelable. Stored columns sit alongside fields that are not stored, which are
 * filled from server answers or picker screens. Writing to a parcel goes through the parent's
 * writeSynced first and then the group's own fields, and the Parcel constructor reads them back in
 * that same order, with enums sent as ordinals and -1 for null. Equality and hashing use only the
 * server ID, so two copies of a group loaded at different times compare equal.
 */
package com.garsadex.pocket.roster.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsadex.pocket.protobuf.PB_WaGroupStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 群组: 组织架构中的部门, 或聊天群、讨论组、客户群(本地表 t_group)
 */
@DatabaseTable(tableName = "t_group")
public class Group extends SyncedModel implements Parcelable {

    /** 上级部门ID, 0 为顶层 */
    @DatabaseField(columnName = "pid", index = true)
    public long pid;

    /** 类型 */
    @DatabaseField(columnName = "type")
    public GroupType type;

    /** 名称 */
    @DatabaseField(columnName = "name")
    public String name;

    /** 头像 */
    @DatabaseField(columnName = "thumb_label")
    public String thumbLabel;

    /** 成员数 */
    @DatabaseField(columnName = "member_count")
    public int memberCount;

    /** 下级部门数 */
    @DatabaseField(columnName = "sub_group_count")
    public int subGroupCount;

    /** 群主 */
    @DatabaseField(columnName = "group_own_id")
    public long groupOwnId;

    /** 创建者 */
    @DatabaseField(columnName = "created_by")
    public long createdBy;

    /** 是否公开 */
    @DatabaseField(columnName = "publicable")
    public int publicable;

    /** 新消息是否提醒 */
    @DatabaseField(columnName = "reciver_msg")
    public ContactGroup.GroupNotifyType reciverMsg;

    /** 讨论组关联的业务(JSON) */
    @DatabaseField(columnName = "related_info")
    public String relatedInfo;

    /** 下级部门的排列顺序 */
    @DatabaseField(columnName = "group_blob", dataType = DataType.SERIALIZABLE)
    public GroupBlob groupBlob;

    /** 考勤选择时的标记状态(不入库) */
    public PB_WaGroupStatus groupStatue;

    /** 考勤选择时记录的已选部门的上级部门ID(不入库) */
    public List<Long> parentServerids = new ArrayList<Long>();

    /** 服务端返回的成员ID(不入库) */
    public List<Long> memberIds;

    /** 编辑部门时提交的下级部门ID(不入库) */
    public List<Long> subGids;

    public Group() {
        super();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getThumbLabel() {
        return thumbLabel;
    }

    public void setPublicable(int publicable) {
        this.publicable = publicable;
    }

    public void setCreatedBy(long createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * 同一个服务端群组视为同一个群组
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Group)) {
            return false;
        }
        // The local row id, version and every other field are ignored, so two groups that both
        // still have server ID 0 also compare equal.
        return serverId == ((Group) o).serverId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit server ID into 32 bits the same way Long.hashCode does, which keeps it
        // consistent with equals.
        return (int) (serverId ^ (serverId >>> 32));
    }

    @Override
    public String toString() {
        return "Group{serverId=" + serverId + ", name=" + name + ", type=" + type + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 写入顺序必须与 Group(Parcel) 的读取顺序一致
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeSynced(dest);
        dest.writeLong(pid);
        // A null type is written as -1 and read back as null, and any other value is the enum
        // ordinal, so reordering GroupType changes what an existing parcel decodes to.
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeString(name);
        dest.writeString(thumbLabel);
        dest.writeInt(memberCount);
        dest.writeInt(subGroupCount);
        dest.writeLong(groupOwnId);
        dest.writeLong(createdBy);
        dest.writeInt(publicable);
        dest.writeInt(reciverMsg == null ? -1 : reciverMsg.ordinal());
        dest.writeString(relatedInfo);
        // The blob travels by Java serialization inside the parcel.
        dest.writeSerializable(groupBlob);
        // groupStatue is parcelled though not stored, while parentServerids, memberIds and subGids
        // are neither parcelled nor stored.
        dest.writeInt(groupStatue == null ? -1 : groupStatue.ordinal());
    }

    protected Group(Parcel in) {
        // Reads the synced columns first, matching writeSynced at the start of writeToParcel.
        super(in);
        pid = in.readLong();
        // The same int is reused for each enum: a negative value means null, and otherwise it
        // indexes values().
        int v = in.readInt();
        type = v < 0 ? null : GroupType.values()[v];
        name = in.readString();
        thumbLabel = in.readString();
        memberCount = in.readInt();
        subGroupCount = in.readInt();
        groupOwnId = in.readLong();
        createdBy = in.readLong();
        publicable = in.readInt();
        v = in.readInt();
        reciverMsg = v < 0 ? null : ContactGroup.GroupNotifyType.values()[v];
        relatedInfo = in.readString();
        groupBlob = (GroupBlob) in.readSerializable();
        v = in.readInt();
        groupStatue = v < 0 ? null : PB_WaGroupStatus.values()[v];
    }

    /**
     * Android uses this to rebuild a group, or an array of groups, from a parcel.
     */
    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
        public Group createFromParcel(Parcel source) {
            return new Group(source);
        }

        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    /**
     * 部门的附加数据: 下级部门的排列顺序
     */
    public static class GroupBlob implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Server IDs of sub-departments in display order; GroupService.saveGroups reads them to
         * find departments to fetch again.
         */
        public List<Long> gSIds = new ArrayList<Long>();
    }
}
