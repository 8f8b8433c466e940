/*
 * JSON shape of the month reminder, adding a title and a body to the birthday list; callers must
 * handle a null from parse.
 */
package com.garsadex.pocket.storefunction.birthdaybless.vo;

import com.garsadex.pocket.log.AppLogger;
import com.google.gson.Gson;

/**
 * 本月生日提醒：title 为标题，content 为正文，entries 为本月过生日的人
 */
public class MonthReminderVo extends BirthdayList {

	public String title;
	public String content;

	/**
	 * 解析服务端的提醒JSON；无法解析时为 null
	 */
	public static MonthReminderVo parse(String json) {
		try {
			// Empty input also gives null, because Gson returns null for it.
			return new Gson().fromJson(json, MonthReminderVo.class);
		} catch (RuntimeException e) {
			AppLogger.error("MonthReminderVo", e);
			return null;
		}
	}
}
