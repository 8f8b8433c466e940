/*
 * Reads and writes Draft rows through an ORMLite Dao and keeps the message cache's draft text in
 * step for chat drafts. save first runs findIdAndDedupe, which finds rows with the same server id
 * and type, deletes all but the first and copies its id onto the draft. A result of 0 then means
 * insert, and any other value means update. insert, update and delete each run inside
 * callBatchTasks and, for chat types with a positive row count, push a converted MessageCache to
 * MessageCacheDao. These write methods catch every exception, log it and return -1.
 */
package com.garsadex.pocket.draft.dao;

import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.MoaApplication;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.garsadex.pocket.IM.cache.MessageCacheDao;
import com.garsadex.pocket.IM.pojo.MessageCache;
import com.garsadex.pocket.IM.pojo.EntityConvert;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.common.dao.WhereHelper;
import com.garsadex.pocket.draft.pojo.Draft;
import com.garsadex.pocket.log.AppLogger;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 草稿箱Dao
 * 
 */
public class DraftDao {
	/**
	 * Shared instance; the synchronized methods lock on the instance they are called on, so writes
	 * are serialized only among callers that use the same one.
	 */
	public static DraftDao instance = new DraftDao();

	/** 插入一条草稿 */
	public synchronized int insert(final Draft draft) throws SQLException {
		try {
			// getDao() sits inside the try too, so even a failure to obtain the Dao ends in the
			// log and a -1 return rather than a thrown SQLException.
			int ret = getDao().callBatchTasks(new Callable<Integer>() {
				@Override
				public Integer call() throws Exception {
					Dao<Draft, Integer> dao = getDao();
					// Client type and current user id are stamped on every insert and update,
					// overwriting whatever the caller set.
					draft.clientId = AndroidUtils.getClientDevTypeOrdinal();
					draft.ownId = MoaApplication.getInstance().getCurrentUserId();
					int ret = dao.create(draft);
					if (ret > 0) {
						// Only these five chat types mirror into the message cache; Chat_Group,
						// Notify and Workflow_Apply drafts are stored without it.
						if (draft.draftType == Draft.DraftType.Chat_Contact
								|| draft.draftType == Draft.DraftType.Chat_IM_Group
								|| draft.draftType == Draft.DraftType.Chat_Private_Team
								|| draft.draftType == Draft.DraftType.Chat_Public_Team
								|| draft.draftType == Draft.DraftType.Chat_Work_Discuss) {
							MessageCacheDao cacheDao = new MessageCacheDao();
							cacheDao.updateDraft(new EntityConvert().draftToMessageCache(draft));
						}
					} else {
						AppLogger.log("DraftDaoImpl", "insert failed; draft = " + draft);
					}
					return ret;
				}
			});
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.error("DraftDaoImpl", e);
		}

		return -1;
	}

	/** 更新一条草稿 */
	public synchronized int update(final Draft draft) throws SQLException {
		try {
			int ret = getDao().callBatchTasks(new Callable<Integer>() {
				@Override
				public Integer call() throws Exception {
					Dao<Draft, Integer> dao = getDao();
					draft.clientId = AndroidUtils.getClientDevTypeOrdinal();
					draft.ownId = MoaApplication.getInstance().getCurrentUserId();
					int ret = dao.update(draft);
					if (ret > 0) {
						if (draft.draftType == Draft.DraftType.Chat_Contact
								|| draft.draftType == Draft.DraftType.Chat_IM_Group
								|| draft.draftType == Draft.DraftType.Chat_Private_Team
								|| draft.draftType == Draft.DraftType.Chat_Public_Team
								|| draft.draftType == Draft.DraftType.Chat_Work_Discuss) {
							MessageCacheDao cacheDao = new MessageCacheDao();
							cacheDao.updateDraft(new EntityConvert().draftToMessageCache(draft));
						}
					} else {
						AppLogger.log("DraftDaoImpl", "update failed, draft = " + draft);
					}

					return ret;
				}
			});
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.error("DraftDaoImpl", e);
		}
		return -1;
	}

	/** 删除一条草稿 */
	public synchronized int delete(final Draft draft) throws SQLException {
		try {
			int ret = getDao().callBatchTasks(new Callable<Integer>() {
				@Override
				public Integer call() throws Exception {
					Dao<Draft, Integer> dao = getDao();
					// Deletes by the draft's id. The message cache's draft of the same chat is then
					// cleared for chat types.
					int ret = dao.delete(draft);
					if (ret > 0) {
						if (draft.draftType == Draft.DraftType.Chat_Contact
								|| draft.draftType == Draft.DraftType.Chat_IM_Group
								|| draft.draftType == Draft.DraftType.Chat_Private_Team
								|| draft.draftType == Draft.DraftType.Chat_Public_Team
								|| draft.draftType == Draft.DraftType.Chat_Work_Discuss) {
							MessageCacheDao cacheDao = new MessageCacheDao();
							MessageCache cleared = new EntityConvert().draftToMessageCache(draft);
							// Blanking the converted content makes the cache update clear the
							// chat's draft text instead of writing the deleted content back.
							cleared.draftContent = "";
							cacheDao.updateDraft(cleared);
						}
					} else {
						AppLogger.log("DraftDaoImpl", "delete failed");
					}
					return ret;
				}
			});
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.error("DraftDaoImpl", e);
		}
		return -1;

	}

	/** 查找草稿id并去重复 */
	public int findIdAndDedupe(Draft draft) throws SQLException {
		int result = 0;
		QueryBuilder<Draft, Integer> builder = getDao().queryBuilder();
		// Matches on server id and type, the same pair the table holds unique, plus whatever
		// WhereHelper.applyDefaultFilter adds.
		Where<Draft, Integer> where = builder.where();
		where.eq(Draft.DRAFT_SERVER_ID_FIELD_NAME, draft.serverId);
		where.and();
		where.eq(Draft.DRAFT_TYPE_FIELD_NAME, draft.draftType);
		WhereHelper.applyDefaultFilter(where);

		List<Draft> ls = builder.query();
		int size = ls.size();
		if (size > 1) {
			// With no ORDER BY, the kept row is whichever the query returns first; e.g. rows 5, 9
			// and 12 returned in that order delete 9 and 12 and set the draft's id to 5. Calling
			// delete re-enters this object's monitor, which Java allows while save holds it.
			for (int i = 1; i < ls.size(); i++) {
				int ret = delete(ls.get(i));
				if (ret == 0) {
					AppLogger.log("DraftDaoImpl", "delete draft error , id:" + ls.get(i).getId() + " content:"
							+ ls.get(i).content);
				}
			}
			draft.setId(ls.get(0).getId());
			result = ls.get(0).getId();
		} else if (size == 1) {
			draft.setId(ls.get(0).getId());
			result = ls.get(0).getId();
		}
		// 0 means no match, which save reads as a request to insert.
		return result;
	}

	/** 保存草稿 */
	public synchronized int save(Draft draft) throws SQLException {
		int ret = -1;
		// The lock is held across the lookup and the write, so two saves on this instance cannot
		// both find no row and both insert.
		if (findIdAndDedupe(draft) == 0) {
			ret = insert(draft);
		} else {
			ret = update(draft);
		}
		return ret;
	}

	public Dao<Draft, Integer> getDao() throws SQLException {
		// Fetched from DaoProvider on every call rather than kept in a field.
		return DaoProvider.getDao(Draft.class);
	}

	public Draft findDraft(Draft.DraftType type, long sid) throws SQLException {
		QueryBuilder<Draft, Integer> builder = getDao().queryBuilder();
		Where<Draft, Integer> where = builder.where();
		where.eq(Draft.DRAFT_SERVER_ID_FIELD_NAME, sid).and();
		where.eq(Draft.DRAFT_TYPE_FIELD_NAME, type);
		WhereHelper.applyDefaultFilter(where);
		List<Draft> ls = builder.query();
		// Same dedupe as findIdAndDedupe, but the kept row is returned instead of its id being
		// copied onto a draft; null when nothing matches.
		if (ls.size() > 1) {
			for (int i = 1; i < ls.size(); i++) {
				int ret = delete(ls.get(i));
				if (ret == 0) {
					AppLogger.log("DraftDaoImpl", "delete draft error , id:" + ls.get(i).getId() + " content:"
							+ ls.get(i).content);
				}
			}
			return ls.get(0);
		} else if (ls.size() == 1) {
			return ls.get(0);
		}
		return null;

	}

}
