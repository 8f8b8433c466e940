/*
 * Writes a failed-request row by action code and ext; localId and operateType keep their defaults,
 * and the created time comes from the entity's initializer.
 */
package com.garsadex.pocket.requestfailed.store;

import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.requestfailed.pojo.FailedRequest;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * 离线时存下按动作码重发的请求（如已读回执）：动作码、附加文字与序列化的数据。
 */
public class RequestFailedStore {

	public void save(int action, String ext, byte[] data) throws SQLException {
		FailedRequest request = new FailedRequest();
		request.action = action;
		request.ext = ext;
		request.data = data;
		Dao<FailedRequest, Integer> dao = DaoProvider.getDao(FailedRequest.class);
		dao.create(request);
	}
}
