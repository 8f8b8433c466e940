package server;

import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.protobuf.PB_Attachment;
import com.garsadex.pocket.protobuf.PB_OprtChannelRelate;
import com.garsadex.pocket.protobuf.PB_OprtManChannelRelateReq;
import com.garsadex.pocket.protobuf.PB_OprtManDocInfo;
import com.garsadex.pocket.protobuf.PB_OprtManDocResult;
import com.garsadex.pocket.protobuf.PB_OprtManFlushStatesReq;
import com.garsadex.pocket.protobuf.PB_OprtManFlushStatesRsp;
import com.garsadex.pocket.protobuf.PB_OprtManUploadPhotoReq;
import com.garsadex.pocket.protobuf.PB_OprtManUploadPhotoRsp;
import com.garsadex.pocket.statistics.net.PublicContactsRsp;
import com.garsadex.pocket.statistics.vo.NetOprtManWebpageUseInfo;
import com.google.gson.Gson;
import com.squareup.wire.Wire;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the backend's operations service (module 51, beside RecommendHandlers): the public
 * service numbers (seeded from oprt_seed.json, JSON as OprtProto reads them), counts of web-page
 * use, each install's channel relation, and the photos a member hands in for data entry with
 * their processing state. Nothing processes the photos here, so they stay in their first state.
 */
public class OprtHandlers {

	/** state of a photo just handed in (OprtManProtobufNet.toDocState: 1 is INIT) */
	static final int DOC_INIT = 1;
	static final int INVALID = -3;

	private static final class Doc {
		long pid;
		long createTime;
		PB_Attachment attachment;
		String hash;
	}

	private final Wire wire = new Wire();
	private final Gson gson = new Gson();
	private final PublicContactsRsp publicMsg;
	private final Map<String, Integer> webpageUse = new LinkedHashMap<String, Integer>();
	private final Map<String, PB_OprtChannelRelate> channelRelates = new LinkedHashMap<String, PB_OprtChannelRelate>();
	private final List<Doc> docs = new ArrayList<Doc>();

	OprtHandlers(PublicContactsRsp publicMsg) {
		this.publicMsg = publicMsg;
		this.publicMsg.result = 0;
	}

	static void register(MoaServer server) {
		final OprtHandlers h;
		try {
			h = new OprtHandlers(loadSeed());
		} catch (IOException e) {
			throw new IllegalStateException("oprt_seed.json", e);
		}
		server.register(ActionCodes.OPRT_MAN_GET_PUBLIC_MSG, true, new Handler() {
			public byte[] handle(Session s, byte[] body) {
				return h.gson.toJson(h.publicMsg).getBytes(StandardCharsets.UTF_8);
			}
		});
		server.register(ActionCodes.OPRT_MAN_WEBPAGE_USE, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				h.webpageUse(h.gson.fromJson(new String(body, StandardCharsets.UTF_8), NetOprtManWebpageUseInfo.class));
				return new byte[0];
			}
		});
		server.register(ActionCodes.OPRT_MAN_CHANNEL_RELATE, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				h.channelRelate(h.wire.parseFrom(body, PB_OprtManChannelRelateReq.class));
				return new byte[0];
			}
		});
		server.register(ActionCodes.OPRT_MAN_UPLOAD_PHOTO, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.upload(s, h.wire.parseFrom(body, PB_OprtManUploadPhotoReq.class)).toByteArray();
			}
		});
		server.register(ActionCodes.OPRT_MAN_FLUSH_STATES, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.flush(s, h.wire.parseFrom(body, PB_OprtManFlushStatesReq.class)).toByteArray();
			}
		});
	}

	synchronized void webpageUse(NetOprtManWebpageUseInfo info) throws ServerError {
		if (info == null || info.webpagekey == null || info.webpagekey.isEmpty()) {
			throw new ServerError(INVALID);
		}
		Integer n = webpageUse.get(info.webpagekey);
		webpageUse.put(info.webpagekey, n == null ? 1 : n + 1);
	}

	synchronized void channelRelate(PB_OprtManChannelRelateReq req) throws ServerError {
		if (req.channel_relate == null || req.channel_relate.unique_code == null) {
			throw new ServerError(INVALID);
		}
		channelRelates.put(req.channel_relate.unique_code, req.channel_relate);
	}

	/** Keeps each photo (its hash is the picture's JSON); the result of each is its position. */
	synchronized PB_OprtManUploadPhotoRsp upload(Session s, PB_OprtManUploadPhotoReq req) {
		PB_OprtManUploadPhotoRsp rsp = new PB_OprtManUploadPhotoRsp();
		if (req.docs == null || req.docs.isEmpty()) {
			rsp.result = INVALID;
			return rsp;
		}
		rsp.result = 0;
		rsp.docs_result = new ArrayList<PB_OprtManDocResult>();
		for (int i = 0; i < req.docs.size(); i++) {
			PB_Attachment a = req.docs.get(i);
			Doc d = new Doc();
			d.pid = s.pid;
			d.createTime = System.currentTimeMillis();
			d.attachment = a;
			d.hash = a.value == null ? "" : new String(a.value.toByteArray(), StandardCharsets.UTF_8);
			docs.add(d);
			PB_OprtManDocResult r = new PB_OprtManDocResult();
			r.result = i;
			r.file_hash = a.value;
			rsp.docs_result.add(r);
		}
		return rsp;
	}

	/** The member's photos after start_hash (from the first when empty), at most count. */
	synchronized PB_OprtManFlushStatesRsp flush(Session s, PB_OprtManFlushStatesReq req) {
		List<Doc> mine = new ArrayList<Doc>();
		for (Doc d : docs) {
			if (d.pid == s.pid) {
				mine.add(d);
			}
		}
		int start = 0;
		if (req.start_hash != null && !req.start_hash.isEmpty()) {
			for (int i = 0; i < mine.size(); i++) {
				if (mine.get(i).hash.equals(req.start_hash)) {
					start = i + 1;
				}
			}
		}
		int count = req.count == null || req.count <= 0 ? mine.size() : req.count;
		PB_OprtManFlushStatesRsp rsp = new PB_OprtManFlushStatesRsp();
		rsp.result = 0;
		rsp.total_count = mine.size();
		rsp.doc_info = new ArrayList<PB_OprtManDocInfo>();
		for (int i = start; i < mine.size() && rsp.doc_info.size() < count; i++) {
			Doc d = mine.get(i);
			PB_OprtManDocInfo info = new PB_OprtManDocInfo();
			info.create_time = d.createTime;
			info.state = DOC_INIT;
			info.success_count = 0;
			info.reason = "";
			info.docs = d.attachment;
			rsp.doc_info.add(info);
			rsp.next_hash = d.hash;
		}
		return rsp;
	}

	/** stubs/server/oprt_seed.json under the working directory, else server/oprt_seed.json on the class path. */
	private static PublicContactsRsp loadSeed() throws IOException {
		Reader r = ServerState.openSeed("oprt_seed.json");
		try {
			return new Gson().fromJson(r, PublicContactsRsp.class);
		} finally {
			r.close();
		}
	}
}
