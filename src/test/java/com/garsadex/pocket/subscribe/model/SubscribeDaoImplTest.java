package com.garsadex.pocket.subscribe.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.db.DaoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The local store of subscription accounts that sync writes to: rows are matched by subscribe id,
 * so a repeated sync updates the row instead of adding one, and an entry without an id fails.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribeDaoImplTest {

	@Before
	public void setUp() throws Exception {
		MoaApplication.getInstance().getPreferences().saveLong("login_pid", 100);
		DaoProvider.getDao(Subscribe.class).deleteBuilder().delete();
	}

	private static Subscribe subscribe(long id, String name) {
		Subscribe s = new Subscribe();
		s.subscribeId = id;
		s.name = name;
		s.status = 1;
		return s;
	}

	@Test
	public void repeatedSyncUpdatesTheRowWithTheSameSubscribeId() throws Exception {
		assertTrue(SubscribeDaoImpl.INSTANCE.batchInsertOrUpdate(Arrays.asList(subscribe(5, "old"), subscribe(6, "other"))));
		assertTrue(SubscribeDaoImpl.INSTANCE.batchInsertOrUpdate(Arrays.asList(subscribe(5, "new"))));

		List<Subscribe> all = SubscribeDaoImpl.INSTANCE.listAll();
		assertEquals(2, all.size());
		assertEquals("new", SubscribeDaoImpl.INSTANCE.getBySubscribeId(5).name);
	}

	@Test
	public void anEntryWithoutSubscribeIdFailsTheBatch() throws Exception {
		assertFalse(SubscribeDaoImpl.INSTANCE.batchInsertOrUpdate(Arrays.asList(subscribe(0, "none"))));
		assertEquals(0, SubscribeDaoImpl.INSTANCE.listAll().size());
	}
}
