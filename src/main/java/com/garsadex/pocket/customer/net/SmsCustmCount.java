/*
 * Parcelable pair of counts for a mass SMS target: customers and receiving numbers.
 */
package com.garsadex.pocket.customer.net;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 群发对象的数目: 客户数与收信号码数(客户的联系人手机)
 */
public class SmsCustmCount implements Parcelable {

    public int customerNum;
    public int receiverNum;

    /**
     * CREATOR needs this constructor to build the instance it fills.
     */
    public SmsCustmCount() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads customerNum first and then receiverNum, so the two orders must
        // stay the same.
        dest.writeInt(customerNum);
        dest.writeInt(receiverNum);
    }

    public static final Creator<SmsCustmCount> CREATOR = new Creator<SmsCustmCount>() {
        @Override
        public SmsCustmCount createFromParcel(Parcel in) {
            SmsCustmCount c = new SmsCustmCount();
            c.customerNum = in.readInt();
            c.receiverNum = in.readInt();
            return c;
        }

        @Override
        public SmsCustmCount[] newArray(int size) {
            return new SmsCustmCount[size];
        }
    };
}
