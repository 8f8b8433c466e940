/*
 * Carries a person's id and name both as JSON, under the keys given in the SerializedName
 * annotations, and across Android parcels.
 */
package com.garsadex.pocket.workflow.manager.param;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * 人员：id 与姓名（审批人、抄送人）
 */
public class IDName implements Parcelable {
    @SerializedName("id")
    public String id;

    @SerializedName("realname")
    public String realname;

    public IDName() {
    }

    protected IDName(Parcel in) {
        // Reads in the same order that writeToParcel writes, id then realname; changing one order
        // without the other swaps the two fields.
        id = in.readString();
        realname = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(realname);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android reads this static field to rebuild instances from a parcel.
     */
    public static final Creator<IDName> CREATOR = new Creator<IDName>() {
        @Override
        public IDName createFromParcel(Parcel in) {
            return new IDName(in);
        }

        @Override
        public IDName[] newArray(int size) {
            return new IDName[size];
        }
    };
}
