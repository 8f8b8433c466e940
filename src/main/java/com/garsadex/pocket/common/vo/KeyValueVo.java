package com.garsadex.pocket.common.vo;

/**
 * 一对 id 与数值（如服务端 id 与数据版本）。
 */
public class KeyValueVo {
	public long key;
	public int value;

	public KeyValueVo() {
	}

	public KeyValueVo(long key, int value) {
		this.key = key;
		this.value = value;
	}
}
