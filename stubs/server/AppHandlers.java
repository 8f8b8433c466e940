/*
 * Each call parses the Wire request for its action and answers from in-memory state under the one
 * lock of the synchronized handle. A company's open-app set is copied from the seed's opened apps
 * on its first use. Favourite web pages share the apps map and are told apart by a non-zero did.
 */
package server;

import com.garsadex.pocket.app.b.AppOperator;
import com.garsadex.pocket.protobuf.PB_ACApp;
import com.garsadex.pocket.protobuf.PB_ACAppDetailRsp;
import com.garsadex.pocket.protobuf.PB_ACAppFindReq;
import com.garsadex.pocket.protobuf.PB_ACAppFindRsp;
import com.garsadex.pocket.protobuf.PB_ACAppGetListReq;
import com.garsadex.pocket.protobuf.PB_ACAppGetListRsp;
import com.garsadex.pocket.protobuf.PB_ACAppIdsReq;
import com.garsadex.pocket.protobuf.PB_ACAppListItem;
import com.garsadex.pocket.protobuf.PB_ACAppType;
import com.garsadex.pocket.protobuf.PB_ACBuiltAppInfo;
import com.garsadex.pocket.protobuf.PB_ACH5WhiteListReq;
import com.garsadex.pocket.protobuf.PB_ACH5WhiteListRsp;
import com.garsadex.pocket.protobuf.PB_ACResultRsp;
import com.garsadex.pocket.protobuf.PB_ACThirdAppAndroidInfo;
import com.garsadex.pocket.protobuf.PB_ACThirdAppInfo;
import com.garsadex.pocket.protobuf.PB_ACThirdAppPlatformInfo;
import com.garsadex.pocket.protobuf.PB_ACWebAppIconListRsp;
import com.garsadex.pocket.protobuf.PB_ACWebAppInfo;
import com.garsadex.pocket.protobuf.PB_Attachment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.wire.Wire;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the backend's app centre (module 21, as AppOperator sends it): the apps on offer
 * (seeded from app_seed.json), the apps each company has opened, the web pages it keeps as
 * favourites, the icons they may use and the H5 host whitelist, kept in memory and answered from
 * that state. My-apps sync answers what the client lacks (add), holds in an older version
 * (modify) or holds but no longer has open (delete).
 */
public class AppHandlers {

	static final int OK = 0;
	static final int NOT_FOUND = -127; // ErrorCodes.ITEM_NOT_FOUND
	static final int INVALID = -5; // CallbackUtils.CODE_INVALID_PARAM (请求参数有误), as ImHandlers

	/** An app on offer, or a company's favourite web page. */
	private static final class Entry {
		long id;
		String name;
		String desc;
		String className;
		long no;
		int type;
		int serverType;
		String url;
		String params;
		String packet;
		String download;
		String action;
		String jump;
		PB_Attachment icon;
		int version;
		/** the company of a favourite web page; 0 for the apps on offer */
		long did;
	}

	private final Wire wire = new Wire();
	private final Map<Long, Entry> apps = new LinkedHashMap<Long, Entry>();
	private final Set<Long> openedBySeed = new LinkedHashSet<Long>();
	private final Map<Long, Set<Long>> opened = new HashMap<Long, Set<Long>>();
	private final List<PB_Attachment> icons = new ArrayList<PB_Attachment>();
	private final List<String> whiteHosts = new ArrayList<String>();
	private final int whiteVersion;
	private long nextId = 5001;

	AppHandlers(JsonObject seed) {
		for (JsonElement el : seed.getAsJsonArray("apps")) {
			JsonObject o = el.getAsJsonObject();
			Entry e = new Entry();
			e.id = o.get("appid").getAsLong();
			e.name = str(o, "name");
			e.desc = str(o, "desc");
			e.className = str(o, "className");
			e.no = o.get("no").getAsLong();
			e.type = o.get("type").getAsInt();
			e.serverType = o.has("servertype") ? o.get("servertype").getAsInt() : 0;
			e.url = str(o, "url");
			e.params = str(o, "params");
			e.packet = str(o, "packet");
			e.download = str(o, "download");
			e.action = str(o, "action");
			e.jump = str(o, "jump");
			e.version = o.get("version").getAsInt();
			apps.put(e.id, e);
			if (o.get("opened").getAsBoolean()) {
				openedBySeed.add(e.id);
			}
		}
		for (JsonElement el : seed.getAsJsonArray("webAppIcons")) {
			JsonObject o = el.getAsJsonObject();
			PB_Attachment a = new PB_Attachment();
			a.id = o.get("id").getAsLong();
			a.name = str(o, "name");
			a.type = 0;
			a.size = 0L;
			icons.add(a);
		}
		JsonObject white = seed.getAsJsonObject("h5WhiteList");
		whiteVersion = white.get("version").getAsInt();
		for (JsonElement h : white.getAsJsonArray("hosts")) {
			whiteHosts.add(h.getAsString());
		}
	}

	private static String str(JsonObject o, String name) {
		return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
	}

	static void register(MoaServer server) {
		final AppHandlers h;
		try {
			h = new AppHandlers(ServerState.loadSeedJson("app_seed.json"));
		} catch (IOException e) {
			throw new IllegalStateException("app_seed.json", e);
		}
		int[] actions = { AppOperator.GET_LIST, AppOperator.FIND, AppOperator.OPEN, AppOperator.CLOSE,
				AppOperator.DETAIL, AppOperator.THIRD_INFO, AppOperator.SET_WEB_STORE, AppOperator.WEB_ICONS,
				AppOperator.H5_WHITE_LIST };
		for (final int action : actions) {
			// Each handler keeps its own action code. A null body becomes empty bytes, so parsing
			// gives a request with every field unset.
			server.register(action, true, new Handler() {
				public byte[] handle(Session s, byte[] body) throws Exception {
					return h.handle(s, action, body == null ? new byte[0] : body);
				}
			});
		}
	}

	synchronized byte[] handle(Session s, int action, byte[] body) throws IOException {
		if (action == AppOperator.GET_LIST) {
			return myApps(s.did, wire.parseFrom(body, PB_ACAppGetListReq.class)).toByteArray();
		} else if (action == AppOperator.FIND) {
			return find(s.did, wire.parseFrom(body, PB_ACAppFindReq.class)).toByteArray();
		} else if (action == AppOperator.OPEN || action == AppOperator.CLOSE) {
			PB_ACResultRsp rsp = new PB_ACResultRsp();
			rsp.result = openOrClose(s.did, wire.parseFrom(body, PB_ACAppIdsReq.class).appids,
					action == AppOperator.OPEN);
			return rsp.toByteArray();
		} else if (action == AppOperator.DETAIL || action == AppOperator.THIRD_INFO) {
			return detail(s.did, wire.parseFrom(body, PB_ACAppIdsReq.class).appids, action == AppOperator.DETAIL)
					.toByteArray();
		} else if (action == AppOperator.SET_WEB_STORE) {
			PB_ACResultRsp rsp = new PB_ACResultRsp();
			rsp.result = setWebStore(s.did, wire.parseFrom(body, PB_ACAppGetListReq.class).apps);
			return rsp.toByteArray();
		} else if (action == AppOperator.WEB_ICONS) {
			PB_ACWebAppIconListRsp rsp = new PB_ACWebAppIconListRsp();
			rsp.result = OK;
			rsp.icons = new ArrayList<PB_Attachment>(icons);
			return rsp.toByteArray();
		}
		PB_ACH5WhiteListReq req = wire.parseFrom(body, PB_ACH5WhiteListReq.class);
		PB_ACH5WhiteListRsp rsp = new PB_ACH5WhiteListRsp();
		rsp.result = OK;
		rsp.version = whiteVersion;
		// A missing or older client version gets the hosts; a client already at the server's
		// version gets only the version.
		if (req.version == null || req.version.intValue() < whiteVersion) {
			rsp.hosts = new ArrayList<String>(whiteHosts);
		}
		return rsp.toByteArray();
	}

	private Set<Long> openedOf(long did) {
		Set<Long> set = opened.get(did);
		if (set == null) {
			set = new LinkedHashSet<Long>(openedBySeed);
			opened.put(did, set);
		}
		return set;
	}

	/** The company's apps: those it opened and its favourite web pages. */
	private List<Entry> inUse(long did) {
		List<Entry> list = new ArrayList<Entry>();
		Set<Long> open = openedOf(did);
		for (Entry e : apps.values()) {
			if (e.did == 0 ? open.contains(e.id) : e.did == did) {
				list.add(e);
			}
		}
		return list;
	}

	private PB_ACAppGetListRsp myApps(long did, PB_ACAppGetListReq req) {
		Map<Long, Integer> local = new LinkedHashMap<Long, Integer>();
		if (req.apps != null) {
			for (PB_ACApp a : req.apps) {
				local.put(a.appid, a.version == null ? 0 : a.version);
			}
		}
		PB_ACAppGetListRsp rsp = new PB_ACAppGetListRsp();
		rsp.result = OK;
		rsp.items = new ArrayList<PB_ACAppListItem>();
		List<Entry> use = inUse(did);
		for (Entry e : use) {
			Integer version = local.remove(e.id);
			if (version == null || version.intValue() < e.version) {
				PB_ACAppListItem item = new PB_ACAppListItem();
				// Type 1 adds an id the client lacks and type 2 replaces an older version. Ids
				// still left in local after this loop are sent below as type 3 deletes.
				item.type = version == null ? 1 : 2;
				item.app = toPb(e);
				rsp.items.add(item);
			}
		}
		for (Long gone : local.keySet()) {
			PB_ACAppListItem item = new PB_ACAppListItem();
			item.type = 3;
			item.delid = gone;
			rsp.items.add(item);
		}
		return rsp;
	}

	private PB_ACAppFindRsp find(long did, PB_ACAppFindReq req) {
		PB_ACAppFindRsp rsp = new PB_ACAppFindRsp();
		rsp.result = OK;
		rsp.apps = new ArrayList<PB_ACApp>();
		long lastId = req.lastid == null ? 0 : req.lastid;
		int count = req.count == null || req.count <= 0 ? Integer.MAX_VALUE : req.count;
		// Entries up to and including lastId are skipped, so lastId 5002 resumes after 5002. A
		// lastId that is never reached returns an empty list.
		boolean past = lastId <= 0;
		for (Entry e : apps.values()) {
			if (e.did != 0 && e.did != did) {
				continue;
			}
			if (!past) {
				past = e.id == lastId;
				continue;
			}
			if (req.keyword != null && req.keyword.length() > 0 && (e.name == null || !e.name.contains(req.keyword))) {
				continue;
			}
			if (rsp.apps.size() >= count) {
				break;
			}
			rsp.apps.add(toPb(e));
		}
		return rsp;
	}

	private int openOrClose(long did, List<Long> ids, boolean open) {
		if (ids == null || ids.isEmpty()) {
			return INVALID;
		}
		for (Long id : ids) {
			Entry e = apps.get(id);
			if (e == null || e.did != 0) {
				return NOT_FOUND;
			}
		}
		if (open) {
			openedOf(did).addAll(ids);
		} else {
			openedOf(did).removeAll(ids);
		}
		return OK;
	}

	private PB_ACAppDetailRsp detail(long did, List<Long> ids, boolean web) {
		PB_ACAppDetailRsp rsp = new PB_ACAppDetailRsp();
		Entry e = ids == null || ids.isEmpty() ? null : apps.get(ids.get(0));
		if (e == null || (e.did != 0 && e.did != did) || (web ? e.type != 1 : e.type != 3)) {
			rsp.result = NOT_FOUND;
			return rsp;
		}
		rsp.result = OK;
		if (web) {
			rsp.url = e.url;
			rsp.params = e.params;
		} else {
			rsp.third = new PB_ACThirdAppAndroidInfo();
			rsp.third.packet_name = e.packet;
			rsp.third.action = e.action;
			rsp.third.download_url = e.download;
			rsp.third.jump_info = e.jump;
		}
		return rsp;
	}

	/**
	 * Favourite web pages: one with a url is added (id 0) or changed, one with only its id is
	 * deleted; the order sent is their order.
	 */
	private int setWebStore(long did, List<PB_ACApp> list) {
		if (list == null) {
			return INVALID;
		}
		for (PB_ACApp a : list) {
			long id = a.appid == null ? 0 : a.appid;
			Entry e = apps.get(id);
			if (id > 0 && (e == null || e.did != did)) {
				return NOT_FOUND;
			}
			if (a.webappinfo != null && (a.webappinfo.url == null || a.webappinfo.url.trim().isEmpty()
					|| a.appname == null || a.appname.trim().isEmpty())) {
				return INVALID;
			}
		}
		// The whole list is checked first, so one bad item changes nothing. Each kept page gets
		// its version raised, which makes myApps send it as modified.
		long no = 100;
		for (PB_ACApp a : list) {
			long id = a.appid == null ? 0 : a.appid;
			if (a.webappinfo == null) {
				apps.remove(id);
				continue;
			}
			Entry e = apps.get(id);
			if (e == null) {
				e = new Entry();
				e.id = nextId++;
				e.did = did;
				e.type = 1;
				e.className = "网页";
				apps.put(e.id, e);
			}
			e.name = a.appname;
			e.url = a.webappinfo.url;
			e.icon = a.icon;
			e.no = no++;
			e.version++;
		}
		return OK;
	}

	private static PB_ACApp toPb(Entry e) {
		PB_ACApp a = new PB_ACApp();
		a.did = e.did;
		a.appid = e.id;
		a.appname = e.name;
		a.appdesc = e.desc;
		a.classname = e.className;
		a.no = e.no;
		a.type = e.type;
		a.version = e.version;
		a.icon = e.icon;
		if (e.type == 0) {
			a.apptype = PB_ACAppType.BUILTIN;
			a.builtinappinfo = new PB_ACBuiltAppInfo();
			a.builtinappinfo.servertype = e.serverType;
		} else if (e.type == 1) {
			a.apptype = PB_ACAppType.WEBAPP;
			a.webappinfo = new PB_ACWebAppInfo();
			a.webappinfo.url = e.url;
			a.webappinfo.type = e.did == 0 ? 0 : 1;
		} else if (e.type == 3) {
			a.apptype = PB_ACAppType.THIRD;
			a.third = new PB_ACThirdAppInfo();
			a.third.android = new PB_ACThirdAppPlatformInfo();
			a.third.android.packet_name = e.packet;
			a.third.android.download_url = e.download;
			a.third.android.jump_info = e.jump;
		}
		return a;
	}
}
