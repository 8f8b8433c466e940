/*
 * Carries the short summary of a reimbursement shown in a delete request; Gson fills it through
 * the SerializedName keys, and it is passed between components as a Parcelable or Serializable.
 * Eight fields go into the parcel in a fixed order. The contact field is transient, so Gson, Java
 * serialization and the parcel all skip it, and after any of these it has to be looked up again
 * from pid.
 */
package com.garsadex.pocket.expenses.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.garsadex.pocket.roster.pojo.Contact;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 报销单的简要信息（删除报销单申请中展示）
 */
public class ExpenseShortInfo implements Serializable, Parcelable {
    /** 报销人id */
    @SerializedName("pid")
    public long pid;

    /** 报销人，按 pid 从本地通讯录取得 */
    public transient Contact contact;

    /** 报销流程实例id */
    @SerializedName("processInstId")
    public long processInstId;

    /** 第一个审批人id */
    @SerializedName("firstApprovalPid")
    public long firstApprovalPid;

    @SerializedName("processState")
    public int processState;

    @SerializedName("processName")
    public String processName;

    /** 报销单号 */
    @SerializedName("reimbNumber")
    public String reimbNumber;

    @SerializedName("totalAmount")
    public double totalAmount;

    /**
     * Kept as the string received; this class does no date parsing.
     */
    @SerializedName("processLastUpdateDate")
    public String processLastUpdateDate;

    public ExpenseShortInfo() {
    }

    /**
     * Reads the eight fields in the same order writeToParcel writes them; contact is left null.
     */
    protected ExpenseShortInfo(Parcel in) {
        pid = in.readLong();
        processInstId = in.readLong();
        firstApprovalPid = in.readLong();
        processState = in.readInt();
        processName = in.readString();
        reimbNumber = in.readString();
        totalAmount = in.readDouble();
        processLastUpdateDate = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(pid);
        dest.writeLong(processInstId);
        dest.writeLong(firstApprovalPid);
        dest.writeInt(processState);
        dest.writeString(processName);
        dest.writeString(reimbNumber);
        dest.writeDouble(totalAmount);
        dest.writeString(processLastUpdateDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ExpenseShortInfo> CREATOR = new Creator<ExpenseShortInfo>() {
        @Override
        public ExpenseShortInfo createFromParcel(Parcel in) {
            return new ExpenseShortInfo(in);
        }

        @Override
        public ExpenseShortInfo[] newArray(int size) {
            return new ExpenseShortInfo[size];
        }
    };
}
