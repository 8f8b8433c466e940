/*
 * Checks RemindOption's two static lookups against the app's resources under Robolectric:
 * getRemindOptions builds the list of choices with the first one preselected, and findRemindOption
 * maps a stored offset back to its choice.
 */
package com.garsadex.pocket.schedule.pojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Reminder choices: each label of R.array.remind_time pairs with its offset before the schedule. */
@RunWith(RobolectricTestRunner.class)
public class RemindOptionTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void optionsPairLabelsWithOffsetsAndPreselectOnTime() {
		// Eight choices are expected; index 0 has a zero offset and is selected, while index 2 is
		// five minutes, 300000 ms, and its toString gives its label.
		List<RemindOption> options = RemindOption.getRemindOptions(context);
		assertEquals(8, options.size());
		assertTrue(options.get(0).selected);
		assertEquals(0L, options.get(0).offsetMillis);
		assertFalse(options.get(2).selected);
		assertEquals(5 * 60 * 1000L, options.get(2).offsetMillis);
		assertEquals("提前5分钟", options.get(2).toString());
	}

	@Test
	public void aStoredOffsetFindsItsOptionAndAnUnknownOneNone() {
		assertEquals("提前1小时", RemindOption.findRemindOption(context, 60 * 60 * 1000L).label);
		// 42 ms matches no choice's offset, so the lookup yields null rather than a nearby option.
		assertNull(RemindOption.findRemindOption(context, 42L));
	}
}
