package com.garsadex.pocket.moapush.service;

/**
 * Set on PushParams to mark which push SDK produced the registration. The receivers shown set
 * BAIDU and XIAOMI.
 */
public enum PushType {
	// 默认
	DEFAULT,
	
	//百度推送
	BAIDU,
	
	//小米
	XIAOMI,
	
	//华为
	HUAWEI


}
