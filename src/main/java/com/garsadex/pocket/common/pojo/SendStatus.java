/*
 * Three send states stored as ordinals. parse maps an ordinal back to its state: for example, 1
 * gives SUCCESS, while 3 or -1 give null.
 */
package com.garsadex.pocket.common.pojo;

/**
 * 发送状态（按序号存储与传递）。
 */
public enum SendStatus {
	SENDING, SUCCESS, FAILURE;

	/**
	 * 序号对应的状态；不在范围内（如 -1 表示未设置）时为 null。
	 */
	public static SendStatus parse(int ordinal) {
		SendStatus[] all = values();
		return ordinal >= 0 && ordinal < all.length ? all[ordinal] : null;
	}
}
