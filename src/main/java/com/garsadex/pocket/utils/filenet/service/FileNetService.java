/*
 * Runs upload-then-send jobs. upload copies the file list and starts a background thread. That
 * thread uploads each file in turn through UploadManager, waiting on a latch for each file's final
 * status, and then calls the DataSender method that matches the data's class. DataSender reports
 * back through a SendListener, which fills in a missing status and passes the item to every
 * registered FileSendCallback whose request has the same type and id. Registrations stay until
 * removeCallback or cancel drops them, so callers register before uploading and remove afterwards.
 */
package com.garsadex.pocket.utils.filenet.service;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.service.AttachmentService;
import com.garsadex.pocket.common.vo.StartImageRequest;
import com.garsadex.pocket.expenses.pojo.Purchase;
import com.garsadex.pocket.legwork.pojo.ComRecord;
import com.garsadex.pocket.legwork.pojo.LegWork;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.main.activity.LogFileUploader;
import com.garsadex.pocket.mine.vo.HomepageVo;
import com.garsadex.pocket.moment.pojo.Moment;
import com.garsadex.pocket.notepad.pojo.Note;
import com.garsadex.pocket.notify.pojo.Notification;
import com.garsadex.pocket.reply.pojo.Reply;
import com.garsadex.pocket.roster.activity.AiInputPersonActivity;
import com.garsadex.pocket.task.pojo.Task;
import com.garsadex.pocket.utils.callback.FileSendCallback;
import com.garsadex.pocket.utils.filenet.model.FileInfo;
import com.garsadex.pocket.utils.filenet.model.UploadStatus;
import com.garsadex.pocket.utils.filenet.upload.UploadManager;
import com.garsadex.pocket.workflow.entity.request.WorkflowFormData;
import com.garsadex.pocket.workreport.pojo.WrkReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 文件服务：先把一组文件交给 UploadManager 上传，全部结束后把数据交给 DataSender 中该数据类型的
 * send 方法发送；发送结果按请求（类别 + id）交给登记的 FileSendCallback。
 */
public class FileNetService {

	private static final String TAG = "FileNetService";
	/** 单个文件上传的最长等待时间 */
	private static final long UPLOAD_TIMEOUT_MINUTES = 30;

	private static FileNetService instance;

	/**
	 * This is copy-on-write, so the loops below walk a snapshot. Removing inside a loop cannot
	 * throw, and entries added meanwhile are not seen by that pass.
	 */
	private final List<Registration> registrations = new CopyOnWriteArrayList<Registration>();

	/**
	 * The instance is created lazily once; the lock keeps two threads from each making one.
	 */
	public static synchronized FileNetService getInstance() {
		if (instance == null) {
			instance = new FileNetService();
		}
		return instance;
	}

	/**
	 * 登记一个请求（类别 + id）的结果回调，在开始上传之前调用
	 */
	public void registerCallback(FileNetRequest request, FileSendCallback callback) {
		if (request != null && callback != null) {
			// Duplicates are not checked, so registering the same pair twice delivers each result
			// twice.
			registrations.add(new Registration(request, callback));
		}
	}

	public void removeCallback(FileNetRequest request, FileSendCallback callback) {
		// Removes every entry that holds this exact callback object and has a matching request.
		// Entries for the same request with other callbacks stay.
		for (Registration r : registrations) {
			if (r.callback == callback && r.request.matches(request)) {
				registrations.remove(r);
			}
		}
	}

	/**
	 * 取消一个请求：它的回调都不再接收结果
	 */
	public void cancel(FileNetRequest request) {
		// Drops all entries whose type and id match, whatever callback they hold.
		for (Registration r : registrations) {
			if (r.request.matches(request)) {
				registrations.remove(r);
			}
		}
	}

	/**
	 * 在后台上传 files，再发送 data（上传有失败时 data 按失败发送）
	 */
	public void upload(final Collection<FileInfo> files, final Object data) {
		// Copying means the caller's later changes to the collection do not affect the running
		// job. Null files become an empty list, which uploads nothing, so the data is sent as a
		// success.
		final List<FileInfo> list = files == null ? new ArrayList<FileInfo>() : new ArrayList<FileInfo>(files);
		new Thread("FileNetService.upload") {
			@Override
			public void run() {
				boolean success = uploadAll(list);
				// The data is always sent, even after upload failures; success tells DataSender
				// which path to take.
				send(data, success);
			}
		}.start();
	}

	/**
	 * 逐个上传，等每个文件有了结果再传下一个；全部成功时返回 true
	 */
	public boolean uploadAll(List<FileInfo> files) {
		boolean success = true;
		// A failure does not stop the loop, so every file is still tried. Null entries are skipped
		// and do not count as failures.
		for (FileInfo info : files) {
			if (info == null) {
				continue;
			}
			if (!uploadOne(info)) {
				success = false;
			}
		}
		return success;
	}

	private boolean uploadOne(FileInfo info) {
		// The latch is released once, by the first final status. ok is a one-slot array because
		// the anonymous listener cannot assign a local variable. countDown and await make the
		// write to ok visible before it is read below.
		final CountDownLatch done = new CountDownLatch(1);
		final boolean[] ok = new boolean[1];
		ResultCallback listener = new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				FileNetRequest request = (FileNetRequest) result.data;
				if (request == null) {
					return;
				}
				// PROCESS and PAUSE updates are ignored, so a paused upload holds this thread
				// until it ends or the timeout passes.
				if (request.status == UploadStatus.SUCCESS) {
					ok[0] = true;
					done.countDown();
				} else if (request.status == UploadStatus.FAILED) {
					done.countDown();
				}
			}
		};
		UploadManager manager = UploadManager.getInstance();
		// Listening starts before upload is called, so a status reported at once is not missed.
		manager.addListener(info.fileKey, listener);
		try {
			manager.upload(info);
			// After 30 minutes without a final status, the file counts as failed; the upload
			// itself is not stopped here.
			if (!done.await(UPLOAD_TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
				AppLogger.info(TAG, "upload timeout: " + info);
			}
		} catch (InterruptedException e) {
			// Restoring the flag makes every later await throw at once, so the remaining files are
			// still handed to the manager but not waited for.
			Thread.currentThread().interrupt();
		} finally {
			// The listener is removed in every case, so UploadManager keeps none for a finished
			// wait.
			manager.removeListener(info.fileKey, listener);
		}
		return ok[0];
	}

	/**
	 * 按 data 的类型交给 DataSender 的 send 方法；其它类型（或 data 为 null）按文件发送
	 */
	void send(Object data, boolean success) {
		// Each call gets a fresh SendListener. Null data matches no instanceof check and goes to
		// sendFile.
		SendListener listener = new SendListener();
		if (data instanceof Note) {
			DataSender.sendNote((Note) data, success, listener);
		} else if (data instanceof Notification) {
			DataSender.sendNotification((Notification) data, success, listener);
		} else if (data instanceof LegWork) {
			DataSender.sendLegWork((LegWork) data, success, listener);
		} else if (data instanceof WrkReport) {
			DataSender.sendWrkReport((WrkReport) data, success, listener);
		} else if (data instanceof Task) {
			DataSender.sendTask((Task) data, success, listener);
		} else if (data instanceof ComRecord) {
			DataSender.sendComRecord((ComRecord) data, success, listener);
		} else if (data instanceof WorkflowFormData) {
			DataSender.sendWorkflow((WorkflowFormData) data, success, listener);
		} else if (data instanceof AiInputPersonActivity.UploadBatch) {
			DataSender.sendBatchInput((AiInputPersonActivity.UploadBatch) data, success, listener);
		} else if (data instanceof LogFileUploader.UploadParams) {
			DataSender.sendFileUrl((LogFileUploader.UploadParams) data, success, listener);
		} else if (data instanceof Moment) {
			DataSender.sendMoment((Moment) data, success, listener);
		} else if (data instanceof Reply) {
			DataSender.sendReply((Reply) data, success, listener);
		} else if (data instanceof StartImageRequest) {
			DataSender.sendStartImage((StartImageRequest) data, success, listener);
		} else if (data instanceof Purchase) {
			// Purchase and HomepageVo are sent without a listener, so registered callbacks get no
			// result for them.
			DataSender.sendPurchase((Purchase) data, success);
		} else if (data instanceof HomepageVo) {
			DataSender.sendHomepage((HomepageVo) data, success);
		} else if (data instanceof AttachmentService.AttachmentRequest) {
			DataSender.sendAttachment((AttachmentService.AttachmentRequest) data, success, listener);
		} else {
			DataSender.sendFile(success, listener);
		}
	}

	/**
	 * 把结果交给与请求匹配的回调
	 */
	void deliver(FileNetRequest request, FileNetResult.FileNetResultItem item) {
		// Every matching registration receives the same item object, and registrations are kept
		// after delivery.
		for (Registration r : registrations) {
			if (r.request.matches(request)) {
				r.callback.onResult(item);
			}
		}
	}

	/**
	 * DataSender 的结果接收者，把结果按请求转给登记的回调
	 */
	public class SendListener implements FileNetResult {

		@Override
		public void onSuccess(FileNetRequest request, FileNetResultItem item) {
			// A missing item on success becomes a new SUCCESS item, so callbacks always get one.
			if (item == null) {
				item = new FileNetResultItem();
				item.status = FileNetStatus.SUCCESS;
			}
			deliver(request, item);
		}

		@Override
		public void onFailure(FileNetRequest request, FileNetResultItem item) {
			// A status that is already set is kept, and a null item is passed on as null.
			if (item != null && item.status == null) {
				item.status = FileNetStatus.FAILED;
			}
			deliver(request, item);
		}
	}

	/**
	 * Pairs a request with its callback. Equality is object identity, which removeCallback relies
	 * on when removing an entry.
	 */
	private static class Registration {
		final FileNetRequest request;
		final FileSendCallback callback;

		Registration(FileNetRequest request, FileSendCallback callback) {
			this.request = request;
			this.callback = callback;
		}
	}
}
