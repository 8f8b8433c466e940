/*
 * The time stays as text that is already formatted, so it is not compared as a date.
 */
package com.garsadex.pocket.store.entity;

/**
 * 物流跟踪的一条：状态说明与时间（已格式化）
 */
public class ExpressItem {
	public String state;
	public String time;
}
