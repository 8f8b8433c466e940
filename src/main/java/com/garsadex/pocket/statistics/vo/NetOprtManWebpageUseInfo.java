/*
 * Public-field record of one web page use: the page url and key, plus the client's device,
 * version, identifier and network.
 */
package com.garsadex.pocket.statistics.vo;

/**
 * 一次Web页面使用的上报（以JSON发送）：platform 0 为 Android
 */
public class NetOprtManWebpageUseInfo {
	public int platform;
	public String device;
	public String version;
	public String identifier;
	public String network;
	public String url;
	public String webpagekey;
}
