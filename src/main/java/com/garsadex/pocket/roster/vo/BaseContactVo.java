/*
 * Base for display items posted by a member; it holds a server ID and the poster, and writes both
 * to a parcel in a fixed order.
 */
package com.garsadex.pocket.roster.vo;

import android.os.Parcel;

/**
 * 由某个成员发出的一条展示数据(如同事圈): 服务端ID和发出人。
 * 排序交给子类的 compareContact
 */
public abstract class BaseContactVo implements Comparable {

    /** 服务端ID, 未发到服务端的为 0 */
    public long serverId;

    /** 发出人 */
    public String createdBy;

    protected BaseContactVo(long serverId, String createdBy) {
        this.serverId = serverId;
        this.createdBy = createdBy;
    }

    /**
     * Reads serverId and then createdBy, the order writeToParcel writes them, so a subclass must
     * keep reads and writes paired the same way.
     */
    protected BaseContactVo(Parcel in) {
        serverId = in.readLong();
        createdBy = in.readString();
    }

    public abstract int compareContact(BaseContactVo another);

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(serverId);
        dest.writeString(createdBy);
    }
}
