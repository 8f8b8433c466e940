/*
 * Extracts the display text from a list of attachments and carries that one string through a
 * Parcel. parse walks the list in order and stops at the first attachment that has type 10001, has
 * info bytes that read as "text", and has a value that Gson turns into a non-null
 * ImJsonParser.ImText.
 */
package com.garsadex.pocket.common.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

/**
 * 附件列表里供显示的内容：第一个能解析的文字附件（类型 10001、"text"）的文字。
 */
public class AttachmentVO implements Parcelable {

	public String text;

	public AttachmentVO() {
	}

	protected AttachmentVO(Parcel in) {
		text = in.readString();
	}

	/** 没有文字附件时为 null */
	public static AttachmentVO parse(List<Attachment> attachments) {
		if (attachments == null) {
			return null;
		}
		Gson gson = new Gson();
		for (Attachment a : attachments) {
			// Info and value are decoded with the platform charset, matching how Attachment's
			// string constructor encoded them.
			if (a != null && a.attachType == 10001 && a.attachInfo != null && "text".equals(new String(a.attachInfo))
					&& a.attachValue != null) {
				try {
					ImJsonParser.ImText im = gson.fromJson(new String(a.attachValue), ImJsonParser.ImText.class);
					if (im != null) {
						AttachmentVO vo = new AttachmentVO();
						// A missing text becomes an empty string, so a non-null result always has
						// non-null text.
						vo.text = im.getText() == null ? "" : im.getText();
						return vo;
					}
				} catch (JsonSyntaxException e) {
					// 下一个
				}
			}
		}
		return null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(text);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<AttachmentVO> CREATOR = new Creator<AttachmentVO>() {
		@Override
		public AttachmentVO createFromParcel(Parcel in) {
			return new AttachmentVO(in);
		}

		@Override
		public AttachmentVO[] newArray(int size) {
			return new AttachmentVO[size];
		}
	};
}
