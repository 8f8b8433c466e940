/*
 * A punch time in an attendance rule. It is passed between screens as a Parcelable, compared by
 * time and punch state, and sorted by time.
 */
package com.garsadex.pocket.workattendance.wedgit.commonUtil;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 考勤规则中的一个打卡时间（HH:mm）
 */
public class RepeatTimeItem implements Parcelable, Comparable<RepeatTimeItem> {

	/** HH:mm */
	public String time;
	/** 1 需要打卡，0 不打卡 */
	public int attendState;
	/** 1 相对原来的设置有改动 */
	public int changeFlag;

	public RepeatTimeItem() {
	}

	public RepeatTimeItem(String time, int attendState) {
		this.time = time;
		this.attendState = attendState;
	}

	protected RepeatTimeItem(Parcel in) {
		// Fields are read in the order writeToParcel writes them; the two must change together.
		time = in.readString();
		attendState = in.readInt();
		changeFlag = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(time);
		dest.writeInt(attendState);
		dest.writeInt(changeFlag);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * 时间相同且打卡状态相同
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RepeatTimeItem)) {
			return false;
		}
		RepeatTimeItem other = (RepeatTimeItem) o;
		// changeFlag is ignored, so an edited copy equals its original when time and state match.
		return attendState == other.attendState && (time == null ? other.time == null : time.equals(other.time));
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal items get the same hash.
		return (time == null ? 0 : time.hashCode()) * 31 + attendState;
	}

	/**
	 * 按时间先后；没有时间的排在最后
	 */
	@Override
	public int compareTo(RepeatTimeItem other) {
		if (time == null || other.time == null) {
			return time == null ? (other.time == null ? 0 : 1) : -1;
		}
		// String order matches clock order only for zero-padded HH:mm, e.g. "08:30" sorts before
		// "09:00".
		return time.compareTo(other.time);
	}

	public static final Creator<RepeatTimeItem> CREATOR = new Creator<RepeatTimeItem>() {
		@Override
		public RepeatTimeItem createFromParcel(Parcel in) {
			return new RepeatTimeItem(in);
		}

		@Override
		public RepeatTimeItem[] newArray(int size) {
			return new RepeatTimeItem[size];
		}
	};
}
