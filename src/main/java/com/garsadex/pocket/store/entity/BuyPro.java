/*
 * Parcelable holder for the professional-edition order defaults, so they can pass between screens
 * in an Intent. The Parcel constructor reads the fields in exactly the order writeToParcel writes
 * them.
 */
package com.garsadex.pocket.store.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 专业版下单的初始值（由服务端给出）：年数、人数、优惠价（分）及其签名，支付与合同的说明。
 * sign 与 disPrice 下单时原样带回服务端
 */
public class BuyPro implements Parcelable {

	public int years;
	public int userCnt;
	/**
	 * Amount in fen; 12800 means 128.00.
	 */
	public long disPrice;
	public String sign;
	public String payDesc;
	public String dealDesc;

	public BuyPro() {
	}

	/**
	 * Must read each field in the order writeToParcel writes it. A new field has to be added at
	 * the same place in both.
	 */
	protected BuyPro(Parcel in) {
		years = in.readInt();
		userCnt = in.readInt();
		disPrice = in.readLong();
		sign = in.readString();
		payDesc = in.readString();
		dealDesc = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(years);
		dest.writeInt(userCnt);
		dest.writeLong(disPrice);
		dest.writeString(sign);
		dest.writeString(payDesc);
		dest.writeString(dealDesc);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<BuyPro> CREATOR = new Creator<BuyPro>() {
		@Override
		public BuyPro createFromParcel(Parcel in) {
			return new BuyPro(in);
		}

		@Override
		public BuyPro[] newArray(int size) {
			return new BuyPro[size];
		}
	};
}
