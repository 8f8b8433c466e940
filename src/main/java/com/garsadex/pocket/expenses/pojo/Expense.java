/*
 * Expense record stored in the local expense table and passed between screens as a Parcelable. The
 * constructor that reads a Parcel and writeToParcel must handle the same fields in the same order
 * after the base class's part. The purchase lines travel as one JSON string and are never stored
 * in the table.
 */
package com.garsadex.pocket.expenses.pojo;

import android.os.Parcel;

import com.garsadex.pocket.common.pojo.BaseModel;
import com.garsadex.pocket.expenses.vo.PurchaseLineVo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

/**
 * 报销单。本地表 expense 保存与我有关、需要处理的报销单（用于待办与提醒）。
 */
@DatabaseTable(tableName = "expense")
public class Expense extends BaseModel {
    /** 待我审批 */
    public static final int HANDLE_APPROVE = 1;
    /** 待我处理（我发起的） */
    public static final int HANDLE_MINE = 2;

    /**
     * The expense id on the server. queryByServerId looks up rows by this column.
     */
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

    /**
     * Sort key for the pending list, which queryPending orders newest first.
     */
    @DatabaseField(columnName = "created_time")
    public long createdTime;

    /** 需要我处理的方式：HANDLE_APPROVE 或 HANDLE_MINE，0 表示无需处理 */
    @DatabaseField(columnName = "handle_type")
    public int handleType;

    /** 消费明细（提交时带上，不入库） */
    public List<PurchaseLineVo.LineDto> lines;

    /**
     * ORMLite builds rows through the no-argument constructor.
     */
    public Expense() {
    }

    protected Expense(Parcel in) {
        // The base fields are read first, matching super.writeToParcel. Any change in order or
        // type between the two methods corrupts every field after it.
        super(in);
        serverId = in.readLong();
        uniqueId = in.readString();
        title = in.readString();
        remark = in.readString();
        assistance = in.readDouble();
        totalAmount = in.readDouble();
        createdBy = in.readString();
        createdTime = in.readLong();
        handleType = in.readInt();
        // A null string means the lines were null when written. Otherwise they are decoded back
        // into LineDto objects from JSON.
        String json = in.readString();
        lines = json == null ? null : new Gson().<List<PurchaseLineVo.LineDto>>fromJson(json,
                new TypeToken<List<PurchaseLineVo.LineDto>>() {
                }.getType());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(serverId);
        dest.writeString(uniqueId);
        dest.writeString(title);
        dest.writeString(remark);
        dest.writeDouble(assistance);
        dest.writeDouble(totalAmount);
        dest.writeString(createdBy);
        dest.writeLong(createdTime);
        dest.writeInt(handleType);
        // The lines are sent as one JSON string. A null list is written as a null string so it
        // round-trips as null.
        dest.writeString(lines == null ? null : new Gson().toJson(lines));
    }

    /**
     * Android calls this to rebuild Expense instances, or arrays of them, from a Parcel.
     */
    public static final Creator<Expense> CREATOR = new Creator<Expense>() {
        @Override
        public Expense createFromParcel(Parcel in) {
            return new Expense(in);
        }

        @Override
        public Expense[] newArray(int size) {
            return new Expense[size];
        }
    };
}
