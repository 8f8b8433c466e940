package server;

import com.garsadex.pocket.utils.crypto.HashUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the backend server: its whole state, in memory, seeded from a small JSON file
 * (stubs/server/seed.json). Every answer is computed from here.
 */
public class ServerState {

	/** The seed file's shape. */
	public static class Seed {
		public String serverVersion;
		public String algorithm;
		public String latestClientVersion;
		public String updateUrl;
		public IpPool ipPool;
		public Company company;
		public List<Department> departments = new ArrayList<Department>();
		public List<User> users = new ArrayList<User>();
		/** the public (subscription) accounts that send the subscriptions' messages; no sign-in */
		public List<PublicAccount> publicAccounts = new ArrayList<PublicAccount>();
	}

	public static class PublicAccount {
		public long pid;
		public String name;
	}

	public static class IpPool {
		public int version;
		public List<EntryIp> ips = new ArrayList<EntryIp>();
	}

	public static class EntryIp {
		public String ip;
		public boolean master;
	}

	public static class Company {
		public long did;
		public String name;
		public String domain;
		public int privateCloud;
		/** when the company was created (ms) */
		public long createTime;
	}

	public static class Department {
		public long id;
		public String name;
		public long parentId;
	}

	public static class User {
		public long pid;
		public String account;
		public String name;
		public String password;
		public long deptId;
		public boolean admin;
		public String phone;
		/** yyyy-MM-dd; the month's birthday reminder lists it */
		public String birthday;
		/** hash of the password as the client sends it (HashUtils.hash) */
		public transient byte[] passwordHash;
		public transient int loginCount;
		public transient boolean webOnline;
	}

	/** A find-password request: the captcha sent to the user, and whether it was entered. */
	public static class Captcha {
		public String code;
		public boolean verified;
	}

	public static class Ticket {
		public final String value;
		public final long pid;
		public final long did;

		Ticket(String value, long pid, long did) {
			this.value = value;
			this.pid = pid;
			this.did = did;
		}
	}

	public final Seed seed;
	private final Map<Long, User> users = new LinkedHashMap<Long, User>();
	private final Map<String, Ticket> tickets = new HashMap<String, Ticket>();
	private final Map<String, Captcha> captchas = new HashMap<String, Captcha>();
	/** QR codes shown by the web console and not yet scanned */
	private final Set<String> pendingTdc = new HashSet<String>();
	private final SecureRandom random = new SecureRandom();

	public ServerState(Seed seed) {
		this.seed = seed;
		for (User u : seed.users) {
			u.passwordHash = HashUtils.hash(u.password.getBytes(StandardCharsets.UTF_8));
			users.put(u.pid, u);
		}
	}

	/**
	 * Loads the seed from path; null means the system property moa.seed, else
	 * stubs/server/seed.json under the working directory, else server/seed.json on the class path.
	 */
	public static ServerState load(String path) throws IOException {
		if (path == null) {
			path = System.getProperty("moa.seed");
		}
		Reader r = path != null ? new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8) : openSeed("seed.json");
		try {
			return new ServerState(new Gson().fromJson(r, Seed.class));
		} finally {
			r.close();
		}
	}

	/** stubs/server/name under the working directory, else server/name on the class path. */
	static Reader openSeed(String name) throws IOException {
		InputStream in;
		File f = new File("stubs/server/" + name);
		if (f.isFile()) {
			in = new FileInputStream(f);
		} else {
			in = ServerState.class.getResourceAsStream("/server/" + name);
			if (in == null) {
				throw new IOException(name + " not found");
			}
		}
		return new InputStreamReader(in, StandardCharsets.UTF_8);
	}

	/** The JSON object of the seed file name (see openSeed). */
	static JsonObject loadSeedJson(String name) throws IOException {
		Reader r = openSeed(name);
		try {
			return new JsonParser().parse(r).getAsJsonObject();
		} finally {
			r.close();
		}
	}

	// ---------------------------------------------------------------- users

	public synchronized User findByAccount(String account) {
		if (account == null) {
			return null;
		}
		for (User u : users.values()) {
			if (u.account.equalsIgnoreCase(account.trim())) {
				return u;
			}
		}
		return null;
	}

	public synchronized User user(long pid) {
		return users.get(pid);
	}

	public synchronized boolean checkPassword(User u, byte[] hash) {
		return hash != null && Arrays.equals(u.passwordHash, hash);
	}

	public synchronized void setPassword(User u, byte[] hash) {
		u.passwordHash = hash;
	}

	/**
	 * Counts a successful sign-in and says whether it was the user's first.
	 */
	public synchronized boolean recordLogin(User u) {
		return u.loginCount++ == 0;
	}

	public synchronized void setWebOnline(User u, boolean online) {
		u.webOnline = online;
	}

	// ---------------------------------------------------------------- tickets

	public synchronized Ticket issueTicket(User u) {
		String v = randomHex(16);
		Ticket t = new Ticket(v, u.pid, seed.company.did);
		tickets.put(v, t);
		return t;
	}

	public synchronized Ticket ticket(String value) {
		return value == null ? null : tickets.get(value);
	}

	public synchronized List<Ticket> ticketsOf(long pid) {
		List<Ticket> list = new ArrayList<Ticket>();
		for (Ticket t : tickets.values()) {
			if (t.pid == pid) {
				list.add(t);
			}
		}
		return list;
	}

	public synchronized void revokeTicket(String value) {
		if (value != null) {
			tickets.remove(value);
		}
	}

	// ---------------------------------------------------------------- find password

	/**
	 * Sends (here: stores) a new captcha for the account.
	 */
	public synchronized Captcha newCaptcha(User u) {
		return newCaptcha(u.account);
	}

	/** Sends (here: stores) a new captcha to an account or a phone number. */
	public synchronized Captcha newCaptcha(String to) {
		Captcha c = new Captcha();
		c.code = String.valueOf(100000 + random.nextInt(900000));
		captchas.put(to.trim().toLowerCase(), c);
		return c;
	}

	/** The captcha last sent to account, or null. */
	public synchronized Captcha captcha(String account) {
		return account == null ? null : captchas.get(account.trim().toLowerCase());
	}

	public synchronized void clearCaptcha(String account) {
		captchas.remove(account.trim().toLowerCase());
	}

	// ---------------------------------------------------------------- company

	public synchronized void setCompanyName(String name) {
		seed.company.name = name;
	}

	/** The admin asked to disband the company: the time it was asked (0 = not asked). */
	private long disbandRequestedAt;

	public synchronized void startDisband() {
		disbandRequestedAt = System.currentTimeMillis();
	}

	public synchronized long getDisbandRequestedAt() {
		return disbandRequestedAt;
	}

	// ---------------------------------------------------------------- QR login of the web console

	/** The web console shows a new QR code (its text). */
	public synchronized String newTdc() {
		String v = "tdc:" + randomHex(8);
		pendingTdc.add(v);
		return v;
	}

	/** Consumes a shown QR code; false when it is unknown or already used. */
	public synchronized boolean takeTdc(String value) {
		return value != null && pendingTdc.remove(value);
	}

	// ---------------------------------------------------------------- helpers

	public byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	public String randomHex(int bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte x : randomBytes(bytes)) {
			sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
		}
		return sb.toString();
	}
}
