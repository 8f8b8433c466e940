/*
 * Parcelable holder for a customer type's numeric id and display name. writeToParcel writes the id
 * and then the name, and CREATOR reads them back in that order to rebuild a new instance.
 */
package com.garsadex.pocket.customer.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 客户类型(筛选条件之一)
 */
public class CustomerType implements Parcelable {

    public long id;

    public String name;

    public CustomerType() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
    }

    public static final Creator<CustomerType> CREATOR = new Creator<CustomerType>() {
        @Override
        public CustomerType createFromParcel(Parcel in) {
            CustomerType t = new CustomerType();
            // Reads must follow the write order in writeToParcel (long, then string), or the
            // fields come back shifted.
            t.id = in.readLong();
            t.name = in.readString();
            return t;
        }

        @Override
        public CustomerType[] newArray(int size) {
            return new CustomerType[size];
        }
    };
}
