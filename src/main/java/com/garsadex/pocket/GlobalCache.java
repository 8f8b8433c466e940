package com.garsadex.pocket;

import com.garsadex.pocket.roster.vo.DomainSetting;

/**
 * Process-wide values kept in memory for the running session (the company's domain setting).
 */
public class GlobalCache {

	private static final GlobalCache INSTANCE = new GlobalCache();

	/** the current company's settings, null until loaded */
	public volatile DomainSetting domainSetting;

	private GlobalCache() {
	}

	public static GlobalCache getInstance() {
		return INSTANCE;
	}
}
