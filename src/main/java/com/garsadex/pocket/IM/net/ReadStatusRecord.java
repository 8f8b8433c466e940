/*
 * Pairs a contact pid with the message id read up to, and implements java.io.Serializable.
 */
package com.garsadex.pocket.IM.net;

/**
 * 服务器返回的一条对方已读位置
 */
public class ReadStatusRecord implements java.io.Serializable {
	public long pid;
	public long readMsgId;
}
