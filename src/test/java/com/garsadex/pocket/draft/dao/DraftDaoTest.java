/*
 * Tests the draft DAO: saves through DraftDao.instance and reads back by type and numeric server
 * id. setUp stores ME as the login pid and empties the draft table, so row counts and owner ids
 * come only from the test.
 */
package com.garsadex.pocket.draft.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.draft.pojo.Draft;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The draft box behind the chat and notice editors: one draft per chat (server id and type),
 * saved again in place (the row is found by server id and type) and stamped with its owner.
 */
@RunWith(RobolectricTestRunner.class)
public class DraftDaoTest {

	private static final long ME = 100;

	@Before
	public void setUp() throws Exception {
		MoaApplication.getInstance().getPreferences().saveLong("login_pid", ME);
		// Empties the draft table so countOf sees only this test's rows.
		DraftDao.instance.getDao().deleteBuilder().delete();
	}

	/**
	 * Leaves ownId unset, so the owner check shows that saving stamps it.
	 */
	private static Draft draft(String sid, Draft.DraftType type, String content) {
		Draft d = new Draft();
		d.serverId = sid;
		d.draftType = type;
		d.content = content;
		return d;
	}

	@Test
	public void savingTwiceKeepsOneDraftWithTheLatestText() throws Exception {
		DraftDao.instance.save(draft("3001", Draft.DraftType.Notify, "下午三点"));
		DraftDao.instance.save(draft("3001", Draft.DraftType.Notify, "下午四点开会"));
		DraftDao.instance.save(draft("3002", Draft.DraftType.Notify, "另一条"));

		// Three saves leave two rows: the second save of 3001 as Notify replaced the first.
		assertEquals(2, DraftDao.instance.getDao().countOf());
		// Looked up by the number 3001, while the draft stored the string "3001".
		Draft found = DraftDao.instance.findDraft(Draft.DraftType.Notify, 3001);
		assertNotNull(found);
		assertEquals("下午四点开会", found.content);
		assertEquals(ME, found.ownId);
		// The same server id under another type finds nothing.
		assertNull(DraftDao.instance.findDraft(Draft.DraftType.Workflow_Apply, 3001));
	}

	@Test
	public void draftsOfTwoTypesWithTheSameServerIdAreBothKept() throws Exception {
		DraftDao.instance.save(draft("3001", Draft.DraftType.Notify, "下午三点"));
		DraftDao.instance.save(draft("3001", Draft.DraftType.Workflow_Apply, "出差申请"));

		assertEquals("下午三点", DraftDao.instance.findDraft(Draft.DraftType.Notify, 3001).content);
		assertNotNull(DraftDao.instance.findDraft(Draft.DraftType.Workflow_Apply, 3001));
		assertEquals("出差申请", DraftDao.instance.findDraft(Draft.DraftType.Workflow_Apply, 3001).content);
	}
}
