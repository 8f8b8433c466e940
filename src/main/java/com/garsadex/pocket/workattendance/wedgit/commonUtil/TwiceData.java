/*
 * One day's punch time settings, either weekly by weekday or for a set date, passed between
 * screens as a Parcelable.
 */
package com.garsadex.pocket.workattendance.wedgit.commonUtil;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 一天（按星期或按日期）的打卡时间设置
 */
public class TwiceData implements Parcelable {

	/** 指定日期（0 点毫秒数），按星期设置时为 0 */
	public long date;
	/** 星期：0 星期一 ... 6 星期日 */
	public int weekday;
	public ArrayList<RepeatTimeItem> timeItems;

	public TwiceData() {
	}

	protected TwiceData(Parcel in) {
		date = in.readLong();
		weekday = in.readInt();
		// Read in the order written below; createTypedArrayList pairs with writeTypedList.
		timeItems = in.createTypedArrayList(RepeatTimeItem.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(date);
		dest.writeInt(weekday);
		dest.writeTypedList(timeItems);
	}

	/**
	 * 星期与打卡时间都相同（不看日期）：与每周设置相同的那天不必另设
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TwiceData)) {
			return false;
		}
		TwiceData other = (TwiceData) o;
		// The item lists compare through RepeatTimeItem.equals, so change flags are ignored as
		// well as the date.
		return weekday == other.weekday && (timeItems == null ? other.timeItems == null : timeItems.equals(other.timeItems));
	}

	@Override
	public int hashCode() {
		// Built from weekday and items only, to match equals.
		return weekday * 31 + (timeItems == null ? 0 : timeItems.hashCode());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<TwiceData> CREATOR = new Creator<TwiceData>() {
		@Override
		public TwiceData createFromParcel(Parcel in) {
			return new TwiceData(in);
		}

		@Override
		public TwiceData[] newArray(int size) {
			return new TwiceData[size];
		}
	};
}
