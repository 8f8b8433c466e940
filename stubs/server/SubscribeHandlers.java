package server;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.protobuf.PB_SubGetRecordListReq;
import com.garsadex.pocket.protobuf.PB_SubGetRecordListRsp;
import com.garsadex.pocket.protobuf.PB_SubGetRecordsReq;
import com.garsadex.pocket.protobuf.PB_SubGetRecordsRsp;
import com.garsadex.pocket.protobuf.PB_SubPushInfo;
import com.garsadex.pocket.protobuf.PB_SubSetRecordReq;
import com.garsadex.pocket.protobuf.PB_SubSetRecordRsp;
import com.garsadex.pocket.protobuf.PB_Subscription;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.wire.Wire;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the backend server: the subscription-account (订阅号) actions of module 70. The
 * company's subscription accounts come from subscribe_seed.json; each user's status (1 subscribed,
 * 2 unsubscribed) and subscribe time are kept in memory, starting from the account's default.
 */
public class SubscribeHandlers {

	/** One subscription account of the catalogue. */
	static class Account {
		long id;
		long version;
		long sortId;
		String name;
		String shortDes;
		String longDes;
		int defaultStatus;
		long imPid;
		long createTime;
	}

	/** A user's own status of one account. */
	static class UserSub {
		int status;
		long subTime;
	}

	private final Wire wire = new Wire();
	private final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
	/** pid -> (account id -> the user's status) */
	private final Map<Long, Map<Long, UserSub>> userSubs = new HashMap<Long, Map<Long, UserSub>>();

	SubscribeHandlers(JsonObject seed) {
		long now = System.currentTimeMillis();
		for (JsonElement e : seed.getAsJsonArray("subscriptions")) {
			JsonObject o = e.getAsJsonObject();
			Account a = new Account();
			a.id = o.get("id").getAsLong();
			a.version = o.get("version").getAsLong();
			a.sortId = o.get("sortId").getAsLong();
			a.name = o.get("name").getAsString();
			a.shortDes = o.get("shortDes").getAsString();
			a.longDes = o.get("longDes").getAsString();
			a.defaultStatus = o.get("defaultStatus").getAsInt();
			a.imPid = o.get("imPid").getAsLong();
			a.createTime = now;
			accounts.put(a.id, a);
		}
	}

	static void register(MoaServer server) {
		final SubscribeHandlers h;
		try {
			h = new SubscribeHandlers(ServerState.loadSeedJson("subscribe_seed.json"));
		} catch (IOException e) {
			throw new IllegalStateException("subscribe_seed.json", e);
		}
		server.register(ActionCodes.SUB_GET_RECORD_LIST, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return h.getRecordList(session.pid, h.wire.parseFrom(body, PB_SubGetRecordListReq.class)).toByteArray();
			}
		});
		server.register(ActionCodes.SUB_SET_RECORD, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return h.setRecord(session.pid, h.wire.parseFrom(body, PB_SubSetRecordReq.class)).toByteArray();
			}
		});
		server.register(ActionCodes.SUB_GET_RECORDS, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return h.getRecords(session.pid, h.wire.parseFrom(body, PB_SubGetRecordsReq.class)).toByteArray();
			}
		});
	}

	private UserSub sub(long pid, Account a) {
		Map<Long, UserSub> m = userSubs.get(pid);
		if (m == null) {
			m = new HashMap<Long, UserSub>();
			userSubs.put(pid, m);
		}
		UserSub s = m.get(a.id);
		if (s == null) {
			s = new UserSub();
			s.status = a.defaultStatus;
			s.subTime = a.defaultStatus == 1 ? a.createTime : 0;
			m.put(a.id, s);
		}
		return s;
	}

	private PB_Subscription full(long pid, Account a) {
		UserSub s = sub(pid, a);
		PB_Subscription p = new PB_Subscription();
		p.id = a.id;
		p.version = a.version;
		p.status = s.status;
		p.sort_id = a.sortId;
		p.name = a.name;
		p.short_des = a.shortDes;
		p.long_des = a.longDes;
		PB_SubPushInfo push = new PB_SubPushInfo();
		push.push_display = a.shortDes;
		push.push_flag = 1L;
		p.push_info = push;
		p.create_time = a.createTime;
		p.modify_time = a.createTime;
		if (s.subTime > 0) {
			p.sub_time = s.subTime;
		}
		if (a.imPid > 0) {
			p.im_pid = a.imPid;
		}
		return p;
	}

	/** Whether the client's copy (version, status) differs from the account as this user sees it. */
	private boolean changed(long pid, Account a, PB_Subscription known) {
		long version = known.version == null ? 0 : known.version;
		int status = known.status == null ? 0 : known.status;
		return version < a.version || status != sub(pid, a).status;
	}

	/**
	 * Every account the client lacks or holds an older copy of, split into subscribed (subs) and
	 * unsubscribed (unsubs); ids the client holds that no longer exist come back in del_ids.
	 */
	synchronized PB_SubGetRecordListRsp getRecordList(long pid, PB_SubGetRecordListReq req) {
		Map<Long, PB_Subscription> known = new HashMap<Long, PB_Subscription>();
		List<Long> delIds = new ArrayList<Long>();
		if (req.subs != null) {
			for (PB_Subscription p : req.subs) {
				if (p.id == null) {
					continue;
				}
				if (accounts.containsKey(p.id)) {
					known.put(p.id, p);
				} else {
					delIds.add(p.id);
				}
			}
		}
		List<PB_Subscription> subs = new ArrayList<PB_Subscription>();
		List<PB_Subscription> unsubs = new ArrayList<PB_Subscription>();
		for (Account a : accounts.values()) {
			PB_Subscription k = known.get(a.id);
			if (k != null && !changed(pid, a, k)) {
				continue;
			}
			if (sub(pid, a).status == 1) {
				subs.add(full(pid, a));
			} else {
				unsubs.add(full(pid, a));
			}
		}
		PB_SubGetRecordListRsp rsp = new PB_SubGetRecordListRsp();
		rsp.result = 0;
		rsp.subs = subs;
		rsp.unsubs = unsubs;
		rsp.del_ids = delIds;
		return rsp;
	}

	/** Subscribes (1, answering the subscribe time) or unsubscribes (2) the user. */
	synchronized PB_SubSetRecordRsp setRecord(long pid, PB_SubSetRecordReq req) {
		PB_SubSetRecordRsp rsp = new PB_SubSetRecordRsp();
		Account a = req.id == null ? null : accounts.get(req.id);
		if (a == null) {
			rsp.result = ErrorCodes.DATA_DELETED;
			return rsp;
		}
		if (req.status == null || (req.status != 1 && req.status != 2)) {
			rsp.result = CallbackUtils.CODE_INVALID_PARAM;
			return rsp;
		}
		UserSub s = sub(pid, a);
		s.status = req.status;
		if (s.status == 1) {
			s.subTime = System.currentTimeMillis();
			rsp.sub_time = s.subTime;
		} else {
			s.subTime = 0;
		}
		rsp.result = 0;
		return rsp;
	}

	/** The accounts asked for: deleted ones in del_ids, changed ones in full, unchanged ones left out. */
	synchronized PB_SubGetRecordsRsp getRecords(long pid, PB_SubGetRecordsReq req) {
		PB_SubGetRecordsRsp rsp = new PB_SubGetRecordsRsp();
		List<PB_Subscription> subs = new ArrayList<PB_Subscription>();
		List<Long> delIds = new ArrayList<Long>();
		Set<Long> seen = new HashSet<Long>();
		if (req.subs != null) {
			for (PB_Subscription p : req.subs) {
				if (p.id == null || !seen.add(p.id)) {
					continue;
				}
				Account a = accounts.get(p.id);
				if (a == null) {
					delIds.add(p.id);
				} else if (changed(pid, a, p)) {
					subs.add(full(pid, a));
				}
			}
		}
		rsp.result = 0;
		rsp.subs = subs;
		rsp.del_ids = delIds;
		return rsp;
	}
}
