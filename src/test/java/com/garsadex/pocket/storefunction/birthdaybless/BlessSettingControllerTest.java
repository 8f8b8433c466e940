/*
 * Drives BlessSettingController through a Recorder callback against the server from the
 * StandInServer rule. It loads the templates, tries a save with nothing selected, selects index 1
 * and saves, then loads again with a new controller to see that the server kept the choice.
 * Answers arrive asynchronously, so await pumps the main looper and polls the Recorder's fields
 * between short sleeps.
 */
package com.garsadex.pocket.storefunction.birthdaybless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.garsadex.pocket.storefunction.birthdaybless.vo.BirthdayBlessVo;
import com.garsadex.pocket.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Birthday bless templates against the server stand-in: the templates load, a save with none
 * chosen is refused without reaching the server, and the chosen one is kept by the server.
 */
@RunWith(RobolectricTestRunner.class)
public class BlessSettingControllerTest {

	@Rule
	public final StandInServer server = new StandInServer();

	/** Records what the controller reports. */
	private static class Recorder implements BlessSettingController.Callback {
		/**
		 * Stays null until onLoaded runs; await treats a non-null list as the answer to a load.
		 */
		List<BirthdayBlessVo> loaded;
		boolean saved;
		boolean noneSelected;
		/**
		 * Set by both load and save failures, so await stops on either kind of failure instead of
		 * running out its rounds.
		 */
		boolean failed;

		public void onLoading(int type) {
		}

		public void onLoaded(List<BirthdayBlessVo> data) {
			loaded = data;
		}

		public void onEmpty() {
		}

		public void onLoadFailed(int errorCode) {
			failed = true;
		}

		public void onExitRequested(boolean changed) {
		}

		public void onItemsChanged(List<BirthdayBlessVo> list) {
		}

		public void onItemsRemoved(List<Integer> removed) {
		}

		public void onSaved() {
			saved = true;
		}

		public void onSaveFailed(int errorCode) {
			failed = true;
		}

		public boolean isAlive() {
			return true;
		}

		public void onNoneSelected() {
			noneSelected = true;
		}
	}

	/** Runs the main looper until the recorder has an answer. */
	private static void await(Recorder r, boolean forSave) throws InterruptedException {
		// 400 rounds with a 50 ms sleep wait about 20 seconds in all before the test fails with
		// "no answer".
		for (int i = 0; i < 400; i++) {
			com.garsadex.pocket.JobTestSupport.idleMain();
			if (r.failed || (forSave ? r.saved : r.loaded != null)) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no answer");
	}

	@Test
	public void theChosenTemplateIsSavedAndNoneChosenIsRefused() throws Exception {
		Recorder r = new Recorder();
		BlessSettingController c = new BlessSettingController(r);
		c.load(RuntimeEnvironment.getApplication());
		await(r, false);
		assertEquals(2, r.loaded.size());

		c.save();
		// Checked right after save with no await, so the refusal is reported before save returns,
		// without a round trip to the server.
		assertTrue(r.noneSelected);
		assertFalse(r.saved);

		c.selectItem(1);
		c.save();
		await(r, true);
		assertTrue(r.saved);

		Recorder again = new Recorder();
		new BlessSettingController(again).load(RuntimeEnvironment.getApplication());
		await(again, false);
		// Index 0 was not chosen and index 1 was, so after the reload only the second template is
		// marked valid.
		assertFalse(again.loaded.get(0).getState().isvalid);
		assertTrue(again.loaded.get(1).getState().isvalid);
	}
}
