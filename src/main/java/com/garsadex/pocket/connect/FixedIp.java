package com.garsadex.pocket.connect;

/**
 * 固定接入地址（以 JSON 列表保存在偏好 "fixed_ip_2" 中）
 */
public class FixedIp {

	public String ip;

	public IpPriority ipPriority;
}
