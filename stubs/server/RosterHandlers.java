package server;

import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.protobuf.PB_PidType;
import com.garsadex.pocket.protobuf.PB_RstCellphoneReq;
import com.garsadex.pocket.protobuf.PB_RstCheckTransferRsp;
import com.garsadex.pocket.protobuf.PB_RstDept;
import com.garsadex.pocket.protobuf.PB_RstAddUserReq;
import com.garsadex.pocket.protobuf.PB_RstAddUserRsp;
import com.garsadex.pocket.protobuf.PB_RstDeptOp;
import com.garsadex.pocket.protobuf.PB_RstGetGroupsReq;
import com.garsadex.pocket.protobuf.PB_RstGetGroupsRsp;
import com.garsadex.pocket.protobuf.PB_RstGetHiddenRsp;
import com.garsadex.pocket.protobuf.PB_RstGetOrganRsp;
import com.garsadex.pocket.protobuf.PB_RstGetPersonsReq;
import com.garsadex.pocket.protobuf.PB_RstGetPersonsRsp;
import com.garsadex.pocket.protobuf.PB_RstHideAccountReq;
import com.garsadex.pocket.protobuf.PB_RstApplyJoinReq;
import com.garsadex.pocket.protobuf.PB_RstJoinApply;
import com.garsadex.pocket.protobuf.PB_RstPerson;
import com.garsadex.pocket.protobuf.PB_RstPhone;
import com.garsadex.pocket.protobuf.PB_RstPidReq;
import com.garsadex.pocket.protobuf.PB_RstResultRsp;
import com.garsadex.pocket.protobuf.PB_RstSaveGroupReq;
import com.garsadex.pocket.protobuf.PB_RstSaveGroupRsp;
import com.garsadex.pocket.protobuf.PB_RstSaveDeptsReq;
import com.garsadex.pocket.protobuf.PB_RstSearchReq;
import com.garsadex.pocket.protobuf.PB_RstSyncJoinApplyReq;
import com.garsadex.pocket.protobuf.PB_RstSyncJoinApplyRsp;
import com.garsadex.pocket.protobuf.PB_RstUpdatePersonReq;
import com.garsadex.pocket.protobuf.PB_RstUpdatePersonRsp;
import com.garsadex.pocket.protobuf.PB_SetJoinApplyReq;
import com.garsadex.pocket.roster.net.CellphoneService;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.roster.net.JoinApplyNetService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.wire.Message;
import com.squareup.wire.Wire;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the backend server: the roster actions of module 20 (ContactNetService 1-17,
 * JoinApplyNetService 13-14). The company's people and departments come from the seed (users,
 * departments); teams, edits, leaves and join applies live here in memory. Every change raises
 * the changed item's version, which GET_PERSONS compares against the client's.
 */
public class RosterHandlers {

	/** group types as the client's GroupType ordinals */
	static final int TYPE_ORGAN = 0;
	/** teams: private (CUSTOMER) and public (AUTHENTICATION) */
	static final int TYPE_CUSTOMER = 3, TYPE_AUTHENTICATION = 4;

	static final class Person {
		long pid;
		String name;
		String account;
		long deptId;
		String phone;
		String post;
		String employeeId;
		String address;
		List<String> emails = new ArrayList<String>();
		/** the extra rows (民族, 出生日期, the company's own rows...): name in type, value in value */
		List<PB_RstPhone> extendData = new ArrayList<PB_RstPhone>();
		int sex;
		int workStatus;
		long leaveTime;
		int hideAccount;
		int autoAttendance;
		int version = 1;
		boolean deleted;
		/** set for the seeded users, whose admin flag lives in ServerState */
		ServerState.User user;
		boolean admin;
		boolean publicAccount;

		boolean isAdmin() {
			return user != null ? user.admin : admin;
		}

		void setAdmin(boolean a) {
			if (user != null) {
				user.admin = a;
			} else {
				admin = a;
			}
		}
	}

	static final class Dept {
		long id;
		String name;
		long parentId;
		int type;
		long ownerId;
		String thumbLabel;
		int version = 1;
		boolean deleted;
		List<Long> memberIds = new ArrayList<Long>();
	}

	static final class PhoneChange {
		boolean passwordChecked;
		String cellphone;
		String code;
	}

	static final class JoinApply {
		long id;
		String username;
		String phone;
		int status;
		long applyTime;
		long version;
	}

	private final ServerState state;
	/** the push part, which keeps the chats each user muted */
	private final MoaServer server;
	private final Wire wire = new Wire();
	private final Map<Long, Person> persons = new LinkedHashMap<Long, Person>();
	/** the public (subscription) accounts: sent with the people, counted and listed nowhere else */
	private final Map<Long, Person> publicAccounts = new LinkedHashMap<Long, Person>();
	private final Map<Long, Dept> depts = new LinkedHashMap<Long, Dept>();
	private final Map<Long, JoinApply> applies = new LinkedHashMap<Long, JoinApply>();
	private final Set<Long> notified = new HashSet<Long>();
	/** phone changes under way, by member: the password checked, the new number and its SMS code */
	private final Map<Long, PhoneChange> phoneChanges = new LinkedHashMap<Long, PhoneChange>();
	private long nextDeptId = 1000;
	private long nextPid = 20001;
	private long applyVersion;
	private long nextApplyId = 1;
	private int organVersion = 1;

	RosterHandlers(MoaServer server) {
		this.server = server;
		this.state = server.getState();
		for (ServerState.Department d : state.seed.departments) {
			Dept dept = new Dept();
			dept.id = d.id;
			dept.name = d.name;
			dept.parentId = d.parentId;
			dept.type = TYPE_ORGAN;
			depts.put(dept.id, dept);
			nextDeptId = Math.max(nextDeptId, d.id + 1);
		}
		for (ServerState.User u : state.seed.users) {
			Person p = new Person();
			p.pid = u.pid;
			p.name = u.name;
			p.account = u.account;
			p.deptId = u.deptId;
			p.phone = u.phone;
			p.user = u;
			if (u.account != null && u.account.contains("@")) {
				p.emails.add(u.account);
			}
			persons.put(p.pid, p);
			nextPid = Math.max(nextPid, u.pid + 1);
			Dept d = depts.get(u.deptId);
			if (d != null) {
				d.memberIds.add(u.pid);
			}
		}
		for (ServerState.PublicAccount a : state.seed.publicAccounts) {
			Person p = new Person();
			p.pid = a.pid;
			p.name = a.name;
			p.publicAccount = true;
			publicAccounts.put(p.pid, p);
		}
	}

	static void register(MoaServer server) {
		final RosterHandlers r = new RosterHandlers(server);
		server.register(ContactNetService.ROSTER_GET_PERSONS, true, (s, body) -> r.getPersons(body));
		server.register(ContactNetService.ROSTER_GET_ORGAN, true, (s, body) -> r.getOrgan(s));
		server.register(ContactNetService.ROSTER_GET_GROUPS, true, (s, body) -> r.getGroups(s, body, ProcessHandlers.of(server)));
		server.register(ContactNetService.ROSTER_DELETE_PERSON, true, (s, body) -> r.deletePerson(s, body));
		server.register(ContactNetService.ROSTER_NOTIFY_ACTIVATION, true, (s, body) -> r.notifyActivation(s, body));
		server.register(ContactNetService.ROSTER_CHANGE_ADMIN, true, (s, body) -> r.changeAdmin(s, body));
		server.register(ContactNetService.ROSTER_TRANSFER, true, (s, body) -> r.changeAdmin(s, body));
		server.register(ContactNetService.ROSTER_GET_USER_COUNT, true, (s, body) -> r.userCount());
		server.register(ContactNetService.ROSTER_SAVE_GROUP, true, (s, body) -> r.saveGroup(s, body));
		server.register(ContactNetService.ROSTER_DISMISS_GROUP, true, (s, body) -> r.dismissGroups(s, body));
		server.register(ContactNetService.ROSTER_GET_HIDDEN, true, (s, body) -> r.getHidden());
		server.register(ContactNetService.ROSTER_SET_HIDDEN, true, (s, body) -> r.setHidden(s, body));
		server.register(JoinApplyNetService.ROSTER_SYNC_JOIN_APPLY, true, (s, body) -> r.syncApplies(s, body));
		server.register(JoinApplyNetService.ROSTER_SET_JOIN_APPLY, true, (s, body) -> r.setApplies(s, body));
		server.register(ContactNetService.ROSTER_ADD_USER, true, (s, body) -> r.addUser(s, body, true));
		server.register(ContactNetService.ROSTER_CHECK_ACCOUNT, true, (s, body) -> r.addUser(s, body, false));
		server.register(ContactNetService.ROSTER_SAVE_DEPTS, true, (s, body) -> r.saveDepts(s, body));
		server.register(JoinApplyNetService.ROSTER_APPLY_JOIN, true, (s, body) -> r.applyJoin(body));
		server.register(ContactNetService.ROSTER_UPDATE_PERSON, true, (s, body) -> r.updatePerson(s, body));
		server.register(ContactNetService.ROSTER_CHECK_TRANSFER, true, (s, body) -> r.checkTransfer(s, body));
		int[] phoneActions = { CellphoneService.ROSTER_VERIFY_PASSWORD, CellphoneService.ROSTER_SUBMIT_CELLPHONE,
				CellphoneService.ROSTER_VERIFY_CODE, CellphoneService.ROSTER_RESEND_CODE };
		for (final int action : phoneActions) {
			server.register(action, true, (s, body) -> r.changeCellphone(action, s, body));
		}
		server.register(ContactNetService.ROSTER_SEARCH, true, (s, body) -> r.search(body));
	}

	private <M extends Message> M parse(byte[] body, Class<M> c) throws Exception {
		return wire.parseFrom(body == null ? new byte[0] : body, c);
	}

	private static byte[] result(int code) {
		PB_RstResultRsp rsp = new PB_RstResultRsp();
		rsp.result = code;
		return rsp.toByteArray();
	}

	/**
	 * An admin's request about one person: 0 when s is the admin and the person is there (and, unless
	 * mayHaveLeft, has not left), else the error to answer.
	 */
	private int checkAdminTarget(Session s, Long pid, boolean mayHaveLeft) {
		if (!isAdmin(s)) {
			return ErrorCodes.NO_PERMISSION;
		}
		Person p = pid == null ? null : persons.get(pid);
		if (p == null || p.deleted || (!mayHaveLeft && p.workStatus == 1)) {
			return ErrorCodes.CONTACT_NOT_EXIST;
		}
		return 0;
	}

	private boolean isAdmin(Session s) {
		Person p = persons.get(s.pid);
		return p != null && p.isAdmin();
	}

	// ---------------------------------------------------------------- reads

	synchronized byte[] getPersons(byte[] body) throws Exception {
		PB_RstGetPersonsReq req = parse(body, PB_RstGetPersonsReq.class);
		PB_RstGetPersonsRsp rsp = new PB_RstGetPersonsRsp();
		rsp.result = 0;
		rsp.persons = new ArrayList<PB_RstPerson>();
		if (req.pids != null) {
			for (int i = 0; i < req.pids.size(); i++) {
				long pid = req.pids.get(i);
				Integer known = req.versions != null && i < req.versions.size() ? req.versions.get(i) : null;
				Person p = persons.containsKey(pid) ? persons.get(pid) : publicAccounts.get(pid);
				if (p == null) {
					PB_RstPerson gone = new PB_RstPerson();
					gone.pid = pid;
					gone.deleted = true;
					rsp.persons.add(gone);
				} else if (known == null || known.intValue() != p.version) {
					rsp.persons.add(toPerson(p));
				}
			}
		}
		return rsp.toByteArray();
	}

	private static boolean isTeam(int type) {
		return type == TYPE_CUSTOMER || type == TYPE_AUTHENTICATION;
	}

	/** The departments and people, and the teams the asking user is in (his store learns them here). */
	synchronized byte[] getOrgan(Session s) throws Exception {
		PB_RstGetOrganRsp rsp = new PB_RstGetOrganRsp();
		rsp.result = 0;
		rsp.version = organVersion;
		rsp.depts = new ArrayList<PB_RstDept>();
		JsonObject sessions = sessions(s);
		for (Dept d : depts.values()) {
			boolean team = isTeam(d.type) && d.memberIds.contains(s.pid);
			if ((d.type == TYPE_ORGAN || team) && !d.deleted) {
				rsp.depts.add(toDept(d, sessions));
			}
		}
		rsp.persons = new ArrayList<PB_RstPerson>();
		for (Person p : persons.values()) {
			if (!p.deleted) {
				rsp.persons.add(toPerson(p));
			}
		}
		for (Person p : publicAccounts.values()) {
			rsp.persons.add(toPerson(p));
		}
		return rsp.toByteArray();
	}

	/** The groups asked for; a process's discussion (a group of the process's id) as the process part answers it. */
	synchronized byte[] getGroups(Session s, byte[] body, ProcessHandlers processes) throws Exception {
		PB_RstGetGroupsReq req = parse(body, PB_RstGetGroupsReq.class);
		PB_RstGetGroupsRsp rsp = new PB_RstGetGroupsRsp();
		rsp.result = 0;
		rsp.groups = new ArrayList<PB_RstDept>();
		if (req.ids != null) {
			JsonObject sessions = sessions(s);
			for (Long id : req.ids) {
				Dept d = depts.get(id);
				PB_RstDept discussion = d == null && processes != null ? processes.discussion(id) : null;
				if (discussion != null) {
					discussion.push_enabled = pushEnabled(sessions, id);
					rsp.groups.add(discussion);
				} else if (d == null) {
					PB_RstDept gone = new PB_RstDept();
					gone.id = id;
					gone.deleted = true;
					rsp.groups.add(gone);
				} else {
					rsp.groups.add(toDept(d, sessions));
				}
			}
		}
		return rsp.toByteArray();
	}

	synchronized byte[] userCount() {
		PB_RstResultRsp rsp = new PB_RstResultRsp();
		rsp.result = 0;
		long n = 0;
		for (Person p : persons.values()) {
			if (!p.deleted && p.workStatus != 1) {
				n++;
			}
		}
		rsp.count = n;
		return rsp.toByteArray();
	}

	synchronized byte[] getHidden() {
		PB_RstGetHiddenRsp rsp = new PB_RstGetHiddenRsp();
		rsp.result = 0;
		rsp.pids = new ArrayList<Long>();
		for (Person p : persons.values()) {
			if (!p.deleted && p.hideAccount == 1) {
				rsp.pids.add(p.pid);
			}
		}
		return rsp.toByteArray();
	}

	synchronized byte[] search(byte[] body) throws Exception {
		PB_RstSearchReq req = parse(body, PB_RstSearchReq.class);
		PB_RstGetPersonsRsp rsp = new PB_RstGetPersonsRsp();
		rsp.result = 0;
		rsp.persons = new ArrayList<PB_RstPerson>();
		String key = req.keyword == null ? "" : req.keyword.trim().toLowerCase();
		int limit = req.limit == null || req.limit <= 0 ? 20 : req.limit;
		if (key.length() == 0) {
			return rsp.toByteArray();
		}
		for (Person p : persons.values()) {
			if (rsp.persons.size() >= limit) {
				break;
			}
			if (p.deleted || (req.excluded_ids != null && req.excluded_ids.contains(p.pid))) {
				continue;
			}
			if (contains(p.name, key) || contains(p.phone, key) || contains(p.account, key) || contains(p.post, key)) {
				rsp.persons.add(toPerson(p));
			}
		}
		return rsp.toByteArray();
	}

	private static boolean contains(String s, String key) {
		return s != null && s.toLowerCase().contains(key);
	}

	// ---------------------------------------------------------------- admin actions on a person

	synchronized byte[] deletePerson(Session s, byte[] body) throws Exception {
		PB_RstPidReq req = parse(body, PB_RstPidReq.class);
		int check = checkAdminTarget(s, req.pid, true);
		if (check != 0) {
			return result(check);
		}
		Person p = persons.get(req.pid);
		if (p.pid == s.pid) {
			return result(ErrorCodes.PERMISSION_DENIED);
		}
		p.deleted = true;
		p.version++;
		for (Dept d : depts.values()) {
			if (d.memberIds.remove(p.pid)) {
				d.version++;
			}
		}
		organVersion++;
		return result(0);
	}

	synchronized byte[] notifyActivation(Session s, byte[] body) throws Exception {
		PB_RstPidReq req = parse(body, PB_RstPidReq.class);
		int check = checkAdminTarget(s, req.pid, true);
		if (check != 0) {
			return result(check);
		}
		Person p = persons.get(req.pid);
		// a person is notified once; signing in activates him
		if (p.user != null && p.user.loginCount > 0 || !notified.add(p.pid)) {
			return result(ErrorCodes.ACTIVATION_ALREADY_NOTIFIED);
		}
		return result(0);
	}

	/** CHANGE_ADMIN and TRANSFER: the admin hands the company's administration to another member. */
	synchronized byte[] changeAdmin(Session s, byte[] body) throws Exception {
		PB_RstPidReq req = parse(body, PB_RstPidReq.class);
		int check = checkAdminTarget(s, req.pid, false);
		if (check != 0) {
			return result(check);
		}
		Person p = persons.get(req.pid);
		if (p.pid == s.pid) {
			return result(0);
		}
		Person self = persons.get(s.pid);
		self.setAdmin(false);
		self.version++;
		p.setAdmin(true);
		p.version++;
		return result(0);
	}

	synchronized byte[] setHidden(Session s, byte[] body) throws Exception {
		PB_RstHideAccountReq req = parse(body, PB_RstHideAccountReq.class);
		if (!isAdmin(s)) {
			return result(ErrorCodes.NO_PERMISSION);
		}
		if (req.pids != null) {
			for (int i = 0; i < req.pids.size(); i++) {
				Person p = persons.get(req.pids.get(i));
				if (p != null && req.hides != null && i < req.hides.size()) {
					p.hideAccount = req.hides.get(i) == 1 ? 1 : 0;
					p.version++;
				}
			}
		}
		return result(0);
	}

	// ---------------------------------------------------------------- person edits, leave

	/** Whether the person must hand his work over before leaving: the admin, or a team's owner. */
	private boolean needsTransfer(Person p) {
		if (p.isAdmin()) {
			return true;
		}
		for (Dept d : depts.values()) {
			if (!d.deleted && d.type != TYPE_ORGAN && d.ownerId == p.pid) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The status of each account (PB_RstAccountStatus ordinals): 0 not in a company (or left), 1 a
	 * member here not yet activated, 2 an activated member here (3, another company, never occurs: the
	 * stand-in holds one company). With add, an admin adds the named member when every account is
	 * free; the first account becomes the new, not yet activated member's account and phone.
	 */
	synchronized byte[] addUser(Session s, byte[] body, boolean add) throws Exception {
		PB_RstAddUserReq req = parse(body, PB_RstAddUserReq.class);
		PB_RstAddUserRsp rsp = new PB_RstAddUserRsp();
		if (!isAdmin(s)) {
			rsp.result = ErrorCodes.NO_PERMISSION;
			return rsp.toByteArray();
		}
		List<String> accounts = req.accounts == null ? new ArrayList<String>() : req.accounts;
		if (accounts.isEmpty() || (add && (req.name == null || req.name.trim().isEmpty()))) {
			rsp.result = ErrorCodes.JSON_PARSE_ERROR;
			return rsp.toByteArray();
		}
		rsp.statuses = new ArrayList<Integer>();
		boolean allFree = true;
		for (String account : accounts) {
			int status = 0;
			String a = account == null ? "" : account.trim();
			for (Person p : persons.values()) {
				if (!p.deleted && p.workStatus != 1 && (a.equals(p.account) || a.equals(p.phone))) {
					// activated as in the person's work_status: the member has logged in
					status = p.user != null && p.user.loginCount > 0 ? 2 : 1;
					break;
				}
			}
			allFree &= status == 0;
			rsp.statuses.add(status);
		}
		if (add && allFree) {
			addMember(req.name.trim(), accounts.get(0).trim());
		}
		rsp.result = 0;
		return rsp.toByteArray();
	}

	synchronized byte[] checkTransfer(Session s, byte[] body) throws Exception {
		PB_RstPidReq req = parse(body, PB_RstPidReq.class);
		PB_RstCheckTransferRsp rsp = new PB_RstCheckTransferRsp();
		Person p = req.pid == null ? null : persons.get(req.pid);
		if (p == null || p.deleted) {
			rsp.result = ErrorCodes.CONTACT_NOT_EXIST;
		} else {
			rsp.result = 0;
			rsp.need_transfer = needsTransfer(p) ? 1 : 0;
		}
		return rsp.toByteArray();
	}

	synchronized byte[] updatePerson(Session s, byte[] body) throws Exception {
		PB_RstUpdatePersonReq req = parse(body, PB_RstUpdatePersonReq.class);
		PB_RstUpdatePersonRsp rsp = new PB_RstUpdatePersonRsp();
		PB_RstPerson in = req.person;
		Person p = in == null || in.pid == null ? null : persons.get(in.pid);
		if (p == null || p.deleted) {
			rsp.result = ErrorCodes.CONTACT_NOT_EXIST;
			return rsp.toByteArray();
		}
		// a member edits his own card; the admin edits anyone's
		if (p.pid != s.pid && !isAdmin(s)) {
			rsp.result = ErrorCodes.NO_PERMISSION;
			return rsp.toByteArray();
		}
		boolean statusChange = req.control != null && Boolean.TRUE.equals(req.control.status);
		boolean leaving = statusChange && in.work_status != null && in.work_status == 1 && p.workStatus != 1;
		Person heir = null;
		if (leaving && needsTransfer(p)) {
			long h = req.handover_pid == null ? 0 : req.handover_pid;
			heir = persons.get(h);
			if (heir == null || heir.deleted || heir.workStatus == 1 || heir.pid == p.pid) {
				rsp.result = ErrorCodes.PERMISSION_DENIED;
				return rsp.toByteArray();
			}
		}
		// a member leaving by himself hands his work over, then confirms with the 4-digit code sent
		// to his phone: a request without the code sends it
		if (leaving && p.pid == s.pid) {
			String code = req.reason == null ? "" : req.reason.trim();
			if (code.length() == 0) {
				handOver(p, heir);
				ServerState.Captcha sent = state.newCaptcha(p.phone);
				sent.code = sent.code.substring(0, 4);
				rsp.result = 0;
				return rsp.toByteArray();
			}
			ServerState.Captcha c = state.captcha(p.phone);
			if (c == null || !c.code.equals(code)) {
				rsp.result = ErrorCodes.CAPTCHA_ERROR;
				return rsp.toByteArray();
			}
			state.clearCaptcha(p.phone);
		}
		if (in.name != null && in.name.trim().length() == 0) {
			rsp.result = ErrorCodes.JSON_PARSE_ERROR;
			return rsp.toByteArray();
		}
		if (in.name != null) {
			p.name = in.name.trim();
		}
		if (in.post != null) {
			p.post = in.post;
		}
		if (in.employee_id != null) {
			p.employeeId = in.employee_id;
		}
		if (in.address != null) {
			p.address = in.address;
		}
		if (in.emails != null && !in.emails.isEmpty()) {
			p.emails = new ArrayList<String>(in.emails);
		}
		if (in.extend_data != null && !in.extend_data.isEmpty()) {
			p.extendData = new ArrayList<PB_RstPhone>(in.extend_data);
		}
		if (req.control != null && Boolean.TRUE.equals(req.control.sex) && in.sex != null) {
			p.sex = in.sex;
		}
		if (req.auto_attendance != null) {
			p.autoAttendance = req.auto_attendance == 1 ? 1 : 0;
		}
		if (statusChange && in.work_status != null) {
			p.workStatus = in.work_status == 1 ? 1 : 0;
			p.leaveTime = p.workStatus == 1 ? System.currentTimeMillis() : 0;
		}
		handOver(p, heir);
		p.version++;
		rsp.result = 0;
		rsp.version = p.version;
		return rsp.toByteArray();
	}

	/** The teams p owns, and the admin right if he has it, pass to heir (none when heir is null). */
	private void handOver(Person p, Person heir) {
		if (heir != null) {
			for (Dept d : depts.values()) {
				if (!d.deleted && d.type != TYPE_ORGAN && d.ownerId == p.pid) {
					d.ownerId = heir.pid;
					d.version++;
				}
			}
			if (p.isAdmin()) {
				p.setAdmin(false);
				heir.setAdmin(true);
				heir.version++;
			}
		}
	}

	// ---------------------------------------------------------------- own cellphone

	synchronized byte[] changeCellphone(int action, Session s, byte[] body) throws Exception {
		PB_RstCellphoneReq req = parse(body, PB_RstCellphoneReq.class);
		Person self = persons.get(s.pid);
		if (self == null || self.deleted) {
			return result(ErrorCodes.CONTACT_NOT_EXIST);
		}
		PhoneChange c = phoneChanges.get(s.pid);
		if (action == CellphoneService.ROSTER_VERIFY_PASSWORD) {
			ServerState.User u = state.user(s.pid);
			if (u == null || req.password == null || !state.checkPassword(u, req.password.toByteArray())) {
				return result(ErrorCodes.PASSWORD_ERROR);
			}
			c = new PhoneChange();
			c.passwordChecked = true;
			phoneChanges.put(s.pid, c);
			return result(0);
		}
		if (c == null || !c.passwordChecked) {
			return result(ErrorCodes.PASSWORD_ERROR);
		}
		String phone = req.cellphone == null ? "" : req.cellphone.trim();
		if (action == CellphoneService.ROSTER_SUBMIT_CELLPHONE) {
			if (!phone.matches("1\\d{10}")) {
				return result(ErrorCodes.JSON_PARSE_ERROR);
			}
			for (Person p : persons.values()) {
				if (p != self && !p.deleted && phone.equals(p.phone)) {
					boolean activated = p.user != null && p.user.loginCount > 0;
					return result(activated ? ErrorCodes.CELLPHONE_USED : ErrorCodes.CELLPHONE_USED_NOT_ACTIVATED);
				}
			}
			c.cellphone = phone;
			c.code = state.newCaptcha(phone).code;
			return result(0);
		}
		if (c.cellphone == null || !c.cellphone.equals(phone)) {
			return result(ErrorCodes.CAPTCHA_ERROR);
		}
		if (action == CellphoneService.ROSTER_RESEND_CODE) {
			c.code = state.newCaptcha(phone).code;
			return result(0);
		}
		// VERIFY_CODE
		if (req.code == null || !req.code.trim().equals(c.code)) {
			return result(ErrorCodes.CAPTCHA_ERROR);
		}
		self.phone = phone;
		if (self.user != null) {
			self.user.phone = phone;
		}
		self.version++;
		phoneChanges.remove(s.pid);
		return result(0);
	}

	// ---------------------------------------------------------------- departments and teams

	/** Whether the request only takes pid out of team d: its members without him, under the same name. */
	private static boolean leavesTeam(Dept d, long pid, PB_RstDept in) {
		List<Long> rest = new ArrayList<Long>(d.memberIds);
		return rest.remove(pid) && in.member_ids != null && new HashSet<Long>(in.member_ids).equals(new HashSet<Long>(rest))
				&& in.name.trim().equals(d.name);
	}

	synchronized byte[] saveGroup(Session s, byte[] body) throws Exception {
		PB_RstSaveGroupReq req = parse(body, PB_RstSaveGroupReq.class);
		PB_RstSaveGroupRsp rsp = new PB_RstSaveGroupRsp();
		PB_RstDept in = req.group;
		if (in == null || in.name == null || in.name.trim().length() == 0) {
			rsp.result = ErrorCodes.JSON_PARSE_ERROR;
			return rsp.toByteArray();
		}
		long id = in.id == null ? 0 : in.id;
		Dept d;
		if (id == 0) {
			d = new Dept();
			d.type = in.type == null ? TYPE_ORGAN : in.type;
			d.ownerId = in.owner_id == null || in.owner_id == 0 ? s.pid : in.owner_id;
		} else {
			d = depts.get(id);
			if (d == null || d.deleted) {
				rsp.result = ErrorCodes.ITEM_NOT_FOUND;
				return rsp.toByteArray();
			}
		}
		// departments belong to the admin; a team to its owner, though a member may take himself out
		boolean allowed = d.type == TYPE_ORGAN ? isAdmin(s) : (d.ownerId == s.pid || isAdmin(s) || leavesTeam(d, s.pid, in));
		if (!allowed) {
			rsp.result = ErrorCodes.NO_PERMISSION;
			return rsp.toByteArray();
		}
		long parent = in.parent_id == null ? d.parentId : in.parent_id;
		if (d.type == TYPE_ORGAN && parent != 0 && (depts.get(parent) == null || depts.get(parent).deleted)) {
			rsp.result = ErrorCodes.ITEM_NOT_FOUND;
			return rsp.toByteArray();
		}
		for (Dept other : depts.values()) {
			if (other != d && !other.deleted && other.type == d.type && other.parentId == parent
					&& other.name.equals(in.name.trim())) {
				rsp.result = ErrorCodes.NAME_REPEATED;
				return rsp.toByteArray();
			}
		}
		if (id == 0) {
			d.id = nextDeptId++;
			depts.put(d.id, d);
		} else {
			d.version++;
			// a team switches between private and public
			if (isTeam(d.type) && in.type != null && isTeam(in.type)) {
				d.type = in.type;
			}
		}
		d.name = in.name.trim();
		d.parentId = parent;
		if (in.thumb_label != null) {
			d.thumbLabel = in.thumb_label;
		}
		// an empty member list leaves the members as they are
		if (in.member_ids != null && !in.member_ids.isEmpty()) {
			List<Long> members = new ArrayList<Long>();
			for (Long pid : in.member_ids) {
				Person p = persons.get(pid);
				if (p != null && !p.deleted && !members.contains(pid)) {
					members.add(pid);
				}
			}
			if (d.type != TYPE_ORGAN && id != 0 && d.ownerId == s.pid && !members.contains(s.pid) && !members.isEmpty()) {
				// the owner leaves: the first member left takes the group over
				d.ownerId = members.get(0);
			} else if (d.type != TYPE_ORGAN && !members.contains(d.ownerId)) {
				members.add(0, d.ownerId);
			}
			d.memberIds = members;
		} else if (id == 0 && d.type != TYPE_ORGAN) {
			d.memberIds.add(d.ownerId);
		}
		if (d.type == TYPE_ORGAN) {
			organVersion++;
		}
		rsp.result = 0;
		rsp.group = toDept(d, sessions(s));
		return rsp.toByteArray();
	}

	/**
	 * The department editor's batch: adds (negative temporary ids), renames, one order of the
	 * parent's children, deletes. Everything is checked before anything changes. A repeated name
	 * answers ERROR_NO_RELOAD and deleting a department that still holds members or departments
	 * ERROR_NO_RELOAD_OTHER (the client keeps its edits); a department gone meanwhile ITEM_NOT_FOUND.
	 */
	synchronized byte[] saveDepts(Session s, byte[] body) throws Exception {
		PB_RstSaveDeptsReq req = parse(body, PB_RstSaveDeptsReq.class);
		if (!isAdmin(s)) {
			return result(ErrorCodes.NO_PERMISSION);
		}
		List<PB_RstDeptOp> ops = req.ops == null ? new ArrayList<PB_RstDeptOp>() : req.ops;
		Set<Long> deleting = new HashSet<Long>();
		for (PB_RstDeptOp op : ops) {
			if (op.dept != null && op.operation != null && op.operation == 3 && op.dept.id != null) {
				deleting.add(op.dept.id);
			}
		}
		Map<Long, Set<String>> namesByParent = new HashMap<Long, Set<String>>();
		for (PB_RstDeptOp op : ops) {
			PB_RstDept in = op.dept;
			int kind = op.operation == null ? -1 : op.operation;
			if (in == null || kind < 0 || kind > 3) {
				return result(ErrorCodes.JSON_PARSE_ERROR);
			}
			long id = in.id == null ? 0 : in.id;
			if (kind == 0) {
				long parent = in.parent_id == null ? 0 : in.parent_id;
				if (parent != 0 && (depts.get(parent) == null || depts.get(parent).deleted)) {
					return result(ErrorCodes.ITEM_NOT_FOUND);
				}
				if (in.name == null || in.name.trim().isEmpty()) {
					return result(ErrorCodes.JSON_PARSE_ERROR);
				}
				if (!claimName(namesByParent, parent, in.name.trim(), deleting, 0)) {
					return result(ErrorCodes.ERROR_NO_RELOAD);
				}
				continue;
			}
			Dept d = depts.get(id);
			if (d == null || d.deleted || d.type != TYPE_ORGAN) {
				return result(ErrorCodes.ITEM_NOT_FOUND);
			}
			if (kind == 1) {
				if (in.name == null || in.name.trim().isEmpty()) {
					return result(ErrorCodes.JSON_PARSE_ERROR);
				}
				if (!claimName(namesByParent, d.parentId, in.name.trim(), deleting, d.id)) {
					return result(ErrorCodes.ERROR_NO_RELOAD);
				}
			} else if (kind == 3) {
				if (!d.memberIds.isEmpty()) {
					return result(ErrorCodes.ERROR_NO_RELOAD_OTHER);
				}
				for (Dept c : depts.values()) {
					if (!c.deleted && c.parentId == d.id && !deleting.contains(c.id)) {
						return result(ErrorCodes.ERROR_NO_RELOAD_OTHER);
					}
				}
			}
		}
		Map<Long, Long> newIds = new HashMap<Long, Long>();
		for (PB_RstDeptOp op : ops) {
			PB_RstDept in = op.dept;
			long id = in.id == null ? 0 : in.id;
			if (op.operation == 0) {
				Dept d = new Dept();
				d.id = nextDeptId++;
				d.name = in.name.trim();
				d.parentId = in.parent_id == null ? 0 : in.parent_id;
				d.type = TYPE_ORGAN;
				d.ownerId = s.pid;
				depts.put(d.id, d);
				newIds.put(id, d.id);
			} else if (op.operation == 1) {
				Dept d = depts.get(id);
				d.name = in.name.trim();
				d.version++;
			} else if (op.operation == 3) {
				Dept d = depts.get(id);
				d.deleted = true;
				d.version++;
			} else if (in.sub_ids != null) {
				// the children are put back in the given order, so their listing follows it
				for (Long sub : in.sub_ids) {
					Long real = sub != null && sub < 0 ? newIds.get(sub) : sub;
					Dept c = real == null ? null : depts.remove(real);
					if (c != null) {
						depts.put(c.id, c);
					}
				}
				Dept parent = depts.get(id);
				parent.version++;
			}
		}
		organVersion++;
		return result(0);
	}

	/**
	 * Whether name is free under parent, counting the names already claimed in this batch and
	 * skipping the department self and those being deleted.
	 */
	private boolean claimName(Map<Long, Set<String>> claimed, long parent, String name, Set<Long> deleting, long self) {
		Set<String> names = claimed.get(parent);
		if (names == null) {
			names = new HashSet<String>();
			claimed.put(parent, names);
		}
		if (!names.add(name)) {
			return false;
		}
		for (Dept other : depts.values()) {
			if (other.id != self && !other.deleted && !deleting.contains(other.id) && other.type == TYPE_ORGAN
					&& other.parentId == parent && other.name.equals(name)) {
				return false;
			}
		}
		return true;
	}

	synchronized byte[] dismissGroups(Session s, byte[] body) throws Exception {
		PB_RstGetGroupsReq req = parse(body, PB_RstGetGroupsReq.class);
		if (req.ids == null || req.ids.isEmpty()) {
			return result(ErrorCodes.ITEM_NOT_FOUND);
		}
		for (Long id : req.ids) {
			Dept d = depts.get(id);
			if (d == null || d.deleted) {
				return result(ErrorCodes.ITEM_NOT_FOUND);
			}
			boolean allowed = d.type == TYPE_ORGAN ? isAdmin(s) : d.ownerId == s.pid;
			if (!allowed) {
				return result(ErrorCodes.NO_PERMISSION);
			}
		}
		for (Long id : req.ids) {
			Dept d = depts.get(id);
			d.deleted = true;
			d.version++;
			if (d.type == TYPE_ORGAN) {
				organVersion++;
			}
		}
		return result(0);
	}

	// ---------------------------------------------------------------- join applies

	synchronized byte[] syncApplies(Session s, byte[] body) throws Exception {
		PB_RstSyncJoinApplyReq req = parse(body, PB_RstSyncJoinApplyReq.class);
		PB_RstSyncJoinApplyRsp rsp = new PB_RstSyncJoinApplyRsp();
		if (!isAdmin(s)) {
			rsp.result = ErrorCodes.NO_PERMISSION;
			return rsp.toByteArray();
		}
		long since = req.version == null ? 0 : req.version;
		rsp.result = 0;
		rsp.version = applyVersion;
		rsp.applies = new ArrayList<PB_RstJoinApply>();
		for (JoinApply a : applies.values()) {
			if (a.version > since) {
				PB_RstJoinApply pa = new PB_RstJoinApply();
				pa.apply_id = a.id;
				pa.username = a.username;
				pa.phone = a.phone;
				pa.status = a.status;
				pa.apply_time = a.applyTime;
				rsp.applies.add(pa);
			}
		}
		return rsp.toByteArray();
	}

	synchronized byte[] applyJoin(byte[] body) throws Exception {
		PB_RstApplyJoinReq req = parse(body, PB_RstApplyJoinReq.class);
		ServerState.Company company = state.seed.company;
		if (company == null || req.did == null || req.did != company.did) {
			return result(ErrorCodes.DOMAIN_SETTING_NOT_FOUND);
		}
		if (req.username == null || req.username.trim().isEmpty() || req.phone == null || req.phone.trim().isEmpty()) {
			return result(ErrorCodes.ITEM_NOT_FOUND);
		}
		JoinApply a = new JoinApply();
		a.id = nextApplyId++;
		a.username = req.username.trim();
		a.phone = req.phone.trim();
		a.status = 0;
		a.applyTime = System.currentTimeMillis();
		a.version = ++applyVersion;
		applies.put(a.id, a);
		return result(0);
	}

	synchronized byte[] setApplies(Session s, byte[] body) throws Exception {
		PB_SetJoinApplyReq req = parse(body, PB_SetJoinApplyReq.class);
		if (!isAdmin(s)) {
			return result(ErrorCodes.NO_PERMISSION);
		}
		if (req.apply_ids == null || req.apply_ids.isEmpty()) {
			return result(ErrorCodes.ITEM_NOT_FOUND);
		}
		for (Long id : req.apply_ids) {
			JoinApply a = applies.get(id);
			if (a == null || a.status != 0) {
				return result(ErrorCodes.ITEM_NOT_FOUND);
			}
		}
		boolean accept = req.action != PB_SetJoinApplyReq.PB_Action.REJECT;
		for (Long id : req.apply_ids) {
			JoinApply a = applies.get(id);
			a.status = accept ? 1 : 2;
			a.version = ++applyVersion;
			if (accept) {
				// the new member starts in the top department
				addMember(a.username, a.phone);
			}
		}
		return result(0);
	}

	/** A new member in the top department, with account as his account and phone. */
	private void addMember(String name, String account) {
		Person p = new Person();
		p.pid = nextPid++;
		p.name = name;
		p.account = account;
		p.phone = account;
		Dept root = topDepartment();
		if (root != null) {
			p.deptId = root.id;
			root.memberIds.add(p.pid);
			root.version++;
		}
		persons.put(p.pid, p);
		organVersion++;
	}

	private Dept topDepartment() {
		for (Dept d : depts.values()) {
			if (d.type == TYPE_ORGAN && !d.deleted && d.parentId == 0) {
				return d;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- conversions

	private PB_RstPerson toPerson(Person p) {
		PB_RstPerson r = new PB_RstPerson();
		r.pid = p.pid;
		r.did = state.seed.company.did;
		r.name = p.name;
		r.pid_type = p.publicAccount ? PB_PidType.PID_SUBSCRIPTION : p.isAdmin() ? PB_PidType.PID_ADMIN : PB_PidType.PID_PERSONAL;
		// 0 not activated (never signed in), 1 left, 2 activated
		r.work_status = p.workStatus == 1 ? 1 : (p.user != null && p.user.loginCount > 0 ? 2 : 0);
		r.dept_id = p.deptId;
		Dept d = depts.get(p.deptId);
		r.department = d == null ? null : d.name;
		r.post = p.post;
		r.employee_id = p.employeeId;
		// the account number the member signs in with: his bound cellphone (changed only by the phone change)
		r.job_number = p.phone;
		r.sex = p.sex;
		r.address = p.address;
		r.hide_account = p.hideAccount;
		r.version = p.version;
		r.leave_time = p.leaveTime;
		r.deleted = p.deleted;
		r.phones = new ArrayList<PB_RstPhone>();
		if (p.phone != null) {
			PB_RstPhone ph = new PB_RstPhone();
			ph.type = "MOBILE";
			ph.value = p.phone;
			r.phones.add(ph);
		}
		r.emails = new ArrayList<String>(p.emails);
		r.extend_data = new ArrayList<PB_RstPhone>(p.extendData);
		return r;
	}

	/** The chats s's user switched the alert of (PUSH_SET_SESSION), as the push part keeps them: "g" + group id → on. */
	private JsonObject sessions(Session s) throws Exception {
		JsonObject push = new JsonParser().parse(new String(server.handler(ActionCodes.PUSH_GET_PARAMS).handle(s, null),
				StandardCharsets.UTF_8)).getAsJsonObject();
		return push.has("sessions") ? push.getAsJsonObject("sessions") : new JsonObject();
	}

	/** The user's alert switch for the group: on unless he turned it off. */
	private static boolean pushEnabled(JsonObject sessions, long groupId) {
		return !sessions.has("g" + groupId) || sessions.get("g" + groupId).getAsBoolean();
	}

	/** The group as the user of those alert switches sees it. */
	private PB_RstDept toDept(Dept d, JsonObject sessions) {
		PB_RstDept r = new PB_RstDept();
		r.push_enabled = pushEnabled(sessions, d.id);
		r.id = d.id;
		r.name = d.name;
		r.parent_id = d.parentId;
		r.type = d.type;
		r.owner_id = d.ownerId;
		r.thumb_label = d.thumbLabel;
		r.version = d.version;
		r.deleted = d.deleted;
		r.member_ids = new ArrayList<Long>(d.memberIds);
		r.member_count = d.memberIds.size();
		r.sub_ids = new ArrayList<Long>();
		for (Dept c : depts.values()) {
			if (!c.deleted && c.type == d.type && c.parentId == d.id && d.type == TYPE_ORGAN) {
				r.sub_ids.add(c.id);
			}
		}
		r.sub_count = r.sub_ids.size();
		return r;
	}
}
