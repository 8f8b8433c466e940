/*
 * Parcelable order passed between store screens: ids, product, price, count, persons, coupon, time
 * unit and the invoice waybill. payer and receivers are transient and not written, so they come
 * back null after unparcelling. Every other field is written and read in the same order.
 */
package com.garsadex.pocket.store.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.garsadex.pocket.roster.pojo.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个订单：tradeId 为下单返回的交易号，price 为用券前的总价（分），num 为购买的份数
 */
public class Order implements Parcelable {

	public String tradeId;
	public String orderId;
	public String productId;
	public Product product;
	public long price;
	public int num;
	/** 享有服务的员工 */
	public ArrayList<PersonInfo> persons;
	/** 支付时间（毫秒） */
	public long payTime;
	/** 付款人（订单详情中） */
	public transient Contact payer;
	/** 服务的接收人（订单详情中） */
	public transient List<Contact> receivers;
	/** 下单时用的优惠券 */
	public Coupon coupon;
	/** 原价（分），未知时为 -1 */
	public long originalPrice = -1;
	/** 购买时长的单位：1 年，2 月 */
	public int timeUnit;
	/** 寄送发票的运单号，尚未索取发票时为空 */
	public String expressId;

	public Order() {
	}

	public Coupon getCoupon() {
		return coupon;
	}

	public long getOriginalPrice() {
		return originalPrice;
	}

	public int getTimeUnit() {
		return timeUnit;
	}

	/** 一份的数量，取自产品 */
	public int getUnitCount() {
		// A null product gives 1.
		return product == null ? 1 : product.getUnitCount();
	}

	/**
	 * Must read in exactly the write order, nested Parcelables included.
	 */
	protected Order(Parcel in) {
		tradeId = in.readString();
		orderId = in.readString();
		productId = in.readString();
		// Uses Product's class loader so the nested object can be created; a null product
		// round-trips as null.
		product = in.readParcelable(Product.class.getClassLoader());
		price = in.readLong();
		num = in.readInt();
		// A null persons list written by writeTypedList comes back as null here, not as an empty
		// list.
		persons = in.createTypedArrayList(PersonInfo.CREATOR);
		payTime = in.readLong();
		coupon = in.readParcelable(Coupon.class.getClassLoader());
		originalPrice = in.readLong();
		timeUnit = in.readInt();
		expressId = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(tradeId);
		dest.writeString(orderId);
		dest.writeString(productId);
		dest.writeParcelable(product, flags);
		dest.writeLong(price);
		dest.writeInt(num);
		dest.writeTypedList(persons);
		dest.writeLong(payTime);
		dest.writeParcelable(coupon, flags);
		dest.writeLong(originalPrice);
		dest.writeInt(timeUnit);
		dest.writeString(expressId);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Order> CREATOR = new Creator<Order>() {
		@Override
		public Order createFromParcel(Parcel in) {
			return new Order(in);
		}

		@Override
		public Order[] newArray(int size) {
			return new Order[size];
		}
	};
}
