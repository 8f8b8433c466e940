/*
 * One period of a personal report. Its typeDataList is parcelled through the CREATOR of
 * PersonReportTypeData.
 */
package com.garsadex.pocket.workattendance.net;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人报表中一个统计区间的各类统计
 */
public class WaPersonReportSubsRsp implements Parcelable {
	/** 统计区间：0 上午，1 下午 */
	public int period;
	public List<PersonReportTypeData> typeDataList;

	public WaPersonReportSubsRsp() {
	}

	protected WaPersonReportSubsRsp(Parcel in) {
		period = in.readInt();
		// readTypedList fills an existing list, so the list is created first. The matching
		// writeTypedList must stay right after period.
		typeDataList = new ArrayList<PersonReportTypeData>();
		in.readTypedList(typeDataList, PersonReportTypeData.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match the Parcel constructor: period first, then the list.
		dest.writeInt(period);
		dest.writeTypedList(typeDataList);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<WaPersonReportSubsRsp> CREATOR = new Creator<WaPersonReportSubsRsp>() {
		@Override
		public WaPersonReportSubsRsp createFromParcel(Parcel in) {
			return new WaPersonReportSubsRsp(in);
		}

		@Override
		public WaPersonReportSubsRsp[] newArray(int size) {
			return new WaPersonReportSubsRsp[size];
		}
	};
}
