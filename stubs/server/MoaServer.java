package server;

import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.protocol.Packet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the backend server, which cannot be had: a small working replacement listening on
 * 127.0.0.1. It speaks the app's own framing (com.garsadex.pocket.common.protocol.Packet), decodes
 * the app's PB_* messages, keeps its state in memory (ServerState, seeded from seed.json) and
 * answers every request from that state. HTTP JSON calls go to HttpJsonServer on the next port.
 * <p>
 * Command line: {@code java -cp <app classes and jars> server.MoaServer [port] [seed.json]}
 * (port 7300 by default). From a test: {@code MoaServer s = MoaServer.start(0);} picks a free
 * loopback port ({@link #getPort()}), then {@code s.stop()}.
 * <p>
 * Each part registers the actions it answers in {@link #registerHandlers()}.
 */
public class MoaServer {

	private static final class Registration {
		final Handler handler;
		final boolean needsLogin;

		Registration(Handler handler, boolean needsLogin) {
			this.handler = handler;
			this.needsLogin = needsLogin;
		}
	}

	private final ServerState state;
	private final ServerSocket listener;
	private final HttpJsonServer http;
	private final Map<Integer, Registration> handlers = new ConcurrentHashMap<Integer, Registration>();
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	/** pushes kept for users who were offline, sent once they are signed in (as a push channel keeps them) */
	private final Map<Long, List<Packet>> held = new ConcurrentHashMap<Long, List<Packet>>();
	private final ExecutorService workers = Executors.newCachedThreadPool();
	private volatile boolean running = true;

	private MoaServer(ServerState state, int port) throws IOException {
		this.state = state;
		// the HTTP JSON service listens on the next port (the client's convention); with port 0,
		// free ports are tried until the next one is free too
		ServerSocket l = null;
		HttpJsonServer h = null;
		for (int attempt = 0; h == null; attempt++) {
			l = new ServerSocket();
			l.setReuseAddress(true);
			l.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
			try {
				h = new HttpJsonServer(state, l.getLocalPort() + 1);
			} catch (IOException e) {
				l.close();
				if (port != 0 || attempt >= 50) {
					throw e;
				}
			}
		}
		listener = l;
		http = h;
		registerHandlers();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		}, "moa-server-accept");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Starts on port (0 = a free one) with the default seed; HTTP JSON on port + 1.
	 */
	public static MoaServer start(int port) throws IOException {
		return start(port, null);
	}

	public static MoaServer start(int port, String seedPath) throws IOException {
		return new MoaServer(ServerState.load(seedPath), port);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7300;
		MoaServer s = start(port, args.length > 1 ? args[1] : null);
		System.out.println("server listening on 127.0.0.1:" + s.getPort() + ", http on " + s.getHttpPort());
		Thread.currentThread().join();
	}

	private void registerHandlers() {
		AuthHandlers.register(this);
		PushHandlers.register(this);
		ImHandlers.register(this);
		RosterHandlers.register(this);
		DomainHandlers.register(this);
		RecommendHandlers.register(this);
		WorkflowHandlers.register(this);
		StoreHandlers.register(this);
		PermissionHandlers.register(this);
		ExpenseHandlers.register(this);
		SubscribeHandlers.register(this);
		FollowupHandlers.register(this);
		CdaHandlers.register(this);
		AttendanceHandlers.register(this);
		ScheduleHandlers.register(this);
		TaskHandlers.register(this);
		NotifyHandlers.register(this);
		CloudHandlers.register(this);
		FileHttpHandlers.register(this);
		MomentHandlers.register(this);
		ReplyHandlers.register(this);
		NoteHandlers.register(this);
		WorkReportHandlers.register(this);
		TemplateHandlers.register(this);
		AttachmentHandlers.register(this);
		AppHandlers.register(this);
		MonitorHandlers.register(this);
		OprtHandlers.register(this);
		VersionHandlers.register(this);
		AdvertHandlers.register(this);
	}

	/**
	 * Answers action with handler; needsLogin refuses it (NOT_LOGGED_IN) before AUTH or VERIFY_TICKET.
	 */
	public void register(int action, boolean needsLogin, Handler handler) {
		handlers.put(action, new Registration(handler, needsLogin));
	}

	public ServerState getState() {
		return state;
	}

	/** The handler registered for action (null when none), for a stand-in part that answers from another's state. */
	public Handler handler(int action) {
		Registration r = handlers.get(action);
		return r == null ? null : r.handler;
	}

	public HttpJsonServer getHttp() {
		return http;
	}

	public int getPort() {
		return listener.getLocalPort();
	}

	public int getHttpPort() {
		return http.getPort();
	}

	/**
	 * Pushes a packet (serial 0) to every connection signed in as pid, or to all when pid is 0.
	 * 
	 * @return how many connections it was written to
	 */
	public int push(long pid, short module, int action, byte[] body) {
		int n = 0;
		for (Session s : sessions) {
			if (pid == 0 || s.pid == pid) {
				try {
					s.send(new Packet(module, action, 0, 0, body));
					n++;
				} catch (IOException e) {
					s.close();
				}
			}
		}
		return n;
	}

	/** Pushes to pid now, or keeps the packet until pid signs in when he has no connection. */
	public synchronized void pushOrHold(long pid, short module, int action, byte[] body) {
		if (push(pid, module, action, body) == 0) {
			if (!held.containsKey(pid)) {
				held.put(pid, new CopyOnWriteArrayList<Packet>());
			}
			held.get(pid).add(new Packet(module, action, 0, 0, body));
		}
	}

	/** Connections now open. */
	public int connectionCount() {
		return sessions.size();
	}

	/** Cuts every client connection (as a network drop would). */
	public void dropConnections() {
		for (Session s : new ArrayList<Session>(sessions)) {
			s.close();
		}
	}

	public void stop() {
		if (!running) {
			return;
		}
		running = false;
		try {
			listener.close();
		} catch (IOException ignored) {
		}
		dropConnections();
		http.stop();
		workers.shutdownNow();
	}

	private void acceptLoop() {
		while (running) {
			try {
				final Socket s = listener.accept();
				s.setTcpNoDelay(true);
				workers.execute(new Runnable() {
					@Override
					public void run() {
						serve(s);
					}
				});
			} catch (IOException e) {
				if (!running) {
					return;
				}
			}
		}
	}

	private void serve(Socket socket) {
		Session session;
		DataInputStream in;
		try {
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			session = new Session(socket, new DataOutputStream(new BufferedOutputStream(socket.getOutputStream())));
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			return;
		}
		sessions.add(session);
		try {
			while (running) {
				final Packet req = Packet.read(in);
				final Session ss = session;
				workers.execute(new Runnable() {
					@Override
					public void run() {
						answer(ss, req);
					}
				});
			}
		} catch (IOException e) {
			// client gone
		} finally {
			sessions.remove(session);
			session.close();
		}
	}

	private void answer(Session session, Packet req) {
		boolean signedIn = session.isAuthenticated();
		Packet rsp = new Packet(req.module, req.action, req.serial, 0, null);
		Registration r = handlers.get(req.action);
		try {
			if (r == null) {
				throw new ServerError(ErrorCodes.UNKNOWN_ACTION);
			}
			if (r.needsLogin && !session.isAuthenticated()) {
				throw new ServerError(ErrorCodes.NOT_LOGGED_IN);
			}
			rsp.body = r.handler.handle(session, req.body);
		} catch (ServerError e) {
			rsp.result = e.code;
		} catch (Exception e) {
			e.printStackTrace();
			rsp.result = ErrorCodes.SERVER_ERROR;
		}
		if (req.serial == 0) {
			return;
		}
		try {
			session.send(rsp);
			// kept pushes follow the first answer after the sign-in, once the client works as that user
			List<Packet> kept = signedIn ? held.remove(session.pid) : null;
			for (int i = 0; kept != null && i < kept.size(); i++) {
				session.send(kept.get(i));
			}
		} catch (IOException e) {
			session.close();
		}
	}
}
