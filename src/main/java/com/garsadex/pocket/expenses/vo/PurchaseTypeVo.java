/*
 * Describes one purchase type, filled from JSON by Gson through the SerializedName keys and passed
 * between screens as a Parcelable. equals and hashCode both use only id, so two objects with the
 * same id but a different name or icon are treated as one type.
 */
package com.garsadex.pocket.expenses.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * 消费类型（如交通、餐饮）
 */
public class PurchaseTypeVo implements Parcelable {
    @SerializedName("id")
    public long id;

    @SerializedName("name")
    public String name;

    /** 图标的文件标识 */
    @SerializedName("icon")
    public String icon;

    public PurchaseTypeVo() {
    }

    /**
     * Reads id, name and icon in the same order writeToParcel writes them; the two must change
     * together.
     */
    protected PurchaseTypeVo(Parcel in) {
        id = in.readLong();
        name = in.readString();
        icon = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(icon);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PurchaseTypeVo> CREATOR = new Creator<PurchaseTypeVo>() {
        @Override
        public PurchaseTypeVo createFromParcel(Parcel in) {
            return new PurchaseTypeVo(in);
        }

        @Override
        public PurchaseTypeVo[] newArray(int size) {
            return new PurchaseTypeVo[size];
        }
    };

    /** 同一类型：id 相同 */
    @Override
    public boolean equals(Object o) {
        return o instanceof PurchaseTypeVo && ((PurchaseTypeVo) o).id == id;
    }

    @Override
    public int hashCode() {
        // Same folding of the long id as Long.hashCode, consistent with equals.
        return (int) (id ^ (id >>> 32));
    }
}
