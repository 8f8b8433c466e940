/*
 * Robolectric test of SideBar.selectLetter against a fixed four-name adapter that implements
 * SectionIndexer. The expected results show that a letter with no section falls through to the
 * next section that exists, and that the arrow goes to the top.
 */
package com.garsadex.moalib;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The A–Z bar of the contact lists: a letter leads to the first name of its section. */
@RunWith(RobolectricTestRunner.class)
public class SideBarTest {

	/**
	 * Four names in sections A, C and Z; getPositionForSection maps sections 0, 1, 2 to positions
	 * 0, 2, 3, and getSectionForPosition maps each position back.
	 */
	private static class Names extends ArrayAdapter<String> implements SectionIndexer {
		Names(Context c) {
			super(c, 0, new String[] { "Anna", "Amy", "Carl", "Zoe" });
		}

		@Override
		public Object[] getSections() {
			return new Object[] { "A", "C", "Z" };
		}

		@Override
		public int getPositionForSection(int section) {
			return new int[] { 0, 2, 3 }[section];
		}

		@Override
		public int getSectionForPosition(int position) {
			return new int[] { 0, 0, 1, 2 }[position];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = new TextView(getContext());
			tv.setText(getItem(position));
			return tv;
		}
	}

	@Test
	public void letterGoesToItsSectionOrTheNextOneThatExists() {
		Context c = RuntimeEnvironment.getApplication();
		ListView list = new ListView(c);
		// A header view sits before the adapter, yet the expected values are the adapter's own
		// positions, e.g. 2 for the first C name.
		list.addHeaderView(new TextView(c));
		list.setAdapter(new Names(c));
		SideBar bar = new SideBar(c);
		bar.setListView(list);

		assertEquals(2, bar.selectLetter("C"));
		// B has no section, so it lands on C at 2; D has none either, so it lands on Z at 3.
		assertEquals(2, bar.selectLetter("B"));
		assertEquals(3, bar.selectLetter("D"));
		assertEquals(0, bar.selectLetter("↑"));
	}
}
