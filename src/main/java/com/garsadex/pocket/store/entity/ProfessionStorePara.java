package com.garsadex.pocket.store.entity;

/**
 * 开关一个增值服务：productId 为产品类型名，status 1 为开、0 为关
 */
public class ProfessionStorePara {

	public String productId;
	public int status;
}
