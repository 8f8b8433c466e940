/*
 * Describes one value-added module's state as decoded from a queryConfigure reply and kept in
 * StoreService's module cache.
 */
package com.garsadex.pocket.store.service;

/**
 * 一个增值服务模块的开通状态：module 为服务端模块名，data 为模块附带的数据，time 为到期时间
 */
public class ConfigureItem {

	public String module;
	public boolean enabled;
	public String data;
	public long time;

	public ConfigureItem() {
	}

	public ConfigureItem(boolean enabled) {
		this.enabled = enabled;
	}

	public ConfigureItem(String module, boolean enabled) {
		this.module = module;
		this.enabled = enabled;
	}

	/**
	 * Lists every field, for logging.
	 */
	@Override
	public String toString() {
		return "ConfigureItem{module=" + module + ", enabled=" + enabled + ", data=" + data + ", time=" + time + "}";
	}
}
