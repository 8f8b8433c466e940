/*
 * Maps one directory contact onto the OrmLite table t_contact and makes it Parcelable so it can
 * travel between Android components. Identity is serverId alone, inherited from SyncedModel, so
 * equals and hashCode agree, and two copies with different fields still compare equal.
 * writeToParcel and the Parcel constructor must keep the same field order, with SyncedModel's
 * fields first; enum fields travel as ordinals, with -1 for null. The phone, email and extension
 * lists sit in the Serializable ContactBlob, which is stored as a single column.
 */
package com.garsadex.pocket.roster.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

/**
 * 通讯录中的一个联系人(本地表 t_contact)
 */
@DatabaseTable(tableName = "t_contact")
public class Contact extends SyncedModel implements Parcelable {

    /** 所属公司ID */
    @DatabaseField(columnName = "did")
    public long did;

    /** 姓名 */
    @DatabaseField(columnName = "name")
    public String name;

    /** 姓名全拼 */
    @DatabaseField(columnName = "spell")
    public String spell;

    /** 姓名首字母 */
    @DatabaseField(columnName = "name_acronym")
    public String nameAcronym;

    /** 头像 */
    @DatabaseField(columnName = "thumb_label")
    public String thumbLabel;

    /** 账号类型 */
    @DatabaseField(columnName = "pid_type")
    public PidType pidType;

    /** 在职状态 */
    @DatabaseField(columnName = "work_status")
    public WorkStatus workStatus;

    /** 离职原因 */
    @DatabaseField(columnName = "change_work_status_reason")
    public String changeWorkStatusReason;

    /** 离职时间, 0 为在职 */
    @DatabaseField(columnName = "leave_time")
    public long leaveTime;

    /** 部门名称 */
    @DatabaseField(columnName = "department")
    public String department;

    /** 职位 */
    @DatabaseField(columnName = "post")
    public String post;

    /** 登录账号(绑定的手机号) */
    @DatabaseField(columnName = "job_number")
    public String jobNumber;

    /** 工号 */
    @DatabaseField(columnName = "employee_id")
    public String employeeId;

    /** 性别 */
    @DatabaseField(columnName = "sex")
    public Sex sex;

    /** 所在地 */
    @DatabaseField(columnName = "address")
    public String address;

    /** 是否隐藏号码, DomainSetting.HIDE 为隐藏 */
    @DatabaseField(columnName = "hide_account")
    public int hideAccount;

    /** 自动签到开关, 1 为打开 */
    @DatabaseField(columnName = "auto_attendance_status")
    public int autoAttendanceStatus;

    /** 电话、邮箱和扩展信息 */
    @DatabaseField(columnName = "contact_blob", dataType = DataType.SERIALIZABLE)
    public ContactBlob contactBlob;

    /** 服务端对本次请求的处理结果(不入库), 小于 0 为错误码 */
    public int result;

    /**
     * OrmLite creates rows through a no-argument constructor, and declaring the Parcel constructor
     * removes the implicit one, so this one must stay.
     */
    public Contact() {
        super();
    }

    public String getName() {
        return name;
    }

    public String getSpell() {
        return spell;
    }

    public String getNameAcronym() {
        return nameAcronym;
    }

    public String getThumbLabel() {
        return thumbLabel;
    }

    public WorkStatus getWorkStatus() {
        return workStatus;
    }

    public String getDepartment() {
        return department;
    }

    public String getPost() {
        return post;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public String getJobNumber() {
        return jobNumber;
    }

    public Sex getSex() {
        return sex;
    }

    public void setSex(Sex sex) {
        this.sex = sex;
    }

    public String getAddress() {
        return address;
    }

    public ContactBlob getContactBlob() {
        return contactBlob;
    }

    /**
     * 同一个服务端用户视为同一个联系人
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Contact)) {
            return false;
        }
        // Only serverId is compared; name, company and every other field are ignored.
        return serverId == ((Contact) o).serverId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit serverId into an int the same way Long.hashCode does (serverId 5 gives
        // 5), which keeps hashCode consistent with equals.
        return (int) (serverId ^ (serverId >>> 32));
    }

    @Override
    public String toString() {
        return "Contact{serverId=" + serverId + ", name=" + name + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 写入顺序必须与 Contact(Parcel) 的读取顺序一致
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // SyncedModel's fields go first because the Parcel constructor reads them first through
        // super(in).
        writeSynced(dest);
        dest.writeLong(did);
        dest.writeString(name);
        dest.writeString(spell);
        dest.writeString(nameAcronym);
        dest.writeString(thumbLabel);
        // Adding or reordering constants in PidType, WorkStatus or Sex changes the ordinals
        // written here and read back below.
        dest.writeInt(pidType == null ? -1 : pidType.ordinal());
        dest.writeInt(workStatus == null ? -1 : workStatus.ordinal());
        dest.writeString(changeWorkStatusReason);
        dest.writeLong(leaveTime);
        dest.writeString(department);
        dest.writeString(post);
        dest.writeString(jobNumber);
        dest.writeString(employeeId);
        dest.writeInt(sex == null ? -1 : sex.ordinal());
        dest.writeString(address);
        dest.writeInt(hideAccount);
        dest.writeInt(autoAttendanceStatus);
        // The blob is written with Java serialization, so every object reachable from it must be
        // Serializable.
        dest.writeSerializable(contactBlob);
        // result is parceled even though it is not stored in the table.
        dest.writeInt(result);
    }

    protected Contact(Parcel in) {
        super(in);
        did = in.readLong();
        name = in.readString();
        spell = in.readString();
        nameAcronym = in.readString();
        thumbLabel = in.readString();
        // v is reused for all three enums: a negative value restores null, and any other value
        // indexes values(), so an ordinal past the enum's end would throw.
        int v = in.readInt();
        pidType = v < 0 ? null : PidType.values()[v];
        v = in.readInt();
        workStatus = v < 0 ? null : WorkStatus.values()[v];
        changeWorkStatusReason = in.readString();
        leaveTime = in.readLong();
        department = in.readString();
        post = in.readString();
        jobNumber = in.readString();
        employeeId = in.readString();
        v = in.readInt();
        sex = v < 0 ? null : Sex.values()[v];
        address = in.readString();
        hideAccount = in.readInt();
        autoAttendanceStatus = in.readInt();
        contactBlob = (ContactBlob) in.readSerializable();
        result = in.readInt();
    }

    /**
     * Android uses CREATOR to rebuild contacts, and arrays of contacts, from a Parcel.
     */
    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public Contact createFromParcel(Parcel source) {
            return new Contact(source);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    /**
     * 联系人的电话、邮箱和扩展信息, 整体存为一列
     */
    public static class ContactBlob implements Serializable {

        /**
         * A fixed serialVersionUID lets blobs already saved in the contact_blob column deserialize
         * after compatible class changes; changing it makes those blobs unreadable.
         */
        private static final long serialVersionUID = 1L;

        public List<PhoneType> phoneTypeList;

        public List<EmailType> emailTypeList;

        public List<ContactExtendData> contactExtendDataList;
    }

    /**
     * 一项扩展信息: 名称和取值
     */
    public static class ContactExtendData implements Serializable {

        /**
         * Kept fixed for the same reason as in ContactBlob, since extension items are serialized
         * inside it.
         */
        private static final long serialVersionUID = 1L;

        public String name;

        public String[] data;
    }
}
