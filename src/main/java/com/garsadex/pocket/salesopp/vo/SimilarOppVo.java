/*
 * Parcelable pair of an id and a name, written as serverId then content. The Parcel constructor
 * must read them back in exactly that order, or the values would be misread.
 */
package com.garsadex.pocket.salesopp.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 与要新建的销售机会相似的已有机会: serverId 与名称
 */
public class SimilarOppVo implements Parcelable {

    public long serverId;
    public String content;

    public SimilarOppVo() {
    }

    /**
     * Used only by CREATOR to rebuild an instance from a parcel.
     */
    protected SimilarOppVo(Parcel in) {
        serverId = in.readLong();
        content = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(serverId);
        dest.writeString(content);
    }

    public static final Creator<SimilarOppVo> CREATOR = new Creator<SimilarOppVo>() {
        @Override
        public SimilarOppVo createFromParcel(Parcel in) {
            return new SimilarOppVo(in);
        }

        @Override
        public SimilarOppVo[] newArray(int size) {
            return new SimilarOppVo[size];
        }
    };
}
