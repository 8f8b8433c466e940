/*
 * Lazily created singleton that forwards start and stop to the CoreServiceManager obtained for the
 * application instance on each call. It holds no state of its own.
 */
package com.garsadex.pocket.appservice.maintain;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.appservice.CoreServiceManager;

/**
 * 服务维护：启动或停止保活的核心服务
 */
public class MaintainManager {

	private static MaintainManager instance;

	private MaintainManager() {
	}

	/**
	 * Synchronized, so concurrent first calls create only one instance.
	 */
	public static synchronized MaintainManager getInstance() {
		if (instance == null) {
			instance = new MaintainManager();
		}
		return instance;
	}

	public void start() {
		CoreServiceManager.getInstance(MoaApplication.getInstance()).start();
	}

	public void stop() {
		CoreServiceManager.getInstance(MoaApplication.getInstance()).stop();
	}
}
