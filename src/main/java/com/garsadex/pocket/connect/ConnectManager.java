/*
 * Keeps one TCP connection to the server for the whole process and sends requests over it, matched
 * to replies by serial number. send writes a Packet under the lock, then waits on a latch. The
 * reader thread of that connection releases the latch when a reply with the same serial arrives;
 * dropped releases it with CONNECTION_LOST. Pushes and local connect and disconnect events share
 * one queue that receive drains. While the link is down a single reconnect thread retries with
 * growing delays, and each new connection gets a new tunnel number, so waiters and events can be
 * tied to their connection.
 */
package com.garsadex.pocket.connect;

import com.garsadex.moa.MoaResult;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.protocol.Packet;
import com.garsadex.pocket.login.handler.LoginFailHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 与服务器的长连接（一条 TCP 连接即一个“隧道”）。
 * <p>
 * 请求带序号发出，调用线程阻塞等待同序号的应答或超时；序号为 0 的包是服务端推送，连同本地的
 * 隧道事件（建立、断开）放入接收队列，由 {@link com.garsadex.pocket.common.protocol.NetworkSender#recvPacket}
 * 取出。连接意外断开后在后台重连，间隔逐步加长。
 * <p>
 * 服务器地址是一项设置：系统属性 {@value #SERVER_PROPERTY}（host:port），或 {@link #setServerAddress}，
 * 默认 127.0.0.1:{@value #DEFAULT_PORT}。代码里写死的接入 IP 和域名（203.0.113.x、*.example）都解析到这个地址，
 * 见 {@link #resolve(String)}。
 */
public class ConnectManager {

	public static final String SERVER_PROPERTY = "moa.server";
	public static final String DEFAULT_HOST = "127.0.0.1";
	public static final int DEFAULT_PORT = 7300;

	/** 可以发送（已连接，或空闲、发送时再连接） */
	public static final int STATE_READY = 0;
	/** 连接断开，正在后台重连 */
	public static final int STATE_CONNECTING = 1;

	/**
	 * Used both as the connect timeout for each address and as the cap on how long send waits for
	 * a reconnect that is under way.
	 */
	private static final int CONNECT_TIMEOUT_MS = 3000;
	/**
	 * Cap on the reconnect back-off: delays run 200, 400, 800, 1600, 3200 ms, then stay at 5000.
	 */
	private static final long MAX_RETRY_DELAY_MS = 5000;

	private static final ConnectManager instance = new ConnectManager();

	/**
	 * Once setServerAddress has run, a non-null serverHost makes this pair take the place of the
	 * system property.
	 */
	private static volatile String serverHost;
	private static volatile int serverPort;

	/**
	 * Guards socket, out, tunnel, tunnelCounter and reconnectThread; awaitConnected also waits on
	 * it, and attach and onTunnelEvent wake it.
	 */
	private final Object lock = new Object();
	private final AtomicInteger serials = new AtomicInteger(0);
	/**
	 * Waiters by request serial: the reader thread removes an entry and completes it, and dropped
	 * fails the entries of the lost tunnel.
	 */
	private final Map<Integer, Pending> pending = new ConcurrentHashMap<Integer, Pending>();
	private final LinkedBlockingQueue<MoaResult> inbox = new LinkedBlockingQueue<MoaResult>();

	private Socket socket;
	private DataOutputStream out;
	/**
	 * Number of the current connection; it keeps its last value after a drop, so dropped can tag
	 * the disconnect event with it.
	 */
	private int tunnel;
	private int tunnelCounter;
	private volatile int state = STATE_READY;
	/**
	 * True only while connect() is making its immediate attempt.
	 */
	private volatile boolean connectWaiting;
	private Thread reconnectThread;

	/** 接入地址池（由 DnsCacheManagement 维护），依次尝试，最后是服务器地址设置 */
	private volatile List<String> entryIps = Collections.emptyList();

	/**
	 * Waiter for one reply. Its latch is released once, either by the reader with reply set or by
	 * dropped with error set; tunnel records which connection the request went out on.
	 */
	private static final class Pending {
		final CountDownLatch latch = new CountDownLatch(1);
		final int tunnel;
		Packet reply;
		int error;

		Pending(int tunnel) {
			this.tunnel = tunnel;
		}
	}

	public static ConnectManager getInstance() {
		return instance;
	}

	private ConnectManager() {
	}

	// ---------------------------------------------------------------- 服务器地址设置

	public static String getServerHost() {
		if (serverHost != null) {
			return serverHost;
		}
		String v = System.getProperty(SERVER_PROPERTY);
		if (v != null && v.trim().length() > 0) {
			int i = v.lastIndexOf(':');
			// The value is split at the last colon, so "host:7300" gives "host"; a value with no
			// colon is used whole as the host.
			return i > 0 ? v.substring(0, i).trim() : v.trim();
		}
		return DEFAULT_HOST;
	}

	public static int getServerPort() {
		// The port follows the same test as the host, so a host set by setServerAddress always
		// comes with the port given alongside it.
		if (serverHost != null) {
			return serverPort;
		}
		String v = System.getProperty(SERVER_PROPERTY);
		if (v != null) {
			int i = v.lastIndexOf(':');
			if (i > 0) {
				try {
					return Integer.parseInt(v.substring(i + 1).trim());
				} catch (NumberFormatException ignored) {
				}
			}
		}
		// A value without a colon, or a port that does not parse, falls back to DEFAULT_PORT.
		return DEFAULT_PORT;
	}

	/**
	 * 改变服务器地址；当前连接关闭，下次发送时连接新地址
	 */
	public static void setServerAddress(String host, int port) {
		serverHost = host;
		serverPort = port;
		// The close does not retry, so the next send or connect opens the new address.
		instance.disconnect();
	}

	/**
	 * 代码里写死的接入地址与域名（文档保留网段 203.0.113.0/24、.example 域名、"svr#" 模板）
	 */
	public static boolean isRedirected(String host) {
		return host.startsWith("203.0.113.") || host.endsWith(".example") || host.indexOf('#') >= 0;
	}

	/**
	 * 解析主机名，写死的地址解析到服务器地址设置；失败返回 null
	 */
	public static InetAddress[] resolve(String host) {
		if (host == null || host.length() == 0) {
			return null;
		}
		// A redirected host is looked up as the configured server host, so "svr1.example" gives
		// the same addresses as getServerHost().
		String h = isRedirected(host) ? getServerHost() : host;
		try {
			return InetAddress.getAllByName(h);
		} catch (UnknownHostException e) {
			return null;
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * 服务器的 HTTP JSON 地址（长连接端口 + 1）
	 */
	public static String getHttpBaseUrl() {
		return "http://" + getServerHost() + ":" + (getServerPort() + 1) + "/";
	}

	/**
	 * HTTP 请求地址：相对地址（如 "srv.action?method=..."）接到 getHttpBaseUrl() 上；写死的主机
	 * （*.example、203.0.113.x）和指向服务器 HTTP 端口的 https 地址换成服务器地址；其余原样返回
	 */
	public static String resolveUrl(String url) {
		if (url == null) {
			return getHttpBaseUrl();
		}
		int scheme = url.indexOf("://");
		if (scheme < 0) {
			return getHttpBaseUrl() + (url.startsWith("/") ? url.substring(1) : url);
		}
		int hostStart = scheme + 3;
		// The host part runs from just after "://" to the first slash, or to the end when there is
		// no path.
		int pathStart = url.indexOf('/', hostStart);
		if (pathStart < 0) {
			pathStart = url.length();
		}
		String hostPort = url.substring(hostStart, pathStart);
		int colon = hostPort.indexOf(':');
		// The redirect test looks at the host without its port, while the HTTP-port test compares
		// host and port together.
		if (!isRedirected(colon < 0 ? hostPort : hostPort.substring(0, colon))
				&& !hostPort.equals(getServerHost() + ":" + (getServerPort() + 1))) {
			return url;
		}
		String rest = url.substring(pathStart);
		return getHttpBaseUrl() + (rest.startsWith("/") ? rest.substring(1) : rest);
	}

	/**
	 * 更新接入地址池
	 */
	public void setEntryIps(List<String> ips) {
		// The list is copied, so later changes to the caller's list do not reach open().
		entryIps = ips == null ? Collections.<String>emptyList() : new ArrayList<String>(ips);
	}

	// ---------------------------------------------------------------- 状态

	public boolean isConnected() {
		synchronized (lock) {
			return socket != null && !socket.isClosed();
		}
	}

	/**
	 * 0 表示可以发送；非 0 表示连接已断开、正在重连
	 */
	public int getConnectState() {
		// A live socket always reports READY; otherwise state separates a reconnect in progress
		// from an idle disconnect.
		return isConnected() ? STATE_READY : state;
	}

	public boolean isConnectWaiting() {
		return connectWaiting;
	}

	public int getTunnel() {
		synchronized (lock) {
			return tunnel;
		}
	}

	/**
	 * 当前连接上已经登录或验证过票据
	 */
	public boolean hasMemoryTicket() {
		return isConnected() && ConnectStatusRecorder.VerifyStatus.instance.isVerified();
	}

	/**
	 * 等待连接的一方收到隧道事件（0 建立，1 断开，2 关闭）
	 */
	public void onTunnelEvent(int tunnel, int op) {
		synchronized (lock) {
			// Wakes every thread waiting on the lock, such as one in awaitConnected, so that it
			// checks the socket again.
			lock.notifyAll();
		}
	}

	// ---------------------------------------------------------------- 连接

	/**
	 * 未连接时立即连接一次，失败则转入后台重连
	 * 
	 * @return 是否已连接
	 */
	public boolean connect() {
		if (isConnected()) {
			return true;
		}
		// connectWaiting is cleared in finally, so it is reset however open exits.
		connectWaiting = true;
		try {
			if (open(false)) {
				return true;
			}
		} finally {
			connectWaiting = false;
		}
		// Only a failed immediate attempt starts the background retry, and the caller still gets
		// false at once.
		startReconnect();
		return false;
	}

	/**
	 * 断开当前连接后重新连接（例如接入地址改变之后）
	 */
	public void reconnect() {
		Socket s;
		synchronized (lock) {
			s = socket;
		}
		if (s != null) {
			// With retry set, dropped fails the waiting requests and queues the disconnect event
			// before connect tries again.
			dropped(s, true);
		}
		connect();
	}

	/**
	 * 主动断开，不再重连，直到下一次发送或 connect
	 */
	public void disconnect() {
		Socket s;
		synchronized (lock) {
			s = socket;
			if (reconnectThread != null) {
				// Clearing the field also makes an attach that the old thread is in the middle of
				// throw, since attach checks that it runs on the current reconnect thread.
				reconnectThread.interrupt();
				reconnectThread = null;
			}
			// READY rather than CONNECTING makes send connect on demand instead of waiting for a
			// retry.
			state = STATE_READY;
		}
		if (s != null) {
			dropped(s, false);
		}
		// Clearing after dropped throws away queued pushes and events, including the disconnect
		// event dropped has just queued, unless a receiver took it first.
		inbox.clear();
	}

	/**
	 * fromReconnect 为真时由重连线程调用；重连期间 disconnect() 会取消它
	 */
	private boolean open(boolean fromReconnect) {
		List<InetAddress> targets = new ArrayList<InetAddress>();
		// Entry-pool addresses are tried first and the server host's addresses last; each address
		// is kept once, in first-seen order.
		for (String ip : entryIps) {
			InetAddress[] as = resolve(ip);
			if (as != null) {
				for (InetAddress a : as) {
					if (!targets.contains(a)) {
						targets.add(a);
					}
				}
			}
		}
		InetAddress[] def = resolve(getServerHost());
		if (def != null) {
			for (InetAddress a : def) {
				if (!targets.contains(a)) {
					targets.add(a);
				}
			}
		}
		int port = getServerPort();
		// Each address gets a fresh Socket; the first one that connects and attaches ends the
		// loop, and a failure closes that socket and moves on to the next address.
		for (InetAddress a : targets) {
			Socket s = new Socket();
			try {
				s.connect(new InetSocketAddress(a, port), CONNECT_TIMEOUT_MS);
				s.setTcpNoDelay(true);
				attach(s, fromReconnect);
				return true;
			} catch (IOException e) {
				try {
					s.close();
				} catch (IOException ignored) {
				}
			}
		}
		return false;
	}

	private void attach(final Socket s, boolean fromReconnect) throws IOException {
		final DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		final int t;
		synchronized (lock) {
			// A reconnect attempt that was cancelled or replaced while it was connecting throws
			// here, and open then closes this socket.
			if (fromReconnect && reconnectThread != Thread.currentThread()) {
				throw new IOException("reconnect cancelled");
			}
			if (socket != null && !socket.isClosed()) {
				// 其间另一个线程已经连上：沿用那条连接
				s.close();
				return;
			}
			socket = s;
			out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			// Tunnel numbers start at 1 and rise by one for each connection.
			t = ++tunnelCounter;
			tunnel = t;
			state = STATE_READY;
			// Wakes any send blocked in awaitConnected.
			lock.notifyAll();
		}
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						// Packet.read blocks until a whole packet has arrived; an IOException,
						// such as the one thrown when the socket is closed, ends the loop.
						Packet p = Packet.read(in);
						if (p.isPush()) {
							MoaResult r = new MoaResult();
							r.operType = p.action;
							r.result = p.result;
							r.tunnel = t;
							r.objectBytes = new ByteArrayInputStream(p.body);
							inbox.offer(r);
						} else {
							// A reply whose serial has no waiter, because the request timed out or
							// did not ask for a reply, is dropped.
							Pending w = pending.remove(p.serial);
							if (w != null) {
								w.reply = p;
								w.latch.countDown();
							}
						}
					}
				} catch (IOException e) {
					// dropped does nothing if this socket is no longer the current one, so the
					// reader of an old connection cannot tear down a newer one.
					dropped(s, true);
				}
			}
		}, "moa-reader-" + t);
		reader.setDaemon(true);
		reader.start();
		// Event op 0 tells receive's consumers that tunnel t is up.
		inbox.offer(localEvent(0, t));
	}

	/**
	 * Builds a queue entry with no body; receive gives the caller an empty stream in place of the
	 * null objectBytes.
	 */
	private static MoaResult localEvent(int op, int tunnel) {
		MoaResult r = new MoaResult();
		r.isLocal = true;
		r.localOperType = op;
		r.tunnel = tunnel;
		return r;
	}

	/**
	 * 连接 s 断开：等待中的请求以 CONNECTION_LOST 结束，通知断开事件，按需后台重连
	 */
	private void dropped(Socket s, boolean retry) {
		int t;
		synchronized (lock) {
			// Only the current socket is torn down; a second call for the same socket, or a call
			// for an older one, returns here, so waiters and events are handled once per
			// connection.
			if (socket != s) {
				return;
			}
			socket = null;
			out = null;
			t = tunnel;
			if (retry) {
				state = STATE_CONNECTING;
			}
		}
		try {
			s.close();
		} catch (IOException ignored) {
		}
		// Only waiters on this tunnel are failed; their latch is released with reply still null,
		// so send returns the error.
		for (Iterator<Map.Entry<Integer, Pending>> it = pending.entrySet().iterator(); it.hasNext();) {
			Pending w = it.next().getValue();
			if (w.tunnel == t) {
				it.remove();
				w.error = ErrorCodes.CONNECTION_LOST;
				w.latch.countDown();
			}
		}
		// Clears the verified flag, so the next send logs in again first.
		new ConnectStatusRecorder().onDisconnected();
		inbox.offer(localEvent(1, t));
		if (retry) {
			startReconnect();
		}
	}

	private void startReconnect() {
		synchronized (lock) {
			// At most one reconnect thread runs; a call made while it is alive returns here.
			if (reconnectThread != null && reconnectThread.isAlive()) {
				return;
			}
			state = STATE_CONNECTING;
			reconnectThread = new Thread(new Runnable() {
				@Override
				public void run() {
					long delay = 200;
					while (!Thread.currentThread().isInterrupted()) {
						// Stops as soon as some other path has connected or this attempt succeeds.
						if (isConnected() || open(true)) {
							break;
						}
						try {
							Thread.sleep(delay);
						} catch (InterruptedException e) {
							// Returns without clearing reconnectThread; disconnect, which sends
							// this interrupt, has already cleared it.
							return;
						}
						delay = Math.min(delay * 2, MAX_RETRY_DELAY_MS);
					}
					synchronized (lock) {
						// The field is cleared only if no newer reconnect thread has replaced this
						// one.
						if (reconnectThread == Thread.currentThread()) {
							reconnectThread = null;
						}
					}
				}
			}, "moa-reconnect");
			reconnectThread.setDaemon(true);
			reconnectThread.start();
		}
	}

	// ---------------------------------------------------------------- 收发

	/**
	 * 发送一个请求。waitReply 为真时阻塞等待同序号的应答，最多 timeoutSec 秒。
	 * 
	 * @return 0 成功，否则为错误码（应答头的结果码或 ErrorCodes 中的传输错误）
	 */
	public int send(short module, int action, byte[] body, MoaResult result, int timeoutSec, boolean waitReply) {
		// A timeout below one second is raised to one, so timeoutSec 0 still allows 1000 ms.
		long deadline = System.currentTimeMillis() + Math.max(1, timeoutSec) * 1000L;
		if (!isConnected()) {
			if (state == STATE_CONNECTING) {
				// While a background reconnect runs, this waits up to CONNECT_TIMEOUT_MS, but not
				// past the request deadline, before trying an immediate connect.
				awaitConnected(Math.min(deadline, System.currentTimeMillis() + CONNECT_TIMEOUT_MS));
			}
			if (!isConnected() && !connect()) {
				return ErrorCodes.NOT_CONNECTED;
			}
		}
		// 断开后的新连接还没验证：先用保存的票据重新登录（同后台重连后 SyncManager 所做）再发，否则请求被拒绝（未登录）；
		// 认证模块自己的请求除外。等待不超过请求的时限
		if (module != 2 && ConnectStatusRecorder.VerifyStatus.instance.isLost() && ServerClock.getTicket() != null) {
			try {
				// The time left may already be zero or negative, and then the wait returns at
				// once.
				new LoginFailHandler().relogin().await(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// nextSerial runs outside the lock but is atomic, so concurrent sends still get distinct
		// serials.
		int serial = nextSerial();
		Socket s;
		Pending w = null;
		boolean failed = false;
		synchronized (lock) {
			s = socket;
			// The connection can drop between the earlier check and this lock, so the socket is
			// checked again.
			if (s == null) {
				return ErrorCodes.NOT_CONNECTED;
			}
			if (waitReply) {
				// The waiter is registered before the write, so a fast reply always finds its
				// entry.
				w = new Pending(tunnel);
				pending.put(serial, w);
			}
			try {
				new Packet(module, action, serial, 0, body).write(out);
			} catch (IOException e) {
				pending.remove(serial);
				w = null;
				failed = true;
			}
		}
		if (failed) {
			// The broken socket is torn down after the lock is released; this fails any other
			// waiters on the same tunnel and starts a reconnect.
			dropped(s, true);
			return ErrorCodes.CONNECTION_LOST;
		}
		if (!waitReply) {
			return 0;
		}
		try {
			long left = deadline - System.currentTimeMillis();
			// A deadline that has already passed skips the wait and counts as a timeout.
			if (left <= 0 || !w.latch.await(left, TimeUnit.MILLISECONDS)) {
				pending.remove(serial);
				return ErrorCodes.TIMEOUT;
			}
		} catch (InterruptedException e) {
			pending.remove(serial);
			Thread.currentThread().interrupt();
			return ErrorCodes.TIMEOUT;
		}
		if (w.reply == null) {
			// A released latch with no reply means dropped ended the wait, so this returns
			// CONNECTION_LOST.
			return w.error;
		}
		new ConnectStatusRecorder().onDataReceived();
		if (result != null) {
			result.operType = w.reply.action;
			result.result = w.reply.result;
			result.isLocal = false;
			result.localOperType = 0;
			result.tunnel = w.tunnel;
			result.objectBytes = new ByteArrayInputStream(w.reply.body);
		}
		// The server's result code is returned as it is: 0 means success, and any other value is
		// the server's error.
		return w.reply.result;
	}

	/**
	 * 取出一个推送包或本地隧道事件，最多等待 timeoutMs 毫秒
	 * 
	 * @return 0 取到；队列为空时为 ErrorCodes.TIMEOUT
	 */
	public int receive(MoaResult result, long timeoutMs) {
		MoaResult r;
		try {
			r = inbox.poll(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return ErrorCodes.TIMEOUT;
		}
		if (r == null) {
			return ErrorCodes.TIMEOUT;
		}
		// Local events carry no body, so callers get an empty stream instead of null.
		result.objectBytes = r.objectBytes == null ? new ByteArrayInputStream(new byte[0]) : r.objectBytes;
		result.operType = r.operType;
		result.result = r.result;
		result.isLocal = r.isLocal;
		result.localOperType = r.localOperType;
		result.tunnel = r.tunnel;
		return 0;
	}

	private int nextSerial() {
		int s = serials.incrementAndGet();
		// Once incrementAndGet wraps past Integer.MAX_VALUE, the count restarts at 1, so requests
		// never use 0, the push serial.
		if (s <= 0) {
			serials.set(1);
			s = 1;
		}
		return s;
	}

	private void awaitConnected(long until) {
		synchronized (lock) {
			long left;
			// Loops because wait can return early or on an event that did not connect; it ends
			// when a socket exists or time runs out.
			while ((socket == null || socket.isClosed()) && (left = until - System.currentTimeMillis()) > 0) {
				try {
					lock.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}
}
