/*
 * JSON shape of the day reminder, adding a title and a body to the birthday list.
 */
package com.garsadex.pocket.storefunction.birthdaybless.vo;

import com.garsadex.pocket.log.AppLogger;
import com.google.gson.Gson;

/**
 * 当天生日提醒：title 为标题，content 为正文，entries 为当天过生日的人
 */
public class DayReminderVo extends BirthdayList {

	public String title;
	public String content;

	/**
	 * 把服务端的提醒JSON整理为消息正文（只保留本类的字段）；无法解析时原样返回
	 */
	public static String formatText(String json) {
		try {
			DayReminderVo vo = new Gson().fromJson(json, DayReminderVo.class);
			// Round-tripping through this class drops unknown keys. A null parse result, as Gson
			// gives for empty input, returns the input unchanged.
			return vo == null ? json : new Gson().toJson(vo, DayReminderVo.class);
		} catch (RuntimeException e) {
			AppLogger.error("DayReminderVo", e);
			return json;
		}
	}
}
