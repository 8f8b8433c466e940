/*
 * Holds one reimbursement approval setup, or one row of a step list, and can be passed between
 * Android components as a Parcelable. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them: id, approvers, cashier, member, contact, stepPeople.
 */
package com.garsadex.pocket.expenses.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.garsadex.pocket.roster.pojo.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * 报销审批步骤：报销人（member）的审批人依次审批，最后由出纳付款。
 * 在步骤列表中一行表示一位审批人（contact），stepPeople 为该步的人数。
 */
public class ApprovalStepVo implements Parcelable {
    /** 步骤设置的id */
    public long id;
    /** 审批人，按审批顺序 */
    public List<Contact> approvers;
    /** 出纳 */
    public Contact cashier;
    /** 报销人 */
    public Contact member;
    /** 列表中的一位审批人 */
    public Contact contact;
    /** 该步骤的人数 */
    public int stepPeople;

    public ApprovalStepVo() {
    }

    /**
     * Any change to the field order here must be matched in writeToParcel, or every field after it
     * is read from the wrong position.
     */
    protected ApprovalStepVo(Parcel in) {
        id = in.readLong();
        approvers = in.createTypedArrayList(Contact.CREATOR);
        cashier = in.readParcelable(Contact.class.getClassLoader());
        member = in.readParcelable(Contact.class.getClassLoader());
        contact = in.readParcelable(Contact.class.getClassLoader());
        stepPeople = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        // Copies into an ArrayList before writing; a null list is written as null and
        // createTypedArrayList gives null back for it.
        dest.writeTypedList(approvers == null ? null : new ArrayList<Contact>(approvers));
        dest.writeParcelable(cashier, flags);
        dest.writeParcelable(member, flags);
        dest.writeParcelable(contact, flags);
        dest.writeInt(stepPeople);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ApprovalStepVo> CREATOR = new Creator<ApprovalStepVo>() {
        @Override
        public ApprovalStepVo createFromParcel(Parcel in) {
            return new ApprovalStepVo(in);
        }

        @Override
        public ApprovalStepVo[] newArray(int size) {
            return new ApprovalStepVo[size];
        }
    };
}
