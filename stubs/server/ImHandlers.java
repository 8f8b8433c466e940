package server;

import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.protobuf.PB_Attachment;
import com.garsadex.pocket.protobuf.PB_ImGetGroupMsgNumReq;
import com.garsadex.pocket.protobuf.PB_ImGetGroupMsgNumRsp;
import com.garsadex.pocket.protobuf.PB_ImGroupMessage;
import com.garsadex.pocket.protobuf.PB_ImModifySessionReq;
import com.garsadex.pocket.protobuf.PB_ImNotifyGroupMsg;
import com.garsadex.pocket.protobuf.PB_ImNotifyUserMsg;
import com.garsadex.pocket.protobuf.PB_ImPostGroupMsgReq;
import com.garsadex.pocket.protobuf.PB_ImPostGroupMsgRsp;
import com.garsadex.pocket.protobuf.PB_ImPostUserMsgReq;
import com.garsadex.pocket.protobuf.PB_ImPostUserMsgRsp;
import com.garsadex.pocket.protobuf.PB_ImPushReadStatus;
import com.garsadex.pocket.protobuf.PB_ImReadStatus;
import com.garsadex.pocket.protobuf.PB_ImReportReadStatusReq;
import com.garsadex.pocket.protobuf.PB_ImReportReadStatusRsp;
import com.garsadex.pocket.protobuf.PB_ImReportSyncInfo;
import com.garsadex.pocket.protobuf.PB_ImRoamGroupMsgReq;
import com.garsadex.pocket.protobuf.PB_ImRoamGroupMsgRsp;
import com.garsadex.pocket.protobuf.PB_ImRoamUserMsgReq;
import com.garsadex.pocket.protobuf.PB_ImRoamUserMsgRsp;
import com.garsadex.pocket.protobuf.PB_ImSession;
import com.garsadex.pocket.protobuf.PB_ImSyncAllMsgReq;
import com.garsadex.pocket.protobuf.PB_ImSyncAllMsgRsp;
import com.garsadex.pocket.protobuf.PB_ImSyncGroupMsgInfo;
import com.garsadex.pocket.protobuf.PB_ImSyncGroupMsgReq;
import com.garsadex.pocket.protobuf.PB_ImSyncGroupMsgRsp;
import com.garsadex.pocket.protobuf.PB_ImSyncGroupType;
import com.garsadex.pocket.protobuf.PB_ImSyncReadStatusReq;
import com.garsadex.pocket.protobuf.PB_ImSyncReadStatusRsp;
import com.garsadex.pocket.protobuf.PB_ImUserMessage;
import com.garsadex.pocket.protobuf.PB_RstDept;
import com.garsadex.pocket.protobuf.PB_RstGetGroupsReq;
import com.garsadex.pocket.protobuf.PB_RstGetGroupsRsp;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.wire.ByteString;
import com.squareup.wire.Wire;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the backend server: the IM actions of module 4. Messages, read marks and removed
 * sessions are kept in memory. A posted user message is stored and pushed (USER_MSG) to the
 * receiver's connections; a posted group message is pushed (GROUP_MSG) to the group's members as
 * the roster keeps them and to the users that posted to it or hold it in their sync requests. A sync
 * answers the groups that the phone lists from its positions, and the roster's groups of the user that it
 * does not list from their first post.
 * User message ids count up from 1; each group numbers its own from 12 (SystemMessageClassifier
 * reads 11 as the group's creation notice, which the stand-in does not send). Roaming history is
 * answered only while the store part of the stand-in holds a paid order of the roaming product. Each
 * user's first sync in a month brings him the month's birthday reminder.
 */
public class ImHandlers {

	private static final short MODULE = 4;
	/** result of a request that lacks its receiver or its content */
	private static final int INVALID_PARAM = CallbackUtils.CODE_INVALID_PARAM;
	/** the store module of chat record roaming */
	private static final String ROAM_MODULE = "imRecordRoam";
	/** the birthday service's card type, which the month's reminder is */
	private static final String BIRTHDAY_MODULE = "happyBirthday";

	private final MoaServer server;
	private final ServerState state;
	private final Wire wire = new Wire();

	private long lastMsgId;
	private final List<PB_ImUserMessage> userMessages = new ArrayList<PB_ImUserMessage>();
	private final Map<Long, List<PB_ImGroupMessage>> groupMessages = new HashMap<Long, List<PB_ImGroupMessage>>();
	private final Map<Long, Set<Long>> groupMembers = new HashMap<Long, Set<Long>>();
	/** reader pid -> (other pid -> highest message id of the other's that the reader has read) */
	private final Map<Long, Map<Long, Long>> readMarks = new HashMap<Long, Map<Long, Long>>();
	/** pid -> sync point the client last reported */
	private final Map<Long, Long> reportedSync = new HashMap<Long, Long>();
	/** pid -> sessions the client removed from its list ("p" + pid or "g" + gid) */
	private final Map<Long, Set<String>> removedSessions = new HashMap<Long, Set<String>>();
	/** pid -> the month ("yyyy-MM") whose birthday reminder he was sent */
	private final Map<Long, String> remindedMonth = new HashMap<Long, String>();

	private ImHandlers(MoaServer server) {
		this.server = server;
		this.state = server.getState();
	}

	static void register(MoaServer server) {
		final ImHandlers h = new ImHandlers(server);
		server.register(ActionCodes.IM_POST_USER_MSG, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.postUserMessage(s, body);
			}
		});
		server.register(ActionCodes.IM_POST_GROUP_MSG, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.postGroupMessage(s, body);
			}
		});
		server.register(ActionCodes.IM_SYNC_ALL_MSG, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.syncAll(s, body);
			}
		});
		server.register(ActionCodes.IM_SYNC_GROUP_MSG, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.syncGroup(s, body);
			}
		});
		server.register(ActionCodes.IM_GROUP_MSG_NUM, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.groupMessageNum(s, body);
			}
		});
		server.register(ActionCodes.IM_ROAM_USER_MSG, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.roamUser(s, body);
			}
		});
		server.register(ActionCodes.IM_ROAM_GROUP_MSG, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.roamGroup(s, body);
			}
		});
		server.register(ActionCodes.IM_REPORT_READ_STATUS, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.reportReadStatus(s, body);
			}
		});
		server.register(ActionCodes.IM_SYNC_READ_STATUS, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.syncReadStatus(s, body);
			}
		});
		server.register(ActionCodes.IM_REPORT_SYNC, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.reportSync(s, body);
			}
		});
		server.register(ActionCodes.IM_MODIFY_SESSION, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.modifySessions(s, body);
			}
		});
	}

	private static long val(Long v) {
		return v == null ? 0 : v;
	}

	private String nameOf(long pid) {
		ServerState.User u = state.user(pid);
		return u != null ? u.name : null;
	}

	private boolean hasContent(List<?> contents, List<?> atts) {
		return (contents != null && !contents.isEmpty()) || (atts != null && !atts.isEmpty());
	}

	byte[] postUserMessage(Session s, byte[] body) throws Exception {
		PB_ImPostUserMsgReq req = wire.parseFrom(body, PB_ImPostUserMsgReq.class);
		PB_ImPostUserMsgRsp rsp = new PB_ImPostUserMsgRsp();
		PB_ImUserMessage in = req.msg;
		if (in == null || val(in.to_pid) == 0 || state.user(val(in.to_pid)) == null) {
			rsp.result = INVALID_PARAM;
			return rsp.toByteArray();
		}
		if (!hasContent(in.contents, in.atts)) {
			rsp.result = INVALID_PARAM;
			return rsp.toByteArray();
		}
		PB_ImUserMessage msg;
		synchronized (this) {
			msg = new PB_ImUserMessage();
			msg.msg_id = ++lastMsgId;
			msg.from_pid = s.pid;
			msg.from_name = nameOf(s.pid);
			msg.to_pid = in.to_pid;
			msg.client_msg_id = in.client_msg_id;
			msg.arrivetime = System.currentTimeMillis();
			msg.contents = in.contents;
			msg.atts = in.atts;
			msg.from_did = s.did;
			msg.to_did = in.to_did;
			// the sender's copy, whose id a read report names (one stored copy here: its own id)
			msg.associate_id = in.associate_id != null ? in.associate_id : msg.msg_id;
			userMessages.add(msg);
			removedSessions(val(in.to_pid)).remove("p" + s.pid);
		}
		PB_ImNotifyUserMsg notify = new PB_ImNotifyUserMsg();
		notify.msg = msg;
		notify.need_report = true;
		server.push(val(in.to_pid), MODULE, ActionCodes.USER_MSG, notify.toByteArray());
		rsp.result = 0;
		rsp.msg_id = msg.msg_id;
		return rsp.toByteArray();
	}

	byte[] postGroupMessage(Session s, byte[] body) throws Exception {
		PB_ImPostGroupMsgReq req = wire.parseFrom(body, PB_ImPostGroupMsgReq.class);
		PB_ImPostGroupMsgRsp rsp = new PB_ImPostGroupMsgRsp();
		PB_ImGroupMessage in = req.msg;
		if (in == null || val(in.to_gid) == 0 || !hasContent(in.contents, in.atts)) {
			rsp.result = INVALID_PARAM;
			return rsp.toByteArray();
		}
		long gid = val(in.to_gid);
		PB_ImGroupMessage msg;
		List<Long> receivers;
		List<Long> roster = rosterMembers(s, gid);
		synchronized (this) {
			List<PB_ImGroupMessage> posted = groupList(gid);
			msg = new PB_ImGroupMessage();
			// each group numbers its own messages after 11, which the app reads as the group's creation notice
			msg.msg_id = posted.isEmpty() ? 12L : val(posted.get(posted.size() - 1).msg_id) + 1;
			msg.from_pid = s.pid;
			msg.from_name = nameOf(s.pid);
			msg.to_gid = gid;
			msg.client_msg_id = in.client_msg_id;
			msg.arrivetime = System.currentTimeMillis();
			msg.contents = in.contents;
			msg.atts = in.atts;
			msg.from_did = s.did;
			msg.to_did = in.to_did;
			posted.add(msg);
			members(gid).add(s.pid);
			members(gid).addAll(roster);
			receivers = new ArrayList<Long>(members(gid));
		}
		PB_ImNotifyGroupMsg notify = new PB_ImNotifyGroupMsg();
		notify.msg = msg;
		notify.need_report = true;
		byte[] push = notify.toByteArray();
		for (Long pid : receivers) {
			if (pid != s.pid) {
				server.push(pid, MODULE, ActionCodes.GROUP_MSG, push);
			}
		}
		rsp.result = 0;
		rsp.msg_id = msg.msg_id;
		return rsp.toByteArray();
	}

	synchronized byte[] syncAll(Session s, byte[] body) throws Exception {
		PB_ImSyncAllMsgReq req = wire.parseFrom(body, PB_ImSyncAllMsgReq.class);
		remindBirthdays(s.pid);
		long since = val(req.in_msg_id);
		PB_ImSyncAllMsgRsp rsp = new PB_ImSyncAllMsgRsp();
		rsp.result = 0;
		List<PB_ImUserMessage> users = new ArrayList<PB_ImUserMessage>();
		for (PB_ImUserMessage m : userMessages) {
			if (val(m.msg_id) > since && (val(m.to_pid) == s.pid || val(m.from_pid) == s.pid)) {
				users.add(m);
			}
		}
		rsp.user_msgs = users;
		List<PB_ImGroupMessage> groups = new ArrayList<PB_ImGroupMessage>();
		Set<Long> listed = new HashSet<Long>();
		if (req.in_group_infos != null) {
			for (PB_ImSyncGroupMsgInfo info : req.in_group_infos) {
				long gid = val(info.gid);
				listed.add(gid);
				members(gid).add(s.pid);
				for (PB_ImGroupMessage m : groupList(gid)) {
					if (val(m.msg_id) > val(info.in_msg_id)) {
						groups.add(m);
					}
				}
			}
		}
		// the groups he is in (as the roster keeps them) that the phone does not hold yet, made while he was away
		// or on another phone: all their posts
		for (Long gid : groupMessages.keySet()) {
			if (!listed.contains(gid) && rosterMembers(s, gid).contains(s.pid)) {
				groups.addAll(groupList(gid));
			}
		}
		rsp.group_msgs = groups;
		return rsp.toByteArray();
	}

	/**
	 * Once a month, at his first sync, a user of the company
	 * gets the month's birthday reminder from the system account: a "happyBirthday" card of type
	 * monthReminder listing the users whose birthday falls in this month. None in a month without
	 * birthdays.
	 */
	private void remindBirthdays(long pid) {
		String month = new SimpleDateFormat("yyyy-MM").format(new Date());
		if (state.user(pid) == null || month.equals(remindedMonth.get(pid)) || state.seed.publicAccounts.isEmpty()) {
			return;
		}
		remindedMonth.put(pid, month);
		JsonArray entries = new JsonArray();
		for (ServerState.User u : state.seed.users) {
			if (u.birthday != null && u.birthday.startsWith(month.substring(5) + "-", 5)) {
				JsonObject person = new JsonObject();
				person.addProperty("serverId", u.pid);
				person.addProperty("name", u.name);
				JsonObject entry = new JsonObject();
				entry.add("person", person);
				entry.addProperty("birthday", u.birthday.substring(5));
				entries.add(entry);
			}
		}
		if (entries.size() == 0) {
			return;
		}
		JsonObject reminder = new JsonObject();
		reminder.addProperty("type", "monthReminder");
		reminder.addProperty("title", "本月生日");
		reminder.addProperty("content", "本月有" + entries.size() + "位同事过生日");
		reminder.add("entries", entries);
		PB_Attachment card = new PB_Attachment();
		card.type = 10001;
		card.typeinfo = ByteString.of(BIRTHDAY_MODULE.getBytes(StandardCharsets.UTF_8));
		card.value = ByteString.of(reminder.toString().getBytes(StandardCharsets.UTF_8));
		ServerState.PublicAccount system = state.seed.publicAccounts.get(0);
		PB_ImUserMessage msg = new PB_ImUserMessage();
		msg.msg_id = ++lastMsgId;
		msg.from_pid = system.pid;
		msg.from_name = system.name;
		msg.to_pid = pid;
		msg.arrivetime = System.currentTimeMillis();
		msg.atts = Arrays.asList(card);
		msg.from_did = state.seed.company.did;
		msg.to_did = state.seed.company.did;
		msg.associate_id = msg.msg_id;
		userMessages.add(msg);
	}

	synchronized byte[] syncGroup(Session s, byte[] body) throws Exception {
		PB_ImSyncGroupMsgReq req = wire.parseFrom(body, PB_ImSyncGroupMsgReq.class);
		long gid = val(req.gid);
		members(gid).add(s.pid);
		long from = val(req.in_msg_id);
		int count = req.count != null && req.count > 0 ? req.count : Integer.MAX_VALUE;
		List<PB_ImGroupMessage> all = groupList(gid);
		List<PB_ImGroupMessage> out = new ArrayList<PB_ImGroupMessage>();
		if (req.type == PB_ImSyncGroupType.BACKWARD) {
			// older than in_msg_id (all when 0), newest first: the app saves them reversed
			for (int i = all.size() - 1; i >= 0 && out.size() < count; i--) {
				long id = val(all.get(i).msg_id);
				if (from == 0 || id < from) {
					out.add(all.get(i));
				}
			}
		} else {
			for (PB_ImGroupMessage m : all) {
				if (out.size() >= count) {
					break;
				}
				if (val(m.msg_id) > from) {
					out.add(m);
				}
			}
		}
		PB_ImSyncGroupMsgRsp rsp = new PB_ImSyncGroupMsgRsp();
		rsp.result = 0;
		rsp.msgs = out;
		return rsp.toByteArray();
	}

	synchronized byte[] groupMessageNum(Session s, byte[] body) throws Exception {
		PB_ImGetGroupMsgNumReq req = wire.parseFrom(body, PB_ImGetGroupMsgNumReq.class);
		long gid = val(req.gid);
		members(gid).add(s.pid);
		boolean total = req.total_flag != null && req.total_flag == 1;
		int n = 0;
		for (PB_ImGroupMessage m : groupList(gid)) {
			if (total || val(m.msg_id) > val(req.in_msg_id)) {
				n++;
			}
		}
		PB_ImGetGroupMsgNumRsp rsp = new PB_ImGetGroupMsgNumRsp();
		rsp.result = 0;
		rsp.num = n;
		return rsp.toByteArray();
	}

	/** Roaming is a store product: answered only while the store holds a paid order of it. */
	private boolean roamingBought() {
		StoreHandlers store = StoreHandlers.of(server);
		JsonObject module = new JsonObject();
		module.addProperty("module", ROAM_MODULE);
		return store != null && store.queryConfigure(module).getAsJsonObject("data").get("enabled").getAsBoolean();
	}

	synchronized byte[] roamUser(Session s, byte[] body) throws Exception {
		PB_ImRoamUserMsgReq req = wire.parseFrom(body, PB_ImRoamUserMsgReq.class);
		if (!roamingBought()) {
			PB_ImRoamUserMsgRsp refused = new PB_ImRoamUserMsgRsp();
			refused.result = ErrorCodes.NO_PRIVILEGE;
			return refused.toByteArray();
		}
		long other = val(req.pid);
		List<PB_ImUserMessage> chat = new ArrayList<PB_ImUserMessage>();
		for (PB_ImUserMessage m : userMessages) {
			long from = val(m.from_pid);
			long to = val(m.to_pid);
			if ((from == s.pid && to == other) || (from == other && to == s.pid)) {
				chat.add(m);
			}
		}
		PB_ImRoamUserMsgRsp rsp = new PB_ImRoamUserMsgRsp();
		rsp.result = 0;
		long[] next = new long[1];
		rsp.msgs = page(chat, val(req.start_id), req.count, next);
		rsp.next_id = next[0];
		return rsp.toByteArray();
	}

	synchronized byte[] roamGroup(Session s, byte[] body) throws Exception {
		PB_ImRoamGroupMsgReq req = wire.parseFrom(body, PB_ImRoamGroupMsgReq.class);
		if (!roamingBought()) {
			PB_ImRoamGroupMsgRsp refused = new PB_ImRoamGroupMsgRsp();
			refused.result = ErrorCodes.NO_PRIVILEGE;
			return refused.toByteArray();
		}
		long gid = val(req.gid);
		members(gid).add(s.pid);
		PB_ImRoamGroupMsgRsp rsp = new PB_ImRoamGroupMsgRsp();
		rsp.result = 0;
		long[] next = new long[1];
		rsp.msgs = page(groupList(gid), val(req.start_id), req.count, next);
		rsp.next_id = next[0];
		return rsp.toByteArray();
	}

	/**
	 * Roaming page: up to count messages older than startId (the newest when startId is 0), oldest
	 * first; next[0] is where the next page starts (the oldest id returned), 0 when none are left.
	 */
	private static <M extends com.squareup.wire.Message> List<M> page(List<M> chat, long startId, Integer count,
			long[] next) {
		int max = count != null && count > 0 ? count : 20;
		List<M> out = new ArrayList<M>();
		int i = chat.size() - 1;
		for (; i >= 0 && out.size() < max; i--) {
			if (startId == 0 || msgId(chat.get(i)) < startId) {
				out.add(chat.get(i));
			}
		}
		Collections.reverse(out);
		boolean more = false;
		for (; i >= 0; i--) {
			if (startId == 0 || msgId(chat.get(i)) < startId) {
				more = true;
				break;
			}
		}
		next[0] = more && !out.isEmpty() ? msgId(out.get(0)) : 0;
		return out;
	}

	private static long msgId(com.squareup.wire.Message m) {
		if (m instanceof PB_ImUserMessage) {
			return val(((PB_ImUserMessage) m).msg_id);
		}
		return val(((PB_ImGroupMessage) m).msg_id);
	}

	byte[] reportReadStatus(Session s, byte[] body) throws Exception {
		PB_ImReportReadStatusReq req = wire.parseFrom(body, PB_ImReportReadStatusReq.class);
		PB_ImReportReadStatusRsp rsp = new PB_ImReportReadStatusRsp();
		long other = val(req.pid);
		long read = val(req.read_msg_id);
		if (other == 0 || read <= 0) {
			rsp.result = INVALID_PARAM;
			return rsp.toByteArray();
		}
		synchronized (this) {
			Map<Long, Long> marks = readMarks.get(s.pid);
			if (marks == null) {
				marks = new HashMap<Long, Long>();
				readMarks.put(s.pid, marks);
			}
			Long old = marks.get(other);
			if (old == null || old < read) {
				marks.put(other, read);
			}
		}
		// the other side learns that its messages up to read were read by this user
		PB_ImPushReadStatus push = new PB_ImPushReadStatus();
		push.pid = s.pid;
		push.read_msg_id = read;
		server.push(other, MODULE, ActionCodes.READ_STATUS, push.toByteArray());
		rsp.result = 0;
		return rsp.toByteArray();
	}

	synchronized byte[] syncReadStatus(Session s, byte[] body) throws Exception {
		PB_ImSyncReadStatusReq req = wire.parseFrom(body, PB_ImSyncReadStatusReq.class);
		List<PB_ImReadStatus> reads = new ArrayList<PB_ImReadStatus>();
		if (req.pids != null) {
			for (Long other : req.pids) {
				Map<Long, Long> marks = readMarks.get(val(other));
				Long read = marks != null ? marks.get(s.pid) : null;
				if (read != null) {
					PB_ImReadStatus r = new PB_ImReadStatus();
					r.pid = other;
					r.read_msg_id = read;
					reads.add(r);
				}
			}
		}
		PB_ImSyncReadStatusRsp rsp = new PB_ImSyncReadStatusRsp();
		rsp.result = 0;
		rsp.reads = reads;
		return rsp.toByteArray();
	}

	synchronized byte[] reportSync(Session s, byte[] body) throws Exception {
		PB_ImReportSyncInfo req = wire.parseFrom(body, PB_ImReportSyncInfo.class);
		reportedSync.put(s.pid, val(req.in_msg_id));
		return new byte[0];
	}

	synchronized byte[] modifySessions(Session s, byte[] body) throws Exception {
		PB_ImModifySessionReq req = wire.parseFrom(body, PB_ImModifySessionReq.class);
		if (req.sessions != null) {
			Set<String> removed = removedSessions(s.pid);
			for (PB_ImSession session : req.sessions) {
				String key = val(session.gid) > 0 ? "g" + session.gid : "p" + val(session.pid);
				removed.add(key);
			}
		}
		return new byte[0];
	}

	private List<PB_ImGroupMessage> groupList(long gid) {
		List<PB_ImGroupMessage> l = groupMessages.get(gid);
		if (l == null) {
			l = new ArrayList<PB_ImGroupMessage>();
			groupMessages.put(gid, l);
		}
		return l;
	}

	/** the group's members as the roster part of the stand-in keeps them (none when it does not know the group) */
	private List<Long> rosterMembers(Session s, long gid) throws Exception {
		Handler groups = server.handler(ContactNetService.ROSTER_GET_GROUPS);
		if (groups == null) {
			return Collections.emptyList();
		}
		PB_RstGetGroupsReq req = new PB_RstGetGroupsReq();
		req.ids = Arrays.asList(gid);
		PB_RstGetGroupsRsp rsp = wire.parseFrom(groups.handle(s, req.toByteArray()), PB_RstGetGroupsRsp.class);
		if (rsp.groups != null) {
			for (PB_RstDept g : rsp.groups) {
				if (g.deleted == null || !g.deleted) {
					return g.member_ids == null ? Collections.<Long>emptyList() : g.member_ids;
				}
			}
		}
		return Collections.emptyList();
	}

	private Set<Long> members(long gid) {
		Set<Long> m = groupMembers.get(gid);
		if (m == null) {
			m = new LinkedHashSet<Long>();
			groupMembers.put(gid, m);
		}
		return m;
	}

	private Set<String> removedSessions(long pid) {
		Set<String> r = removedSessions.get(pid);
		if (r == null) {
			r = new HashSet<String>();
			removedSessions.put(pid, r);
		}
		return r;
	}
}
