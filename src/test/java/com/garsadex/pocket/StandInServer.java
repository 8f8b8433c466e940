package com.garsadex.pocket;

import com.garsadex.pocket.connect.ConnectManager;

import org.junit.rules.ExternalResource;

import server.MoaServer;

/**
 * The stand-in server for one test: started on a free loopback port with no saved login, the app
 * pointed at it, and stopped (with the app's connection dropped) after the test.
 */
public final class StandInServer extends ExternalResource {

	private MoaServer server;

	@Override
	protected void before() throws Exception {
		ServerClock.clearLogin();
		server = MoaServer.start(0);
		ConnectManager.setServerAddress("127.0.0.1", server.getPort());
	}

	@Override
	protected void after() {
		ConnectManager.getInstance().disconnect();
		server.stop();
	}

	public MoaServer get() {
		return server;
	}
}
