/*
 * Checks MineStateManager's row visibility and red points against StoreAccountService's store flag
 * and SessionState's private cloud status, counting MineEvent posts through the default EventBus.
 * Both are process-wide, so tearDown unregisters the test and clears the cloud status.
 */
package com.garsadex.pocket.mine.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.mine.event.MineEvent;
import com.garsadex.pocket.mine.state.MineStateManager.MineItemType;
import com.garsadex.pocket.store.service.StoreAccountService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The red points and rows of the SETTING tab.
 */
@RunWith(RobolectricTestRunner.class)
public class MineStateManagerTest {

	/**
	 * Counts MineEvents received while this test object is registered.
	 */
	private int events;

	@Subscribe
	public void onEvent(MineEvent e) {
		events++;
	}

	@After
	public void tearDown() {
		// Only one test registers, so unregistering is guarded.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		SessionState.clearPrivateCloudStatus();
	}

	@Test
	public void storeRedPointFollowsTheStoreFlagUntilRead() {
		EventBus.getDefault().register(this);
		assertFalse(MineStateManager.isItemShown(MineItemType.STORE));
		StoreAccountService.setStoreNotifyFlag(true);
		assertTrue(MineStateManager.isItemShown(MineItemType.STORE));
		MineStateManager.markItemRead(MineItemType.STORE);
		assertFalse(MineStateManager.isItemShown(MineItemType.STORE));
		// One MineEvent in all, across setting the flag and marking the row read.
		assertEquals(1, events);
	}

	@Test
	public void privateCloudHasNoStoreOrRecommendRow() {
		StoreAccountService.setStoreNotifyFlag(true);
		// Status 1 turns private cloud on; the STORE row is then disabled and hidden even with its
		// flag set.
		SessionState.setPrivateCloudStatus(1);
		assertTrue(SessionState.isPrivateCloudEnabled());
		assertFalse(MineStateManager.isItemEnabled(MineItemType.STORE));
		assertFalse(MineStateManager.isItemEnabled(MineItemType.RECOMMEND));
		assertFalse(MineStateManager.isItemShown(MineItemType.STORE));
		assertTrue(MineStateManager.isItemEnabled(MineItemType.UPDATE));
	}
}
