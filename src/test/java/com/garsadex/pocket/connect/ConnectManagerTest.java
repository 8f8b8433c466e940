/*
 * Tests ConnectManager and NetworkSender against a MoaServer on a free local port, with no
 * Robolectric runner. Each test starts its own server, points ConnectManager at it, and
 * disconnects then stops it afterwards. nextLocalEvent busy-polls the receive queue for local
 * tunnel events. In these tests op 0 arrives on connecting, and op 1 arrives for the old tunnel
 * when the link is lost. The tests check reconnection after a dropped link, and the error codes
 * for an unknown action, a call made before login, and an address where nothing listens.
 */
package com.garsadex.pocket.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garsadex.moa.MoaResult;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.protocol.NetworkSender;
import com.garsadex.pocket.protobuf.PB_AthLoginReq;
import com.garsadex.pocket.protobuf.PB_AthLoginRsp;
import com.squareup.wire.Wire;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.MoaServer;

/**
 * The transport against the stand-in server: a dropped connection comes back, and requests fail
 * with the transport's error codes.
 */
public class ConnectManagerTest {

	private MoaServer server;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port; getPort reports the port that was actually
		// bound.
		server = MoaServer.start(0);
		ConnectManager.setServerAddress("127.0.0.1", server.getPort());
	}

	@After
	public void tearDown() {
		// The getInstance object outlives a single test, so its connection is closed here before
		// the server stops.
		ConnectManager.getInstance().disconnect();
		server.stop();
	}

	private static byte[] loginRequest() {
		PB_AthLoginReq req = new PB_AthLoginReq();
		req.login_account = "lina@garsadex.example";
		req.client_version = "1.0";
		return req.toByteArray();
	}

	/** Reads from the receive queue until the local tunnel event op arrives. */
	private static MoaResult nextLocalEvent(int op) {
		// Deadline of 15 s. Packets that are not local, or that carry another op, are read and
		// dropped. fail throws, so the return null below is never reached.
		long end = System.currentTimeMillis() + 15000;
		MoaResult r = new MoaResult();
		while (System.currentTimeMillis() < end) {
			if (NetworkSender.recvPacket(r) == 0 && r.isLocal && r.localOperType == op) {
				return r;
			}
		}
		fail("no local event " + op);
		return null;
	}

	@Test
	public void droppedConnectionReconnects() throws Exception {
		MoaResult r = new MoaResult();
		// The last argument is the timeout; 0 means the login succeeded.
		assertEquals(0, NetworkSender.sendWithTimeout((short) 2, ActionCodes.LOGIN, loginRequest(), r, 5));
		ConnectManager cm = ConnectManager.getInstance();
		int first = cm.getTunnel();
		assertEquals(first, nextLocalEvent(0).tunnel);

		server.dropConnections();

		// After the drop, op 1 comes first for the old tunnel, then op 0 for a new tunnel with a
		// different number.
		assertEquals(first, nextLocalEvent(1).tunnel);
		int second = nextLocalEvent(0).tunnel;
		assertNotEquals(first, second);
		assertTrue(cm.isConnected());
		assertEquals(ConnectState.MOA_CONNECTED_SUCCESS, new ConnectStatusRecorder().getState());
		MoaResult again = new MoaResult();
		assertEquals(0, NetworkSender.sendWithTimeout((short) 2, ActionCodes.LOGIN, loginRequest(), again, 5));
		PB_AthLoginRsp rsp = new Wire().parseFrom(again.objectBytes, PB_AthLoginRsp.class);
		// A 16-byte auth_seed from the second login shows the new connection serves requests.
		assertEquals(16, rsp.auth_seed.size());
	}

	@Test
	public void requestsFailWithTransportErrors() throws Exception {
		MoaResult r = new MoaResult();
		// An action code built from 99,1 is unknown to the server; KICK_WEB sent before any login
		// gets NOT_LOGGED_IN.
		assertEquals(ErrorCodes.UNKNOWN_ACTION, NetworkSender.send((short) 99, ActionCodes.build(99, 1), null, r));
		assertEquals(ErrorCodes.NOT_LOGGED_IN, NetworkSender.send((short) 2, ActionCodes.KICK_WEB, null, r));

		server.stop();
		// Waits for the op 1 loss event so that the old link is known to be gone before the
		// address changes.
		nextLocalEvent(1);
		// the freed port may be taken by another program's server at once: the address now names a port this test
		// holds bound, where nothing listens
		try (Socket held = new Socket()) {
			held.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			ConnectManager.setServerAddress("127.0.0.1", held.getLocalPort());
			// With nothing listening on the held port, the 2 s send gives NOT_CONNECTED and the
			// connect state stays non-zero.
			assertEquals(ErrorCodes.NOT_CONNECTED, NetworkSender.sendWithTimeout((short) 2, ActionCodes.LOGIN,
					loginRequest(), r, 2));
			assertNotEquals(0, ConnectManager.getInstance().getConnectState());
		}
	}
}
