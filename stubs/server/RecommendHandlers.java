package server;

import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.protobuf.PB_RecommendExplainInfo;
import com.garsadex.pocket.protobuf.PB_RecommendGetReq;
import com.garsadex.pocket.protobuf.PB_RecommendGetRsp;
import com.garsadex.pocket.protobuf.PB_RecommendInfo;
import com.garsadex.pocket.protobuf.PB_RecommendUrlInfo;
import com.garsadex.pocket.roster.activity.recommend.RecommendUrlInfo;
import com.squareup.wire.Wire;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the backend server: "recommend to friends" (RECOMMEND_GET, module 51). It answers
 * how many companies the member has brought in (none: this stand-in registers no companies) and, when the
 * client's config version is older than the server's, the config: the reward text and, per way
 * of recommending, the member's own invite link on this server's host.
 */
public class RecommendHandlers {

	static final int CONFIG_VERSION = 1;
	static final String INVITE_HOST = "https://m.service.example/invite";

	private final Wire wire = new Wire();

	static void register(MoaServer server) {
		final RecommendHandlers h = new RecommendHandlers();
		server.register(ActionCodes.RECOMMEND_GET, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.get(s, body);
			}
		});
	}

	synchronized byte[] get(Session s, byte[] body) throws Exception {
		PB_RecommendGetReq req = wire.parseFrom(body, PB_RecommendGetReq.class);
		PB_RecommendGetRsp rsp = new PB_RecommendGetRsp();
		rsp.result = 0;
		// no company is registered through an invite link on this stand-in, so none is counted
		rsp.count = 0;
		int version = req.version == null ? 0 : req.version;
		if (version < CONFIG_VERSION) {
			rsp.info = config(s.pid);
		}
		return rsp.toByteArray();
	}

	private PB_RecommendInfo config(long pid) {
		String link = INVITE_HOST + "?pid=" + pid;
		String text = "推荐你使用掌上办公, 注册即送1个月专业版";
		PB_RecommendInfo info = new PB_RecommendInfo();
		info.version = CONFIG_VERSION;
		info.brief = "1个月";
		info.brief_all = "每成功推荐一家公司使用, 即可获得1个月专业版使用期";
		List<PB_RecommendUrlInfo> urls = new ArrayList<PB_RecommendUrlInfo>();
		urls.add(url(RecommendUrlInfo.RecommendWay.FACE, link, null));
		urls.add(url(RecommendUrlInfo.RecommendWay.SMS, "", null));
		urls.add(url(RecommendUrlInfo.RecommendWay.QQ, link, "掌上办公"));
		urls.add(url(RecommendUrlInfo.RecommendWay.FRIENDS, text + " " + link, "掌上办公"));
		urls.add(url(RecommendUrlInfo.RecommendWay.CIRCLE_FRIENDS, text + " " + link, null));
		urls.add(url(RecommendUrlInfo.RecommendWay.QZONE, link, "掌上办公"));
		urls.add(url(RecommendUrlInfo.RecommendWay.BLOG, text + " " + link, null));
		info.url_infos = urls;
		List<PB_RecommendExplainInfo> explains = new ArrayList<PB_RecommendExplainInfo>();
		PB_RecommendExplainInfo e = new PB_RecommendExplainInfo();
		e.ask = "怎样算推荐成功?";
		e.answer = "好友通过你的链接注册公司, 并有3人以上激活使用。";
		explains.add(e);
		info.explain_infos = explains;
		return info;
	}

	private static PB_RecommendUrlInfo url(RecommendUrlInfo.RecommendWay way, String url, String title) {
		PB_RecommendUrlInfo u = new PB_RecommendUrlInfo();
		u.way = way.ordinal();
		u.url = url;
		u.title = title;
		return u;
	}
}
