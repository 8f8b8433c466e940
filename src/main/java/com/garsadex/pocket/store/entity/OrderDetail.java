/*
 * Parcelable bundle for an order's detail screen: the order, the product, the invoice and the
 * waybill for the invoice shipment. The waybill fields are private and read only through getters.
 * The invoice goes through Serializable inside the Parcel; the other objects are nested
 * Parcelables.
 */
package com.garsadex.pocket.store.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 订单详情：订单、产品、发票，以及发票寄送的运单
 */
public class OrderDetail implements Parcelable {

	public Order order;
	public Product product;
	public Invoice invoice;
	private String expressId;
	private long expressTime;
	private String receiver;
	private String receiverPhone;

	public OrderDetail() {
	}

	public String getExpressId() {
		return expressId;
	}

	public long getExpressTime() {
		return expressTime;
	}

	public String getReceiver() {
		return receiver;
	}

	public String getReceiverPhone() {
		return receiverPhone;
	}

	/**
	 * Must read in exactly the write order.
	 */
	protected OrderDetail(Parcel in) {
		order = in.readParcelable(Order.class.getClassLoader());
		product = in.readParcelable(Product.class.getClassLoader());
		// Invoice is Serializable, not Parcelable, so it is written with writeSerializable and
		// cast back here. A null invoice round-trips as null.
		invoice = (Invoice) in.readSerializable();
		expressId = in.readString();
		expressTime = in.readLong();
		receiver = in.readString();
		receiverPhone = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(order, flags);
		dest.writeParcelable(product, flags);
		dest.writeSerializable(invoice);
		dest.writeString(expressId);
		dest.writeLong(expressTime);
		dest.writeString(receiver);
		dest.writeString(receiverPhone);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<OrderDetail> CREATOR = new Creator<OrderDetail>() {
		@Override
		public OrderDetail createFromParcel(Parcel in) {
			return new OrderDetail(in);
		}

		@Override
		public OrderDetail[] newArray(int size) {
			return new OrderDetail[size];
		}
	};
}
