/*
 * Local reads go through queryLocal, which takes the first row for a slot and rebuilds its
 * attachment list from the stored JSON. The network path sends the slot id with JsonRequest, and
 * in its callback saveLocal replaces the slot's cached row with the server's advert, keeping the
 * closed flag when the id is unchanged. Outcomes travel in a BooleanResult whose failed flag and
 * errorCode mark network or SQL errors. closeAdvertLocal only sets is_closed on the local row.
 */
package com.garsadex.pocket.advert.service;

import com.garsadex.pocket.advert.pojo.Advert;
import com.garsadex.pocket.common.callback.BooleanResult;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.dao.WhereHelper;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.utils.task.request.JsonRequest;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

/**
 * 广告：按广告位向服务端（运营模块，JSON）取当前广告存到本地，或只读本地；用户关闭的广告在本地标记。
 * 是否展示（版本、开关、天数与失效时间）由 AdvertBanner 判断。
 */
public class AdvertService {

	private static final String TAG = "AdvertService";

	/** 请求体 */
	static class Req {
		long appId;
	}

	/** 应答体：没有广告时 advert 为空 */
	static class Rsp {
		int result;
		Advert advert;
	}

	/**
	 * 本地的该广告位广告（已关闭的也返回，由调用方判断）。
	 */
	public static BooleanResult<Advert> queryAdvert(long appId) {
		// An empty slot gives null data with failed false, so "no advert" is told apart from an
		// error by the failed flag.
		BooleanResult<Advert> result = new BooleanResult<Advert>();
		try {
			result.data = queryLocal(appId);
		} catch (SQLException e) {
			AppLogger.error(TAG, e);
			result.failed = true;
			result.errorCode = CallbackUtils.CODE_SQL;
		}
		return result;
	}

	/**
	 * fromNet 时先向服务端取该广告位的广告并存到本地（本地已关闭的仍保持关闭），再返回本地的广告。
	 * 在工作线程调用。
	 */
	public static BooleanResult<Advert> queryAdvert(final long appId, boolean fromNet) {
		if (!fromNet) {
			return queryAdvert(appId);
		}
		final BooleanResult<Advert> result = new BooleanResult<Advert>();
		Req req = new Req();
		req.appId = appId;
		// The result object is filled inside this callback and returned below, so it carries the
		// outcome only if the callback has run by the time send returns.
		JsonRequest.send(51, ActionCodes.ADVERT_QUERY, req, Rsp.class, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> info) {
				// On a request error the cached advert is left untouched and data stays null.
				if (info.isError) {
					result.failed = true;
					result.errorCode = info.errorCode;
					return;
				}
				Rsp rsp = (Rsp) info.data;
				try {
					// A null reply or a null advert clears the slot's cache, so when the server
					// reports no advert, the stale one is removed.
					result.data = saveLocal(appId, rsp == null ? null : rsp.advert);
				} catch (SQLException e) {
					AppLogger.error(TAG, e);
					result.failed = true;
					result.errorCode = CallbackUtils.CODE_SQL;
				}
			}
		}, null);
		return result;
	}

	/**
	 * 记下用户关闭了广告 id；成功时回调关闭的条数。
	 */
	public static void closeAdvertLocal(long id, ResultCallback2<Integer> callback) {
		try {
			Dao<Advert, Integer> dao = DaoProvider.getDao(Advert.class);
			// Looks the row up by id; a missing id is not an error and reports a count of 0.
			Advert advert = dao.queryBuilder().where().eq("id", id).queryForFirst();
			int count = 0;
			if (advert != null) {
				advert.is_closed = 1;
				count = dao.update(advert);
			}
			// The callback runs directly on the calling thread.
			callback.onSuccess(count, null);
		} catch (SQLException e) {
			AppLogger.error(TAG, e);
			callback.onFailure(CallbackUtils.CODE_SQL);
		}
	}

	private static Advert queryLocal(long appId) throws SQLException {
		Dao<Advert, Integer> dao = DaoProvider.getDao(Advert.class);
		// If several rows share the slot, only the first one returned is used.
		List<Advert> list = dao.queryBuilder().where().eq("app_id", appId).query();
		if (list == null || list.isEmpty()) {
			return null;
		}
		Advert advert = list.get(0);
		// attachments is not a column, so it is rebuilt from the JSON on every read.
		advert.attachments = WhereHelper.parseAttachments(advert.jsonAttachments);
		return advert;
	}

	/** 该广告位的本地广告换成 advert（null 时清空），保留同一广告的关闭标记 */
	private static Advert saveLocal(long appId, Advert advert) throws SQLException {
		Dao<Advert, Integer> dao = DaoProvider.getDao(Advert.class);
		// Reads the current row first so that its closed flag can be carried over.
		Advert old = queryLocal(appId);
		if (advert == null) {
			if (old != null) {
				dao.delete(old);
			}
			return null;
		}
		// A different id means a new advert: the old row is deleted, and the new one keeps the
		// server's is_closed value.
		if (old != null && old.id != advert.id) {
			dao.delete(old);
		}
		advert.appID = appId;
		// The same id keeps the user's choice; for example, cached id 12 with is_closed 1 stays
		// closed when the server sends id 12 again.
		if (old != null && old.id == advert.id) {
			advert.is_closed = old.is_closed;
		}
		advert.jsonAttachments = WhereHelper.toJsonAttachments(advert.attachments);
		// id is the table's id field, so an advert with the same id is updated in place.
		dao.createOrUpdate(advert);
		return advert;
	}
}
