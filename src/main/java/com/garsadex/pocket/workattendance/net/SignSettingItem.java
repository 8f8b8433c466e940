package com.garsadex.pocket.workattendance.net;

/**
 * 一项签到提醒设置：类型、开关与上下班提前的分钟数
 */
public class SignSettingItem {
	public int type;
	public boolean enabled;
	public int beginWorkValue;
	public int endWorkValue;
}
