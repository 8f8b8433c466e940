/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk, not served by a registry): a web page to
 * share. Only the members this project calls.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;
}
