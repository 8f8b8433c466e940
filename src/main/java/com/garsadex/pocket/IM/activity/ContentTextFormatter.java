/*
 * Turns one message content into a line of text for lists and summaries. Text-like types return
 * their own text, media types a localised label, and file, card and location types a label plus
 * details read from the content. fileOf is also used by the chat list to open files.
 */
package com.garsadex.pocket.IM.activity;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.pojo.IMChatContent;
import com.garsadex.pocket.IM.pojo.IMContentType;
import com.garsadex.pocket.share.ShareJsonParser;
import com.google.gson.Gson;

/**
 * 一段消息内容的文字形式（列表摘要、转成笔记等）
 */
public class ContentTextFormatter {

	public static String format(Context context, IMChatContent content) {
		// A null content or content type gives an empty string.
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
			// location为"经度,纬度,地址"：只显示地址
			String[] place = TextUtils.isEmpty(content.location) ? new String[0] : content.location.split(",", 3);
			// split with limit 3 keeps commas inside the address. "1.5,2.5,North Gate, Block 3"
			// shows as the label plus " North Gate, Block 3"; with fewer than three parts, only
			// the label is shown.
			return context.getString(R.string.im_content_location) + (place.length == 3 ? " " + place[2] : "");
		case FILE:
		case CLOUD_DISK: {
			ImJsonParser.FileHashEntity file = fileOf(content);
			// With no file name only the label is shown; the size is added only when it is greater
			// than 0.
			return context.getString(R.string.im_content_file) + (file == null || TextUtils.isEmpty(file.name) ? ""
					: " " + file.name + (file.size > 0 ? " " + Formatter.formatFileSize(context, file.size) : ""));
		}
		case CT_USER_CARD: {
			ShareJsonParser.ShareUserCard card = ShareJsonParser.parseShareCard(content.text);
			if (card != null) {
				// When the card cannot be parsed, only the card label is shown.
				return context.getString(R.string.card_type) + " " + card.name
						+ (TextUtils.isEmpty(card.departmentName) ? "" : " " + card.departmentName);
			}
			return context.getString(R.string.card_type);
		}
		case MONTH_REMINDER:
			return ImJsonParser.parseMonthReminder(context.getResources(), content);
		case SYSTEM:
			return content.systemContent == null ? "" : content.systemContent;
		default:
			// Other types show their text, or the generic unknown label when the text is empty.
			if (!TextUtils.isEmpty(content.text)) {
				return content.text;
			}
			return context.getString(R.string.im_content_unknown);
		}
	}

	/**
	 * 文件消息（FileHashEntity的JSON）或云盘文件消息（ImCloud，名字在content、文件JSON在file）里的文件：
	 * 名字、大小与文件key；内容读不出时为null
	 */
	public static ImJsonParser.FileHashEntity fileOf(IMChatContent content) {
		// Gson parse errors are RuntimeExceptions, so text that is not JSON gives null instead of
		// throwing.
		try {
			// Every type except cloud-disk is parsed directly as a FileHashEntity.
			if (content.contentType != IMContentType.CLOUD_DISK) {
				return new Gson().fromJson(content.text, ImJsonParser.FileHashEntity.class);
			}
			ImJsonParser.ImCloud cloud = new Gson().fromJson(content.text, ImJsonParser.ImCloud.class);
			if (cloud == null) {
				return null;
			}
			ImJsonParser.FileHashEntity file = TextUtils.isEmpty(cloud.file) ? null
					: new Gson().fromJson(cloud.file, ImJsonParser.FileHashEntity.class);
			if (file == null) {
				file = new ImJsonParser.FileHashEntity();
			}
			// A cloud file's name always comes from cloud.content and replaces any name in the
			// inner JSON; with no inner JSON, an entity holding only the name is returned.
			file.name = cloud.content;
			return file;
		} catch (RuntimeException e) {
			// 不是JSON
			return null;
		}
	}
}
