/*
 * Adds and removes failed-request rows keyed by local record id; only localId, operateType and
 * data are set, so action and ext keep their defaults.
 */
package com.garsadex.pocket.requestfailed.service;

import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.requestfailed.pojo.FailedRequest;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * 失败请求表的增删：按本地记录 id 存一条待重发的请求，成功后按其 id 删除。
 */
public class FailedRequestService {

	/** 返回新记录的 id */
	public long insert(int localId, FailedRequest.OperateDetailType type, byte[] data) throws SQLException {
		FailedRequest request = new FailedRequest();
		request.localId = localId;
		request.operateType = type;
		request.data = data;
		Dao<FailedRequest, Integer> dao = DaoProvider.getDao(FailedRequest.class);
		dao.create(request);
		// ORMLite writes the generated id into the object on create, so it is read back here.
		return request.id;
	}

	/** 返回删除的行数 */
	public long delete(long id) throws SQLException {
		Dao<FailedRequest, Integer> dao = DaoProvider.getDao(FailedRequest.class);
		// Narrowed to int to match the Integer key; an id above Integer.MAX_VALUE would wrap.
		return dao.deleteById((int) id);
	}
}
