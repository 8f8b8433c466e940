/*
 * Turns a server push configuration into local preferences. PushSettingCallback gets a
 * PB_PushSetting result and writes each flag to a preference key. It saves the quiet-period times
 * through PersonalConfigureService when needed, logs a summary and then calls the onSettingsSaved
 * hook, which subclasses can override. On an error or null result nothing is written and the hook
 * is not called.
 */
package com.garsadex.pocket.login.activity;

import com.google.gson.Gson;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.service.PersonalConfigureService;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.mine.activity.ConfigurePushTimeJson;
import com.garsadex.pocket.protobuf.PB_PushSetting;
import com.garsadex.pocket.utils.prefs.SharePreferenceUtil;

import java.util.Calendar;

/**
 * 拉取推送配置
 */
public class PushSettings {

	/**
	 * 设置推送
	 * @see PushSettings.PushSettingCallback#onSettingsSaved()
	 */
	public static class PushSettingCallback implements ResultCallback {
		private final String tag = PushSettingCallback.class.getSimpleName();

		@Override
		public <T> void onResult(ResultCallback.CallbackResult<T> returnResult) {
			SharePreferenceUtil sp = MoaApplication.getInstance().getPreferences();
			if (returnResult != null && !returnResult.isError) {
				// The cast assumes the result data is a PB_PushSetting; any other type would throw
				// ClassCastException before any preference is written.
				@SuppressWarnings("unchecked")
                PB_PushSetting setting = (PB_PushSetting) returnResult.data;

//				setting.enable 是否接收推送
				Boolean enable = setting.enable;
				StringBuilder sb = new StringBuilder("推送配置：");
				// A null flag counts as enabled. The saved preference is the inverse of the server
				// flag: enable true or missing saves false, and enable false saves true. The same
				// pattern is used for show_detail, voice and shake.
				if (enable == null || enable) {
					sp.saveBoolean("setting_msg_notify", false);
					sb.append("是否接收=").append(true).append("，");
				} else {
					sp.saveBoolean("setting_msg_notify", true);
					sb.append("是否接收=").append(false).append("，");
				}

//				setting.show_detail 是否显示消息详情
				Boolean showDetail = setting.show_detail;
				if (showDetail == null || showDetail) {
					sp.saveBoolean("setting_show_detail", false);
					sb.append("是否显示详情=").append(true).append("，");
				} else {
					sp.saveBoolean("setting_show_detail", true);
					sb.append("是否显示详情=").append(false).append("，");
				}

//				setting.all_day 是否开启免扰时段
				Boolean allDay = setting.all_day;
				// all_day works the other way round: only an explicit true saves false. Null or
				// false saves true, and only in that branch are the working-time bounds saved.
				if (allDay != null && allDay) {
					sp.saveBoolean("setting_against_interrupt", false);
					sb.append("是否开启免扰=").append(false).append("，");
				} else {
					sp.saveBoolean("setting_against_interrupt", true);
					sb.append("是否开启免扰=").append(true).append("，");

					//				setting.workingtime 重要！ 免扰时间段   单位是毫秒
					PB_PushSetting.PB_WorkingTime workingTime = setting.workingtime;
					if (workingTime != null) {
						saveWorkingTime(workingTime);
					}
				}

//				setting.voice 是否开启声音
				Boolean openVoice = setting.voice;
				if ( openVoice == null || openVoice) {
					sp.saveBoolean("forbid_voice_setting", false);
					sb.append("是否开启声音=").append(true).append("，");
				} else {
					sp.saveBoolean("forbid_voice_setting", true);
					sb.append("是否开启声音=").append(false).append("，");
				}

//				setting.shake 是否开启振动
				Boolean shake = setting.shake;
				if (shake == null || shake) {
					sp.saveBoolean("forbid_vibrate_setting", false);
					sb.append("是否开启振动=").append(true).append("，");
				} else {
					sp.saveBoolean("forbid_vibrate_setting", true);
					sb.append("是否开启振动=").append(false).append("，");
				}
				AppLogger.log("lock_push", sb.toString());
				// Runs after saveWorkingTime returns, even if that save failed, because its
				// exception is caught and only logged.
				onSettingsSaved();
			} else {
				AppLogger.log(tag, "get push setting error");
			}
		}

		/**
		 * 所有保存操作全部完成之后的回调。
		 * <p/>当然，也有可能失败。
		 */
		public void onSettingsSaved() {

		}

		/**
		 * Converts the two millisecond values into hour and minute in the device's default time
		 * zone, then saves them as JSON under PUSH_TIME. For example, in a UTC zone a value of
		 * 3600000 gives hour 1 and minute 0.
		 */
		private void saveWorkingTime(PB_PushSetting.PB_WorkingTime workingTime) {
			ConfigurePushTimeJson configurePushTimeJson = new ConfigurePushTimeJson();
			long startTime = workingTime.starttime;
			long endtime = workingTime.endtime;
			Calendar calendarEnd = Calendar.getInstance();
			calendarEnd.setTimeInMillis(System.currentTimeMillis());
			// The server's starttime is what fills endHour and endMin here.
			calendarEnd.setTimeInMillis(startTime);//重要！ 这里是拿塞过来的毫秒数，所以要这么处理一下
			int hourEnd = calendarEnd.get(Calendar.HOUR_OF_DAY);
			int minuteEnd = calendarEnd.get(Calendar.MINUTE);
			configurePushTimeJson.endHour = hourEnd;
			configurePushTimeJson.endMin = minuteEnd;

			Calendar calendarStart = Calendar.getInstance();
			calendarStart.setTimeInMillis(System.currentTimeMillis());
			// Likewise, the server's endtime fills startHour and startMin.
			calendarStart.setTimeInMillis(endtime);//重要！ 这里是拿塞过来的毫秒数，所以要这么处理一下
			int hourStart = calendarStart.get(Calendar.HOUR_OF_DAY);
			int minuteStart = calendarStart.get(Calendar.MINUTE);
			configurePushTimeJson.startHour = hourStart;
			configurePushTimeJson.startMin = minuteStart;
			try {
				PersonalConfigureService.save(ConfigureModule.PUSH_TIME, new Gson().toJson(configurePushTimeJson));
			} catch (Exception e) {
				AppLogger.log("set push time", e.toString());
			}
		}
	}
}
