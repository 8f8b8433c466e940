/*
 * Pairs an object id with the version held locally; both are set through the constructor.
 */
package com.garsadex.pocket.common.vo;

/**
 * 一个对象的 id 与本地已有的版本，用于向服务器查询更新。
 */
public class AppVersionReq {
	public long id;
	public int version;

	public AppVersionReq(long id, int version) {
		this.id = id;
		this.version = version;
	}
}
