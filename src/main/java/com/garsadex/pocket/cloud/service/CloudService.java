/*
 * Cloud-disk operations that keep the local cloud table in step with the server. A list read sends
 * the server id and version of each cached entry on the page, stores the changes and deletions
 * that come back, then re-reads the page from the local table. Create, modify, delete and info
 * requests are asynchronous; on success they write the returned entry by server id, and on a
 * not-exist, deleted or unavailable error they drop the local row. Every write keyed by server id
 * goes through saveServerCloud, which locks on CloudDao.instance so that concurrent writers do not
 * insert duplicate rows.
 */
package com.garsadex.pocket.cloud.service;

import android.app.Activity;
import android.text.TextUtils;

import com.garsadex.pocket.cloud.dao.CloudDao;
import com.garsadex.pocket.cloud.net.CloudDiskNet;
import com.garsadex.pocket.cloud.net.CloudListResult;
import com.garsadex.pocket.cloud.pojo.Cloud;
import com.garsadex.pocket.cloud.vo.CloudLineVo;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.interfaces.RequestSingleCallbackImpl;
import com.garsadex.pocket.common.vo.AppVersionReq;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.log.AppLogger;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 云盘的业务：本地缓存（CloudDao）与服务器（CloudDiskNet）之间的列表同步、增删改移，以及文件名规则。
 * 返回 CallbackResult 的方法是同步的，须在后台线程调用。
 */
public class CloudService {

	private static final String TAG = "CloudService";

	/** 顶层线路（个人文件夹、公司文件夹）的上级：根目录 */
	public static final long ROOT_ID = CloudLineVo.ROOT_ID;
	/** 服务器列表查询的默认权限标记 */
	public static final int DEFAULT_FLAG = 4096;
	/** 文件名中不允许出现的字符 */
	public static final String ILLEGAL_CHARS = "\\/:*?\"<>|";

	/**
	 * 文件详情页等显示一个云盘文件的界面
	 */
	public interface CloudServiceListener {
		/**
		 * loadCloud calls these on the UI thread, and only while isAlive() returns true.
		 */
		void showContent();

		void showEmptyView();

		void showContentOnResult(int fileListSize);

		boolean isAlive();
	}

	// ------------------------------------------------------------------ 名称规则

	/**
	 * 把文件名中的非法字符换成下划线，去掉首尾空白；null 为空串
	 */
	public static String fixFileName(String name) {
		if (name == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Control characters are replaced as well as the listed ones. Trimming happens after
			// replacement, so " a/b\t" becomes " a_b_" and then "a_b_": the tab is already an
			// underscore and survives the trim.
			sb.append(ILLEGAL_CHARS.indexOf(c) >= 0 || c < 0x20 ? '_' : c);
		}
		return sb.toString().trim();
	}

	/**
	 * 名称超过 max 个字符时截短，尽量保留扩展名
	 */
	public static String truncateName(String name, int max) {
		// Null names, a non-positive max, and names within the limit are returned unchanged.
		if (name == null || max <= 0 || name.length() <= max) {
			return name;
		}
		int dot = name.lastIndexOf('.');
		// dot > 0 means a name starting with its only dot, such as ".profile", counts as having no
		// extension. Example: "report.final.pdf" with max 10 keeps ".pdf" (4 characters) plus the
		// first 6 characters, giving "report.pdf".
		String ext = dot > 0 ? name.substring(dot) : "";
		// When the extension alone fills the limit, the name is cut plainly and the extension is
		// lost.
		if (ext.length() >= max) {
			return name.substring(0, max);
		}
		return name.substring(0, max - ext.length()) + ext;
	}

	/**
	 * 顶层的公司（域）文件夹
	 */
	public static boolean isCompanyRoot(CloudLineVo vo) {
		// Only a non-file entry of the DOMAIN line that sits directly under ROOT_ID qualifies.
		return vo != null && vo.lineType == Cloud.LineType.DOMAIN && vo.parentId == ROOT_ID
				&& vo.cloudType != Cloud.CloudType.FILE;
	}

	// ------------------------------------------------------------------ 本地

	public static CallbackResult<List<CloudLineVo>> queryRootLocal() {
		return queryLocalList(true, Cloud.CloudType.ALL, ROOT_ID, null, -1);
	}

	/**
	 * 本地一页：第一页先列出本地还没上传完的文件，再按服务器 id 从新到旧
	 *
	 * @param fetchAll 为 true 时不分页
	 * @param lastItem 上一页的最后一项（第一页为 null）
	 */
	public static CallbackResult<List<CloudLineVo>> queryLocalList(boolean fetchAll, Cloud.CloudType type, long folderId,
			CloudLineVo lastItem, int pageSize) {
		CallbackResult<List<CloudLineVo>> result = new CallbackResult<List<CloudLineVo>>();
		try {
			result.data = toVos(queryLocalClouds(fetchAll, type, folderId, lastItem, pageSize, true));
		} catch (SQLException e) {
			AppLogger.error(TAG, "queryLocalList " + e);
			return CallbackUtils.sqlExceptionResult();
		}
		return result;
	}

	public static CallbackResult<List<CloudLineVo>> queryLocalListByFlag(boolean fetchAll, Cloud.CloudType type,
			long folderId, CloudLineVo lastItem, int pageSize, int flag) {
		// 权限标记只作用于服务器的查询；本地缓存的就是按该标记取回的内容
		return queryLocalList(fetchAll, type, folderId, lastItem, pageSize);
	}

	private static List<Cloud> queryLocalClouds(boolean fetchAll, Cloud.CloudType type, long folderId,
			CloudLineVo lastItem, int pageSize, boolean withLocal) throws SQLException {
		List<Cloud> clouds = new ArrayList<Cloud>();
		// The previous page's last id is the paging cursor for queryByPage; 0 on the first page.
		long maxId = lastItem != null ? lastItem.id : 0;
		// Pending local uploads are prepended only on the first page, only when files can be
		// listed (type is not DIR), and only when withLocal is set; remote version lists pass
		// false because those rows have no server id.
		if (withLocal && lastItem == null && type != Cloud.CloudType.DIR) {
			clouds.addAll(CloudDao.instance.queryLocalByParent(folderId));
		}
		// A null type widens to ALL, and fetchAll turns into page size -1.
		clouds.addAll(CloudDao.instance.queryByPage(folderId, type == null ? Cloud.CloudType.ALL : type, maxId,
				fetchAll ? -1 : pageSize));
		return clouds;
	}

	public static CallbackResult<CloudLineVo> queryLocalByIds(Iterable<Integer> ids) {
		CallbackResult<CloudLineVo> result = new CallbackResult<CloudLineVo>();
		try {
			// The rows go into result.list, not result.data as in the other queries.
			result.list = toVos(CloudDao.instance.queryByIds(ids));
		} catch (SQLException e) {
			return CallbackUtils.sqlExceptionResult();
		}
		return result;
	}

	/**
	 * 保存一条本地记录（新建或按本地 id 覆盖），data 为本地 id
	 */
	public static CallbackResult<Integer> createOrModifyCloudLocal(Cloud cloud) {
		CallbackResult<Integer> result = new CallbackResult<Integer>();
		try {
			Dao<Cloud, Integer> dao = DaoProvider.<Dao<Cloud, Integer>, Cloud>getDao(Cloud.class);
			long id;
			// A positive local id updates that row, and anything else inserts. A returned id of 0
			// or below is reported as a database error.
			if (cloud.id > 0) {
				id = CloudDao.instance.updateExisting(dao, cloud, cloud);
			} else {
				id = CloudDao.instance.insert(dao, cloud);
			}
			if (id <= 0) {
				return CallbackUtils.sqlExceptionResult();
			}
			result.data = (int) id;
		} catch (SQLException e) {
			AppLogger.error(TAG, "createOrModifyCloudLocal " + e);
			return CallbackUtils.sqlExceptionResult();
		}
		return result;
	}

	/**
	 * 删除一条本地（未上传成功的）记录
	 */
	public static CallbackResult<Void> deleteCloud(int localId) {
		CallbackResult<Void> result = new CallbackResult<Void>();
		try {
			// Deleting zero rows, for example an id already gone, is reported as an error rather
			// than success.
			if (CloudDao.instance.deleteById(localId) <= 0) {
				return CallbackUtils.sqlExceptionResult();
			}
		} catch (SQLException e) {
			return CallbackUtils.sqlExceptionResult();
		}
		return result;
	}

	// ------------------------------------------------------------------ 服务器

	public static CallbackResult<List<CloudLineVo>> queryRootRemote(List<CloudLineVo> localRoot) {
		return queryRemoteListByFlag(ROOT_ID, Cloud.CloudType.ALL, null, -1, localRoot, DEFAULT_FLAG);
	}

	public static CallbackResult<List<CloudLineVo>> queryRemoteList(long folderId, Cloud.CloudType type,
			CloudLineVo lastItem, int pageSize, List<CloudLineVo> localVos) {
		return queryRemoteListByFlag(folderId, type, lastItem, pageSize, localVos, DEFAULT_FLAG);
	}

	/**
	 * 向服务器取一页（带上本地这一页各项的版本，服务器只回变化的），存入本地后返回本地的这一页
	 */
	public static CallbackResult<List<CloudLineVo>> queryRemoteListByFlag(long folderId, Cloud.CloudType type,
			CloudLineVo lastItem, int pageSize, List<CloudLineVo> localVos, int flag) {
		Cloud.CloudType t = type == null ? Cloud.CloudType.ALL : type;
		List<AppVersionReq> locals = new ArrayList<AppVersionReq>();
		try {
			// The remote request pairs each cached server row on this page with its version;
			// pageSize below 0 means the whole folder.
			for (Cloud c : queryLocalClouds(pageSize < 0, t, folderId, lastItem, pageSize, false)) {
				locals.add(new AppVersionReq(c.serverId, c.version));
			}
		} catch (SQLException e) {
			return CallbackUtils.sqlExceptionResult();
		}
		// The server is paged by the same cursor as the local query, the last item's id or 0.
		CallbackResult<CloudListResult> net = fetchList(folderId, t, lastItem != null ? lastItem.id : 0, pageSize, locals,
				flag);
		if (net.isError) {
			return errorResult(net.errorCode);
		}
		try {
			// The server's changes are written before the local re-read, so the returned page
			// reflects them.
			saveListResult(net.data);
		} catch (SQLException e) {
			return CallbackUtils.sqlExceptionResult();
		}
		// The answer is always the local page after the merge, so on a first page it also includes
		// pending local uploads.
		return queryLocalList(pageSize < 0, t, folderId, lastItem, pageSize);
	}

	/**
	 * 顶层线路（个人文件夹、公司文件夹），本地的
	 */
	public static CallbackResult<List<Cloud>> getLines() {
		CallbackResult<List<Cloud>> result = new CallbackResult<List<Cloud>>();
		try {
			result.data = queryLocalClouds(true, Cloud.CloudType.ALL, ROOT_ID, null, -1, false);
		} catch (SQLException e) {
			return CallbackUtils.sqlExceptionResult();
		}
		return result;
	}

	/**
	 * 从服务器刷新顶层线路
	 */
	public static CallbackResult<List<Cloud>> refreshLines(List<Cloud> localLines) {
		List<CloudLineVo> vos = new ArrayList<CloudLineVo>();
		if (localLines != null) {
			for (Cloud c : localLines) {
				vos.add(CloudLineVo.CloudLineVoMapper.fromCloud(c));
			}
		}
		// The root listing refresh is only used for its side effect on the table; the lines are
		// then read back locally.
		CallbackResult<List<CloudLineVo>> r = queryRootRemote(vos);
		if (r.isError) {
			return errorResult(r.errorCode);
		}
		return getLines();
	}

	private static CallbackResult<CloudListResult> fetchList(long folderId, Cloud.CloudType type, long lastId, int count,
			List<AppVersionReq> locals, int flag) {
		// Only a result delivered while getList is still running is used. If the callback has not
		// run by the time getList returns, a network error result is returned instead.
		final List<CallbackResult<CloudListResult>> holder = new ArrayList<CallbackResult<CloudListResult>>();
		CloudDiskNet.getList(folderId, type, lastId, count, locals, flag, new ResultCallback() {
			@Override
			@SuppressWarnings("unchecked")
			public <T> void onResult(CallbackResult<T> result) {
				holder.add((CallbackResult<CloudListResult>) result);
			}
		});
		if (holder.isEmpty()) {
			return CallbackUtils.netExceptionResult();
		}
		return holder.get(0);
	}

	/**
	 * 把服务器的变化存入本地：新的或改过的写入，删除的（含下面的内容）移除
	 */
	static void saveListResult(CloudListResult list) throws SQLException {
		if (list == null) {
			return;
		}
		if (list.clouds != null) {
			// Changed and new entries are written one by one through saveServerCloud, keyed by
			// server id.
			for (Cloud c : list.clouds) {
				saveServerCloud(c);
			}
		}
		// Deleted ids and the server ids of removed entries are merged and deleted in one call;
		// for example dels [3] and removed entries with ids 8 and 9 give a delete of [3, 8, 9].
		List<Long> dels = new ArrayList<Long>();
		if (list.dels != null) {
			dels.addAll(list.dels);
		}
		if (list.removedClouds != null) {
			for (Cloud c : list.removedClouds) {
				dels.add(c.serverId);
			}
		}
		if (!dels.isEmpty()) {
			CloudDao.instance.deleteByServerIds(dels);
		}
	}

	/**
	 * 按服务器 id 写入一条（已有则覆盖），返回本地 id
	 */
	static long saveServerCloud(Cloud cloud) throws SQLException {
		// Entries without a positive server id are skipped with -1, so a pending local upload is
		// never overwritten here.
		if (cloud == null || cloud.serverId <= 0) {
			return -1;
		}
		Dao<Cloud, Integer> dao = DaoProvider.<Dao<Cloud, Integer>, Cloud>getDao(Cloud.class);
		long id;
		// an upload that ends now writes the same server id (CloudUploadFileService.createRemote)
		synchronized (CloudDao.instance) {
			Cloud old = CloudDao.instance.queryByServerId(cloud.serverId);
			if (old != null) {
				// An existing row is updated in place, so it keeps its local id.
				id = CloudDao.instance.updateExisting(dao, cloud, old);
			} else {
				id = CloudDao.instance.insert(dao, cloud);
			}
		}
		// Writes the local id back into the caller's object, so later code sees the stored row's
		// id.
		cloud.id = (int) id;
		return id;
	}

	/**
	 * 在服务器上新建（文件夹或文件记录），成功后存入本地，data 为新建的 Cloud
	 */
	public static void createCloud(final Cloud cloud, final ResultCallback callback) {
		CloudDiskNet.createCloud(cloud, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				if (result.isError) {
					CallbackUtils.errorCallback(callback, result.errorCode);
					return;
				}
				Cloud created = null;
				if (result.list != null && !result.list.isEmpty()) {
					// Only the first entry of the reply list is taken as the created item.
					created = (Cloud) result.list.get(0);
				}
				if (created == null) {
					CallbackUtils.invalidResponseCallback(callback);
					return;
				}
				try {
					// A failed local save is only logged; the caller still receives success with
					// the created entry.
					saveServerCloud(created);
				} catch (SQLException e) {
					AppLogger.error(TAG, "createCloud save " + e);
				}
				CallbackUtils.successCallback(callback, created);
			}
		});
	}

	/**
	 * 改名：data 为改名后的 Cloud
	 */
	public static void rename(long id, long parentId, String oldName, String newName, ResultCallback callback) {
		// The id is treated as a server id. An entry missing from the cache is sent as a bare
		// object carrying only the server id and the new fields.
		Cloud cloud = localCopy(id);
		cloud.parentId = parentId;
		cloud.name = newName;
		modify(cloud, callback);
	}

	/**
	 * 移动到 toDirId 下
	 */
	public static void moveCloud(long id, long fromDirId, long toDirId, RequestSingleCallbackImpl callback) {
		Cloud cloud = localCopy(id);
		cloud.parentId = toDirId;
		modify(cloud, callback);
	}

	/**
	 * Falls back to a new Cloud carrying only serverId, both when there is no cached row and when
	 * the query throws.
	 */
	private static Cloud localCopy(long serverId) {
		Cloud cloud = null;
		try {
			cloud = CloudDao.instance.queryByServerId(serverId);
		} catch (SQLException e) {
			cloud = null;
		}
		if (cloud == null) {
			cloud = new Cloud();
			cloud.serverId = serverId;
		}
		return cloud;
	}

	private static void modify(final Cloud cloud, final ResultCallback callback) {
		CloudDiskNet.modifyCloud(cloud, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				// The reply is cached only when data is a Cloud; other successful replies reach
				// the callback unchanged.
				if (!result.isError && result.data instanceof Cloud) {
					try {
						saveServerCloud((Cloud) result.data);
					} catch (SQLException e) {
						AppLogger.error(TAG, "modify save " + e);
					}
				} else if (result.isError && isGone(result.errorCode)) {
					removeLocal(cloud.serverId);
				}
				// The server result is passed on unchanged, after any local change.
				if (callback != null) {
					callback.onResult(result);
				}
			}
		});
	}

	/**
	 * 在服务器上删除；成功（或已不存在）时也删除本地的（文件夹连同内容）
	 */
	public static void delete(final long id, final ResultCallback callback) {
		CloudDiskNet.deleteCloud(id, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				// The local row is removed on success and also on a "gone" error, so a delete
				// repeated after the server already dropped the entry still clears the cache.
				if (!result.isError || isGone(result.errorCode)) {
					removeLocal(id);
				}
				if (callback != null) {
					callback.onResult(result);
				}
			}
		});
	}

	/**
	 * The error codes that mean the entry no longer exists on the server; every caller here treats
	 * them as a reason to drop the local copy.
	 */
	private static boolean isGone(int errorCode) {
		return errorCode == ErrorCodes.CLOUD_NOT_EXIST || errorCode == ErrorCodes.CLOUD_DELETED
				|| errorCode == ErrorCodes.CLOUD_UNAVAILABLE;
	}

	private static void removeLocal(long serverId) {
		try {
			CloudDao.instance.deleteByServerId(serverId);
		} catch (SQLException e) {
			AppLogger.error(TAG, "removeLocal " + e);
		}
	}

	/**
	 * 取文件的最新信息（文件内容换过时 key 会变），data 为 CloudLineVo
	 */
	public static void getCloudInfo(final long id, final ResultCallback callback) {
		CloudDiskNet.getFileNewHash(id, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				if (result.isError) {
					// Even on error, a gone entry is purged before the error is reported.
					if (isGone(result.errorCode)) {
						removeLocal(id);
					}
					CallbackUtils.errorCallback(callback, result.errorCode);
					return;
				}
				Cloud cloud = null;
				// An empty reply, or one without a valid Cloud, falls back to the cached copy, so
				// callers still get a row with at least the server id.
				if (!result.empty && result.data instanceof Cloud && ((Cloud) result.data).serverId > 0) {
					cloud = (Cloud) result.data;
					try {
						saveServerCloud(cloud);
					} catch (SQLException e) {
						AppLogger.error(TAG, "getCloudInfo save " + e);
					}
				} else {
					cloud = localCopy(id);
				}
				CallbackUtils.successCallback(callback, CloudLineVo.CloudLineVoMapper.fromCloud(cloud));
			}
		});
	}

	/**
	 * 在后台确认文件还在服务器上，再通知界面显示内容或“已删除”
	 */
	public static void loadCloud(final Activity activity, final Long id, final CloudServiceListener listener) {
		new Thread("CloudService.loadCloud") {
			@Override
			public void run() {
				// A null id is sent as 0.
				getCloudInfo(id == null ? 0 : id, new ResultCallback() {
					@Override
					public <T> void onResult(final CallbackResult<T> result) {
						// The result may arrive on any thread, so the listener is called on the UI
						// thread, and only if the screen is still alive.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (listener == null || !listener.isAlive()) {
									return;
								}
								// Gone entries show the empty view. Any other error shows content
								// with a count of 0, and success shows content.
								if (result.isError && isGone(result.errorCode)) {
									listener.showEmptyView();
								} else if (result.isError) {
									listener.showContentOnResult(0);
								} else {
									listener.showContent();
								}
							}
						});
					}
				});
			}
		}.start();
	}

	// ------------------------------------------------------------------ 转换

	private static <T> CallbackResult<T> errorResult(int errorCode) {
		// An error result built this way carries only the flag and the code, with no data.
		CallbackResult<T> result = new CallbackResult<T>();
		result.isError = true;
		result.errorCode = errorCode;
		return result;
	}

	public static List<CloudLineVo> toVos(List<Cloud> clouds) {
		List<CloudLineVo> vos = new ArrayList<CloudLineVo>();
		if (clouds != null) {
			for (Cloud c : clouds) {
				CloudLineVo vo = CloudLineVo.CloudLineVoMapper.fromCloud(c);
				// Rows that the mapper turns into null are dropped rather than added as null
				// entries.
				if (vo != null) {
					vos.add(vo);
				}
			}
		}
		return vos;
	}

	static boolean isEmptyName(String name) {
		// Whitespace-only names such as "   " count as empty.
		return TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim());
	}
}
