/*
 * Holds the similar customers found when a customer is created. Each entry records the matched
 * customer line, how it matched and the shared text, and crosses a Parcel as a single Gson JSON
 * string.
 */
package com.garsadex.pocket.customer.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.garsadex.pocket.customer.vo.CustomerLineVo;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * 新建客户时查到的相似客户
 */
public class SimilarCustomerResponse {

    /** 相似之处: 名称, 手机, 电话 */
    public enum MatchType {
        NAME, MOBILE, PHONE
    }

    public static class SimilarCustomerLineEntity implements Parcelable {

        private static final Gson GSON = new Gson();

        public CustomerLineVo customerLine;
        public MatchType matchType;
        /** 相同的名称或号码 */
        public String keyword;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The whole entry, nested CustomerLineVo included, goes out as one JSON string, and
            // createFromParcel parses it back with the same Gson instance.
            dest.writeString(GSON.toJson(this));
        }

        public static final Creator<SimilarCustomerLineEntity> CREATOR = new Creator<SimilarCustomerLineEntity>() {
            @Override
            public SimilarCustomerLineEntity createFromParcel(Parcel source) {
                return GSON.fromJson(source.readString(), SimilarCustomerLineEntity.class);
            }

            @Override
            public SimilarCustomerLineEntity[] newArray(int size) {
                return new SimilarCustomerLineEntity[size];
            }
        };
    }

    /**
     * Starts empty instead of null.
     */
    public List<SimilarCustomerLineEntity> items = new ArrayList<SimilarCustomerLineEntity>();
}
