/*
 * Converts addresses written as one unsigned 32-bit decimal number into dotted IPv4 text; other
 * strings are left as they are or filtered out, depending on the method.
 */
package com.garsadex.pocket.connect;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务端下发的接入地址可能是“转换过”的形式：IPv4 地址的 32 位无符号十进制整数
 * （例如 3405803777 即 203.0.113.1）。这里把它们转换回点分形式。
 */
public class IpUtils {

	/**
	 * 是否为转换过的地址（全为数字，且在 32 位无符号整数范围内）
	 */
	public static boolean isConvertible(String ip) {
		// Ten digits are enough for any value up to 4294967295 and keep Long.parseLong from
		// overflowing.
		if (ip == null || ip.length() == 0 || ip.length() > 10) {
			return false;
		}
		for (int i = 0; i < ip.length(); i++) {
			if (!Character.isDigit(ip.charAt(i))) {
				return false;
			}
		}
		return Long.parseLong(ip) <= 0xFFFFFFFFL;
	}

	/**
	 * 转换为点分形式；不可转换时原样返回
	 */
	public static String convert(String ip) {
		if (!isConvertible(ip)) {
			return ip;
		}
		long v = Long.parseLong(ip);
		// Each shift and mask takes one byte, high byte first: 16909060 is 0x01020304 and becomes
		// 1.2.3.4.
		return ((v >> 24) & 0xFF) + "." + ((v >> 16) & 0xFF) + "." + ((v >> 8) & 0xFF) + "." + (v & 0xFF);
	}

	/**
	 * 转换列表中可转换的地址，其余原样保留；null 返回 null
	 */
	public static List<String> convertIps(List<String> ips) {
		if (ips == null) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		for (String ip : ips) {
			list.add(convert(ip));
		}
		return list;
	}

	/**
	 * 只保留并转换可转换的地址；null 返回空列表
	 */
	public static List<String> convertAll(List<String> ips) {
		List<String> list = new ArrayList<String>();
		if (ips != null) {
			for (String ip : ips) {
				if (isConvertible(ip)) {
					list.add(convert(ip));
				}
			}
		}
		return list;
	}
}
