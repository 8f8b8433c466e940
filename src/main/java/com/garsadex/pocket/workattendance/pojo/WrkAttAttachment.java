/*
 * An attachment held as plain strings, made either from its JSON form or from a protobuf
 * attachment, and parcelled in the order kind, type, content. toSign turns each protobuf
 * attachment into one of these and then serializes it back to JSON with Gson for pictureJsons.
 */
package com.garsadex.pocket.workattendance.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.garsadex.pocket.protobuf.PB_Attachment;
import com.google.gson.Gson;

import java.nio.charset.Charset;

/**
 * 签到的附件：kind 为附件种类（10000 图片），type 为内容格式（picture、location），content 为内容 JSON
 */
public class WrkAttAttachment implements Parcelable {

	public int kind;
	public String type;
	public String content;

	public WrkAttAttachment() {
	}

	/**
	 * 从 JSON（{"kind":..,"type":..,"content":..}）解析；不合法时为 null
	 */
	public static WrkAttAttachment parse(String json) {
		if (json == null) {
			return null;
		}
		// Any runtime parse failure, including malformed JSON, yields null instead of propagating.
		try {
			return new Gson().fromJson(json, WrkAttAttachment.class);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * protobuf 附件：type 为种类，typeinfo 为内容格式，value 为内容；缺内容时为 null
	 */
	public static WrkAttAttachment fromPbAttachment(PB_Attachment attachment) {
		// An attachment without typeinfo or value is dropped; a missing type only sets kind to 0.
		if (attachment == null || attachment.typeinfo == null || attachment.value == null) {
			return null;
		}
		WrkAttAttachment a = new WrkAttAttachment();
		a.kind = attachment.type == null ? 0 : attachment.type;
		// The bytes are decoded as UTF-8; invalid sequences become replacement characters rather
		// than causing a failure.
		a.type = new String(attachment.typeinfo.toByteArray(), Charset.forName("UTF-8"));
		a.content = new String(attachment.value.toByteArray(), Charset.forName("UTF-8"));
		return a;
	}

	protected WrkAttAttachment(Parcel in) {
		kind = in.readInt();
		type = in.readString();
		content = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(kind);
		dest.writeString(type);
		dest.writeString(content);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<WrkAttAttachment> CREATOR = new Creator<WrkAttAttachment>() {
		@Override
		public WrkAttAttachment createFromParcel(Parcel in) {
			return new WrkAttAttachment(in);
		}

		@Override
		public WrkAttAttachment[] newArray(int size) {
			return new WrkAttAttachment[size];
		}
	};
}
