/*
 * Holds one subscription account both as an ORMLite row in t_subscribe and as a Parcelable for
 * passing between Android components. The logo and pictures Attachment fields carry no
 * DatabaseField, so in the table they exist only as the jsonLogo and jsonPictures text columns,
 * while the parcel carries both forms. writeToParcel and the Parcel constructor must handle the
 * same fields in the same order, after BaseModel's own part.
 */
package com.garsadex.pocket.subscribe.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.pojo.BaseModel;

import java.util.List;

@DatabaseTable(tableName = "t_subscribe")

/**
 * 订阅号
 */
public class Subscribe extends BaseModel implements Parcelable {

    /**
     * 订阅号ID
     */
    @DatabaseField(columnName = "subscribe_id")
    public long subscribeId;

    /**
     * 订阅状态
     */
    @DatabaseField(columnName = "status")
    public int status;

    /**
     * 名称
     */
    @DatabaseField(columnName = "name")
    public String name;

    /**
     * Logo
     */
    public Attachment logo;
    /**
     * Stored text form of logo; it and logo are assigned separately, and nothing in this class
     * keeps the two in step.
     */
    @DatabaseField(columnName = "json_logo")
    public String jsonLogo;

    /**
     * 简介
     */
    @DatabaseField(columnName = "short_desc")
    public String shortDesc;

    /**
     * 介绍
     */
    @DatabaseField(columnName = "long_desc")
    public String longDesc;

    /**
     * 推送显示
     */
    @DatabaseField(columnName = "push_display")
    public String pushDisplay;
    
    /**
     * 推送开关标志
     */
    @DatabaseField(columnName = "push_flag")
    public long pushFlag;

    /**
     * 显示图片
     */
    public List<Attachment> pictures;
    /**
     * Stored text form of pictures, kept apart from the list in the same way as jsonLogo.
     */
    @DatabaseField(columnName = "json_pictures")
    public String jsonPictures;

    /**
     * 订阅时间
     */
    @DatabaseField(columnName = "subscribe_time")
    public long subscribeTime;

    /**
     * 取消订阅时的文案
     */
    @DatabaseField(columnName = "unsubscribe_desc")
    public String unsubscribeDesc;

    /**
     * 公共讨论组ID
     */
    @DatabaseField(columnName = "im_pid")
    public long imPid;

    /**
     * 排序id
     */
    @DatabaseField(columnName = "sort_id")
    public long sortId;

    /**
     * 服务端版本号, 同步时用于判断是否需要更新
     */
    @DatabaseField(columnName = "version")
    public long version;

    /**
     * 所属用户
     */
    @DatabaseField(columnName = "own_id")
    public long ownId;

    @DatabaseField(columnName = "client_id")
    public long clientId;

    public void setOwnId(long ownId) {
        this.ownId = ownId;
    }

    /**
     * ORMLite builds rows through a no-argument constructor, so this one must stay.
     */
    public Subscribe() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // BaseModel writes first, matching super(in) reading first in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeLong(this.subscribeId);
        dest.writeInt(this.status);
        dest.writeString(this.name);
        dest.writeString(this.jsonLogo);
        // writeParcelable also accepts a null logo, which readParcelable gives back as null.
        dest.writeParcelable(this.logo, flags);
        dest.writeString(this.shortDesc);
        dest.writeString(this.longDesc);
        dest.writeString(this.jsonPictures);
        // A null pictures list is written as a marker that createTypedArrayList reads back as
        // null, not as an empty list.
        dest.writeTypedList(this.pictures);
        dest.writeLong(this.subscribeTime);
        dest.writeString(this.unsubscribeDesc);
        dest.writeString(this.pushDisplay);
        dest.writeLong(this.pushFlag);
        dest.writeLong(this.imPid);
        dest.writeLong(this.sortId);

    }

    protected Subscribe(Parcel in) {
        super(in);
        this.subscribeId = in.readLong();
        this.status = in.readInt();
        this.name = in.readString();
        this.jsonLogo = in.readString();
        // Attachment's class loader is passed so the parcel can instantiate the Attachment it
        // holds.
        this.logo = in.readParcelable(Attachment.class.getClassLoader());
        this.shortDesc = in.readString();
        this.longDesc = in.readString();
        this.jsonPictures = in.readString();
        this.pictures = in.createTypedArrayList(Attachment.CREATOR);
        this.subscribeTime = in.readLong();
        this.unsubscribeDesc = in.readString();
        this.pushDisplay = in.readString();
        this.pushFlag = in.readLong();
        this.imPid = in.readLong();
        this.sortId = in.readLong();
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild a Subscribe from a parcel.
     */
    public static final Parcelable.Creator<Subscribe> CREATOR = new Parcelable.Creator<Subscribe>() {
        public Subscribe createFromParcel(Parcel source) {
            return new Subscribe(source);
        }

        public Subscribe[] newArray(int size) {
            return new Subscribe[size];
        }
    };

}
