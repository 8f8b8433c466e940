/*
 * Holds one selectable repeat interval in days, with its display label. The value can be passed
 * inside Android Parcels. buildRange creates consecutive intervals with labels built from the
 * "every" and day-unit strings.
 */
package com.garsadex.pocket.schedule.vo;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garsadex.natgas.R;

import java.util.ArrayList;
import java.util.List;

public class DayFrequancyVo implements Parcelable {

	public DayFrequancyVo(int day, String label) {
		this.day = day;
		this.label = label;
	}

	/**
	 * Reads day and then label, the same order writeToParcel writes them; the two methods must
	 * change together.
	 */
	protected DayFrequancyVo(Parcel in) {
		day = in.readInt();
		label = in.readString();
	}

	public static List<DayFrequancyVo> buildRange(Context context, int from,
			int to) {
		String every = context.getString(R.string.staff_schedule_every);
		String unit = context.getString(R.string.day_unit);

        // A range given backwards (from > to) yields an empty list. From 1 to 3 yields three items
        // with days 1, 2 and 3, each labelled every + number + unit.
        boolean isAsc = from <= to;
		List<DayFrequancyVo> freqs = new ArrayList<DayFrequancyVo>();
		if (isAsc) {
			for (int i = from; i <= to; i++) {
				freqs.add(new DayFrequancyVo(i, every + i + unit));
			}
		}
		return freqs;
	}

	public int day;
	public String label;

	@Override
	public String toString() {
		return label;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(day);
        dest.writeString(label);
	}

	public static final Creator<DayFrequancyVo> CREATOR = new Creator<DayFrequancyVo>() {
		@Override
		public DayFrequancyVo createFromParcel(Parcel in) {
			return new DayFrequancyVo(in);
		}

		@Override
		public DayFrequancyVo[] newArray(int size) {
			return new DayFrequancyVo[size];
		}
	};
}
