/*
 * One sign-in location. toPosition builds it with absent numbers set to 0. It is parcelled field
 * by field in a fixed order that the Parcel constructor must mirror.
 */
package com.garsadex.pocket.workattendance.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 考勤地点：考勤规则的一个签到位置
 */
public class WaPosition implements Parcelable {

	public long serverId;
	public double latitude;
	public double longitude;
	public String address;
	/** 允许的签到范围（米） */
	public int radius;

	public WaPosition() {
	}

	/**
	 * Reads serverId, latitude, longitude, address and radius in write order; address may come
	 * back null.
	 */
	protected WaPosition(Parcel in) {
		serverId = in.readLong();
		latitude = in.readDouble();
		longitude = in.readDouble();
		address = in.readString();
		radius = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(serverId);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(address);
		dest.writeInt(radius);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<WaPosition> CREATOR = new Creator<WaPosition>() {
		@Override
		public WaPosition createFromParcel(Parcel in) {
			return new WaPosition(in);
		}

		@Override
		public WaPosition[] newArray(int size) {
			return new WaPosition[size];
		}
	};
}
