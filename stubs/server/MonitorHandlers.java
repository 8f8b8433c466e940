package server;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.protobuf.PB_MonitorClientLog;
import com.garsadex.pocket.protobuf.PB_MonitorClientLogSaveReq;
import com.garsadex.pocket.protobuf.PB_MonitorClientLogSaveRsp;
import com.squareup.wire.Wire;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the backend server: the client-log monitor of module 41 (crash and log files that
 * the client uploads). The logs are kept in memory with the user and domain they came with; a
 * log without a name is refused.
 */
public class MonitorHandlers {

	/** one stored log */
	public static class StoredLog {
		public long pid;
		public String user;
		public String domain;
		public String name;
		public byte[] content;
	}

	private final Wire wire = new Wire();
	private final List<StoredLog> logs = new ArrayList<StoredLog>();

	static void register(MoaServer server) {
		final MonitorHandlers h = new MonitorHandlers();
		server.register(ActionCodes.build(41, 1), true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.save(s, body);
			}
		});
	}

	synchronized byte[] save(Session s, byte[] body) throws Exception {
		PB_MonitorClientLogSaveReq req = wire.parseFrom(body, PB_MonitorClientLogSaveReq.class);
		PB_MonitorClientLogSaveRsp rsp = new PB_MonitorClientLogSaveRsp();
		if (req.logs != null) {
			for (PB_MonitorClientLog log : req.logs) {
				if (log.logname == null || log.logname.length() == 0) {
					rsp.result = CallbackUtils.CODE_INVALID_PARAM;
					return rsp.toByteArray();
				}
			}
			for (PB_MonitorClientLog log : req.logs) {
				StoredLog stored = new StoredLog();
				stored.pid = s.pid;
				stored.user = req.user;
				stored.domain = req.domain;
				stored.name = log.logname;
				stored.content = log.content != null ? log.content.toByteArray() : new byte[0];
				logs.add(stored);
			}
		}
		rsp.result = 0;
		return rsp.toByteArray();
	}
}
