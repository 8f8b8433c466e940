package server;

import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.protobuf.PB_DomainSet;
import com.garsadex.pocket.protobuf.PB_DomainSetContral;
import com.garsadex.pocket.protobuf.PB_DomainSetContralType;
import com.garsadex.pocket.protobuf.PB_DomainSetReq;
import com.garsadex.pocket.protobuf.PB_RstResultRsp;
import com.garsadex.pocket.protobuf.PB_SrvmapDomain;
import com.garsadex.pocket.protobuf.PB_SrvmapDomainFindReq;
import com.garsadex.pocket.protobuf.PB_SrvmapDomainFindRsp;
import com.garsadex.pocket.roster.net.DomainNetService;
import com.squareup.wire.Wire;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the backend server: the company (domain) settings that DomainNetService syncs and
 * changes (organization type, hiding members' accounts), and the company lookup that gives its
 * creation time. Settings are kept in memory per company; each change raises their version, and
 * a sync from a client holding the current version answers the version alone.
 */
public class DomainHandlers {

	static final class Setting {
		long version = 1;
		String organization;
		int hideAccount;
		int vip;
	}

	private final ServerState state;
	private final Wire wire = new Wire();
	private final Map<Long, Setting> settings = new HashMap<Long, Setting>();

	DomainHandlers(ServerState state) {
		this.state = state;
	}

	static void register(MoaServer server) {
		final DomainHandlers h = new DomainHandlers(server.getState());
		server.register(DomainNetService.DOMAIN_SYNC, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.sync(s, body);
			}
		});
		server.register(DomainNetService.DOMAIN_SET, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.set(s, body);
			}
		});
		server.register(DomainNetService.DOMAIN_FIND, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.find(s, body);
			}
		});
	}

	private Setting setting(long did) {
		Setting st = settings.get(did);
		if (st == null) {
			st = new Setting();
			settings.put(did, st);
		}
		return st;
	}

	synchronized byte[] sync(Session s, byte[] body) throws Exception {
		PB_DomainSet req = wire.parseFrom(body, PB_DomainSet.class);
		Setting st = setting(s.did);
		PB_DomainSet rsp = new PB_DomainSet();
		rsp.version = st.version;
		if (req.version == null || req.version != st.version) {
			rsp.organization = st.organization;
			rsp.hide_account = st.hideAccount;
			rsp.vip = st.vip;
		}
		return rsp.toByteArray();
	}

	synchronized byte[] set(Session s, byte[] body) throws Exception {
		PB_DomainSetReq req = wire.parseFrom(body, PB_DomainSetReq.class);
		PB_RstResultRsp rsp = new PB_RstResultRsp();
		ServerState.User u = state.user(s.pid);
		if (u == null || !u.admin) {
			rsp.result = ErrorCodes.NO_PERMISSION;
			return rsp.toByteArray();
		}
		PB_DomainSet ds = req.domain_set;
		PB_DomainSetContral c = req.contral;
		if (ds == null) {
			rsp.result = ErrorCodes.SERVER_ERROR;
			return rsp.toByteArray();
		}
		boolean all = c == null || c.op == null || c.op == PB_DomainSetContralType.PDSCT_ALL.ordinal();
		Setting st = setting(s.did);
		if ((all || isOn(c.organization)) && ds.organization != null) {
			st.organization = ds.organization;
		}
		if ((all || isOn(c.hide_account)) && ds.hide_account != null) {
			st.hideAccount = ds.hide_account;
		}
		st.version++;
		rsp.result = 0;
		return rsp.toByteArray();
	}

	synchronized byte[] find(Session s, byte[] body) throws Exception {
		PB_SrvmapDomainFindReq req = wire.parseFrom(body, PB_SrvmapDomainFindReq.class);
		PB_SrvmapDomainFindRsp rsp = new PB_SrvmapDomainFindRsp();
		long did = req.did == null || req.did == 0 ? s.did : req.did;
		ServerState.Company company = state.seed.company;
		if (company == null || company.did != did) {
			rsp.result = ErrorCodes.DOMAIN_SETTING_NOT_FOUND;
			return rsp.toByteArray();
		}
		PB_SrvmapDomain d = new PB_SrvmapDomain();
		d.did = company.did;
		d.name = company.name;
		d.create_time = company.createTime;
		rsp.result = 0;
		rsp.smdom = d;
		return rsp.toByteArray();
	}

	private static boolean isOn(Integer flag) {
		return flag != null && flag == 1;
	}
}
