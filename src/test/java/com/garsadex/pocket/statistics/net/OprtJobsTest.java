/*
 * Checks the photo hand-in and listing calls against a StandInServer rule after a login. Pictures
 * go in through OprtManProtobufNet.uploadPhotos, and the helper captures the callback's result.
 * AiInputService.load then lists them back on a bare Robolectric activity through a listener whose
 * count ends the wait. The second test hands in an empty list and expects an error result with a
 * negative code.
 */
package com.garsadex.pocket.statistics.net;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.roster.activity.AiInputService;
import com.garsadex.pocket.roster.activity.PictureUploadTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The operations calls from the start: photos handed in for data entry are listed back with their
 * state, and a hand-in the server refuses comes back as an error.
 */
@RunWith(RobolectricTestRunner.class)
public class OprtJobsTest {

	@Rule
	public final StandInServer server = new StandInServer();

	/**
	 * Builds a picture record that differs only by its key, with a fixed size of 2048, so the
	 * tests tell pictures apart by key alone.
	 */
	private static ImJsonParser.ImPictureOrFile picture(String key) {
		ImJsonParser.ImPictureOrFile p = new ImJsonParser.ImPictureOrFile();
		p.fileKey = key;
		p.size = 2048;
		return p;
	}

	/** Hands the pictures in as the data sender does; returns the callback's result. */
	private static ResultCallback.CallbackResult<?> upload(List<ImJsonParser.ImPictureOrFile> pictures) throws Exception {
		// A one-element array lets the anonymous callback store its result into a local the method
		// can still read.
		final ResultCallback.CallbackResult<?>[] answer = new ResultCallback.CallbackResult<?>[1];
		OprtManProtobufNet.uploadPhotos(pictures, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				answer[0] = result;
			}
		});
		// This is read as soon as uploadPhotos returns, with no wait, so the callback must already
		// have run by then; otherwise null comes back to the caller.
		return answer[0];
	}

	@Test
	public void photosHandedInAreListedInTheirFirstState() throws Exception {
		JobTestSupport.logIn("admin@garsadex.example", "Admin@123");
		List<ImJsonParser.ImPictureOrFile> pictures = new ArrayList<ImJsonParser.ImPictureOrFile>();
		pictures.add(picture("card-1"));
		pictures.add(picture("card-2"));
		ResultCallback.CallbackResult<?> handedIn = upload(pictures);
		assertEquals(false, handedIn.isError);
		// The result data is a list with one entry per picture handed in, here two.
		assertEquals(2, ((List<?>) handedIn.data).size());

		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		final List<PictureUploadTask> listed = new ArrayList<PictureUploadTask>();
		// Minus one marks that no answer has come yet; any callback sets a count of zero or more,
		// and that ends the wait below.
		final int[] total = {-1};
		AiInputService.load(screen, new AiInputService.OprtCallbackListener() {
			public void onOPrtCallback(String nextHash, List<PictureUploadTask> persons, boolean isFlush, int totalCount) {
				listed.addAll(persons);
				total[0] = totalCount;
			}

			public void onError() {
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return total[0] >= 0;
			}
		});
		assertEquals(2, total[0]);
		// The second listed entry carries the second key sent, so for these two pictures the
		// listing keeps hand-in order.
		assertEquals("card-2", listed.get(1).getPicture().fileKey);
		// A freshly handed-in picture is listed in OMDS_INIT, the state checked before any
		// processing.
		assertEquals(PictureUploadTask.UploadStatus.OMDS_INIT, listed.get(0).getStatus());
	}

	@Test
	public void aHandInWithoutPhotosIsRefused() throws Exception {
		JobTestSupport.logIn("admin@garsadex.example", "Admin@123");
		// An empty list is the only difference from the first test; the login is the same, so the
		// refusal comes from the missing photos.
		ResultCallback.CallbackResult<?> refused = upload(new ArrayList<ImJsonParser.ImPictureOrFile>());
		assertTrue(refused.isError);
		assertTrue(refused.errorCode < 0);
	}
}
