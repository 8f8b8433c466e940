/*
 * Stores sync positions in SyncTableStatus rows addressed by type and item id: find looks a row
 * up, save inserts or updates its column1, and each public method maps one kind of position onto a
 * type constant. Database errors are logged and turned into null or 0 rather than thrown.
 */
package com.garsadex.pocket.sync.service;

import android.util.Log;

import com.garsadex.pocket.common.pojo.SyncTableStatus;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.log.AppLogger;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

/**
 * 消息同步位置的本地记录（表 SyncTableStatus，每行以 type + itemId 区分，column1 为位置）：
 * 单聊已同步到的消息 id、各群已同步到的消息 id、工作圈讨论最后查看的时间。
 */
public class SyncStatusService {

	private static final String TAG = "SyncStatusService";

	/** 单聊同步位置（itemId 为 0） */
	public static final int TYPE_USER_MSG = 1;
	/** 群同步位置（itemId 为群 serverId） */
	public static final int TYPE_GROUP_MSG = 2;
	/** 工作圈讨论最后查看时间（itemId 为群 serverId） */
	public static final int TYPE_LOOK_TIME = 3;
	/** 工作圈讨论开始记录查看时间的起点（itemId 为 0） */
	public static final int TYPE_THRESHOLD = 4;

	/**
	 * Fetches the DAO from DaoProvider on each call rather than holding it.
	 */
	private Dao<SyncTableStatus, ?> dao() {
		return DaoProvider.getDao(SyncTableStatus.class);
	}

	private SyncTableStatus find(int type, long key) {
		try {
			List<SyncTableStatus> list = dao().queryBuilder().where().eq("type", type).and().eq("itemId", key).query();
			// If several rows share the same type and itemId, the first row returned is used.
			return list.isEmpty() ? null : list.get(0);
		} catch (SQLException e) {
			AppLogger.error(TAG, Log.getStackTraceString(e));
			return null;
		}
	}

	/**
	 * 写入一行的位置，返回写入的行数（出错为 0）
	 */
	private int save(int type, long key, long value) {
		try {
			// An existing row is updated in place; otherwise a new row is created with both keys
			// set, so one call covers both insert and update.
			SyncTableStatus row = find(type, key);
			if (row == null) {
				row = new SyncTableStatus();
				row.type = type;
				row.itemId = key;
				row.column1 = value;
				return dao().create(row);
			}
			row.column1 = value;
			return dao().update(row);
		} catch (SQLException e) {
			AppLogger.error(TAG, Log.getStackTraceString(e));
			return 0;
		}
	}

	/** 单聊同步位置，没有记录时为 null */
	public SyncTableStatus getSyncStatus() {
		return find(TYPE_USER_MSG, 0);
	}

	public void updateLastSyncId(long msgServerId) {
		save(TYPE_USER_MSG, 0, msgServerId);
	}

	/** 群的同步位置，没有记录时为 null */
	public SyncTableStatus getSyncTableStatus(long groupServerId) {
		return find(TYPE_GROUP_MSG, groupServerId);
	}

	public void updateSyncStatus(long groupServerId, long msgServerId) {
		save(TYPE_GROUP_MSG, groupServerId, msgServerId);
	}

	/** 工作圈讨论开始记录查看时间的起点，没有记录时为 0 */
	public long getSyncThreshold() {
		SyncTableStatus row = find(TYPE_THRESHOLD, 0);
		// Because of this default, syncJobMessages records any positive lastActiveTime until a
		// threshold row exists.
		return row == null ? 0 : row.column1;
	}

	public int insertOrUpdateLookTime(long groupServerId, long lookTime) {
		return save(TYPE_LOOK_TIME, groupServerId, lookTime);
	}

	/**
	 * 最后查看时间不早于 time 的工作圈讨论数
	 */
	public int countSyncEntries(long time) {
		try {
			// The long from countOf is narrowed to int, and an SQL error reads as 0.
			return (int) dao().queryBuilder().where().eq("type", TYPE_LOOK_TIME).and().ge("column1", time).countOf();
		} catch (SQLException e) {
			AppLogger.error(TAG, Log.getStackTraceString(e));
			return 0;
		}
	}

	/**
	 * 工作圈讨论：记下该群最后激活的消息时间，之后的同步（GroupChatMessageService.syncDiscussIfNeeded）
	 * 据此判断需要同步的讨论
	 */
	public void syncJobMessages(long groupServerId, long lastActiveTime) {
		// The comparison is strictly greater: with a threshold of 1000, a time of 1000 writes
		// nothing, while 1200 stores 1200 as that group's look time.
		if (lastActiveTime > getSyncThreshold()) {
			insertOrUpdateLookTime(groupServerId, lastActiveTime);
		}
	}
}
