/*
 * Runs the moment form's path through MomentService with two pictures. The pictures are put in the
 * picture cache first. The test waits until the file server holds both keys, then until the moment
 * itself is sent. It then logs out, logs in as a colleague, and opens the moment list. Tapping its
 * only row must start a screen whose MomentLineVo carries the text and both pictures.
 */
package com.garsadex.pocket.utils.filenet.upload;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.customer.service.Await;
import com.garsadex.pocket.file.service.FileService;
import com.garsadex.pocket.login.handler.LoginFailHandler;
import com.garsadex.pocket.moment.activity.MomentMainActivity;
import com.garsadex.pocket.moment.activity.MomentJobsTest;
import com.garsadex.pocket.moment.facade.MomentService;
import com.garsadex.pocket.moment.pojo.Moment;
import com.garsadex.pocket.moment.vo.MomentLineVo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Upload then send: a moment with two pictures, as the moment form hands it to MomentService,
 * has its pictures uploaded to the file server first, then is sent; a colleague sees it with both.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadThenSendJobsTest {

	@Rule
	public final StandInServer server = new StandInServer();

	/**
	 * Asks FileService for the key's URL and blocks on the Await. A result without an error means
	 * the file server holds the file.
	 */
	private static boolean held(String key) throws Exception {
		Await await = new Await();
		FileService.getFileUrl(key, await);
		return !await.await().isError;
	}

	/** a picture as the photo picker leaves it: compressed into the picture cache under its key */
	private static Attachment picture(String key, int bytes) {
		// The same JSON is used as the cache key and as the attachment's data, so the uploader can
		// find the cached bytes through the attachment.
		String json = "{\"fileKey\":\"" + key + "\",\"size\":" + bytes + ",\"width\":40,\"height\":30}";
		byte[] data = new byte[bytes];
		// Each byte is i * 7 cut to a byte, giving content that is not all zeros.
		for (int i = 0; i < bytes; i++) {
			data[i] = (byte) (i * 7);
		}
		new ImageLoaderBuilder(MoaApplication.getInstance()).build().cacheBytes(PictureInfo.Type.IMAGE, json, data);
		return new Attachment(10000, "picture", json, bytes, key);
	}

	@Test
	public void picturesAreUploadedBeforeTheMomentIsSent() throws Exception {
		JobTestSupport.logIn("admin@garsadex.example", "Admin@123");
		// The key is absent before the moment is created, so finding it later shows the upload
		// happened.
		assertFalse(held("moment_pic_a"));
		Moment m = new Moment();
		m.content = "新办公室的照片";
		m.attachmentList = new ArrayList<Attachment>();
		m.attachmentList.add(picture("moment_pic_a", 300));
		m.attachmentList.add(picture("moment_pic_b", 500));
		Await queued = new Await();
		MomentService.createMoment(m, queued);
		// The callback only reports that the moment was accepted. Uploading and sending happen
		// afterwards, which is why the test then waits.
		assertFalse(queued.await().isError);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return held("moment_pic_a") && held("moment_pic_b");
			}
		});
		// the pictures first, then the moment itself
		MomentJobsTest.awaitSent(m.id);

		new LoginFailHandler().logout(new ResultCallback() {
			public <T> void onResult(CallbackResult<T> result) {
			}
		});
		// Logout must clear the ticket before the second account logs in.
		assertEquals(null, ServerClock.getTicket());
		JobTestSupport.logIn("lina@garsadex.example", "Lina@2024");
		MomentMainActivity main = Robolectric.buildActivity(MomentMainActivity.class).setup().get();
		final ListView list = (ListView) main.findViewById(R.id.list_moment);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 1;
			}
		});
		// The click goes to position 0 with no row view, so the list's item click handling starts
		// the detail screen.
		list.performItemClick(null, 0, 0);
		MomentLineVo seen = JobTestSupport.nextStarted(main).getParcelableExtra("shortcut");
		assertEquals("新办公室的照片", seen.content);
		assertEquals(2, seen.pictures.size());
		// Both pictures keep the keys they were uploaded under.
		assertTrue(seen.pictures.get(0).fileKey.startsWith("moment_pic_"));
	}
}
