/*
 * Base JSON shape for reminders that holds the list of birthday entries.
 */
package com.garsadex.pocket.storefunction.birthdaybless.vo;

import java.util.List;

/**
 * 生日名单（消息里带来的JSON）
 */
public class BirthdayList {
	public List<BirthdayEntry> entries;
}
