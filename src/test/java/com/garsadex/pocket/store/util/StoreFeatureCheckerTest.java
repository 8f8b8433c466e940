package com.garsadex.pocket.store.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.acl.pojo.ACL;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.connect.ConnectManager;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.store.service.ConfigureItem;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.store.service.StoreServiceTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * The professional edition and the store-manager check stay closed until the server (here: the
 * test itself) says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreFeatureCheckerTest {

	@Before
	public void setUp() throws Exception {
		StoreService.cache.clear();
		MoaApplication.getInstance().getPreferences().saveLong("login_pid", 100);
		DaoProvider.getDao(ACL.class).deleteBuilder().delete();
	}

	@Test
	public void professionStaysOffWithoutAnAnswerFromTheServer() throws Exception {
		assertFalse(StoreFeatureChecker.isProfessionEnabled());

		// No store server answers: the query fails and the edition stays unpaid.
		ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int closedPort = probe.getLocalPort();
		probe.close();
		ConnectManager.setServerAddress("127.0.0.1", closedPort - 1);
		assertTrue(StoreServiceTest.professionQueryFailed(60));
		assertFalse(StoreFeatureChecker.isProfessionEnabled());

		// A disabled item keeps it off; only an enabled one, set by this test, turns it on.
		StoreService.cache.put(ConfigureModule.DC_PROFESSION, new ConfigureItem("kdzlPro", false), null);
		assertFalse(StoreFeatureChecker.isProfessionEnabled());
		StoreService.cache.put(ConfigureModule.DC_PROFESSION, new ConfigureItem("kdzlPro", true), null);
		assertTrue(StoreFeatureChecker.isProfessionEnabled());
	}

	@Test
	public void onlyStoreManagersAreManagers() throws Exception {
		assertFalse(StoreFeatureChecker.isStoreManager());
		DaoProvider.getDao(ACL.class).create(new ACL(100, PrivilegeType.PRVLG_MNG_CRM.moduleId));
		assertFalse(StoreFeatureChecker.isStoreManager());
		DaoProvider.getDao(ACL.class).create(new ACL(100, PrivilegeType.PRVLG_MNG_STORE.moduleId));
		assertTrue(StoreFeatureChecker.isStoreManager());
	}
}
