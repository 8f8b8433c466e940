/*
 * Data holder for one scanned wireless network that can be passed as a Parcelable or
 * Java-serialized. Its natural order sorts by name, then by address, with nulls first.
 */
package com.garsadex.pocket.common.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 扫描到的一个 WLAN：名称、MAC，以及在列表里是否被选中。按名称（同名按 MAC）排序，
 * 经 Intent 以 Parcelable 列表传递。
 */
public class WifiInfo implements Serializable, Parcelable, Comparable<WifiInfo> {

	private static final long serialVersionUID = 1L;

	public String ssid;
	public String bssid;
	public boolean isSelected;

	public WifiInfo() {
	}

	protected WifiInfo(Parcel in) {
		ssid = in.readString();
		bssid = in.readString();
		// The flag travels as an int, 1 for true and 0 for false, matching writeToParcel.
		isSelected = in.readInt() != 0;
	}

	@Override
	public int compareTo(WifiInfo o) {
		int c = compare(ssid, o.ssid);
		return c != 0 ? c : compare(bssid, o.bssid);
	}

	/**
	 * A null sorts before any string and two nulls are equal, so names null, "B" and "A" sort as
	 * null, "A", "B" without throwing.
	 */
	private static int compare(String a, String b) {
		if (a == null) {
			return b == null ? 0 : -1;
		}
		return b == null ? 1 : a.compareTo(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(ssid);
		dest.writeString(bssid);
		dest.writeInt(isSelected ? 1 : 0);
	}

	public static final Creator<WifiInfo> CREATOR = new Creator<WifiInfo>() {
		@Override
		public WifiInfo createFromParcel(Parcel in) {
			return new WifiInfo(in);
		}

		@Override
		public WifiInfo[] newArray(int size) {
			return new WifiInfo[size];
		}
	};
}
