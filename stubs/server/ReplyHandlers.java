package server;

import com.garsadex.pocket.reply.pojo.Reply;
import com.garsadex.pocket.reply.service.ReplyService;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the backend server: replies and comments (module 61, Gson JSON bodies, version 8,
 * as ReplyService sends them) on notices, moments and the other objects that take replies. Replies
 * are kept in memory per company (a like needs no text); a list answers those of one type on the given objects (subSids),
 * oldest first. The objects' own lists count their replies here (count).
 */
public class ReplyHandlers {

	static final int MODULE = 61;
	static final int CREATE = (MODULE << 16) | 1;
	static final int LIST = (MODULE << 16) | 2;

	static final int OK = 0;
	static final int INVALID = -5; // CallbackUtils.CODE_INVALID_PARAM (请求参数有误), as ImHandlers

	private static final class Entry {
		Reply r;
		long did;
	}

	private static final Map<MoaServer, ReplyHandlers> running = new WeakHashMap<MoaServer, ReplyHandlers>();

	private final Gson gson = new Gson();
	private final List<Entry> replies = new ArrayList<Entry>();
	private long nextSid = 8000;

	static void register(MoaServer server) {
		final ReplyHandlers h = new ReplyHandlers();
		synchronized (ReplyHandlers.class) {
			running.put(server, h);
		}
		for (final int action : new int[] { CREATE, LIST }) {
			server.register(action, true, new Handler() {
				public byte[] handle(Session s, byte[] body) throws Exception {
					ReplyService.Req req = h.gson.fromJson(new String(body, StandardCharsets.UTF_8), ReplyService.Req.class);
					ReplyService.Rsp rsp = h.handle(s, action, req == null ? new ReplyService.Req() : req);
					return h.gson.toJson(rsp).getBytes(StandardCharsets.UTF_8);
				}
			});
		}
	}

	/** The replies of a running server, for the notices that count them. */
	static synchronized ReplyHandlers of(MoaServer server) {
		return running.get(server);
	}

	/** How many replies of this type company did keeps on object subSid. */
	synchronized int count(long did, Reply.ReplyType type, long subSid) {
		int n = 0;
		for (Entry e : replies) {
			if (e.did == did && e.r.replyType == type && e.r.subSid == subSid) {
				n++;
			}
		}
		return n;
	}

	synchronized ReplyService.Rsp handle(Session s, int action, ReplyService.Req req) {
		ReplyService.Rsp rsp = new ReplyService.Rsp();
		rsp.result = OK;
		if (action == CREATE) {
			Reply r = req.item;
			boolean noText = r == null || r.content == null || r.content.text == null || r.content.text.trim().isEmpty();
			// a like carries no text
			if ((noText && (r == null || r.replyKind != Reply.ReplyKind.LIKE)) || r.subSid <= 0 || r.replyType == null) {
				rsp.result = INVALID;
				return rsp;
			}
			Entry e = new Entry();
			e.r = r;
			e.did = s.did;
			r.serverId = nextSid++;
			r.createdBy = String.valueOf(s.pid);
			r.createdTime = System.currentTimeMillis();
			replies.add(e);
			rsp.item = r;
		} else {
			rsp.items = new ArrayList<Reply>();
			for (Entry e : replies) {
				if (e.did == s.did && e.r.replyType == req.type && req.subSids != null
						&& req.subSids.contains(e.r.subSid)) {
					rsp.items.add(e.r);
				}
			}
		}
		return rsp;
	}
}
