package server;

import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.common.vo.KeyValueVo;
import com.garsadex.pocket.moment.net.MomentProtobufNet;
import com.garsadex.pocket.moment.pojo.Moment;
import com.garsadex.pocket.moment.pojo.MomentCategory;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the backend server: moments (module 60, Gson JSON bodies, version 8, as
 * MomentProtobufNet sends them). Moments, categories and black lists are kept in memory per
 * company. A list pages by serverId (newest first, below fromSid), may filter by senders and
 * category, and reports which of the moments the client holds are gone; a reader sees the moments
 * sent to him, his department or one above it (or to no range), except from people who black-listed
 * him. CHECK answers whether a moment newer than the reader's last list exists. A moment is deleted
 * by its sender, the company's admin or a holder of 动态管理 (PrivilegeType.PRVLG_MNG_MONMENT, module 7).
 */
public class MomentHandlers {

	static final int MODULE = 60;
	static final int DELETE = (MODULE << 16) | 1;
	static final int ADD = (MODULE << 16) | 2;
	static final int LIST = (MODULE << 16) | 3;
	static final int GET = (MODULE << 16) | 4;
	static final int CATEGORY = (MODULE << 16) | 5;
	static final int ACTIVITY_CATEGORY = (MODULE << 16) | 6;
	static final int GET_BLACK = (MODULE << 16) | 7;
	static final int CHANGE_BLACK = (MODULE << 16) | 8;
	static final int CHECK = (MODULE << 16) | 9;
	static final int CHECK_BLACK = (MODULE << 16) | 10;
	static final int SET_CATEGORY = (MODULE << 16) | 11;

	static final int OK = 0;
	static final int NOT_FOUND = -163; // ErrorCodes.MOMENT_DELETED
	static final int NO_RIGHT = -120; // ErrorCodes.NO_PERMISSION
	static final int INVALID = -5; // CallbackUtils.CODE_INVALID_PARAM (请求参数有误), as ImHandlers
	static final int MAX_CONTENT = 5000;

	private static final class Entry {
		Moment m;
		long did;
		long senderPid;
	}

	private static final class Company {
		final List<MomentCategory> categories = new ArrayList<MomentCategory>();
		int categoryVersion = 0;
		final Map<Long, Set<Long>> blackLists = new LinkedHashMap<Long, Set<Long>>();
		final Map<Long, Long> lastSeen = new LinkedHashMap<Long, Long>();
	}

	private final Gson gson = new Gson();
	private ServerState state;
	private StoreHandlers store;
	private final Map<Long, Entry> moments = new LinkedHashMap<Long, Entry>();
	private final Map<Long, Company> companies = new LinkedHashMap<Long, Company>();
	private long nextSid = 7000;

	static void register(MoaServer server) {
		final MomentHandlers h = new MomentHandlers();
		h.state = server.getState();
		h.store = StoreHandlers.of(server);
		int[] actions = { DELETE, ADD, LIST, GET, CATEGORY, ACTIVITY_CATEGORY, GET_BLACK, CHANGE_BLACK, CHECK,
				CHECK_BLACK, SET_CATEGORY };
		for (final int action : actions) {
			server.register(action, true, new Handler() {
				public byte[] handle(Session s, byte[] body) throws Exception {
					MomentProtobufNet.Req req = h.gson.fromJson(new String(body, StandardCharsets.UTF_8),
							MomentProtobufNet.Req.class);
					MomentProtobufNet.Rsp rsp = h.handle(s, action, req == null ? new MomentProtobufNet.Req() : req);
					return h.gson.toJson(rsp).getBytes(StandardCharsets.UTF_8);
				}
			});
		}
	}

	private Company company(long did) {
		Company c = companies.get(did);
		if (c == null) {
			c = new Company();
			companies.put(did, c);
		}
		return c;
	}

	private Set<Long> blackOf(Company c, long pid) {
		Set<Long> b = c.blackLists.get(pid);
		if (b == null) {
			b = new HashSet<Long>();
			c.blackLists.put(pid, b);
		}
		return b;
	}

	/**
	 * the reader may see the moment: same company, its sender has not black-listed the reader, and it
	 * was sent to the reader
	 */
	private boolean visible(Session s, Entry e) {
		return e != null && e.did == s.did && (e.senderPid == s.pid
				|| (!blackOf(company(s.did), e.senderPid).contains(s.pid) && sentTo(s.pid, e.m)));
	}

	/** sent to everyone (no range), to this person, or to his department or one above it */
	private boolean sentTo(long pid, Moment m) {
		boolean noGroups = m.gids == null || m.gids.isEmpty();
		if (noGroups && (m.pids == null || m.pids.isEmpty()) || m.pids != null && m.pids.contains(pid)) {
			return true;
		}
		ServerState.User u = state.user(pid);
		for (long dept = u == null ? 0 : u.deptId; dept > 0 && !noGroups; dept = parentOf(dept)) {
			if (m.gids.contains(dept)) {
				return true;
			}
		}
		return false;
	}

	private long parentOf(long dept) {
		for (ServerState.Department d : state.seed.departments) {
			if (d.id == dept) {
				return d.parentId;
			}
		}
		return 0;
	}

	synchronized MomentProtobufNet.Rsp handle(Session s, int action, MomentProtobufNet.Req req) {
		MomentProtobufNet.Rsp rsp = new MomentProtobufNet.Rsp();
		rsp.result = OK;
		Company c = company(s.did);
		switch (action) {
		case ADD: {
			Moment m = req.moment;
			if (m == null || ((m.content == null || m.content.trim().isEmpty())
					&& (m.attachmentList == null || m.attachmentList.isEmpty()))) {
				rsp.result = INVALID;
			} else if (m.content != null && m.content.length() > MAX_CONTENT) {
				rsp.result = INVALID;
			} else {
				Entry e = new Entry();
				e.m = m;
				e.did = s.did;
				e.senderPid = s.pid;
				// the client's local id and send status stay on the client
				m.id = 0;
				m.sendStatus = null;
				m.serverId = nextSid++;
				m.did = s.did;
				m.createdBy = String.valueOf(s.pid);
				m.createdTime = System.currentTimeMillis();
				m.version = 1;
				// the copy readers get is sent (the poster's sending state stays with the poster)
				m.sendStatus = SendStatus.SUCCESS;
				moments.put(m.serverId, e);
				rsp.serverId = m.serverId;
				rsp.createdTime = m.createdTime;
				rsp.version = m.version;
			}
			break;
		}
		case DELETE: {
			Entry e = req.serverId == null ? null : moments.get(req.serverId);
			ServerState.User u = state.user(s.pid);
			if (e == null || e.did != s.did) {
				rsp.result = NOT_FOUND;
			} else if (e.senderPid != s.pid && (u == null || !u.admin) && (store == null || !store.holds("7", s.pid))) {
				rsp.result = NO_RIGHT;
			} else {
				moments.remove(req.serverId);
			}
			break;
		}
		case GET: {
			Entry e = req.serverId == null ? null : moments.get(req.serverId);
			if (!visible(s, e)) {
				rsp.result = NOT_FOUND;
			} else {
				rsp.moment = e.m;
			}
			break;
		}
		case LIST: {
			long from = req.fromSid == null ? 0 : req.fromSid;
			int count = req.count == null || req.count <= 0 ? Integer.MAX_VALUE : req.count;
			List<Entry> all = new ArrayList<Entry>(moments.values());
			rsp.moments = new ArrayList<Moment>();
			for (int i = all.size() - 1; i >= 0 && rsp.moments.size() < count; i--) {
				Entry e = all.get(i);
				if (!visible(s, e) || (from > 0 && e.m.serverId >= from)) {
					continue;
				}
				if (req.userIds != null && !req.userIds.isEmpty() && !req.userIds.contains(e.senderPid)) {
					continue;
				}
				if (req.tagIds != null && !req.tagIds.isEmpty() && !hasCategory(e.m, req.tagIds)) {
					continue;
				}
				rsp.moments.add(e.m);
			}
			rsp.deletedServerIds = new ArrayList<Long>();
			if (req.known != null) {
				for (KeyValueVo k : req.known) {
					if (!visible(s, moments.get(k.key))) {
						rsp.deletedServerIds.add(k.key);
					}
				}
			}
			if (from <= 0) {
				c.lastSeen.put(s.pid, nextSid - 1);
			}
			break;
		}
		case CATEGORY:
		case ACTIVITY_CATEGORY:
			rsp.categories = new ArrayList<MomentCategory>(c.categories);
			rsp.activityCategories = new ArrayList<MomentCategory>();
			rsp.version = c.categoryVersion;
			break;
		case SET_CATEGORY:
			if (req.version != null && req.version >= 0 && req.version != c.categoryVersion) {
				rsp.result = INVALID;
			} else {
				c.categories.clear();
				if (req.categories != null) {
					c.categories.addAll(req.categories);
				}
				c.categoryVersion++;
			}
			rsp.categories = new ArrayList<MomentCategory>(c.categories);
			rsp.version = c.categoryVersion;
			break;
		case GET_BLACK:
			rsp.blackList = new ArrayList<Long>(blackOf(c, s.pid));
			break;
		case CHANGE_BLACK:
			blackOf(c, s.pid).clear();
			if (req.blackList != null) {
				blackOf(c, s.pid).addAll(req.blackList);
			}
			break;
		case CHECK: {
			Long seen = c.lastSeen.get(s.pid);
			boolean newer = false;
			for (Entry e : moments.values()) {
				if (visible(s, e) && e.senderPid != s.pid && (seen == null || e.m.serverId > seen)) {
					newer = true;
				}
			}
			rsp.flag = newer;
			break;
		}
		case CHECK_BLACK: {
			boolean blocked = false;
			for (Map.Entry<Long, Set<Long>> b : c.blackLists.entrySet()) {
				if (b.getKey() != s.pid && b.getValue().contains(s.pid)) {
					blocked = true;
				}
			}
			rsp.flag = blocked;
			break;
		}
		default:
			rsp.result = INVALID;
		}
		return rsp;
	}

	private static boolean hasCategory(Moment m, List<String> tagIds) {
		if (m.categories == null) {
			return false;
		}
		for (MomentCategory cat : m.categories) {
			if (tagIds.contains(cat.hashcode) || tagIds.contains(cat.category)) {
				return true;
			}
		}
		return false;
	}
}
