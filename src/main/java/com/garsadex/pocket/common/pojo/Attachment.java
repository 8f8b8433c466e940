/*
 * Carries one attachment's id, type number, size, name, type bytes and content bytes. It can pass
 * between Android components as a Parcel or go through Java serialization. The string constructor
 * turns info and value into bytes with the platform default charset, and readers such as
 * AttachmentVO and AttachmentService rebuild them with new String(bytes).
 */
package com.garsadex.pocket.common.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 一个附件：attachInfo 为类型文字（如 "picture"、"file"、"text"），attachValue 为内容（多为 JSON）。
 */
public class Attachment implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	public long attachId;
	public int attachType;
	public long attachSize;
	public String attachName;
	public byte[] attachInfo;
	public byte[] attachValue;
	/** attachValue 解码后内容的字节数（内容以 base64 随包传来时由包里给出） */
	public int byteSize;

	public Attachment() {
	}

	/**
	 * @param info  类型文字（如 "text"），按字节存
	 * @param value 内容，按字节存；null 时为 null
	 */
	public Attachment(int type, String info, String value, long size, String name) {
		this.attachType = type;
		// A null string stays null here instead of becoming an empty array, so readers must check
		// for null.
		this.attachInfo = info == null ? null : info.getBytes();
		this.attachValue = value == null ? null : value.getBytes();
		this.attachSize = size;
		this.attachName = name;
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them. A field added in one place
	 * but not at the same position in the other would make every later field read the wrong bytes.
	 */
	protected Attachment(Parcel in) {
		attachId = in.readLong();
		attachType = in.readInt();
		attachSize = in.readLong();
		attachName = in.readString();
		attachInfo = in.createByteArray();
		attachValue = in.createByteArray();
		byteSize = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(attachId);
		dest.writeInt(attachType);
		dest.writeLong(attachSize);
		dest.writeString(attachName);
		dest.writeByteArray(attachInfo);
		dest.writeByteArray(attachValue);
		dest.writeInt(byteSize);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
		@Override
		public Attachment createFromParcel(Parcel in) {
			return new Attachment(in);
		}

		@Override
		public Attachment[] newArray(int size) {
			return new Attachment[size];
		}
	};
}
