/*
 * Parcelable object that pairs content bytes with a local file path and a type from
 * RichAttachmentType, whose only constant is FILE.
 */
package com.garsadex.pocket.common.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 带本地文件的附件：value 为附件内容（JSON），filePath 为本地文件。
 */
public class RichAttachment implements Parcelable {

	public enum RichAttachmentType {
		FILE
	}

	public RichAttachmentType type;
	public byte[] value;
	public String filePath;

	public RichAttachment() {
	}

	protected RichAttachment(Parcel in) {
		int t = in.readInt();
		// The type travels as its ordinal, with -1 standing for null. Reordering or removing
		// constants would change how parcelled ordinals map back, and an ordinal past the end of
		// values() throws ArrayIndexOutOfBoundsException.
		type = t < 0 ? null : RichAttachmentType.values()[t];
		value = in.createByteArray();
		filePath = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type == null ? -1 : type.ordinal());
		dest.writeByteArray(value);
		dest.writeString(filePath);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<RichAttachment> CREATOR = new Creator<RichAttachment>() {
		@Override
		public RichAttachment createFromParcel(Parcel in) {
			return new RichAttachment(in);
		}

		@Override
		public RichAttachment[] newArray(int size) {
			return new RichAttachment[size];
		}
	};
}
