package com.garsadex.pocket;


import android.os.AsyncTask;

import com.garsadex.pocket.connect.ConnectManager;

import org.junit.rules.ExternalResource;

import java.util.concurrent.ThreadPoolExecutor;

import server.MoaServer;
import server.ServerState;

/**
 * The stand-in server for one test: started on a free loopback port with no saved login or session settings, the app
 * pointed at it, and stopped (with the app's connection dropped) after the test.
 */
public final class StandInServer extends ExternalResource {

	private MoaServer server;

	@Override
	protected void before() throws Exception {
		ServerClock.clearLogin();
		// as in a new process: no company settings from an earlier test's session
		SessionState.getInstance().domainSetting = null;
		server = MoaServer.start(0);
		// no birthday reminder unless a test asks for one: what a test sees does not hang on the month it runs in
		for (ServerState.User u : server.getState().seed.users) {
			u.birthday = null;
		}
		ConnectManager.setServerAddress("127.0.0.1", server.getPort());
	}

	@Override
	protected void after() {
		ConnectManager.getInstance().disconnect();
		server.stop();
		// Requests still in flight fail now, and background tasks finish; their answers reach the
		// screens within this test rather than in the next one.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 5000;
		for (int i = 0; i < 10 || (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty())
				&& System.currentTimeMillis() < end; i++) {
			JobTestSupport.idleMain();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		JobTestSupport.idleMain();
	}

	public MoaServer get() {
		return server;
	}
}
