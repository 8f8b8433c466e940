/*
 * Writes a Draft into a Parcel and reads it back through CREATOR, checking id, serverId, content
 * and type, then the same with a null type.
 */
package com.garsadex.pocket.draft.pojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A draft handed between screens comes back whole, with or without a type.
 */
@RunWith(RobolectricTestRunner.class)
public class DraftTest {

	private static Draft roundTrip(Draft d) {
		Parcel p = Parcel.obtain();
		d.writeToParcel(p, 0);
		// Rewinds to the start; without it CREATOR would read from the end of the written data.
		p.setDataPosition(0);
		Draft back = Draft.CREATOR.createFromParcel(p);
		// Recycled only after the copy is built, since reading needs the parcel.
		p.recycle();
		return back;
	}

	@Test
	public void aDraftSurvivesTheParcel() {
		Draft d = new Draft();
		d.setId(7);
		d.serverId = "3001";
		d.content = "下午三点开会";
		d.draftType = Draft.DraftType.Chat_IM_Group;
		Draft back = roundTrip(d);
		assertEquals(7, back.getId());
		assertEquals("3001", back.serverId);
		assertEquals("下午三点开会", back.content);
		assertEquals(Draft.DraftType.Chat_IM_Group, back.draftType);

		// A null type must round-trip as null without disturbing the content.
		d.draftType = null;
		back = roundTrip(d);
		assertEquals("下午三点开会", back.content);
		assertNull(back.draftType);
	}
}
