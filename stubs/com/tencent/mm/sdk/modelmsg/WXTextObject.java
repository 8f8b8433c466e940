/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk, not served by a registry): a text to
 * share. Only the members this project calls.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {
	public String text;
}
