/*
 * A filter option passed between Android components as a Parcel. The constructor reads name, type
 * and count in the same order writeToParcel writes them, so both must change together.
 */
package com.garsadex.pocket.workattendance.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 筛选项：名字、类型与人数
 */
public class SelectFilterEntity implements Parcelable {
	public String name;
	public int type;
	public int count;

	public SelectFilterEntity() {
	}

	/**
	 * name may be null; readString returns whatever writeString wrote, including null.
	 */
	protected SelectFilterEntity(Parcel in) {
		name = in.readString();
		type = in.readInt();
		count = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeInt(type);
		dest.writeInt(count);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<SelectFilterEntity> CREATOR = new Creator<SelectFilterEntity>() {
		@Override
		public SelectFilterEntity createFromParcel(Parcel in) {
			return new SelectFilterEntity(in);
		}

		@Override
		public SelectFilterEntity[] newArray(int size) {
			return new SelectFilterEntity[size];
		}
	};
}
