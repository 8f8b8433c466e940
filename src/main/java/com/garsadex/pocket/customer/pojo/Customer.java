/*
 * Customer row for the local t_customer table, also passed between components as a Parcelable.
 * Contacts, labels and follower ids live in typed fields for the app and in three text columns for
 * storage. pack() fills the columns from the fields and unpack() rebuilds the fields, so pack()
 * must run before a write and unpack() after a read.
 */
package com.garsadex.pocket.customer.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.garsadex.pocket.common.pojo.IsDelete;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户. 联系人、标签、跟进人以JSON/文本存列, 由 pack()/unpack() 与字段互转.
 */
@DatabaseTable(tableName = "t_customer")
public class Customer implements Parcelable {

    /**
     * 客户联系人
     */
    public static class CusContact {
        public String name;
        public List<String> mobiles;
        public List<String> phones;
        public List<String> titles;
        public List<String> emails;
        public List<String> qqs;
        public List<String> faxes;
        public String note;
    }

    /**
     * Shared by the JSON helpers and the parcel code.
     */
    private static final Gson GSON = new Gson();

    @DatabaseField(generatedId = true, columnName = "id")
    public int id;

    /**
     * CustomerDaoImpl matches rows on this value, while id is only local.
     */
    @DatabaseField(columnName = "server_id", unique = true)
    public long serverId;

    @DatabaseField(columnName = "name")
    public String name;

    @DatabaseField(columnName = "addr")
    public String addr;

    /** 客户编号 */
    @DatabaseField(columnName = "number")
    public String number;

    @DatabaseField(columnName = "website")
    public String website;

    /** 客户备注 */
    @DatabaseField(columnName = "note")
    public String note;

    /** 纬度, 0 表示未定位 */
    @DatabaseField(columnName = "latitude")
    public double latitude;

    @DatabaseField(columnName = "longitude")
    public double longitude;

    /** 负责人 */
    @DatabaseField(columnName = "principal_id")
    public long principalId;

    @DatabaseField(columnName = "create_time")
    public long createTime;

    @DatabaseField(columnName = "modify_time")
    public long modifyTime;

    /** 最后跟进时间, 0 表示未跟进 */
    @DatabaseField(columnName = "follow_time")
    public long followTime;

    @DatabaseField(columnName = "is_delete")
    public IsDelete isDelete = IsDelete.NO;

    /**
     * Storage column that is current only after pack(); read contacts, labelDoc and followIds
     * instead, after unpack().
     */
    @DatabaseField(columnName = "json_contacts")
    String jsonContacts;

    @DatabaseField(columnName = "json_labels")
    String jsonLabels;

    @DatabaseField(columnName = "follow_ids")
    String followIdsText;

    public List<CusContact> contacts;

    public CustomerLabelDoc labelDoc;

    /** 跟进人(协作人) */
    public List<Long> followIds;

    public Customer() {
    }

    /**
     * A customer at exactly 0,0 counts as not located; latitude 0 with longitude 12.5 counts as
     * located.
     */
    public boolean isLocated() {
        return latitude != 0 || longitude != 0;
    }

    /** 标签的 JSON: 入库与同服务端收发时都是这个形式; 没有标签时为 null */
    public String labelsJson() {
        return labelDoc == null ? null : GSON.toJson(labelDoc);
    }

    /** 由标签的 JSON 读回标签, 为 null 时是空的 */
    public static CustomerLabelDoc labelsOf(String json) {
        // A null column gives an empty document, not null.
        return json == null ? new CustomerLabelDoc() : GSON.fromJson(json, CustomerLabelDoc.class);
    }

    /** 联系人的 JSON: 入库与同服务端收发时都是这个形式; 没有联系人时为 null */
    public String contactsJson() {
        return contacts == null ? null : GSON.toJson(contacts);
    }

    /** 由联系人的 JSON 读回联系人, 为 null 时是空的 */
    public static List<CusContact> contactsOf(String json) {
        // The TypeToken keeps the element type, so the elements come back as CusContact.
        return json == null ? new ArrayList<CusContact>()
                : GSON.<List<CusContact>>fromJson(json, new TypeToken<List<CusContact>>() {}.getType());
    }

    /** 入库前 */
    public void pack() {
        jsonContacts = contactsJson();
        jsonLabels = labelsJson();
        StringBuilder sb = new StringBuilder();
        if (followIds != null) {
            for (Long fid : followIds) {
                if (fid != null) {
                    // Ids are joined with commas and null entries are skipped, so [3, null, 7]
                    // becomes "3,7"; a null list gives "".
                    sb.append(sb.length() > 0 ? "," : "").append(fid.longValue());
                }
            }
        }
        followIdsText = sb.toString();
    }

    /** 出库后 */
    public void unpack() {
        contacts = contactsOf(jsonContacts);
        labelDoc = labelsOf(jsonLabels);
        // Always a fresh list; a null or empty column leaves it empty.
        followIds = new ArrayList<Long>();
        if (followIdsText != null && followIdsText.length() > 0) {
            for (String s : followIdsText.split(",")) {
                // A piece that is not a number makes Long.valueOf throw NumberFormatException.
                followIds.add(Long.valueOf(s));
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // pack() runs first so that the text columns in the JSON match the list fields.
        pack();
        dest.writeString(GSON.toJson(this));
    }

    public static final Creator<Customer> CREATOR = new Creator<Customer>() {
        @Override
        public Customer createFromParcel(Parcel source) {
            Customer c = GSON.fromJson(source.readString(), Customer.class);
            // Rebuilds the list fields from the text columns just read.
            c.unpack();
            return c;
        }

        @Override
        public Customer[] newArray(int size) {
            return new Customer[size];
        }
    };
}
