/*
 * Built by toSettings; there, items is never null, only possibly empty.
 */
package com.garsadex.pocket.workattendance.net;

import java.util.List;

/**
 * 签到提醒设置
 */
public class SignSettingResponse {
	public boolean autoSign;
	public List<SignSettingItem> items;
}
