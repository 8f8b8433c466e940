/*
 * One reminder setting as used by toSettings and saveSignSettings, which map type to and from the
 * PB_WaType ordinal.
 */
package com.garsadex.pocket.workattendance.net;

import com.garsadex.pocket.protobuf.PB_WaType;

/**
 * 一项签到提醒设置：上班或下班、开关与提前（推后）的分钟数
 */
public class SignSettingItem implements Comparable<SignSettingItem> {
	public PB_WaType type;
	public boolean enabled;
	public int beginWorkValue;
	public int endWorkValue;
	/** 0 一天一次，其他为一天两次 */
	public int signMode;

	/**
	 * 上班在前，下班在后
	 */
	@Override
	public int compareTo(SignSettingItem other) {
		// A null type counts as ordinal 0, so it sorts equal to the first PB_WaType value.
		int a = type == null ? 0 : type.ordinal();
		int b = other.type == null ? 0 : other.type.ordinal();
		return a < b ? -1 : (a == b ? 0 : 1);
	}
}
