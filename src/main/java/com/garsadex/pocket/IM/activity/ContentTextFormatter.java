package com.garsadex.pocket.IM.activity;

import android.content.Context;
import android.text.TextUtils;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.pojo.IMChatContent;

/**
 * 一段消息内容的文字形式（列表摘要、转成笔记等）
 */
public class ContentTextFormatter {

	public static String format(Context context, IMChatContent content) {
		if (content == null || content.contentType == null) {
			return "";
		}
		switch (content.contentType) {
		case TXT:
		case PHONE:
			return content.text == null ? "" : content.text;
		case PICTURE:
			return context.getString(R.string.im_content_picture);
		case VOICE:
			return context.getString(R.string.im_content_voice);
		case VIDEO:
			return context.getString(R.string.im_content_video);
		case LOCATION:
			return context.getString(R.string.im_content_location)
					+ (TextUtils.isEmpty(content.location) ? "" : " " + content.location);
		case FILE:
		case CLOUD_DISK:
			return context.getString(R.string.im_content_file);
		case MONTH_REMINDER:
			return ImJsonParser.parseMonthReminder(context.getResources(), content);
		case SYSTEM:
			return content.systemContent == null ? "" : content.systemContent;
		default:
			if (!TextUtils.isEmpty(content.text)) {
				return content.text;
			}
			return context.getString(R.string.im_content_unknown);
		}
	}
}
