/*
 * Tests AppDao.instance against the App table, which setUp empties before each test. Each test
 * builds apps, either through the builtin helper or by hand for a web app. It writes them with
 * saveApps or saveApp, or changes them with setAppState and increaseNeedHandleCount. It then reads
 * them back through the finders and queries to check which fields were stored or kept.
 */
package com.garsadex.pocket.app.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.app.pojo.App;
import com.garsadex.pocket.app.pojo.BuiltInAppInfo;
import com.garsadex.pocket.app.pojo.WebAppInfo;
import com.garsadex.pocket.db.DaoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The local store of the app centre: synced apps are saved (an older version never overwrites a
 * newer one), closed and reopened, deleted by id, and their info blobs come back decoded.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDaoTest {

	/**
	 * The shared instance is used rather than a new one, so tests are kept apart only by the table
	 * wipe in setUp.
	 */
	private final AppDao dao = AppDao.instance;

	@Before
	public void setUp() throws Exception {
		// A delete builder with no where clause removes every App row, so each test starts from an
		// empty table.
		DaoProvider.getDao(App.class).deleteBuilder().delete();
	}

	/**
	 * The name is derived from the id, so id 1 gives "app1". olderVersionDoesNotOverwrite relies
	 * on this name to see which save won.
	 */
	private static App builtin(long id, int serverType, int version) {
		App app = new App();
		app.appID = id;
		app.appName = "app" + id;
		app.appType = App.AppType.BUILTIN;
		app.builtInAppInfo = new BuiltInAppInfo();
		app.builtInAppInfo.servertype = serverType;
		app.version = version;
		app.isAdd = true;
		return app;
	}

	@Test
	public void syncedAppsAreStoredWithTheirInfo() throws Exception {
		App web = new App();
		web.appID = 3;
		web.appName = "收藏";
		web.appType = App.AppType.WEBAPP;
		web.webAppInfo = new WebAppInfo();
		web.webAppInfo.url = "http://web.example/a";
		web.webAppInfo.type = 1;
		web.isAdd = true;
		// The batch holds two built-ins and one web app. All three later count as added because
		// each has isAdd set.
		assertTrue(dao.saveApps(Arrays.asList(builtin(1, 17, 1), builtin(2, 52, 1), web)));

		List<App> added = dao.getAddedApps();
		assertEquals(3, added.size());
		App found = dao.findByAppId(3);
		assertEquals("http://web.example/a", found.webAppInfo.url);
		assertEquals(1, found.webAppInfo.type);
		assertEquals(52, dao.findByAppId(2).builtInAppInfo.servertype);
		// hasBuiltinOfType matches the servertype stored in the built-in info: 17 was saved and 66
		// never was.
		assertTrue(dao.hasBuiltinOfType(17));
		assertFalse(dao.hasBuiltinOfType(66));
	}

	@Test
	public void olderVersionDoesNotOverwrite() throws Exception {
		App app = builtin(1, 17, 5);
		dao.saveApp(app);

		// Version 4 is lower than the stored 5, so this save is ignored and the name stays app1.
		// The equal version 5 below does overwrite, and id 1 still has only one active row.
		App old = builtin(1, 17, 4);
		old.appName = "旧";
		dao.saveApp(old);
		assertEquals("app1", dao.findByAppId(1).appName);

		App same = builtin(1, 17, 5);
		same.appName = "同版本";
		dao.saveApp(same);
		assertEquals("同版本", dao.findByAppId(1).appName);
		assertEquals(1, dao.getActiveApps().size());
	}

	@Test
	public void closeAndReopenChangeOnlyTheFlags() throws Exception {
		dao.saveApp(builtin(1, 17, 1));

		// The app passed in carries servertype 99, yet the stored row keeps 17. setAppState
		// therefore writes only the flags and not the info.
		App passed = builtin(1, 99, 1);
		dao.setAppState(passed, false, false);
		App closed = dao.findByAppId(1);
		assertFalse(closed.isAdd);
		assertEquals(17, closed.builtInAppInfo.servertype);
		assertTrue(dao.getAddedApps().isEmpty());
		// With isAdd false the app drops out of getAddedApps, findAddedAppByAppId and
		// hasBuiltinOfType, while findByAppId still finds it.
		assertNull(dao.findAddedAppByAppId(1));
		assertFalse(dao.hasBuiltinOfType(17));

		dao.setAppState(passed, true, true);
		App reopened = dao.findAddedAppByAppId(1);
		assertNotNull(reopened);
		assertTrue(reopened.isOpened);
	}

	@Test
	public void deletedAppsAndBadgeCounts() throws Exception {
		dao.saveApps(Arrays.asList(builtin(1, 17, 1), builtin(2, 52, 1)));
		// The count moves by the given delta: +3 then -1 gives 2. An id with no row (9) makes the
		// call return false.
		assertTrue(dao.increaseNeedHandleCount(2, 3));
		assertTrue(dao.increaseNeedHandleCount(2, -1));
		assertEquals(2, dao.findByAppId(2).needHandleCount);
		assertFalse(dao.increaseNeedHandleCount(9, 1));

		// Deleting id 1 leaves only id 2 among the added apps.
		assertTrue(dao.deleteByAppIds(Arrays.asList(1L)));
		assertNull(dao.findByAppId(1));
		assertEquals(1, dao.getAddedApps().size());
	}
}
