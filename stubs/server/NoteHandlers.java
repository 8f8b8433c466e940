package server;

import com.garsadex.pocket.notepad.pojo.Note;
import com.garsadex.pocket.notepad.service.NoteService;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the backend server: the notes of a chat group (module 62, Gson JSON bodies,
 * version 8, as NoteService sends them). Notes are kept in memory per company; a list answers a
 * group's notes, newest first.
 */
public class NoteHandlers {

	static final int MODULE = 62;
	static final int CREATE = (MODULE << 16) | 1;
	static final int LIST = (MODULE << 16) | 2;
	static final int GET = (MODULE << 16) | 3;

	static final int OK = 0;
	static final int NOT_FOUND = -127; // ErrorCodes.ITEM_NOT_FOUND
	static final int INVALID = -5; // CallbackUtils.CODE_INVALID_PARAM (请求参数有误), as ImHandlers

	private static final class Entry {
		Note n;
		long did;
	}

	private final Gson gson = new Gson();
	private final Map<Long, Entry> notes = new LinkedHashMap<Long, Entry>();
	private long nextSid = 6000;

	static void register(MoaServer server) {
		final NoteHandlers h = new NoteHandlers();
		for (final int action : new int[] { CREATE, LIST, GET }) {
			server.register(action, true, new Handler() {
				public byte[] handle(Session s, byte[] body) throws Exception {
					NoteService.Req req = h.gson.fromJson(new String(body, StandardCharsets.UTF_8), NoteService.Req.class);
					NoteService.Rsp rsp = h.handle(s, action, req == null ? new NoteService.Req() : req);
					return h.gson.toJson(rsp).getBytes(StandardCharsets.UTF_8);
				}
			});
		}
	}

	synchronized NoteService.Rsp handle(Session s, int action, NoteService.Req req) {
		NoteService.Rsp rsp = new NoteService.Rsp();
		rsp.result = OK;
		switch (action) {
		case CREATE: {
			Note n = req.note;
			boolean empty = n == null || ((n.content == null || n.content.trim().isEmpty())
					&& (n.pictureJsons == null || n.pictureJsons.isEmpty()));
			if (empty || n.gid <= 0) {
				rsp.result = INVALID;
				break;
			}
			Entry e = new Entry();
			e.n = n;
			e.did = s.did;
			n.serverId = nextSid++;
			n.createdTime = System.currentTimeMillis();
			n.sendStatus = null;
			notes.put(n.serverId, e);
			rsp.note = n;
			break;
		}
		case LIST: {
			long gid = req.gid == null ? 0 : req.gid;
			List<Entry> all = new ArrayList<Entry>(notes.values());
			rsp.notes = new ArrayList<Note>();
			for (int i = all.size() - 1; i >= 0; i--) {
				Entry e = all.get(i);
				if (e.did == s.did && e.n.gid == gid) {
					rsp.notes.add(e.n);
				}
			}
			break;
		}
		default: {
			Entry e = req.serverId == null ? null : notes.get(req.serverId);
			if (e == null || e.did != s.did) {
				rsp.result = NOT_FOUND;
			} else {
				rsp.note = e.n;
			}
		}
		}
		return rsp;
	}
}
