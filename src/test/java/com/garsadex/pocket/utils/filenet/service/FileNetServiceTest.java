/*
 * Checks FileNetService's routing of results and its upload path. Callbacks are registered by
 * request type and id, and delivered through the service's inner SendListener; removeCallback and
 * cancel detach them. Another test sends a moment that already has a server id through DataSender.
 * The last test uploads a real file with no file server reachable and watches the UploadManager
 * listener for its final status.
 */
package com.garsadex.pocket.utils.filenet.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.connect.ConnectManager;
import com.garsadex.pocket.moment.pojo.Moment;
import com.garsadex.pocket.utils.callback.FileSendCallback;
import com.garsadex.pocket.utils.filenet.model.FileInfo;
import com.garsadex.pocket.utils.filenet.model.UploadStatus;
import com.garsadex.pocket.utils.filenet.upload.UploadManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The upload-then-send pipeline: results reach only the callbacks registered for the same request
 * (type and id), and a file that cannot reach the file server ends FAILED through UploadDispatcher.
 */
@RunWith(RobolectricTestRunner.class)
public class FileNetServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Only type and id are set. Because new requests with the same pair reach the registered
	 * callback, matching goes by these two fields and not by object identity.
	 */
	private static FileNetRequest request(FileNetRequest.FileSendType type, long id) {
		FileNetRequest r = new FileNetRequest();
		r.type = type;
		r.id = id;
		return r;
	}

	@Test
	public void resultsReachOnlyTheCallbacksOfTheSameRequest() {
		FileNetService service = new FileNetService();
		final List<Object> task5 = new ArrayList<Object>();
		FileSendCallback cb = new FileSendCallback() {
			@Override
			public void onResult(Object result) {
				task5.add(result);
			}
		};
		service.registerCallback(request(FileNetRequest.FileSendType.TASK, 5), cb);

		FileNetResult.FileNetResultItem item = new FileNetResult.FileNetResultItem();
		item.status = FileNetStatus.SUCCESS;
		// SendListener is an inner class, so it must be created from this service instance to
		// reach its callbacks.
		FileNetService.SendListener listener = service.new SendListener();
		listener.onSuccess(request(FileNetRequest.FileSendType.TASK, 6), item);
		listener.onSuccess(request(FileNetRequest.FileSendType.NOTE, 5), item);
		// The id differs in one call and the type in the other, so neither reaches the TASK/5
		// callback.
		assertTrue(task5.isEmpty());

		listener.onSuccess(request(FileNetRequest.FileSendType.TASK, 5), item);
		assertEquals(1, task5.size());

		// A failure report without a status is delivered as FAILED.
		FileNetResult.FileNetResultItem failure = new FileNetResult.FileNetResultItem();
		failure.data = 9;
		listener.onFailure(request(FileNetRequest.FileSendType.TASK, 5), failure);
		assertEquals(FileNetStatus.FAILED, ((FileNetResult.FileNetResultItem) task5.get(1)).status);

		service.removeCallback(request(FileNetRequest.FileSendType.TASK, 5), cb);
		listener.onSuccess(request(FileNetRequest.FileSendType.TASK, 5), item);
		// After removeCallback, the count stays at 2: the earlier success and the earlier failure.
		assertEquals(2, task5.size());
	}

	@Test
	public void cancelDropsEveryCallbackOfTheRequest() {
		FileNetService service = new FileNetService();
		final int[] calls = { 0 };
		FileSendCallback cb = new FileSendCallback() {
			@Override
			public void onResult(Object result) {
				calls[0]++;
			}
		};
		service.registerCallback(request(FileNetRequest.FileSendType.NOTIFICATION, 3), cb);
		// Cancelling the request drops its callback, so a later success reaches nobody.
		service.cancel(request(FileNetRequest.FileSendType.NOTIFICATION, 3));
		service.new SendListener().onSuccess(request(FileNetRequest.FileSendType.NOTIFICATION, 3),
				new FileNetResult.FileNetResultItem());
		assertEquals(0, calls[0]);
	}

	@Test
	public void aMomentAlreadyOnTheServerIsReportedSent() throws Exception {
		FileNetService service = new FileNetService();
		final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
		service.registerCallback(request(FileNetRequest.FileSendType.MOMENT, 4), new FileSendCallback() {
			@Override
			public void onResult(Object result) {
				results.add(result);
			}
		});
		Moment m = new Moment();
		m.id = 4;
		// A serverId is set, so the moment counts as already on the server.
		m.serverId = 9001;
		DataSender.sendMoment(m, true, service.new SendListener());
		// The result may arrive on another thread, so it is waited for with a 10 s poll. A timeout
		// returns null and fails at item.status.
		FileNetResult.FileNetResultItem item = (FileNetResult.FileNetResultItem) results.poll(10, TimeUnit.SECONDS);
		assertEquals(FileNetStatus.SUCCESS, item.status);
		assertEquals(m, item.data);
	}

	@Test
	public void aFileThatCannotReachTheFileServerEndsFailed() throws Exception {
		// Port 0 lets the system pick a free port, and the port just below it is taken after the
		// probe is closed. The test relies on nothing listening there, so the file server cannot
		// be reached.
		ServerSocket probe = new ServerSocket(0);
		int closedPort = probe.getLocalPort() - 1;
		probe.close();
		ConnectManager.setServerAddress("127.0.0.1", closedPort);

		File f = tmp.newFile("a.txt");
		FileOutputStream out = new FileOutputStream(f);
		out.write("hello".getBytes("UTF-8"));
		out.close();
		FileInfo info = new FileInfo();
		info.fileKey = "key-unreachable";
		info.filePath = f.getPath();
		// The size is the length of the written file: five bytes.
		info.size = f.length();

		// The list is synchronized so the listener may add statuses from any thread.
		final List<UploadStatus> seen = Collections.synchronizedList(new ArrayList<UploadStatus>());
		ResultCallback listener = new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				seen.add(((FileNetRequest) result.data).status);
			}
		};
		UploadManager.getInstance().addListener(info.fileKey, listener);
		try {
			// uploadAll returns false when an upload fails. The finally block unregisters the
			// listener from the shared UploadManager even if the assertion throws.
			assertFalse(new FileNetService().uploadAll(Collections.singletonList(info)));
		} finally {
			UploadManager.getInstance().removeListener(info.fileKey, listener);
		}
		// Only the last status is checked. Statuses reported before the failure may differ.
		assertEquals(UploadStatus.FAILED, seen.get(seen.size() - 1));
		// With nothing to upload, uploadAll reports success.
		assertTrue(new FileNetService().uploadAll(new ArrayList<FileInfo>()));
	}
}
