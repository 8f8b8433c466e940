package server;

import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.protobuf.PB_AthVersionUpdateReq;
import com.garsadex.pocket.protobuf.PB_AthVersionUpdateRsp;
import com.squareup.wire.Wire;

/**
 * Stand-in for the backend server: the update check (auth module, VERSION_UPDATE, as UpdateApi
 * sends it). Answers the seed's latest client version and download address when it is newer than
 * the version the client sends, else an empty version.
 */
public class VersionHandlers {

	static void register(final MoaServer server) {
		server.register(ActionCodes.VERSION_UPDATE, false, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				PB_AthVersionUpdateReq req = new Wire().parseFrom(body, PB_AthVersionUpdateReq.class);
				ServerState.Seed cfg = server.getState().seed;
				PB_AthVersionUpdateRsp rsp = new PB_AthVersionUpdateRsp();
				rsp.result = 0;
				boolean newer = cfg.latestClientVersion != null && compare(cfg.latestClientVersion, req.client_version) > 0;
				rsp.version = newer ? cfg.latestClientVersion : "";
				rsp.url = newer ? cfg.updateUrl : "";
				return rsp.toByteArray();
			}
		});
	}

	/** Compares dotted versions part by part as numbers; a missing or non-numeric part counts 0. */
	static int compare(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b == null ? new String[0] : b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(part(x, i), part(y, i));
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int part(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
