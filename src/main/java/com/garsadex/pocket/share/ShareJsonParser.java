/*
 * Turns JSON text shared in chat into small public-field objects with Gson, one nested class per
 * share kind. Every public parse method goes through parse, which logs malformed JSON and returns
 * null instead of throwing, so callers must check for null. A key missing from the JSON leaves its
 * field at the Java default, 0 or null.
 */
package com.garsadex.pocket.share;

import com.garsadex.pocket.log.AppLogger;
import com.google.gson.Gson;

/**
 * 聊天里分享的名片、链接、通知、考勤的JSON正文与对象之间的转换。解析失败时返回 null
 */
public class ShareJsonParser {

	private static final String TAG = "ShareJsonParser";

	/** 名片 */
	public static class ShareUserCard {
		public long sid;
		public String name;
		public String departmentName;
		public String position;
		public String mobile;
		public String thumbLabel;
	}

	/** 链接 */
	public static class ShareLink {
		public String title;
		public String url;
	}

	/** 通知 */
	public static class ShareNotify {
		public String title;
	}

	/** 考勤（草稿）：overTime 非 0 为加班 */
	public static class ShareWorkAttendance {
		public long sid;
		public long signDate;
		public String content;
		public int overTime;
	}

	public static ShareUserCard parseShareCard(String json) {
		return parse(json, ShareUserCard.class);
	}

	public static ShareLink parseShareLink(String json) {
		return parse(json, ShareLink.class);
	}

	public static ShareNotify parseShareNotify(String json) {
		return parse(json, ShareNotify.class);
	}

	/**
	 * Null or empty input returns null without calling Gson; a new Gson is built on every call, so
	 * calls share no parser state.
	 */
	private static <T> T parse(String json, Class<T> type) {
		if (json == null || json.length() == 0) {
			return null;
		}
		try {
			return new Gson().fromJson(json, type);
		} catch (RuntimeException e) {
			AppLogger.error(TAG, e);
			return null;
		}
	}
}
