/*
 * Runs LoginProtobufNet's account calls against the server that the StandInServer rule starts,
 * checking each callback result together with the server's own state, such as its tickets,
 * captchas and passwords. The static login helper does the two-step handshake. It first asks for
 * an EncryptedLoginPayload seed, then authenticates with AuthKeyEncoder's output built from that
 * seed. VerifyProtoNetTest reuses the helper and Capture. Every test reads a Capture as soon as
 * the call returns, so it expects the callback to have run by then.
 */
package com.garsadex.pocket.login.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.connect.ConnectManager;
import com.garsadex.pocket.login.request.AuthKeyEncoder;
import com.garsadex.pocket.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

import server.ServerState;

/**
 * Account jobs of LoginProtobufNet against the stand-in server: log in (seed, then auth), wrong
 * password, log out, change password, find password by captcha.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginProtobufNetTest {

	/**
	 * Public so VerifyProtoNetTest can log in with the same account. The tests expect the server
	 * to know this account as user 10002 on device 1001.
	 */
	public static final String ACCOUNT = "lina@garsadex.example";
	public static final String PASSWORD = "Lina@2024";

	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own rule and
	 * server state.
	 */
	@Rule
	public final StandInServer server = new StandInServer();

	/** Keeps the last result a call delivered. */
	static class Capture implements ResultCallback {
		/**
		 * Stays null until a callback arrives. A later call overwrites it, so only the last result
		 * can be checked.
		 */
		CallbackResult<?> result;

		@Override
		public <T> void onResult(CallbackResult<T> r) {
			// The unbounded wildcard on the field lets this generic method store a result of any
			// payload type.
			result = r;
		}
	}

	/** LOGIN for the seed, then AUTH with the account and password encoded for it. */
	public static CallbackResult<?> login(String account, String password) throws Exception {
		// A new LoginProtobufNet for each login, so no seed is carried over from an earlier
		// handshake.
		LoginProtobufNet net = new LoginProtobufNet();
		LoginDeviceInfo info = new LoginDeviceInfo();
		// Only the account goes into the seed request; the password is used only in the second
		// step, encoded against the seed.
		info.loginAccount = account;
		Capture seed = new Capture();
		net.login(info, seed);
		assertNotNull(seed.result);
		// The message carries the result's text, so a failed seed step shows the server's answer.
		assertFalse("seed: " + seed.result, seed.result.isError);
		Capture auth = new Capture();
		// The seed data must be an EncryptedLoginPayload, otherwise the cast throws before
		// authenticate is called.
		net.authenticate(AuthKeyEncoder.encode(account, password, (EncryptedLoginPayload) seed.result.data), auth);
		// Null if authenticate delivered no callback before returning.
		return auth.result;
	}

	@Test
	public void logInWithSeededAccount() throws Exception {
		CallbackResult<?> r = login(ACCOUNT, PASSWORD);

		assertFalse(r.toString(), r.isError);
		LoginResponse rsp = (LoginResponse) r.data;
		assertEquals(10002L, rsp.userId);
		assertEquals(1001L, rsp.deviceId);
		// The server must have issued exactly one ticket for this user.
		List<ServerState.Ticket> tickets = server.get().getState().ticketsOf(10002L);
		assertEquals(1, tickets.size());
		// The session key bytes, decoded as UTF-8, must equal the value of that server ticket.
		assertEquals(tickets.get(0).value, new String(rsp.sessionKey, StandardCharsets.UTF_8));
		// Besides the server-side ticket, a successful auth must also leave a ticket in the
		// client's memory.
		assertTrue(ConnectManager.getInstance().hasMemoryTicket());
	}

	@Test
	public void wrongPasswordGetsTheServersError() throws Exception {
		CallbackResult<?> r = login(ACCOUNT, "Lina@2025");

		assertTrue(r.isError);
		// The server's PASSWORD_ERROR code is passed through to the caller unchanged.
		assertEquals(ErrorCodes.PASSWORD_ERROR, r.errorCode);
		// A refused login leaves no ticket on either side.
		assertTrue(server.get().getState().ticketsOf(10002L).isEmpty());
		assertFalse(ConnectManager.getInstance().hasMemoryTicket());
	}

	@Test
	public void logOutRevokesTheTicket() throws Exception {
		assertFalse(login(ACCOUNT, PASSWORD).isError);

		Capture out = new Capture();
		// logout is static and acts on the connection that the login above left signed in.
		LoginProtobufNet.logout(out);

		assertFalse(out.result.toString(), out.result.isError);
		// On success the payload is the integer 0, boxed, so it is compared to 0 as an Integer.
		assertEquals(0, out.result.data);
		assertTrue(server.get().getState().ticketsOf(10002L).isEmpty());
		// signed out on this connection: an account call is refused
		Capture kick = new Capture();
		// kickWeb serves only to probe the connection state after logout.
		LoginProtobufNet.kickWeb(kick);
		assertEquals(ErrorCodes.NOT_LOGGED_IN, kick.result.errorCode);
	}

	@Test
	public void changePasswordThenLogInWithTheNewOne() throws Exception {
		assertFalse(login(ACCOUNT, PASSWORD).isError);
		// modifyPassword reads the old password from username and the new one from password; here
		// the old one is wrong.
		LoginAccount wrongOld = new LoginAccount();
		wrongOld.username = "not-it";
		wrongOld.password = "Lina@2025";
		Capture refused = new Capture();
		LoginProtobufNet.modifyPassword(wrongOld, refused);
		// The wrong old password is refused with the same code as a wrong login password.
		assertEquals(ErrorCodes.PASSWORD_ERROR, refused.result.errorCode);

		LoginAccount change = new LoginAccount();
		// The real old password goes in username, as the server expects.
		change.username = PASSWORD;
		change.password = "Lina@2025";
		Capture changed = new Capture();
		LoginProtobufNet.modifyPassword(change, changed);
		assertFalse(changed.result.toString(), changed.result.isError);

		// After the change the old password must fail and the new one must log in.
		assertEquals(ErrorCodes.PASSWORD_ERROR, login(ACCOUNT, PASSWORD).errorCode);
		assertFalse(login(ACCOUNT, "Lina@2025").isError);
	}

	@Test
	public void findPasswordByCaptcha() throws Exception {
		// Password recovery takes three requests on one LoginProtobufNet, each chosen by endpoint:
		// AFPT_LOGIN issues a captcha, AFPT_CAPTCHA checks it, AFPT_MODIFY sets the new password
		// carried in nonce.
		LoginProtobufNet net = new LoginProtobufNet();
		LoginRequest ask = new LoginRequest();
		ask.account = ACCOUNT;
		ask.endpoint = LoginProtobufNet.FindPasswordType.AFPT_LOGIN;
		Capture asked = new Capture();
		net.findPassword(ask, asked);
		assertFalse(asked.result.toString(), asked.result.isError);
		// The test reads the issued code from the server state, so it never has to guess it.
		String captcha = server.get().getState().captcha(ACCOUNT).code;

		// a new password before the captcha is entered is refused
		LoginRequest early = new LoginRequest();
		// This request is built once and sent twice: here before the captcha is checked, and again
		// below after the check.
		early.account = ACCOUNT;
		early.endpoint = LoginProtobufNet.FindPasswordType.AFPT_MODIFY;
		early.nonce = "Lina@2026";
		Capture refused = new Capture();
		net.findPassword(early, refused);
		assertEquals(ErrorCodes.CAPTCHA_ERROR, refused.result.errorCode);

		LoginRequest wrong = new LoginRequest();
		wrong.account = ACCOUNT;
		wrong.endpoint = LoginProtobufNet.FindPasswordType.AFPT_CAPTCHA;
		// Picks a code that surely differs from the issued one. If the issued code is 123456 it
		// sends 654321, otherwise it sends 123456.
		wrong.sessionId = captcha.equals("123456") ? "654321" : "123456";
		Capture bad = new Capture();
		net.findPassword(wrong, bad);
		assertEquals(ErrorCodes.CAPTCHA_ERROR, bad.result.errorCode);

		LoginRequest enter = new LoginRequest();
		enter.account = ACCOUNT;
		enter.endpoint = LoginProtobufNet.FindPasswordType.AFPT_CAPTCHA;
		// The captcha goes in the sessionId field.
		enter.sessionId = captcha;
		Capture entered = new Capture();
		net.findPassword(enter, entered);
		assertFalse(entered.result.toString(), entered.result.isError);

		Capture modified = new Capture();
		// The same AFPT_MODIFY request is now accepted, because the captcha was checked just
		// before.
		net.findPassword(early, modified);
		assertFalse(modified.result.toString(), modified.result.isError);

		// The recovered password logs in and the old one is refused.
		assertFalse(login(ACCOUNT, "Lina@2026").isError);
		assertEquals(ErrorCodes.PASSWORD_ERROR, login(ACCOUNT, PASSWORD).errorCode);
	}
}
