/*
 * One person's monthly report, built by toReport and passed between Android components as a
 * Parcel. The contact and the nested subReports list travel with it, each through its own
 * Parcelable, and the read order in the Parcel constructor mirrors writeToParcel field for field.
 */
package com.garsadex.pocket.workattendance.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.garsadex.pocket.roster.pojo.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个人一个月的考勤报表
 */
public class WaPersonReportRsp implements Parcelable, Comparable<WaPersonReportRsp> {
	public long personId;
	public Contact contact;
	/** 异常次数 */
	public int abnormalCount;
	/** 0 整月一个区间，其他为分段 */
	public int periodMode;
	public List<WaPersonReportSubsRsp> subReports;

	/**
	 * 按人员 id 排序（翻页以最后一人的 id 为起点）
	 */
	@Override
	public int compareTo(WaPersonReportRsp other) {
		// Ascending by personId: ids 3 and 7 give -1, and equal ids give 0.
		return personId < other.personId ? -1 : (personId == other.personId ? 0 : 1);
	}

	public WaPersonReportRsp() {
	}

	protected WaPersonReportRsp(Parcel in) {
		personId = in.readLong();
		contact = in.readParcelable(Contact.class.getClassLoader());
		abnormalCount = in.readInt();
		periodMode = in.readInt();
		// A fresh list is created first because readTypedList fills a list that already exists.
		subReports = new ArrayList<WaPersonReportSubsRsp>();
		in.readTypedList(subReports, WaPersonReportSubsRsp.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(personId);
		dest.writeParcelable(contact, flags);
		dest.writeInt(abnormalCount);
		dest.writeInt(periodMode);
		dest.writeTypedList(subReports);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<WaPersonReportRsp> CREATOR = new Creator<WaPersonReportRsp>() {
		@Override
		public WaPersonReportRsp createFromParcel(Parcel in) {
			return new WaPersonReportRsp(in);
		}

		@Override
		public WaPersonReportRsp[] newArray(int size) {
			return new WaPersonReportRsp[size];
		}
	};
}
