package server;

import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.login.request.AuthKeyEncoder;
import com.garsadex.pocket.protobuf.PB_AthAlgorithm;
import com.garsadex.pocket.protobuf.PB_AthAuthReq;
import com.garsadex.pocket.protobuf.PB_AthAuthRsp;
import com.garsadex.pocket.protobuf.PB_AthFindPasswordReq;
import com.garsadex.pocket.protobuf.PB_AthFindPasswordRsp;
import com.garsadex.pocket.protobuf.PB_AthKickWebRsp;
import com.garsadex.pocket.protobuf.PB_AthLoginReq;
import com.garsadex.pocket.protobuf.PB_AthLoginRsp;
import com.garsadex.pocket.protobuf.PB_AthLogoutRsp;
import com.garsadex.pocket.protobuf.PB_AthModifyPasswordReq;
import com.garsadex.pocket.protobuf.PB_AthModifyPasswordRsp;
import com.garsadex.pocket.protobuf.PB_AthPwdForceModifyReq;
import com.garsadex.pocket.protobuf.PB_AthPwdForceModifyRsp;
import com.garsadex.pocket.protobuf.PB_AthVerifyTicketReq;
import com.garsadex.pocket.protobuf.PB_AthVerifyTicketRsp;
import com.garsadex.pocket.protobuf.PB_AthWebStatus;
import com.garsadex.pocket.protobuf.PB_EntryIp;
import com.garsadex.pocket.protobuf.PB_EntryIpPool;
import com.garsadex.pocket.protobuf.PB_EntryIpType;
import com.garsadex.pocket.protobuf.PB_PidType;
import com.garsadex.pocket.protobuf.PB_TdcLoginReq;
import com.garsadex.pocket.protobuf.PB_TdcLoginRsp;
import com.garsadex.pocket.utils.crypto.AesUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.wire.ByteString;
import com.squareup.wire.Wire;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the backend server: the account actions of module 2 (auth) and 10 (QR login).
 * Passwords are compared as the client sends them (HashUtils.hash of the password).
 */
public class AuthHandlers {

	private final ServerState state;
	private final Wire wire = new Wire();

	private AuthHandlers(ServerState state) {
		this.state = state;
	}

	static void register(MoaServer server) {
		final AuthHandlers a = new AuthHandlers(server.getState());
		server.register(ActionCodes.LOGIN, false, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return a.login(s, body);
			}
		});
		server.register(ActionCodes.AUTH, false, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return a.auth(s, body);
			}
		});
		server.register(ActionCodes.VERIFY_TICKET, false, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return a.verifyTicket(s, body);
			}
		});
		server.register(ActionCodes.LOGOUT, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return a.logout(s);
			}
		});
		server.register(ActionCodes.MODIFY_PASSWORD, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return a.modifyPassword(s, body);
			}
		});
		server.register(ActionCodes.FORCE_MODIFY_PASSWORD, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return a.forceModifyPassword(s, body);
			}
		});
		int[] findActions = { ActionCodes.FIND_PASSWORD_LOGIN, ActionCodes.FIND_PASSWORD_AUTO_LOGIN,
				ActionCodes.FIND_PASSWORD_CAPTCHA, ActionCodes.FIND_PASSWORD_RESEND, ActionCodes.FIND_PASSWORD_MODIFY,
				ActionCodes.FIND_PASSWORD_GET_PASSWD };
		for (final int action : findActions) {
			server.register(action, false, new Handler() {
				public byte[] handle(Session s, byte[] body) throws Exception {
					return a.findPassword(action, body);
				}
			});
		}
		server.register(ActionCodes.TDC_LOGIN, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return a.tdcLogin(s, body);
			}
		});
		server.register(ActionCodes.KICK_WEB, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return a.kickWeb(s);
			}
		});
		server.register(ActionCodes.COMPANY_MODIFY_NAME, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return a.modifyCompanyName(s, body);
			}
		});
		server.register(ActionCodes.COMPANY_DISBAND, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return a.disbandCompany(s);
			}
		});
		// the web console's login page asks for a QR code to show (HTTP, no session yet)
		server.getHttp().register("createTdc", new HttpJsonServer.Method() {
			public Object call(Map<String, String> params, String body) {
				Map<String, Object> r = new LinkedHashMap<String, Object>();
				r.put("result", 0);
				r.put("tdc", a.state.newTdc());
				return r;
			}
		});
	}

	// ---------------------------------------------------------------- LOGIN: seed and algorithm

	byte[] login(Session s, byte[] body) throws Exception {
		PB_AthLoginReq req = wire.parseFrom(body, PB_AthLoginReq.class);
		ServerState.Seed cfg = state.seed;
		s.signOut();
		s.loginAccount = req.login_account;
		s.device = req.unique_code;
		s.seed = state.randomBytes(16);
		s.algorithm = cfg.algorithm == null ? PB_AthAlgorithm.PBALGO_NONE : PB_AthAlgorithm.valueOf(cfg.algorithm);
		PB_AthLoginRsp rsp = new PB_AthLoginRsp();
		rsp.result = 0;
		rsp.server_version = cfg.serverVersion;
		rsp.auth_seed = ByteString.of(s.seed);
		rsp.auth_algo = s.algorithm;
		rsp.latest_client_ver = cfg.latestClientVersion;
		rsp.update_url = cfg.updateUrl;
		rsp.ip_pool = ipPool(req.ip_pool_ver);
		return rsp.toByteArray();
	}

	/** The entry IP pool, or null when the client already holds this version. */
	private PB_EntryIpPool ipPool(Integer clientVersion) {
		ServerState.IpPool p = state.seed.ipPool;
		if (p == null || (clientVersion != null && clientVersion.intValue() == p.version)) {
			return null;
		}
		PB_EntryIpPool pool = new PB_EntryIpPool();
		pool.version = p.version;
		pool.ips = new ArrayList<PB_EntryIp>();
		for (ServerState.EntryIp e : p.ips) {
			PB_EntryIp ip = new PB_EntryIp();
			ip.ip = e.ip;
			ip.type = e.master ? PB_EntryIpType.PBEIT_MASTER.ordinal() : PB_EntryIpType.PBEIT_MASTER.ordinal() + 1;
			pool.ips.add(ip);
		}
		return pool;
	}

	// ---------------------------------------------------------------- AUTH: account and password

	byte[] auth(Session s, byte[] body) throws Exception {
		PB_AthAuthReq req = wire.parseFrom(body, PB_AthAuthReq.class);
		PB_AthAuthRsp rsp = new PB_AthAuthRsp();
		if (s.seed == null || req.encrypt_data == null) {
			rsp.result = ErrorCodes.PASSWORD_ERROR;
			return rsp.toByteArray();
		}
		AuthKeyEncoder.AuthData d = AuthKeyEncoder.decode(req.encrypt_data.toByteArray(), s.seed,
				s.algorithm == PB_AthAlgorithm.PBALGO_AES);
		ServerState.User u = d == null ? null : state.findByAccount(d.account);
		if (u == null || !Arrays.equals(d.seed, s.seed) || !state.checkPassword(u, d.passwordHash)
				|| (s.loginAccount != null && !s.loginAccount.trim().equalsIgnoreCase(d.account.trim()))) {
			rsp.result = ErrorCodes.PASSWORD_ERROR;
			return rsp.toByteArray();
		}
		// a seed answers one AUTH only
		s.seed = null;
		ServerState.Ticket t = state.issueTicket(u);
		s.pid = u.pid;
		s.did = t.did;
		s.ticket = t.value;
		rsp.result = 0;
		rsp.pid = u.pid;
		rsp.did = t.did;
		rsp.ticket = ByteString.of(t.value.getBytes(StandardCharsets.UTF_8));
		rsp.web_status = u.webOnline ? PB_AthWebStatus.AWS_ONLINE : PB_AthWebStatus.AWS_OFFLINE;
		rsp.ptype = u.admin ? PB_PidType.PID_ADMIN : PB_PidType.PID_PERSONAL;
		rsp.is_private_cloud = state.seed.company.privateCloud;
		rsp.domain_name = state.seed.company.domain;
		rsp.sheet_status = state.recordLogin(u) ? 1 : 0;
		rsp.server_time = System.currentTimeMillis();
		return rsp.toByteArray();
	}

	// ---------------------------------------------------------------- VERIFY_TICKET

	byte[] verifyTicket(Session s, byte[] body) throws Exception {
		PB_AthVerifyTicketReq req = wire.parseFrom(body, PB_AthVerifyTicketReq.class);
		PB_AthVerifyTicketRsp rsp = new PB_AthVerifyTicketRsp();
		ServerState.Ticket t = findTicket(req);
		ServerState.User u = t == null ? null : state.user(t.pid);
		if (u == null) {
			rsp.result = ErrorCodes.TICKET_INVALID;
			return rsp.toByteArray();
		}
		s.pid = u.pid;
		s.did = t.did;
		s.ticket = t.value;
		s.device = req.unique_code;
		ServerState.Seed cfg = state.seed;
		rsp.result = 0;
		rsp.pid = u.pid;
		rsp.did = t.did;
		rsp.ticket = ByteString.of(t.value.getBytes(StandardCharsets.UTF_8));
		rsp.server_version = cfg.serverVersion;
		rsp.ip_pool = ipPool(req.ip_pool_ver);
		rsp.latest_client_ver = cfg.latestClientVersion;
		rsp.update_url = cfg.updateUrl;
		rsp.web_status = u.webOnline ? PB_AthWebStatus.AWS_ONLINE : PB_AthWebStatus.AWS_OFFLINE;
		rsp.ptype = u.admin ? PB_PidType.PID_ADMIN : PB_PidType.PID_PERSONAL;
		rsp.server_time = System.currentTimeMillis();
		rsp.is_private_cloud = cfg.company.privateCloud;
		rsp.sheet_status = 1;
		return rsp.toByteArray();
	}

	/**
	 * The ticket the request names: sent as is, or (AES) encrypted with the time it carries in
	 * encrypt_data, as VerifyProtoNet does.
	 */
	private ServerState.Ticket findTicket(PB_AthVerifyTicketReq req) {
		if (req.ticket == null || req.pid == null) {
			return null;
		}
		byte[] sent = req.ticket.toByteArray();
		List<ServerState.Ticket> candidates = state.ticketsOf(req.pid);
		for (ServerState.Ticket t : candidates) {
			if (req.did != null && req.did.longValue() != t.did) {
				continue;
			}
			byte[] expect;
			if (req.encrypt_data != null) {
				String time = new String(req.encrypt_data.toByteArray());
				try {
					expect = AesUtils.encrypt(time, t.value);
				} catch (Exception e) {
					continue;
				}
			} else {
				expect = t.value.getBytes(StandardCharsets.UTF_8);
			}
			if (Arrays.equals(expect, sent)) {
				return t;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- LOGOUT, passwords

	byte[] logout(Session s) {
		state.revokeTicket(s.ticket);
		s.signOut();
		PB_AthLogoutRsp rsp = new PB_AthLogoutRsp();
		rsp.result = 0;
		return rsp.toByteArray();
	}

	byte[] modifyPassword(Session s, byte[] body) throws Exception {
		PB_AthModifyPasswordReq req = wire.parseFrom(body, PB_AthModifyPasswordReq.class);
		PB_AthModifyPasswordRsp rsp = new PB_AthModifyPasswordRsp();
		ServerState.User u = state.user(s.pid);
		if (req.old_password == null || !state.checkPassword(u, req.old_password.toByteArray())) {
			rsp.result = ErrorCodes.PASSWORD_ERROR;
		} else if (req.new_password == null) {
			rsp.result = ErrorCodes.PASSWORD_ERROR;
		} else {
			state.setPassword(u, req.new_password.toByteArray());
			rsp.result = 0;
		}
		return rsp.toByteArray();
	}

	byte[] forceModifyPassword(Session s, byte[] body) throws Exception {
		PB_AthPwdForceModifyReq req = wire.parseFrom(body, PB_AthPwdForceModifyReq.class);
		PB_AthPwdForceModifyRsp rsp = new PB_AthPwdForceModifyRsp();
		if (req.password == null) {
			rsp.result = ErrorCodes.PASSWORD_ERROR;
		} else {
			state.setPassword(state.user(s.pid), req.password.toByteArray());
			rsp.result = 0;
		}
		return rsp.toByteArray();
	}

	// ---------------------------------------------------------------- FIND_PASSWORD_*

	byte[] findPassword(int action, byte[] body) throws Exception {
		PB_AthFindPasswordReq req = wire.parseFrom(body, PB_AthFindPasswordReq.class);
		PB_AthFindPasswordRsp rsp = new PB_AthFindPasswordRsp();
		ServerState.User u = state.findByAccount(req.login_account);
		if (u == null) {
			rsp.result = ErrorCodes.CONTACT_NOT_EXIST;
			return rsp.toByteArray();
		}
		ServerState.Captcha c = state.captcha(u.account);
		if (action == ActionCodes.FIND_PASSWORD_LOGIN || action == ActionCodes.FIND_PASSWORD_AUTO_LOGIN) {
			state.newCaptcha(u);
			rsp.result = 0;
			rsp.domains = Collections.singletonList(state.seed.company.domain);
		} else if (action == ActionCodes.FIND_PASSWORD_RESEND) {
			if (c == null) {
				rsp.result = ErrorCodes.CAPTCHA_ERROR;
			} else {
				state.newCaptcha(u);
				rsp.result = 0;
			}
		} else if (action == ActionCodes.FIND_PASSWORD_CAPTCHA) {
			if (c == null || req.captcha == null || !c.code.equals(req.captcha.trim())) {
				rsp.result = ErrorCodes.CAPTCHA_ERROR;
			} else {
				c.verified = true;
				rsp.result = 0;
			}
		} else if (action == ActionCodes.FIND_PASSWORD_MODIFY) {
			if (c == null || !c.verified || req.new_password == null) {
				rsp.result = ErrorCodes.CAPTCHA_ERROR;
			} else {
				state.setPassword(u, req.new_password.toByteArray());
				state.clearCaptcha(u.account);
				rsp.result = 0;
			}
		} else {
			// FIND_PASSWORD_GET_PASSWD: only after the captcha was entered, for the user's company
			if (c == null || !c.verified) {
				rsp.result = ErrorCodes.CAPTCHA_ERROR;
			} else if (req.did != null && req.did.longValue() != state.seed.company.did) {
				rsp.result = ErrorCodes.CONTACT_NOT_EXIST;
			} else {
				rsp.result = 0;
				rsp.domains = Collections.singletonList(state.seed.company.domain);
			}
		}
		return rsp.toByteArray();
	}

	// ---------------------------------------------------------------- QR login, web kick

	byte[] tdcLogin(Session s, byte[] body) throws Exception {
		PB_TdcLoginReq req = wire.parseFrom(body, PB_TdcLoginReq.class);
		PB_TdcLoginRsp rsp = new PB_TdcLoginRsp();
		String ticket = req.ticket == null ? null : new String(req.ticket.toByteArray(), StandardCharsets.UTF_8);
		ServerState.Ticket t = state.ticket(ticket);
		if (t == null || t.pid != s.pid) {
			rsp.result = ErrorCodes.TICKET_INVALID;
		} else if (!state.takeTdc(req.tdc_info)) {
			rsp.result = ErrorCodes.TDC_INVALID;
		} else {
			if (req.login_type == null || req.login_type.intValue() == 0) {
				state.setWebOnline(state.user(s.pid), true);
			}
			rsp.result = 0;
		}
		return rsp.toByteArray();
	}

	byte[] kickWeb(Session s) {
		state.setWebOnline(state.user(s.pid), false);
		PB_AthKickWebRsp rsp = new PB_AthKickWebRsp();
		rsp.result = 0;
		return rsp.toByteArray();
	}

	// ---------------------------------------------------------------- company (JSON bodies)

	private static byte[] jsonResult(int result) {
		JsonObject o = new JsonObject();
		o.addProperty("result", result);
		return o.toString().getBytes(StandardCharsets.UTF_8);
	}

	byte[] modifyCompanyName(Session s, byte[] body) {
		if (!state.user(s.pid).admin) {
			return jsonResult(ErrorCodes.NO_PERMISSION);
		}
		JsonObject req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
		String name = req.has("name") ? req.get("name").getAsString().trim() : "";
		if (name.length() < 2) {
			return jsonResult(ErrorCodes.JSON_PARSE_ERROR);
		}
		state.setCompanyName(name);
		return jsonResult(0);
	}

	byte[] disbandCompany(Session s) {
		if (!state.user(s.pid).admin) {
			return jsonResult(ErrorCodes.NO_PERMISSION);
		}
		state.startDisband();
		return jsonResult(0);
	}
}
