package server;

import com.garsadex.pocket.cloud.net.JSON_CDCloudDiskCreateOrModifyReq;
import com.garsadex.pocket.cloud.net.JSON_CDCloudDiskCreateOrModifyRsp;
import com.garsadex.pocket.cloud.net.JSON_CDFail;
import com.garsadex.pocket.cloud.net.JSON_CDGetListReq;
import com.garsadex.pocket.cloud.net.JSON_CDGetListRsp;
import com.garsadex.pocket.cloud.net.JSON_CloudDisk;
import com.garsadex.pocket.common.vo.JSON_Attachment;
import com.garsadex.pocket.protobuf.PB_Attachment;
import com.garsadex.pocket.protobuf.PB_CDGetFileNewHashReq;
import com.garsadex.pocket.protobuf.PB_CDGetFileNewHashRsp;
import com.garsadex.pocket.protobuf.PB_CDSearchReq;
import com.garsadex.pocket.protobuf.PB_CDSearchRsp;
import com.garsadex.pocket.protobuf.PB_CloudDisk;
import com.google.gson.Gson;
import com.squareup.wire.ByteString;
import com.squareup.wire.Wire;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the backend server: the cloud disk (module 66). Folders and files are kept in
 * memory per company (did). GET_LIST, CREATE, MODIFY and DELETE carry Gson JSON bodies (version 8)
 * as CloudDiskNet sends them; GET_FILE_NEW_HASH and SEARCH are PB_CD* messages. A list answers the
 * entries under a folder whose version the client does not hold yet, and the ids the client holds
 * that are gone; a file's hash stays valid while the entry exists, and GET_FILE_NEW_HASH answers the
 * entry as it is. A user sees the company folder and only his own personal folder, in lists, searches
 * and hash requests.
 */
public class CloudHandlers {

	static final int MODULE = 66;
	static final int CLOUD_GET_LIST = (MODULE << 16) | 1;
	static final int CLOUD_CREATE = (MODULE << 16) | 2;
	static final int CLOUD_MODIFY = (MODULE << 16) | 3;
	static final int CLOUD_DELETE = (MODULE << 16) | 4;
	static final int CLOUD_GET_FILE_NEW_HASH = (MODULE << 16) | 5;
	static final int CLOUD_SEARCH = (MODULE << 16) | 6;

	static final int OK = 0;
	static final int NOT_FOUND = -127; // ErrorCodes.ITEM_NOT_FOUND
	static final int INVALID = -2;
	static final int NAME_EXISTS = -157; // ErrorCodes.CLOUD_NAME_EXISTS

	static final long ROOT = 1;
	static final int LINE_PERSON = 0;
	static final int LINE_DOMAIN = 1;
	static final int DIR = 1;

	private final Gson gson = new Gson();
	private final Wire wire = new Wire();
	private final Map<Long, Map<Long, JSON_CloudDisk>> byCompany = new LinkedHashMap<Long, Map<Long, JSON_CloudDisk>>();
	private long nextId = 5000;

	static void register(MoaServer server) {
		final CloudHandlers h = new CloudHandlers();
		server.register(CLOUD_GET_LIST, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.json(h.list(s, h.gson.fromJson(h.text(body), JSON_CDGetListReq.class)));
			}
		});
		server.register(CLOUD_CREATE, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.json(h.create(s, h.gson.fromJson(h.text(body), JSON_CDCloudDiskCreateOrModifyReq.class)));
			}
		});
		server.register(CLOUD_MODIFY, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.json(h.modify(s, h.gson.fromJson(h.text(body), JSON_CDCloudDiskCreateOrModifyReq.class)));
			}
		});
		server.register(CLOUD_DELETE, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.json(h.delete(s, h.gson.fromJson(h.text(body), JSON_CDCloudDiskCreateOrModifyReq.class)));
			}
		});
		server.register(CLOUD_GET_FILE_NEW_HASH, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.newHash(s, h.wire.parseFrom(body, PB_CDGetFileNewHashReq.class)).toByteArray();
			}
		});
		server.register(CLOUD_SEARCH, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.search(s, h.wire.parseFrom(body, PB_CDSearchReq.class)).toByteArray();
			}
		});
	}

	private String text(byte[] body) {
		return new String(body, StandardCharsets.UTF_8);
	}

	private byte[] json(Object rsp) {
		return gson.toJson(rsp).getBytes(StandardCharsets.UTF_8);
	}

	private static long val(Long v) {
		return v == null ? 0 : v;
	}

	private synchronized Map<Long, JSON_CloudDisk> disk(Session s) {
		Map<Long, JSON_CloudDisk> d = byCompany.get(s.did);
		if (d == null) {
			d = new LinkedHashMap<Long, JSON_CloudDisk>();
			byCompany.put(s.did, d);
			rootLine(d, LINE_DOMAIN, "公司文件", 0);
		}
		for (JSON_CloudDisk c : d.values()) {
			if (isPersonalLine(c) && val(c.create_pid) == s.pid) {
				return d;
			}
		}
		rootLine(d, LINE_PERSON, "个人文件", s.pid);
		return d;
	}

	/** The top lines under the root (id 1): the company's domain folder, and one personal folder per user. */
	private void rootLine(Map<Long, JSON_CloudDisk> d, int lineType, String name, long owner) {
		JSON_CloudDisk c = new JSON_CloudDisk();
		c.id = nextId++;
		c.parent_id = ROOT;
		c.type = lineType;
		c.cloud_disk_type = DIR;
		c.name = name;
		c.version = 1L;
		c.create_time = System.currentTimeMillis();
		c.modify_time = c.create_time;
		c.create_pid = owner;
		c.modify_pid = owner;
		d.put(c.id, c);
	}

	private static boolean isPersonalLine(JSON_CloudDisk c) {
		return val(c.parent_id) == ROOT && c.type != null && c.type == LINE_PERSON;
	}

	synchronized JSON_CDGetListRsp list(Session s, JSON_CDGetListReq req) {
		Map<Long, JSON_CloudDisk> d = disk(s);
		long folder = req == null ? 0 : val(req.id);
		Map<Long, Long> known = new LinkedHashMap<Long, Long>();
		if (req != null && req.locals != null) {
			for (JSON_CloudDisk l : req.locals) {
				known.put(val(l.id), val(l.version));
			}
		}
		JSON_CDGetListRsp rsp = new JSON_CDGetListRsp();
		rsp.result = OK;
		rsp.cds = new ArrayList<JSON_CloudDisk>();
		rsp.dels = new ArrayList<Long>();
		for (JSON_CloudDisk c : d.values()) {
			if (val(c.parent_id) != folder || (isPersonalLine(c) && val(c.create_pid) != s.pid)) {
				continue;
			}
			if (req != null && req.cloud_disk_type != null && req.cloud_disk_type > 0
					&& c.cloud_disk_type != null && !req.cloud_disk_type.equals(c.cloud_disk_type)) {
				continue;
			}
			Long v = known.get(c.id);
			if (v == null || v != val(c.version)) {
				rsp.cds.add(c);
			}
		}
		for (Long id : known.keySet()) {
			JSON_CloudDisk c = d.get(id);
			if (c == null || val(c.parent_id) != folder || !visible(s, d, c)) {
				rsp.dels.add(id);
			}
		}
		long count = req == null ? 0 : val(req.count);
		if (count > 0 && rsp.cds.size() > count) {
			rsp.cds = new ArrayList<JSON_CloudDisk>(rsp.cds.subList(0, (int) count));
		}
		return rsp;
	}

	private boolean nameTaken(Map<Long, JSON_CloudDisk> d, long parent, String name, long except) {
		for (JSON_CloudDisk c : d.values()) {
			if (c.id != except && val(c.parent_id) == parent && name.equals(c.name)) {
				return true;
			}
		}
		return false;
	}

	synchronized JSON_CDCloudDiskCreateOrModifyRsp create(Session s, JSON_CDCloudDiskCreateOrModifyReq req) {
		Map<Long, JSON_CloudDisk> d = disk(s);
		JSON_CDCloudDiskCreateOrModifyRsp rsp = answer();
		if (req == null || req.cds == null) {
			rsp.result = INVALID;
			return rsp;
		}
		long now = System.currentTimeMillis();
		for (JSON_CloudDisk c : req.cds) {
			if (c == null) {
				continue;
			}
			long parent = val(c.parent_id);
			boolean noParent = parent != 0 && (!d.containsKey(parent) || !visible(s, d, d.get(parent)));
			if (c.name == null || c.name.trim().isEmpty() || noParent) {
				rsp.fails.add(fail(c.id, noParent ? NOT_FOUND : INVALID));
				continue;
			}
			if (nameTaken(d, parent, c.name, -1)) {
				rsp.fails.add(fail(c.id, NAME_EXISTS));
				continue;
			}
			c.id = nextId++;
			c.parent_id = parent;
			c.version = 1L;
			c.create_time = now;
			c.modify_time = now;
			c.create_pid = s.pid;
			c.modify_pid = s.pid;
			if (c.create_name == null) {
				c.create_name = s.loginAccount;
			}
			d.put(c.id, c);
			rsp.cds.add(c);
		}
		return rsp;
	}

	/** What modify or delete does to one stored item c asked for by m; answers 0 or the item's error code. */
	private interface ItemChange {
		int apply(Session s, Map<Long, JSON_CloudDisk> d, JSON_CloudDisk m, JSON_CloudDisk c);
	}

	/** Runs the change on each asked item that exists; the others fail with NOT_FOUND. */
	private JSON_CDCloudDiskCreateOrModifyRsp eachExisting(Session s, JSON_CDCloudDiskCreateOrModifyReq req, ItemChange change) {
		Map<Long, JSON_CloudDisk> d = disk(s);
		JSON_CDCloudDiskCreateOrModifyRsp rsp = answer();
		if (req == null || req.cds == null) {
			rsp.result = INVALID;
			return rsp;
		}
		for (JSON_CloudDisk m : req.cds) {
			if (m == null) {
				continue;
			}
			JSON_CloudDisk c = d.get(val(m.id));
			int error = c == null ? NOT_FOUND : change.apply(s, d, m, c);
			if (error != 0) {
				rsp.fails.add(fail(m.id, error));
			} else {
				rsp.cds.add(c);
			}
		}
		return rsp;
	}

	synchronized JSON_CDCloudDiskCreateOrModifyRsp modify(Session s, JSON_CDCloudDiskCreateOrModifyReq req) {
		return eachExisting(s, req, (session, d, m, c) -> {
			long parent = m.parent_id != null ? m.parent_id : val(c.parent_id);
			String name = m.name != null ? m.name : c.name;
			if (name.trim().isEmpty() || (parent != 0 && !d.containsKey(parent)) || parent == c.id) {
				return INVALID;
			}
			if (nameTaken(d, parent, name, c.id)) {
				return NAME_EXISTS;
			}
			c.parent_id = parent;
			c.name = name;
			if (m.attr != null) {
				c.attr = m.attr;
			}
			c.version = val(c.version) + 1;
			c.modify_time = System.currentTimeMillis();
			c.modify_pid = session.pid;
			return 0;
		});
	}

	synchronized JSON_CDCloudDiskCreateOrModifyRsp delete(Session s, JSON_CDCloudDiskCreateOrModifyReq req) {
		return eachExisting(s, req, (session, d, m, c) -> {
			removeTree(d, c.id);
			return 0;
		});
	}

	private void removeTree(Map<Long, JSON_CloudDisk> d, long id) {
		d.remove(id);
		for (JSON_CloudDisk c : new ArrayList<JSON_CloudDisk>(d.values())) {
			if (val(c.parent_id) == id) {
				removeTree(d, c.id);
			}
		}
	}

	/** The reader may see the entry: it is not under another user's personal folder. */
	private static boolean visible(Session s, Map<Long, JSON_CloudDisk> d, JSON_CloudDisk c) {
		while (c != null && val(c.parent_id) != ROOT && val(c.parent_id) != 0) {
			c = d.get(val(c.parent_id));
		}
		return c != null && (!isPersonalLine(c) || val(c.create_pid) == s.pid);
	}

	/** Answers the entry as it is now (its file's current hash), or NOT_FOUND when the reader cannot see it. */
	synchronized PB_CDGetFileNewHashRsp newHash(Session s, PB_CDGetFileNewHashReq req) {
		PB_CDGetFileNewHashRsp rsp = new PB_CDGetFileNewHashRsp();
		Map<Long, JSON_CloudDisk> d = disk(s);
		JSON_CloudDisk c = d.get(req.cd == null ? 0 : val(req.cd.id));
		if (c == null || !visible(s, d, c)) {
			rsp.result = NOT_FOUND;
		} else {
			rsp.result = OK;
			rsp.cd = toPb(c);
		}
		return rsp;
	}

	synchronized PB_CDSearchRsp search(Session s, PB_CDSearchReq req) {
		String keyword = req.keyword == null ? "" : req.keyword.trim().toLowerCase();
		List<JSON_CloudDisk> hits = new ArrayList<JSON_CloudDisk>();
		if (!keyword.isEmpty()) {
			Map<Long, JSON_CloudDisk> d = disk(s);
			for (JSON_CloudDisk c : d.values()) {
				if (c.name != null && c.name.toLowerCase().contains(keyword) && visible(s, d, c)
						&& (req.prev_time == null || val(c.modify_time) < req.prev_time)) {
					hits.add(c);
				}
			}
		}
		Collections.sort(hits, new Comparator<JSON_CloudDisk>() {
			public int compare(JSON_CloudDisk a, JSON_CloudDisk b) {
				return Long.compare(val(b.modify_time), val(a.modify_time));
			}
		});
		int count = req.count == null || req.count <= 0 ? hits.size() : req.count;
		PB_CDSearchRsp rsp = new PB_CDSearchRsp();
		rsp.cds = new ArrayList<PB_CloudDisk>();
		for (int i = 0; i < hits.size() && i < count; i++) {
			rsp.cds.add(toPb(hits.get(i)));
		}
		rsp.end = hits.size() <= count;
		return rsp;
	}

	private static PB_CloudDisk toPb(JSON_CloudDisk c) {
		PB_CloudDisk p = new PB_CloudDisk();
		p.id = c.id;
		p.version = c.version;
		p.type = c.type;
		p.cloud_disk_type = c.cloud_disk_type;
		p.name = c.name;
		p.parent_id = c.parent_id;
		p.create_pid = c.create_pid;
		p.create_name = c.create_name;
		p.create_time = c.create_time;
		p.modify_pid = c.modify_pid;
		p.modify_time = c.modify_time;
		if (c.attr != null) {
			JSON_Attachment a = c.attr;
			PB_Attachment pa = new PB_Attachment();
			pa.id = a.id;
			pa.name = a.name;
			pa.type = a.type;
			pa.size = a.size;
			pa.typeinfo = a.typeinfo == null ? null : ByteString.of(a.typeinfo.getBytes(StandardCharsets.UTF_8));
			pa.value = a.value == null ? null : ByteString.of(a.value.getBytes(StandardCharsets.UTF_8));
			p.attr = pa;
		}
		return p;
	}

	private static JSON_CDCloudDiskCreateOrModifyRsp answer() {
		JSON_CDCloudDiskCreateOrModifyRsp rsp = new JSON_CDCloudDiskCreateOrModifyRsp();
		rsp.result = OK;
		rsp.cds = new ArrayList<JSON_CloudDisk>();
		rsp.fails = new ArrayList<JSON_CDFail>();
		return rsp;
	}

	private static JSON_CDFail fail(Long id, int code) {
		JSON_CDFail f = new JSON_CDFail();
		f.id = id;
		f.result = code;
		return f;
	}
}
