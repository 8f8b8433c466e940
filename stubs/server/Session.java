package server;

import com.garsadex.pocket.common.protocol.Packet;
import com.garsadex.pocket.protobuf.PB_AthAlgorithm;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Stand-in for the backend server: one client connection and what it has negotiated.
 */
public class Session {

	final Socket socket;
	private final DataOutputStream out;

	/** account named in LOGIN, with the seed and algorithm handed out for AUTH */
	public String loginAccount;
	public byte[] seed;
	public PB_AthAlgorithm algorithm;

	/** set once AUTH or VERIFY_TICKET succeeds on this connection */
	public long pid;
	public long did;
	public String ticket;
	/** the phone's unique code, as LOGIN or VERIFY_TICKET named it */
	public String device;

	Session(Socket socket, DataOutputStream out) {
		this.socket = socket;
		this.out = out;
	}

	public boolean isAuthenticated() {
		return pid != 0;
	}

	public void signOut() {
		pid = 0;
		did = 0;
		ticket = null;
	}

	/**
	 * Writes one frame to this client (a reply, or a push when serial is 0).
	 */
	public void send(Packet p) throws IOException {
		synchronized (out) {
			p.write(out);
		}
	}

	void close() {
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}
}
