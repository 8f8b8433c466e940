/*
 * Base for roster entities synced from the server, adding a soft-delete flag, a version,
 * timestamps and an indexed server ID to the local row. A subclass that is parcelled calls
 * writeSynced first and chains its Parcel constructor to this one, which reads the same six values
 * in the same order.
 */
package com.garsadex.pocket.roster.pojo;

import android.os.Parcel;

import com.j256.ormlite.field.DatabaseField;
import com.garsadex.pocket.common.pojo.BaseModel;
import com.garsadex.pocket.common.pojo.IsDelete;

/**
 * 从服务端同步到本地的通讯录实体(联系人、群组)共有的列: 删除标记、版本、时间和服务端ID。
 * 打包时先写本地主键和这些列(writeSynced), 子类接着写自己的字段; 读取顺序相同。
 */
public abstract class SyncedModel extends BaseModel {

    /** 是否已删除 */
    @DatabaseField(columnName = "is_delete")
    public IsDelete isDelete = IsDelete.NO;

    /** 服务端数据版本 */
    @DatabaseField(columnName = "version")
    public int version;

    /** 创建时间 */
    @DatabaseField(columnName = "created_time")
    public long createdTime;

    /** 本地更新时间 */
    @DatabaseField(columnName = "updated_time")
    public long updatedTime;

    /** 服务端ID(联系人为 pid, 群组为群组ID) */
    @DatabaseField(columnName = "server_id", index = true)
    public long serverId;

    protected SyncedModel() {
        super();
    }

    /**
     * Calls the no-arg super, then restores the local id and the synced columns; isDelete comes
     * back null when -1 was written.
     */
    protected SyncedModel(Parcel in) {
        super();
        id = in.readInt();
        int d = in.readInt();
        isDelete = d < 0 ? null : IsDelete.values()[d];
        version = in.readInt();
        createdTime = in.readLong();
        updatedTime = in.readLong();
        serverId = in.readLong();
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    protected void writeSynced(Parcel dest) {
        dest.writeInt(id);
        // A null isDelete is written as -1 so that the reader can restore null.
        dest.writeInt(isDelete == null ? -1 : isDelete.ordinal());
        dest.writeInt(version);
        dest.writeLong(createdTime);
        dest.writeLong(updatedTime);
        dest.writeLong(serverId);
    }
}
