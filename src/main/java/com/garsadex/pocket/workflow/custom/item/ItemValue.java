/*
 * One radio option. Gson reads it from either the "value" or the "val" key, it is parcelled as two
 * strings, and it is compared on both text and value. eq is the null-safe comparison that
 * ItemField also uses.
 */
package com.garsadex.pocket.workflow.custom.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * 单选字段的一个选项：text 为显示文字，value 为选项值
 */
public class ItemValue implements Parcelable {
    @SerializedName("text")
    public String text;

    /** 选项值（提交的单选写作 val，修改时从表单的数据读回） */
    @SerializedName(value = "value", alternate = "val")
    public String value;

    /**
     * No-arg constructor for Gson.
     */
    public ItemValue() {
    }

    public ItemValue(String text, String value) {
        this.text = text;
        this.value = value;
    }

    /**
     * Reads in the same order writeToParcel writes.
     */
    protected ItemValue(Parcel in) {
        text = in.readString();
        value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ItemValue> CREATOR = new Creator<ItemValue>() {
        @Override
        public ItemValue createFromParcel(Parcel in) {
            return new ItemValue(in);
        }

        @Override
        public ItemValue[] newArray(int size) {
            return new ItemValue[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ItemValue)) {
            return false;
        }
        ItemValue other = (ItemValue) o;
        return eq(text, other.text) && eq(value, other.value);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return (text == null ? 0 : text.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
    }

    /**
     * Null equals null; otherwise it defers to a.equals(b).
     */
    static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
