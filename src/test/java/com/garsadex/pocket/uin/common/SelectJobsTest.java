/*
 * Drives the selection pickers the way IntentLauncher.SelectorNavigator opens them. Each test
 * starts a bare caller activity and reads the intent it started through its Robolectric shadow. It
 * builds the picker from that intent so the extras carry over, and lays out the picker's list. It
 * then taps rows by adapter position and reads the result code and result extras that the picker
 * set before finishing.
 */
package com.garsadex.pocket.uin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The pickers as IntentLauncher opens them: a single choice returns the tapped row at once; a
 * multiple choice returns the ticked rows, in order, when its right button is pressed.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectJobsTest {

	/**
	 * The three options sit at indexes 0 to 2, and the result extras report those indexes.
	 */
	private static final ArrayList<Serializable> OPTIONS = new ArrayList<Serializable>(
			Arrays.asList("不提醒", "提前5分钟", "提前1小时"));

	/**
	 * Searches the view tree depth-first and returns the first ListView found, or null when there
	 * is none.
	 */
	private static ListView findList(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}

	/**
	 * An exact 720 x 2000 measure and layout makes the ListView create its row views. Without it,
	 * getChildAt in tap would have no rows to return.
	 */
	private static ListView laidOut(Activity a) {
		ListView list = findList(a.getWindow().getDecorView());
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 2000);
		return list;
	}

	private static void tap(ListView list, int row) {
		// Header rows come first in the adapter, so an option row is offset by the header count.
		int p = row + list.getHeaderViewsCount();
		// The adapter position is turned into a child index by subtracting the first visible
		// position, and p is passed as both position and id.
		list.performItemClick(list.getChildAt(p - list.getFirstVisiblePosition()), p, p);
		// Running the main looper lets work posted from the click, such as setting the result and
		// finishing, take effect before the assertions.
		com.garsadex.pocket.JobTestSupport.idleMain();
	}

	@Test
	public void aSingleChoiceReturnsTheTappedRow() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		IntentLauncher.SelectorNavigator.startSingleSelect(caller, "提醒", OPTIONS, 0, null, null, null, 1, null, false, 7);
		Intent it = shadowOf(caller).getNextStartedActivityForResult().intent;
		assertEquals(DirectSingleSelectActivity.class.getName(), it.getComponent().getClassName());
		DirectSingleSelectActivity picker = Robolectric.buildActivity(DirectSingleSelectActivity.class, it).setup().get();
		ListView list = laidOut(picker);
		// Subtracting headers and footers leaves only the option rows, which must be exactly
		// three.
		assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		tap(list, 2);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Tapping row 2 returns index 2 and the third option as the selected item.
		assertEquals(2, shadowOf(picker).getResultIntent().getIntExtra("extra_selected_index", -1));
		assertEquals("提前1小时", shadowOf(picker).getResultIntent().getSerializableExtra("extra_selected_item"));
	}

	@Test
	public void aMultipleChoiceReturnsTheTickedRowsInOrder() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		IntentLauncher.SelectorNavigator.startMultipleSelect(caller, "提醒", OPTIONS, null, null, false, null, 1, null, false, 8);
		Intent it = shadowOf(caller).getNextStartedActivityForResult().intent;
		assertEquals(DirectMultipleSelectActivity.class.getName(), it.getComponent().getClassName());
		DirectMultipleSelectActivity picker = Robolectric.buildActivity(DirectMultipleSelectActivity.class, it).setup().get();
		ListView list = laidOut(picker);
		// Row 1 is tapped twice, so it ends unticked, leaving rows 2 and 0 ticked.
		tap(list, 2);
		tap(list, 0);
		tap(list, 1);
		tap(list, 1);
		// The multiple picker returns nothing until the right title button is pressed.
		picker.findViewById(R.id.view_title_right).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The indexes come back in row order, 0 then 2, not in tap order, 2 then 0.
		assertEquals(Arrays.asList(0, 2), shadowOf(picker).getResultIntent().getSerializableExtra("extra_selected_indexes"));
		assertEquals(Arrays.asList("不提醒", "提前1小时"), shadowOf(picker).getResultIntent().getSerializableExtra("extra_selecteds"));
	}

	/** Loads the options later, as a caller's loader would from the server or the store. */
	static class Options implements LoadSingleSelectActivity.DataLoader {
		public void loadData(com.garsadex.pocket.common.callback.ResultCallback callback) {
			com.garsadex.pocket.common.callback.ResultCallback.CallbackResult<Serializable> r =
					new com.garsadex.pocket.common.callback.ResultCallback.CallbackResult<Serializable>();
			r.list = OPTIONS;
			callback.onResult(r);
		}
	}

	@Test
	public void aLoadedSingleChoiceReturnsTheTappedRow() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		IntentLauncher.SelectorNavigator.startLoadSingleSelect(caller, "提醒", null, null, new Options(), -1, null, 1, null, 9);
		Intent it = shadowOf(caller).getNextStartedActivityForResult().intent;
		LoadSingleSelectActivity picker = Robolectric.buildActivity(LoadSingleSelectActivity.class, it).setup().get();
		// The main looper is run so the loaded options reach the list before it is laid out.
		com.garsadex.pocket.JobTestSupport.idleMain();
		ListView list = laidOut(picker);
		assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		tap(list, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(OPTIONS.get(1), shadowOf(picker).getResultIntent().getSerializableExtra("extra_selected_item"));
	}
}
