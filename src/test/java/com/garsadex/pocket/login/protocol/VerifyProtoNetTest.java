/*
 * Logs in with LoginProtobufNetTest's helper, then drops the connection through ConnectManager. It
 * then checks whether VerifyProtoNet.verifySync accepts the saved ticket on the new connection.
 * savedTicket turns a LoginResponse into the VerifyRequest a relaunch would send: user id, device
 * id and session key. The tests cover a plain re-verify, one made after the stored "Algorithm"
 * preference is set to PBALGO_AES, and one made after logout has revoked the ticket.
 */
package com.garsadex.pocket.login.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.connect.ConnectManager;
import com.garsadex.pocket.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Re-verifying a saved ticket on a new connection (relaunch or reconnect).
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyProtoNetTest {

	@Rule
	public final StandInServer server = new StandInServer();

	/**
	 * Maps the login's userId, deviceId and sessionKey onto the request's accountId, deviceId and
	 * ticket.
	 */
	private static VerifyRequest savedTicket(LoginResponse login) {
		VerifyRequest req = new VerifyRequest();
		req.accountId = login.userId;
		req.deviceId = login.deviceId;
		req.ticket = login.sessionKey;
		return req;
	}

	@Test
	public void reVerifySavedTicketOnANewConnection() throws Exception {
		CallbackResult<?> login = LoginProtobufNetTest.login(LoginProtobufNetTest.ACCOUNT, LoginProtobufNetTest.PASSWORD);
		VerifyRequest req = savedTicket((LoginResponse) login.data);
		// the app starts again: a new connection that has not verified anything
		ConnectManager.getInstance().disconnect();
		// Proves the disconnect really cleared the ticket held in memory, so the check after
		// verifying is meaningful.
		assertFalse(ConnectManager.getInstance().hasMemoryTicket());

		LoginProtobufNetTest.Capture c = new LoginProtobufNetTest.Capture();
		VerifyProtoNet.verifySync(req, true, c);

		assertFalse(c.result.toString(), c.result.isError);
		VerifyResult v = (VerifyResult) c.result.data;
		assertEquals(10002L, v.accountId);
		assertEquals(1001L, v.deviceId);
		// A successful verify puts the ticket back in memory.
		assertTrue(ConnectManager.getInstance().hasMemoryTicket());
	}

	@Test
	public void aesEncryptedTicketIsAccepted() throws Exception {
		CallbackResult<?> login = LoginProtobufNetTest.login(LoginProtobufNetTest.ACCOUNT, LoginProtobufNetTest.PASSWORD);
		VerifyRequest req = savedTicket((LoginResponse) login.data);
		ConnectManager.getInstance().disconnect();
		// The preference is written after the login and before verifying, so only the verify step
		// sees the AES setting.
		MoaApplication.getInstance().getPreferences().saveString("Algorithm",
				EncryptedLoginPayload.EncryptAlgorithm.PBALGO_AES.name());

		LoginProtobufNetTest.Capture c = new LoginProtobufNetTest.Capture();
		VerifyProtoNet.verifySync(req, true, c);

		assertFalse(c.result.toString(), c.result.isError);
		assertEquals(10002L, ((VerifyResult) c.result.data).accountId);
	}

	@Test
	public void revokedTicketIsRefused() throws Exception {
		CallbackResult<?> login = LoginProtobufNetTest.login(LoginProtobufNetTest.ACCOUNT, LoginProtobufNetTest.PASSWORD);
		VerifyRequest req = savedTicket((LoginResponse) login.data);
		// Logout has to run while the login's connection is still up, because it acts on that
		// connection; only then is the connection dropped.
		LoginProtobufNet.logout(new LoginProtobufNetTest.Capture());
		ConnectManager.getInstance().disconnect();

		LoginProtobufNetTest.Capture c = new LoginProtobufNetTest.Capture();
		VerifyProtoNet.verifySync(req, true, c);

		assertTrue(c.result.isError);
		// A revoked ticket is refused with TICKET_INVALID, and the ticket held in memory stays
		// cleared.
		assertEquals(ErrorCodes.TICKET_INVALID, c.result.errorCode);
		assertFalse(ConnectManager.getInstance().hasMemoryTicket());
	}
}
