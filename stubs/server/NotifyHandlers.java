package server;

import com.garsadex.pocket.notify.net.NotifyNetItem;
import com.garsadex.pocket.notify.net.NotifyRequests;
import com.garsadex.pocket.notify.c.VoteManager;
import com.garsadex.pocket.notify.pojo.Notification;
import com.garsadex.pocket.notify.pojo.Vote;
import com.garsadex.pocket.notify.pojo.VoteItem;
import com.garsadex.pocket.notify.pojo.VoteType;
import com.garsadex.pocket.reply.pojo.Reply;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for the backend server: work notices (module 45, Gson JSON bodies, version 8, as
 * NotifyRequests sends them). Notices are kept in memory per company. A notice reaches the pids it
 * names, or the whole company when it names none (or only groups); its sender lists it under "own".
 * Lists page by reach time (newest first, before the given time). Favourites and reads are per
 * person; once someone is named a writer, only writers may send; only the company's admin names
 * them (or an approved 开通权限 for 发通知, through ProcessHandlers). Votes (VoteManager's actions 11-13)
 * are kept per company with each person's latest choice; counts are summed from the choices. A
 * notice's reply count is counted from the replies ReplyHandlers keeps on it.
 */
public class NotifyHandlers {

	static final int MODULE = 45;
	static final int LIST = (MODULE << 16) | 1;
	static final int GET = (MODULE << 16) | 2;
	static final int CREATE = (MODULE << 16) | 3;
	static final int MODIFY = (MODULE << 16) | 4;
	static final int REVOKE = (MODULE << 16) | 5;
	static final int FAVORITE = (MODULE << 16) | 6;
	static final int STATUS = (MODULE << 16) | 7;
	static final int CHECK_WRITE = (MODULE << 16) | 8;
	static final int SEARCH = (MODULE << 16) | 9;
	static final int READ = (MODULE << 16) | 10;
	static final int WRITERS = (MODULE << 16) | 15;
	static final int SET_WRITER = (MODULE << 16) | 16;
	static final int VOTE_SAVE = (MODULE << 16) | 11;
	static final int VOTE_GET = (MODULE << 16) | 12;
	static final int VOTE_CAST = (MODULE << 16) | 13;

	static final int OK = 0;
	static final int NOT_FOUND = -127; // ErrorCodes.ITEM_NOT_FOUND
	static final int NO_RIGHT = -120; // ErrorCodes.NO_PERMISSION
	static final int INVALID = -5; // CallbackUtils.CODE_INVALID_PARAM (请求参数有误), as ImHandlers

	private static final class Entry {
		Notification n;
		long did;
		long senderPid;
		final Set<Long> favoriteBy = new HashSet<Long>();
		final Set<Long> readBy = new HashSet<Long>();
	}

	private static final class VoteEntry {
		Vote v;
		long did;
		final Map<Long, List<Integer>> choices = new LinkedHashMap<Long, List<Integer>>();
	}

	private static final Map<MoaServer, NotifyHandlers> running = new WeakHashMap<MoaServer, NotifyHandlers>();

	private final Gson gson = new Gson();
	private ServerState state;
	private MoaServer server;
	private final Map<Long, VoteEntry> votes = new LinkedHashMap<Long, VoteEntry>();
	private long nextVoteId = 700;
	private final Map<Long, Entry> notices = new LinkedHashMap<Long, Entry>();
	private final Map<Long, Set<Long>> writers = new LinkedHashMap<Long, Set<Long>>();
	private long nextSid = 9000;
	private long lastTime;

	static void register(MoaServer server) {
		final NotifyHandlers h = new NotifyHandlers();
		h.state = server.getState();
		h.server = server;
		synchronized (NotifyHandlers.class) {
			running.put(server, h);
		}
		int[] actions = { LIST, GET, CREATE, MODIFY, REVOKE, FAVORITE, STATUS, CHECK_WRITE, SEARCH, READ, WRITERS,
				SET_WRITER };
		for (final int action : actions) {
			server.register(action, true, new Handler() {
				public byte[] handle(Session s, byte[] body) throws Exception {
					NotifyRequests.Req req = h.gson.fromJson(new String(body, StandardCharsets.UTF_8),
							NotifyRequests.Req.class);
					NotifyRequests.Rsp rsp = h.handle(s, action, req == null ? new NotifyRequests.Req() : req);
					return h.gson.toJson(rsp).getBytes(StandardCharsets.UTF_8);
				}
			});
		}
		for (final int action : new int[] { VOTE_SAVE, VOTE_GET, VOTE_CAST }) {
			server.register(action, true, new Handler() {
				public byte[] handle(Session s, byte[] body) throws Exception {
					VoteManager.Req req = h.gson.fromJson(new String(body, StandardCharsets.UTF_8), VoteManager.Req.class);
					VoteManager.Rsp rsp = h.vote(s, action, req == null ? new VoteManager.Req() : req);
					return h.gson.toJson(rsp).getBytes(StandardCharsets.UTF_8);
				}
			});
		}
	}

	/** The notices of a running server, for the workflow part whose approvals name writers. */
	static synchronized NotifyHandlers of(MoaServer server) {
		return running.get(server);
	}

	/** Member pid of company did may send notices. */
	synchronized void allow(long did, long pid) {
		writersOf(did).add(pid);
	}

	synchronized VoteManager.Rsp vote(Session s, int action, VoteManager.Req req) {
		VoteManager.Rsp rsp = new VoteManager.Rsp();
		if (action == VOTE_SAVE) {
			Vote v = req.vote;
			if (v == null || empty(v.subject) || v.type == null || v.items == null || v.items.isEmpty()) {
				rsp.result = INVALID;
				return rsp;
			}
			VoteEntry e = new VoteEntry();
			e.v = v;
			e.did = s.did;
			v.id = nextVoteId++;
			votes.put(v.id, e);
			rsp.vote = voteView(e, s.pid);
			return rsp;
		}
		VoteEntry e = req.voteId == null ? null : votes.get(req.voteId);
		if (e == null || e.did != s.did) {
			rsp.result = NOT_FOUND;
			return rsp;
		}
		if (action == VOTE_CAST) {
			List<Integer> choice = req.choice;
			if (choice == null || choice.isEmpty() || (e.v.type == VoteType.SINGLE && choice.size() > 1)) {
				rsp.result = INVALID;
				return rsp;
			}
			for (Integer c : choice) {
				if (c == null || c < 0 || c >= e.v.items.size()) {
					rsp.result = INVALID;
					return rsp;
				}
			}
			e.choices.put(s.pid, new ArrayList<Integer>(new java.util.LinkedHashSet<Integer>(choice)));
		} else if (action != VOTE_GET) {
			rsp.result = INVALID;
			return rsp;
		}
		rsp.vote = voteView(e, s.pid);
		return rsp;
	}

	/** a copy with the counts summed from everyone's choices and the reader's own choice */
	private Vote voteView(VoteEntry e, long pid) {
		Vote c = gson.fromJson(gson.toJson(e.v), Vote.class);
		for (VoteItem item : c.items) {
			item.count = 0;
			for (List<Integer> chosen : e.choices.values()) {
				if (chosen.contains(item.subId)) {
					item.count++;
				}
			}
		}
		c.myChoice = e.choices.get(pid);
		return c;
	}

	synchronized NotifyRequests.Rsp handle(Session s, int action, NotifyRequests.Req req) {
		NotifyRequests.Rsp rsp = new NotifyRequests.Rsp();
		rsp.result = OK;
		switch (action) {
		case LIST:
			rsp.items = page(s, Boolean.TRUE.equals(req.own), req.before == null ? 0 : req.before,
					req.limit == null ? 0 : req.limit, null);
			break;
		case SEARCH: {
			if (req.keyword == null || req.keyword.trim().isEmpty()) {
				rsp.result = INVALID;
				break;
			}
			List<Notification> all = page(s, false, 0, 0, req.keyword.trim());
			int from = (int) Math.min(all.size(), req.offset == null ? 0 : req.offset);
			int limit = req.limit == null || req.limit <= 0 ? all.size() : req.limit;
			int to = Math.min(all.size(), from + limit);
			rsp.items = new ArrayList<Notification>(all.subList(from, to));
			rsp.hasMore = to < all.size() ? 1 : 0;
			break;
		}
		case GET: {
			Entry e = visible(s, req.serverId);
			if (e == null) {
				rsp.result = NOT_FOUND;
			} else {
				rsp.item = view(e, s.pid);
			}
			break;
		}
		case CREATE:
			if (!mayWrite(s)) {
				rsp.result = NO_RIGHT;
			} else if (req.item == null || empty(req.item.title) && empty(req.item.content)) {
				rsp.result = INVALID;
			} else {
				Entry e = new Entry();
				e.n = req.item;
				e.did = s.did;
				e.senderPid = s.pid;
				e.n.createdBy = String.valueOf(s.pid);
				e.n.serverId = nextSid++;
				e.n.createTime = now();
				e.n.reachTime = e.n.createTime;
				e.n.status = 0;
				e.n.targetNum = e.n.targetPids == null ? 0 : e.n.targetPids.size();
				notices.put(e.n.serverId, e);
				rsp.item = view(e, s.pid);
			}
			break;
		case MODIFY: {
			Entry e = req.item == null ? null : notices.get(req.item.serverId);
			if (e == null || e.did != s.did) {
				rsp.result = NOT_FOUND;
			} else if (e.senderPid != s.pid) {
				rsp.result = NO_RIGHT;
			} else {
				long sid = e.n.serverId;
				e.n = req.item;
				e.n.serverId = sid;
				e.n.createdBy = String.valueOf(e.senderPid);
				e.n.reachTime = now();
				e.n.status = 0;
				e.n.targetNum = e.n.targetPids == null ? 0 : e.n.targetPids.size();
				e.readBy.clear();
				rsp.item = view(e, s.pid);
			}
			break;
		}
		case REVOKE: {
			Entry e = req.serverId == null ? null : notices.get(req.serverId);
			if (e == null || e.did != s.did) {
				rsp.result = NOT_FOUND;
			} else if (e.senderPid != s.pid) {
				rsp.result = NO_RIGHT;
			} else {
				e.n.status = 1;
				rsp.item = view(e, s.pid);
			}
			break;
		}
		case FAVORITE:
		case READ: {
			Entry e = visible(s, req.serverId);
			if (e == null) {
				rsp.result = NOT_FOUND;
			} else if (action == READ) {
				e.readBy.add(s.pid);
			} else if (Boolean.TRUE.equals(req.favorite)) {
				e.favoriteBy.add(s.pid);
			} else {
				e.favoriteBy.remove(s.pid);
			}
			break;
		}
		case STATUS:
			rsp.states = new ArrayList<NotifyNetItem>();
			if (req.ids != null) {
				for (Long id : req.ids) {
					Entry e = visible(s, id);
					if (e != null) {
						NotifyNetItem i = new NotifyNetItem();
						i.id = e.n.serverId;
						i.serverId = e.n.serverId;
						i.readNum = e.readBy.size();
						i.replyNum = replies(e);
						i.status = e.n.status;
						i.time = e.n.reachTime;
						rsp.states.add(i);
					}
				}
			}
			break;
		case CHECK_WRITE:
			rsp.allowed = mayWrite(s);
			break;
		case WRITERS:
			rsp.pids = new ArrayList<Long>(writersOf(s.did));
			break;
		case SET_WRITER:
			if (req.serverId == null) {
				rsp.result = INVALID;
			} else if (state.user(s.pid) == null || !state.user(s.pid).admin) {
				rsp.result = NO_RIGHT;
			} else if (Boolean.TRUE.equals(req.allowed)) {
				writersOf(s.did).add(req.serverId);
			} else {
				writersOf(s.did).remove(req.serverId);
			}
			rsp.pids = new ArrayList<Long>(writersOf(s.did));
			break;
		default:
			rsp.result = INVALID;
		}
		return rsp;
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** strictly increasing, so reach times page without ties */
	private long now() {
		lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
		return lastTime;
	}

	private Set<Long> writersOf(long did) {
		Set<Long> w = writers.get(did);
		if (w == null) {
			w = new HashSet<Long>();
			writers.put(did, w);
		}
		return w;
	}

	private boolean mayWrite(Session s) {
		Set<Long> w = writersOf(s.did);
		return w.isEmpty() || w.contains(s.pid);
	}

	private static boolean reaches(Entry e, long pid) {
		List<Long> pids = e.n.targetPids;
		return pids == null || pids.isEmpty() || pids.contains(pid);
	}

	private Entry visible(Session s, Long serverId) {
		Entry e = serverId == null ? null : notices.get(serverId);
		if (e == null || e.did != s.did || (e.senderPid != s.pid && !reaches(e, s.pid))) {
			return null;
		}
		return e;
	}

	/** a copy with the reader's own favourite flag and the read count */
	private Notification view(Entry e, long pid) {
		Notification c = gson.fromJson(gson.toJson(e.n), Notification.class);
		c.favorite = e.favoriteBy.contains(pid);
		c.readNum = e.readBy.size();
		c.replyNum = replies(e);
		c.own = e.senderPid == pid;
		return c;
	}

	private int replies(Entry e) {
		ReplyHandlers r = ReplyHandlers.of(server);
		return r == null ? 0 : r.count(e.did, Reply.ReplyType.NOTIFY, e.n.serverId);
	}

	private List<Notification> page(Session s, boolean own, long before, int limit, String keyword) {
		List<Entry> hits = new ArrayList<Entry>();
		for (Entry e : notices.values()) {
			if (e.did != s.did) {
				continue;
			}
			if (own ? e.senderPid != s.pid : !reaches(e, s.pid)) {
				continue;
			}
			if (before > 0 && e.n.reachTime >= before) {
				continue;
			}
			if (keyword != null && !(contains(e.n.title, keyword) || contains(e.n.content, keyword))) {
				continue;
			}
			hits.add(e);
		}
		Collections.sort(hits, new Comparator<Entry>() {
			public int compare(Entry a, Entry b) {
				return Long.compare(b.n.reachTime, a.n.reachTime);
			}
		});
		List<Notification> items = new ArrayList<Notification>();
		for (Entry e : hits) {
			if (limit > 0 && items.size() >= limit) {
				break;
			}
			items.add(view(e, s.pid));
		}
		return items;
	}

	private static boolean contains(String text, String keyword) {
		return text != null && text.toLowerCase().contains(keyword.toLowerCase());
	}
}
