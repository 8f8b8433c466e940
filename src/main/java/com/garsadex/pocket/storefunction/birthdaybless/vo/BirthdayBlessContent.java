/*
 * Plain JSON shape of a birthday blessing message body.
 */
package com.garsadex.pocket.storefunction.birthdaybless.vo;

/**
 * 生日祝福消息的JSON正文
 */
public class BirthdayBlessContent {
	public String type;
	public String message;
	public String name;
}
