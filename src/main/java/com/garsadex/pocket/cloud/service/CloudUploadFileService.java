/*
 * Marks a file's local record as uploading, starts the upload through UploadManager, and listens
 * for its progress through a Forwarder. The Forwarder writes each progress step to the local rows.
 * When the upload succeeds, it calls createRemote, which asks the cloud disk server to create
 * records and puts the server's rows in place of the local ones. The Forwarder then hands a copy
 * of each status to the caller's callback. The static forwarders map lets removeCallback find the
 * Forwarder that was registered for a given caller callback.
 */
package com.garsadex.pocket.cloud.service;

import com.garsadex.pocket.cloud.dao.CloudDao;
import com.garsadex.pocket.cloud.net.CloudDiskNet;
import com.garsadex.pocket.cloud.pojo.Cloud;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.utils.filenet.model.FileInfo;
import com.garsadex.pocket.utils.filenet.model.UploadStatus;
import com.garsadex.pocket.utils.filenet.service.FileNetRequest;
import com.garsadex.pocket.utils.filenet.upload.UploadManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 云盘文件的上传：本地记录（serverId 为 0）先显示为上传中，文件传到文件服务器后在云盘服务器上建记录，
 * 再用服务器的记录替换本地的。进度与结果（FileNetRequest，成功时 result 为 List&lt;List&lt;Cloud&gt;&gt;）
 * 交给调用方的回调。
 */
public class CloudUploadFileService {

	private static final String TAG = "CloudUploadFileService";

	/** 调用方的回调 → 转发用的监听者（按文件 key 登记在 UploadManager 上） */
	private static final Map<ResultCallback, ResultCallback> forwarders = new ConcurrentHashMap<ResultCallback, ResultCallback>();

	public void uploadFiles(long parentId, List<FileInfo> files, List<ResultCallback> callbacks) {
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.size(); i++) {
			// Callbacks are matched to files by index; files past the end of a shorter callbacks
			// list still upload, with a null callback.
			uploadFile(parentId, files.get(i), callbacks != null && i < callbacks.size() ? callbacks.get(i) : null);
		}
	}

	public void uploadFile(long parentId, FileInfo info, ResultCallback callback) {
		if (info == null || info.fileKey == null) {
			return;
		}
		List<Long> parents = Collections.singletonList(parentId);
		// The local row is set to UPLOADING with progress 0 before the upload starts, so the list
		// shows the file at once.
		updateLocal(parents, info.fileKey, 0, Cloud.CloudStatus.UPLOADING);
		ResultCallback forwarder = new Forwarder(parents, info.fileKey, callback);
		if (callback != null) {
			// One caller callback maps to one Forwarder at a time. The previous Forwarder is
			// unregistered under this file's key, so the callback is not fed twice for this file.
			ResultCallback old = forwarders.put(callback, forwarder);
			if (old != null) {
				UploadManager.getInstance().removeListener(info.fileKey, old);
			}
		}
		// The listener is added before upload is called, so no early progress event is missed.
		UploadManager.getInstance().addListener(info.fileKey, forwarder);
		UploadManager.getInstance().upload(info);
	}

	/**
	 * 界面离开时不再接收这个文件的进度（上传本身继续）
	 */
	public void removeCallback(long parentId, FileInfo info, ResultCallback callback) {
		if (info == null || callback == null) {
			return;
		}
		// Only the listener is removed. The upload keeps running, and the local row still gets no
		// further progress updates from this Forwarder.
		ResultCallback forwarder = forwarders.remove(callback);
		if (forwarder != null) {
			UploadManager.getInstance().removeListener(info.fileKey, forwarder);
		}
	}

	private static void updateLocal(List<Long> parents, String hash, float progress, Cloud.CloudStatus status) {
		// A database failure is only logged, so a progress write that fails leaves the row at its
		// last stored value.
		try {
			CloudDao.instance.updateProgress(parents, hash, progress, status);
		} catch (SQLException e) {
			AppLogger.error(TAG, "updateProgress " + e);
		}
	}

	/**
	 * 文件已在文件服务器上：为 parents 下这个文件的本地记录在云盘服务器上建记录，并替换本地的；
	 * 返回每个上级目录下建好的记录（带本地 id）
	 */
	static List<List<Cloud>> createRemote(List<Long> parents, String hash) throws SQLException {
		List<List<Cloud>> result = new ArrayList<List<Cloud>>();
		for (Long parent : parents) {
			// Each parent is queried separately, so the outer result list has one entry per
			// parent, in the order of parents. A parent with no local row gets an empty list.
			final List<Cloud> locals = CloudDao.instance.queryByHashAndParents(hash, Collections.singletonList(parent));
			final List<Cloud> created = new ArrayList<Cloud>();
			if (!locals.isEmpty()) {
				final List<CallbackResult<?>> holder = new ArrayList<CallbackResult<?>>();
				CloudDiskNet.createClouds(locals, new ResultCallback() {
					@Override
					public <T> void onResult(CallbackResult<T> r) {
						holder.add(r);
					}
				});
				// The reply is read right after createClouds returns, so only a reply delivered
				// during that call is seen. Anything else counts as "no reply", and the method
				// throws.
				CallbackResult<?> r = holder.isEmpty() ? null : holder.get(0);
				if (r == null || r.isError) {
					throw new SQLException("create failed: " + (r == null ? "no reply" : r.errorCode));
				}
				Dao<Cloud, Integer> dao = DaoProvider.<Dao<Cloud, Integer>, Cloud>getDao(Cloud.class);
				// A reply without a list is treated as a one-element list of its data.
				List<?> list = r.list != null ? r.list : Collections.singletonList(r.data);
				// Reply entries are paired with local rows by position, and only as many pairs as
				// the shorter list are used. For example, 3 local rows and a 2-entry reply replace
				// only the first two rows.
				for (int i = 0; i < list.size() && i < locals.size(); i++) {
					Cloud server = (Cloud) list.get(i);
					// An entry the server rejected is skipped, so its local row stays as it was.
					if (server == null || server.errorCode != null) {
						continue;
					}
					Cloud local = locals.get(i);
					// filePath and expand exist only locally, so they are copied onto the server's
					// row before it replaces the local one.
					server.filePath = local.filePath;
					server.expand = local.expand;
					server.progress = 100;
					server.status = Cloud.CloudStatus.SUCCESS;
					// a list refresh between the create and here has cached the server's row already: keep one
					synchronized (CloudDao.instance) {
						CloudDao.instance.deleteByServerId(server.serverId);
						CloudDao.instance.updateExisting(dao, server, local);
					}
					created.add(server);
				}
			}
			result.add(created);
		}
		return result;
	}

	private static class Forwarder implements ResultCallback {
		private final List<Long> parents;
		private final String hash;
		private final ResultCallback target;

		Forwarder(List<Long> parents, String hash, ResultCallback target) {
			this.parents = parents;
			this.hash = hash;
			this.target = target;
		}

		@Override
		public <T> void onResult(CallbackResult<T> result) {
			// Only results carrying a FileNetRequest are handled; any other result is ignored.
			FileNetRequest request = (FileNetRequest) result.data;
			if (request == null) {
				return;
			}
			if (request.status == UploadStatus.PROCESS) {
				// Progress is scaled to the 0~100 range stored on the row; for example, 0.42
				// becomes 42.
				updateLocal(parents, hash, request.progress * 100, Cloud.CloudStatus.UPLOADING);
			} else if (request.status == UploadStatus.SUCCESS) {
				try {
					request.result = createRemote(parents, hash);
				} catch (SQLException e) {
					AppLogger.error(TAG, "createRemote " + e);
					// If the server record could not be created, a successful transfer is turned
					// into FAILED. The local row is then marked failed and the caller sees FAILED.
					request.status = UploadStatus.FAILED;
				}
			}
			if (request.status == UploadStatus.FAILED) {
				updateLocal(parents, hash, 0, Cloud.CloudStatus.FAILED);
			}
			// SUCCESS and FAILED are the final states, so the Forwarder unregisters itself and
			// drops its map entry. This happens before the caller is notified.
			if (request.status == UploadStatus.SUCCESS || request.status == UploadStatus.FAILED) {
				UploadManager.getInstance().removeListener(hash, this);
				if (target != null) {
					forwarders.remove(target);
				}
			}
			if (target != null) {
				// 交出这一刻的状态：上传线程还会改这个 request，而界面的回调晚些才在主线程读它
				FileNetRequest now = new FileNetRequest();
				now.id = request.id;
				now.type = request.type;
				now.key = request.key;
				now.status = request.status;
				now.progress = request.progress;
				now.result = request.result;
				CallbackResult<FileNetRequest> r = new CallbackResult<FileNetRequest>();
				r.data = now;
				target.onResult(r);
			}
		}
	}
}
