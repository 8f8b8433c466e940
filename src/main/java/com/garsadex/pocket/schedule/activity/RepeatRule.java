/*
 * Pairs a repeat frequency with its display label, which toString returns; equals and hashCode
 * look only at frequency, so rules differing only in label compare equal.
 */
package com.garsadex.pocket.schedule.activity;

/**
 * 旧版重复设置里的重复频率：每 frequency 个单位（天/周/月/年）一次，label 为显示文字。
 */
public class RepeatRule {

	public final int frequency;

	private final String label;

	public RepeatRule(int frequency, String label) {
		this.frequency = frequency;
		this.label = label;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RepeatRule && ((RepeatRule) o).frequency == frequency;
	}

	@Override
	public int hashCode() {
		return frequency;
	}

	@Override
	public String toString() {
		return label;
	}
}
