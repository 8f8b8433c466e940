/*
 * Stores one moment as a row of t_moment and carries it between Android components as a
 * Parcelable. Structured parts (attachments, categories, position, group and person ids) each sit
 * beside a json_* column that holds their text form, and only those text columns and the scalar
 * fields are mapped to the table. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, after the BaseModel part. toString shows every field only when debug
 * logging is on.
 */
package com.garsadex.pocket.moment.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsadex.pocket.common.annotation.EntityField;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.pojo.BaseModel;
import com.garsadex.pocket.common.pojo.MapPosition;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.log.AppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * 同事圈实体
 */
@DatabaseTable(tableName = "t_moment")
public class Moment extends BaseModel implements Parcelable {

    public static final int TAG_CONTENT = 1;
    public static final int TAG_MAP_POSITION = 2;
    public static final int TAG_CATEGORIES = 3;
    public static final int TAG_GIDS = 4;
    public static final int TAG_ATTACHMENT_LIST = 5;

    public static enum MomentType {
        ALL, NORMAL, ANNOUNCEMENT;
        /**
         * Codes 0, 1 and 2 follow declaration order, so an ordinal written by writeToParcel reads
         * back as the same type; -1 or any other code gives null.
         */
        public static MomentType fromCode(int code) {
            switch (code) {
                case 0:
                    return ALL;
                case 1:
                    return NORMAL;
                case 2:
                    return ANNOUNCEMENT;

                default:
                    return null;
            }
        }
    }

    /**
     * Passed to MomentLineVo, which groups replies by it and compares rows by it.
     */
    @DatabaseField(columnName = "server_id")
    public long serverId;

    @DatabaseField(columnName = "did")
    public long did;

    @DatabaseField(columnName = "content")
    @EntityField(index = TAG_CONTENT)
    public String content;

    @DatabaseField(columnName = "json_attrs")
    public String jsonAttrs;

    @EntityField(index = TAG_ATTACHMENT_LIST)
    public List<Attachment> attachmentList;

    @DatabaseField(columnName = "json_categories")
    public String jsonCategories;

    @EntityField(index = TAG_CATEGORIES)
    public List<MomentCategory> categories;

    @DatabaseField(columnName = "json_map_position")
    public String jsonMapPosition;

    @EntityField(index = TAG_MAP_POSITION)
    public MapPosition mapPosition;

    /**
     * 同事圈的类型
     */
    @DatabaseField(canBeNull = false, columnName = "moment_type", dataType = DataType.ENUM_INTEGER)
    public MomentType momentType;

    @DatabaseField(columnName = "json_gids")
    public String jsonGids;

    @EntityField(index = TAG_GIDS)
    public List<Long> gids;

    @DatabaseField(columnName = "json_pids")
    public String jsonPids;

    public List<Long> pids;

    @DatabaseField(columnName = "note")
    public String note;

    @DatabaseField(columnName = "send_status", dataType = DataType.ENUM_INTEGER)
    public SendStatus sendStatus;

    @DatabaseField(columnName = "version")
    public int version;

    /**
     * 创建人、创建时间入库(列 created_by / created_time, 值即 BaseModel 的 createdBy / createdTime)
     */
    @DatabaseField(columnName = "created_by", useGetSet = true)
    private transient String creator;

    @DatabaseField(columnName = "created_time", useGetSet = true)
    private transient long creationTime;

    public Moment() {
        // New moments start as SUCCESS; the Parcel constructor replaces this with the status it
        // reads.
        this.sendStatus = SendStatus.SUCCESS;
    }

    public Moment(Parcel in) {
        super(in);
        serverId = in.readLong();
        did = in.readLong();
        content = in.readString();
        // Fresh lists are filled in place by readList, so these fields are non-null after
        // unparcelling.
        attachmentList = new ArrayList<Attachment>();
        in.readList(attachmentList, Attachment.class.getClassLoader());
        categories = new ArrayList<MomentCategory>();
        in.readList(categories, MomentCategory.class.getClassLoader());
        // MapPosition travels through Java serialization, not as a Parcelable.
        mapPosition = (MapPosition) in.readSerializable();
        momentType = MomentType.fromCode(in.readInt());
        gids = new ArrayList<Long>();
        in.readList(gids, Long.class.getClassLoader());
        pids = new ArrayList<Long>();
        in.readList(pids, Long.class.getClassLoader());
        note = in.readString();
        sendStatus = SendStatus.parse(in.readInt());
        version = in.readInt();
    }

    /**
     * Lets Android rebuild a Moment, or an array of them, from a Parcel.
     */
    public static final Parcelable.Creator<Moment> CREATOR = new Parcelable.Creator<Moment>() {
        public Moment createFromParcel(Parcel in) {
            return new Moment(in);
        }

        public Moment[] newArray(int size) {
            return new Moment[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // BaseModel's part goes first, matching super(in) at the start of the Parcel constructor.
        super.writeToParcel(out, flags);
        out.writeLong(this.serverId);
        out.writeLong(this.did);
        out.writeString(content);
        out.writeList(attachmentList);
        out.writeList(categories);
        out.writeSerializable(mapPosition);
        // -1 marks a missing type; fromCode maps it back to null on read.
        out.writeInt(momentType != null ? momentType.ordinal() : -1);
        out.writeList(gids);
        out.writeList(pids);
        out.writeString(note);
        // sendStatus uses the same -1 marker, and reading it back depends on SendStatus.parse.
        out.writeInt(sendStatus != null ? sendStatus.ordinal() : -1);
        out.writeInt(version);
    }

    @Override
    public String toString() {
        // Outside debug mode only serverId and content are shown.
        if (AppLogger.isDebugEnabled()) {
            return "Moment{" + "serverId=" + serverId + ", content='" + content + '\''
                    + ", jsonAttrs='" + jsonAttrs + '\'' + ", attachmentList=" + attachmentList
                    + ", jsonCategories='" + jsonCategories + '\'' + ", categories=" + categories
                    + ", jsonMapPosition='" + jsonMapPosition + '\'' + ", mapPosition="
                    + mapPosition + ", momentType=" + momentType + ", jsonGids='" + jsonGids + '\''
                    + ", gids=" + gids + ", jsonPids='" + jsonPids + '\'' + ", pids=" + pids
                    + ", note=" + note + ", sendStatus=" + sendStatus + '}';

        } else {
            return "Moment{" + "serverId=" + serverId + ", content='" + content + '\'' + '}';

        }
    }

}
