/*
 * Stand-in for the Baidu Cloud Push SDK (com.baidu.android.pushservice), which no registry serves.
 * Only the members the app calls.
 */
package com.baidu.android.pushservice;

public class PushConstants {
	/** 以应用的api key登录 */
	public static final int LOGIN_TYPE_API_KEY = 0;
}
