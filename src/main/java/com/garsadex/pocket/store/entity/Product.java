/*
 * Parcelable store product, also nested inside Order and OrderDetail. getType maps typeCode to a
 * ProductType through parseProductType. Parcelling writes the icon and attachments field by field
 * with presence flags and a count prefix. The two maps go through Serializable.
 */
package com.garsadex.pocket.store.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.common.pojo.StoreAttachment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 商店里的一个产品（增值服务）。价格以分为单位
 */
public class Product implements Parcelable {

	public String productId;
	public String name;
	/** 详细说明 */
	public String descD;
	/** 简短说明 */
	public String descS;
	public StoreAttachment icon;
	/** 介绍图片等附件 */
	public ArrayList<StoreAttachment> attachments;
	/** 单价，单位为分 */
	public long price;
	/** 产品大类：1 个人，2 企业（仅商店管理员可购买），3 无开关 */
	public int type;
	/** 服务端的产品类型名，见 ProductType.code */
	public String typeCode;
	/** 一份的数量（如群发短信一份的条数），至少为 1 */
	public int unitCount = 1;
	public long endTime;
	/** 附加属性，如 periodTimeType（1 按年，2 按月）、period（可购买的时长） */
	public HashMap<String, String> extras;
	/** 结构化的附加数据（JSON 对象，如专业版的规模档位 items） */
	public HashMap<String, Object> extMap;

	public Product() {
	}

	public ProductType getType() {
		return parseProductType(typeCode);
	}

	/**
	 * 按服务端类型名找产品种类；空或未知的名字为 UNKNOWN
	 */
	public static ProductType parseProductType(String code) {
		if (code != null) {
			for (ProductType t : ProductType.values()) {
				// The match is case-sensitive, and the first enum constant whose code is equal
				// wins.
				if (t.code.equals(code)) {
					return t;
				}
			}
		}
		// Never returns null; a null or unknown code gives UNKNOWN.
		return ProductType.UNKNOWN;
	}

	public String getTypeCode() {
		return typeCode;
	}

	public StoreAttachment getIcon() {
		return icon;
	}

	/**
	 * Returns the live list; it can be null.
	 */
	public List<StoreAttachment> getAttachments() {
		return attachments;
	}

	public int getUnitCount() {
		return unitCount;
	}

	public HashMap<String, String> getExtras() {
		return extras;
	}

	public HashMap<String, Object> getExtMap() {
		return extMap;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(productId);
		dest.writeString(name);
		dest.writeString(descD);
		dest.writeString(descS);
		writeAttachment(dest, icon, flags);
		// Writes -1 for a null list and the size otherwise, so the reader restores null and empty
		// as they were. Two attachments are written as 2 followed by two records.
		dest.writeInt(attachments == null ? -1 : attachments.size());
		if (attachments != null) {
			for (StoreAttachment a : attachments) {
				writeAttachment(dest, a, flags);
			}
		}
		dest.writeLong(price);
		dest.writeInt(type);
		dest.writeString(typeCode);
		dest.writeInt(unitCount);
		dest.writeLong(endTime);
		// Map values must be Serializable, or writeSerializable throws while writing.
		dest.writeSerializable(extras);
		dest.writeSerializable(extMap);
	}

	/**
	 * The maps come back as raw objects from readSerializable, hence the unchecked casts.
	 */
	@SuppressWarnings("unchecked")
	protected Product(Parcel in) {
		productId = in.readString();
		name = in.readString();
		descD = in.readString();
		descS = in.readString();
		icon = readAttachment(in);
		int count = in.readInt();
		// A count of -1 leaves attachments null.
		if (count >= 0) {
			attachments = new ArrayList<StoreAttachment>(count);
			for (int i = 0; i < count; i++) {
				attachments.add(readAttachment(in));
			}
		}
		price = in.readLong();
		type = in.readInt();
		typeCode = in.readString();
		unitCount = in.readInt();
		endTime = in.readLong();
		extras = (HashMap<String, String>) in.readSerializable();
		extMap = (HashMap<String, Object>) in.readSerializable();
	}

	/** 附件的文件是 Parcelable 而非 Serializable，逐字段写入 */
	private static void writeAttachment(Parcel dest, StoreAttachment a, int flags) {
		// A 1 or 0 presence flag comes first. A null attachment writes only the 0.
		dest.writeInt(a == null ? 0 : 1);
		if (a != null) {
			dest.writeString(a.type);
			dest.writeParcelable(a.file, flags);
		}
	}

	private static StoreAttachment readAttachment(Parcel in) {
		if (in.readInt() == 0) {
			return null;
		}
		StoreAttachment a = new StoreAttachment();
		a.type = in.readString();
		// The file is read with ImPictureOrFile's class loader so the nested object can be
		// created.
		a.file = in.readParcelable(ImJsonParser.ImPictureOrFile.class.getClassLoader());
		return a;
	}

	public static final Creator<Product> CREATOR = new Creator<Product>() {
		@Override
		public Product createFromParcel(Parcel in) {
			return new Product(in);
		}

		@Override
		public Product[] newArray(int size) {
			return new Product[size];
		}
	};
}
