/*
 * Carries one statistic of a personal report between Android components as a Parcel, and sorts by
 * type and then subtype. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, so the two must change together.
 */
package com.garsadex.pocket.workattendance.net;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 个人报表中的一类统计（正常、迟到、早退、未签到、外勤、加班...）：次数与统计区间
 */
public class PersonReportTypeData implements Parcelable, Comparable<PersonReportTypeData> {

	/** 统计类型，PB_WaPersonReportDetailType 的序号；5 为加班 */
	public int type;
	/** 子类型（如外勤的类型） */
	public int subType;
	public int count;
	/** 统计区间：0 上午，1 下午 */
	public int period;
	public long startTime;
	public long endTime;

	public PersonReportTypeData() {
	}

	/**
	 * Reads the six fields in write order; reordering either side shifts every later value.
	 */
	protected PersonReportTypeData(Parcel in) {
		type = in.readInt();
		subType = in.readInt();
		count = in.readInt();
		period = in.readInt();
		startTime = in.readLong();
		endTime = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeInt(subType);
		dest.writeInt(count);
		dest.writeInt(period);
		dest.writeLong(startTime);
		dest.writeLong(endTime);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * 按类型，再按子类型从小到大
	 */
	@Override
	public int compareTo(PersonReportTypeData other) {
		// Example: type 1 against type 5 returns -1 without looking at subtype. Equal types fall
		// through to the subtype comparison.
		if (type != other.type) {
			return type < other.type ? -1 : 1;
		}
		return subType < other.subType ? -1 : (subType == other.subType ? 0 : 1);
	}

	public static final Creator<PersonReportTypeData> CREATOR = new Creator<PersonReportTypeData>() {
		@Override
		public PersonReportTypeData createFromParcel(Parcel in) {
			return new PersonReportTypeData(in);
		}

		@Override
		public PersonReportTypeData[] newArray(int size) {
			return new PersonReportTypeData[size];
		}
	};
}
