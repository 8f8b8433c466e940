/*
 * Holds a single sign order number and no other fields.
 */
package com.garsadex.pocket.workattendance.net;

/**
 * 按签到单号的请求
 */
public class WaOrderRequest {
	public long orderId;
}
