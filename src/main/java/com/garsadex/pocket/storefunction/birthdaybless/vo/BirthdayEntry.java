/*
 * Read-only JSON shape of one birthday list entry: a person with a server id and a name, a display
 * birthday and an avatar label. The label is the only field that code can set.
 */
package com.garsadex.pocket.storefunction.birthdaybless.vo;

/**
 * 生日名单里的一个人
 */
public class BirthdayEntry {

	/** 过生日的人 */
	public static class Person {
		private long serverId;
		private String name;

		public long getServerId() {
			return serverId;
		}

		public String getName() {
			return name;
		}
	}

	private Person person;
	/** 生日（显示用文字） */
	private String birthday;
	/** 头像 */
	private String thumbLabel;

	public Person getPerson() {
		return person;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getThumbLabel() {
		return thumbLabel;
	}

	public void setThumbLabel(String thumbLabel) {
		this.thumbLabel = thumbLabel;
	}
}
