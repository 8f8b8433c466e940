/*
 * Pairs a repeat type code with a display label; equals and hashCode use only the type, so
 * settings differing only in label compare equal.
 */
package com.garsadex.pocket.schedule.activity;

/**
 * 旧版重复设置里的重复方式：类型（1 不重复，2 天，3 周，4 月，5 年，同 Schedule.repeatType）和显示名。
 */
public class RepeatSetting {

	public final int type;

	public final String label;

	public RepeatSetting(int type, String label) {
		this.type = type;
		this.label = label;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RepeatSetting && ((RepeatSetting) o).type == type;
	}

	@Override
	public int hashCode() {
		return type;
	}
}
