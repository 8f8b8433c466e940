/*
 * Visit record mapped by ORMLite to t_legwork. The check-in and sign-out positions and the member
 * list are kept in memory as objects and in the table as plain columns. pack copies the objects
 * into the columns before writing and unpack rebuilds them after reading, so every save path calls
 * pack and every read path calls unpack.
 */
package com.garsadex.pocket.legwork.pojo;

import com.garsadex.pocket.common.pojo.MapPosition;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * 外勤(拜访)记录, 本地表 t_legwork. 位置以经纬度和地址三列保存.
 */
@DatabaseTable(tableName = "t_legwork")
public class LegWork {

    /** 草稿(只签到未提交)或正式记录 */
    public enum DataType {
        /**
         * Stored in data_type. Queries for submitted visits filter on NORMAL, server syncs delete
         * only NORMAL rows, and drafts are deleted by local id.
         */
        NORMAL, DRAFT
    }

    @DatabaseField(generatedId = true, columnName = "id")
    public int id;

    @DatabaseField(columnName = "server_id", index = true)
    public long serverId;

    /** 创建人ID(文本) */
    @DatabaseField(columnName = "created_by")
    public String createdBy;

    @DatabaseField(columnName = "customer_id")
    public long customerId;

    /** 服务端随外勤列表送来的客户名称, 客户已删除时为null; 不入库 */
    public String customerName;

    /** 签到时间 */
    @DatabaseField(columnName = "lwtime")
    public long lwtime;

    @DatabaseField(columnName = "content")
    public String content;

    @DatabaseField(columnName = "data_type")
    public DataType dataType;

    /** 已定位次数 */
    @DatabaseField(columnName = "location_times")
    public int locationTimes;

    @DatabaseField(columnName = "send_status")
    public SendStatus sendStatus;

    /**
     * Backing column for mapPosition; it holds 0 when there is no position.
     */
    @DatabaseField(columnName = "latitude")
    double latitude;

    @DatabaseField(columnName = "longitude")
    double longitude;

    @DatabaseField(columnName = "map_addr")
    String mapAddr;

    /**
     * Not a column; unpack builds it from latitude, longitude and mapAddr.
     */
    public MapPosition mapPosition;

    /** 两次定位时签退的时间与位置, 未签退时为0与null */
    @DatabaseField(columnName = "sign_out_time")
    public long signOutTime;

    @DatabaseField(columnName = "sign_out_latitude")
    double signOutLatitude;

    @DatabaseField(columnName = "sign_out_longitude")
    double signOutLongitude;

    @DatabaseField(columnName = "sign_out_addr")
    String signOutAddr;

    public MapPosition signOutPosition;

    /** 同行签到的人员ID, 以逗号分隔存于 members 列 */
    @DatabaseField(columnName = "members")
    String jsonMembers;

    /**
     * Not a column; it starts empty so pack can run on a freshly built object.
     */
    public List<Long> members = new ArrayList<Long>();

    /** 入库前 */
    public void pack() {
        // A missing position is stored as 0/0 with a null address.
        latitude = mapPosition == null ? 0 : mapPosition.lat;
        longitude = mapPosition == null ? 0 : mapPosition.lon;
        mapAddr = mapPosition == null ? null : mapPosition.mapaddr;
        signOutLatitude = signOutPosition == null ? 0 : signOutPosition.lat;
        signOutLongitude = signOutPosition == null ? 0 : signOutPosition.lon;
        signOutAddr = signOutPosition == null ? null : signOutPosition.mapaddr;
        // Member ids are joined with commas, e.g. [12, 34] becomes "12,34" and an empty list
        // becomes an empty string.
        StringBuilder sb = new StringBuilder();
        for (Long pid : members) {
            sb.append(sb.length() == 0 ? "" : ",").append(pid);
        }
        jsonMembers = sb.toString();
    }

    /** 出库后 */
    public void unpack() {
        // Both coordinates at 0 read back as no position, matching what pack writes for null.
        mapPosition = latitude == 0 && longitude == 0 ? null : new MapPosition(latitude, longitude, mapAddr);
        signOutPosition = signOutLatitude == 0 && signOutLongitude == 0 ? null
                : new MapPosition(signOutLatitude, signOutLongitude, signOutAddr);
        // The list is rebuilt from scratch, so calling unpack again does not pile up duplicate
        // ids.
        members = new ArrayList<Long>();
        // A null or empty column gives an empty list. Every comma-separated piece must be a whole
        // number for parseLong.
        if (jsonMembers != null && jsonMembers.length() > 0) {
            for (String pid : jsonMembers.split(",")) {
                members.add(Long.parseLong(pid));
            }
        }
    }
}
