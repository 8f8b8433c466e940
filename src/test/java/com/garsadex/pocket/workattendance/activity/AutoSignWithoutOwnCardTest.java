package com.garsadex.pocket.workattendance.activity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.MoaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The auto-sign switch before the address book has loaded the user's own card: with no status to
 * show or change, the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoSignWithoutOwnCardTest {

	@Test
	public void screenClosesWithoutTheOwnCard() {
		assertNull(MoaApplication.getInstance().getCurrentContact());
		assertTrue(Robolectric.buildActivity(AutoSignHelperActivity.class).setup().get().isFinishing());
	}
}
