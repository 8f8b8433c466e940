/*
 * Parcelable team-size tier for the professional edition, so the tiers can pass between screens.
 * The Parcel constructor reads the fields in the order writeToParcel writes them.
 */
package com.garsadex.pocket.store.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 专业版的一档团队规模：count 人数上限，price 该档的单价（分），text 超过 1000 人时显示的说明
 */
public class EnterpriseScaleItem implements Parcelable {

	public int count;
	/**
	 * Amount in fen; 9900 means 99.00.
	 */
	public long price;
	public String text;

	public EnterpriseScaleItem() {
	}

	/**
	 * Must match the write order: int, long, then String.
	 */
	protected EnterpriseScaleItem(Parcel in) {
		count = in.readInt();
		price = in.readLong();
		text = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(count);
		dest.writeLong(price);
		dest.writeString(text);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<EnterpriseScaleItem> CREATOR = new Creator<EnterpriseScaleItem>() {
		@Override
		public EnterpriseScaleItem createFromParcel(Parcel in) {
			return new EnterpriseScaleItem(in);
		}

		@Override
		public EnterpriseScaleItem[] newArray(int size) {
			return new EnterpriseScaleItem[size];
		}
	};
}
