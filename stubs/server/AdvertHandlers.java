package server;

import com.garsadex.pocket.advert.pojo.Advert;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.pojo.Attachment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the backend server: the adverts of each advert slot (oprt module, ADVERT_QUERY,
 * Gson JSON as AdvertService sends it), seeded from advert_seed.json. An advert runs for its
 * seed's days from the server's start; its picture is named by file key.
 */
public class AdvertHandlers {

	/** one advert of the seed file */
	static final class Seed {
		long id;
		long appId;
		String url;
		String productName;
		int days;
		String imageKey;
		int width;
		int height;
	}

	static final class Req {
		long appId;
	}

	static final class Rsp {
		int result;
		Advert advert;
	}

	private final Gson gson = new Gson();
	private final List<Seed> seeds;
	private final long start = System.currentTimeMillis();

	AdvertHandlers(List<Seed> seeds) {
		this.seeds = seeds;
	}

	static void register(MoaServer server) {
		final AdvertHandlers h;
		try {
			h = new AdvertHandlers(loadSeed());
		} catch (IOException e) {
			throw new IllegalStateException("advert_seed.json", e);
		}
		server.register(ActionCodes.ADVERT_QUERY, true, new Handler() {
			public byte[] handle(Session s, byte[] body) {
				Req req = h.gson.fromJson(new String(body, StandardCharsets.UTF_8), Req.class);
				Rsp rsp = new Rsp();
				rsp.advert = req == null ? null : h.advertOf(req.appId);
				return h.gson.toJson(rsp).getBytes(StandardCharsets.UTF_8);
			}
		});
	}

	/** the slot's advert still running, or null */
	Advert advertOf(long appId) {
		for (Seed s : seeds) {
			long lastTime = start + s.days * 24L * 60 * 60 * 1000;
			if (s.appId == appId && System.currentTimeMillis() < lastTime) {
				Advert a = new Advert();
				a.id = s.id;
				a.appID = s.appId;
				a.url = s.url;
				a.productName = s.productName;
				a.lastTime = lastTime;
				String picture = "{\"fileKey\":\"" + s.imageKey + "\",\"width\":" + s.width + ",\"height\":" + s.height + "}";
				a.attachments = new ArrayList<Attachment>();
				a.attachments.add(new Attachment(10000, "picture", picture, 0, s.imageKey));
				return a;
			}
		}
		return null;
	}

	static List<Seed> loadSeed() throws IOException {
		Reader r = ServerState.openSeed("advert_seed.json");
		try {
			List<Seed> list = new Gson().fromJson(r, new TypeToken<List<Seed>>() {
			}.getType());
			return list == null ? new ArrayList<Seed>() : list;
		} finally {
			r.close();
		}
	}
}
