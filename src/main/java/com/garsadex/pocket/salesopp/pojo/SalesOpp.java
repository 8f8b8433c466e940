/*
 * ORMLite entity whose stage and followers exist twice: as objects for code (saleStep, followers)
 * and as Gson JSON in the jsonStep and jsonFollowers columns. pack copies the objects into the
 * columns and must run before a write. unpack copies them back and must run after a read, which
 * SalesOppDao does. Parcelling sends the whole object as a single Gson string, packing before and
 * unpacking after.
 */
package com.garsadex.pocket.salesopp.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.customer.pojo.Customer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * 销售机会, 本地表 t_sales_opp. 阶段与跟进人以JSON存列. 两个 serverId 相同即相等.
 */
@DatabaseTable(tableName = "t_sales_opp")
public class SalesOpp implements Parcelable {

    /** 跟进人 */
    public static class Follower {
        public long pid;
    }

    private static final Gson GSON = new Gson();

    /**
     * Local row id, generated by the database. batchInsertOrUpdate overwrites it with the id of
     * the stored row that has the same serverId.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    public int id;

    @DatabaseField(columnName = "server_id", unique = true)
    public long serverId;

    /** 所属客户 */
    @DatabaseField(columnName = "cust_sid")
    public long custSid;

    /** 所属客户的名称, 服务端随机会给出; 本地没有该客户时显示它 */
    @DatabaseField(columnName = "cust_name")
    public String custName;

    /** 机会名称 */
    @DatabaseField(columnName = "content")
    public String content;

    @DatabaseField(columnName = "sale_price")
    public double salePrice;

    /** 预计成交日期 */
    @DatabaseField(columnName = "deadline")
    public long deadline;

    @DatabaseField(columnName = "note")
    public String note;

    @DatabaseField(columnName = "is_delete")
    public IsDelete isDelete = IsDelete.NO;

    /**
     * Package-private; it is set only through pack and read only through unpack.
     */
    @DatabaseField(columnName = "json_step")
    String jsonStep;

    @DatabaseField(columnName = "json_followers")
    String jsonFollowers;

    /**
     * Not a database column, so ORMLite ignores it. Gson still includes it when parcelling.
     */
    public SalesStage saleStep;

    public List<Follower> followers;

    /**
     * No column of its own; the fetch step copies its name into custName before storing.
     */
    public Customer customer;

    /** 入库前 */
    public void pack() {
        jsonStep = saleStep == null ? null : GSON.toJson(saleStep);
        jsonFollowers = followers == null ? null : GSON.toJson(followers);
    }

    /** 出库后 */
    public void unpack() {
        saleStep = jsonStep == null ? null : GSON.fromJson(jsonStep, SalesStage.class);
        // After unpack, followers is never null: a null column gives an empty list. saleStep stays
        // null when its column is null.
        followers = jsonFollowers == null ? new ArrayList<Follower>()
                : GSON.<List<Follower>>fromJson(jsonFollowers, new TypeToken<List<Follower>>() {}.getType());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SalesOpp && ((SalesOpp) o).serverId == serverId;
    }

    @Override
    public int hashCode() {
        // Folds the long into an int the same way Long.hashCode does. Example: serverId 4294967298
        // (high word 1, low word 2) hashes to 1 ^ 2 = 3. Equal serverIds always give equal hashes,
        // which keeps it consistent with equals.
        return (int) (serverId ^ (serverId >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        pack();
        // Packing first makes the JSON fields match the objects. Gson skips the static GSON and
        // CREATOR fields.
        dest.writeString(GSON.toJson(this));
    }

    public static final Creator<SalesOpp> CREATOR = new Creator<SalesOpp>() {
        @Override
        public SalesOpp createFromParcel(Parcel source) {
            SalesOpp o = GSON.fromJson(source.readString(), SalesOpp.class);
            // Rebuilds saleStep and followers from the JSON columns, replacing whatever Gson set
            // on them directly.
            o.unpack();
            return o;
        }

        @Override
        public SalesOpp[] newArray(int size) {
            return new SalesOpp[size];
        }
    };
}
