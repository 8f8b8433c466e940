/*
 * Parcelable holder for the SMS sending prerequisites, written and read field by field.
 */
package com.garsadex.pocket.customer.net;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 企业短信群发的前提: status 1/5 可发送, 2 未购买短信, 3 需在应用商店开通, 4 已过期或条数不足.
 * 可发送时带上每日可发送的时段、短信签名和每条短信的字数.
 */
public class DomainSmsPrerequisiteRsp implements Parcelable {

    public int status;
    /** 每日可发送时段的开始与结束(毫秒时间点, 只看时分) */
    public long startTime;
    public long endTime;
    /** 短信签名 */
    public String smsSign;
    /** 每条短信的字数 */
    public int eachSmsLength;

    /**
     * CREATOR needs this constructor to build an empty instance and fill it.
     */
    public DomainSmsPrerequisiteRsp() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads in exactly this order (int, long, long, String, int), so adding
        // or moving a field means changing both methods together.
        dest.writeInt(status);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeString(smsSign);
        dest.writeInt(eachSmsLength);
    }

    public static final Creator<DomainSmsPrerequisiteRsp> CREATOR = new Creator<DomainSmsPrerequisiteRsp>() {
        @Override
        public DomainSmsPrerequisiteRsp createFromParcel(Parcel in) {
            DomainSmsPrerequisiteRsp r = new DomainSmsPrerequisiteRsp();
            r.status = in.readInt();
            r.startTime = in.readLong();
            r.endTime = in.readLong();
            r.smsSign = in.readString();
            r.eachSmsLength = in.readInt();
            return r;
        }

        @Override
        public DomainSmsPrerequisiteRsp[] newArray(int size) {
            return new DomainSmsPrerequisiteRsp[size];
        }
    };
}
