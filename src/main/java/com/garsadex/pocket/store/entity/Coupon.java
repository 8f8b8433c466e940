/*
 * Parcelable coupon carrying its type, amount, claim and expiry times, and a local used flag.
 * isValid checks the used flag and compares endTime with the server clock. NONE is a shared
 * instance that marks the choice of using no coupon.
 */
package com.garsadex.pocket.store.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.garsadex.pocket.ServerClock;

/**
 * 优惠券：type 1 为折扣券（num 为折扣的十分位，85 即八五折），type 2 为现金券（num 以分为单位）
 */
public class Coupon implements Parcelable {

	public static final int TYPE_DISCOUNT = 1;
	public static final int TYPE_CASH = 2;

	/** 用户选择不用优惠券 */
	public static final Coupon NONE = new Coupon();

	public String couponId;
	public String name;
	public int type;
	/**
	 * For a discount coupon, 85 means the buyer pays 85% of the price. For a cash coupon, 500
	 * means 5.00 off.
	 */
	public int num;
	/** 领取时间 */
	public long gainedTime;
	/** 到期时间 */
	public long endTime;
	/** 服务端给出的到期说明，为空时按 endTime 显示 */
	public String expiredTimeStr;
	/** 已使用（下单后在本地标记） */
	public boolean used;

	public Coupon() {
	}

	/**
	 * 未使用且未过期
	 */
	public boolean isValid() {
		// Server time is used so the device clock cannot change expiry. An endTime at or before
		// the current server time counts as expired.
		return !used && endTime > ServerClock.getServerTime();
	}

	protected Coupon(Parcel in) {
		couponId = in.readString();
		name = in.readString();
		type = in.readInt();
		num = in.readInt();
		gainedTime = in.readLong();
		endTime = in.readLong();
		expiredTimeStr = in.readString();
		// The boolean travels as an int, 1 or 0.
		used = in.readInt() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(couponId);
		dest.writeString(name);
		dest.writeInt(type);
		dest.writeInt(num);
		dest.writeLong(gainedTime);
		dest.writeLong(endTime);
		dest.writeString(expiredTimeStr);
		dest.writeInt(used ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Coupon> CREATOR = new Creator<Coupon>() {
		@Override
		public Coupon createFromParcel(Parcel in) {
			// Always returns a new object, so a coupon that crossed a Parcel is no longer the same
			// instance as NONE.
			return new Coupon(in);
		}

		@Override
		public Coupon[] newArray(int size) {
			return new Coupon[size];
		}
	};
}
