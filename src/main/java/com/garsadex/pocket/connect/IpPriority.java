/*
 * Two levels used to rank a fixed entry address.
 */
package com.garsadex.pocket.connect;

/**
 * 固定接入地址的优先级
 */
public enum IpPriority {
	HIGHT,
	NORMAL
}
