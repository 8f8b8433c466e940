package com.garsadex.pocket.cloud.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.cloud.pojo.Cloud;
import com.garsadex.pocket.common.vo.AppVersionReq;
import com.garsadex.pocket.login.protocol.LoginProtobufNetTest;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.JobTestSupport.Capture;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Cloud folders created on the stand-in server are listed under their parent; a second folder of
 * the same name in the same place is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudDiskNetTest {

	@Rule
	public final StandInServer server = new StandInServer();

	@Before
	public void setUp() throws Exception {
		// Cloud calls need a logged-in session; the credentials are shared with the login test.
		JobTestSupport.logInOverNet(LoginProtobufNetTest.ACCOUNT, LoginProtobufNetTest.PASSWORD);
	}

	/**
	 * Builds an unsaved folder record; its serverId is assigned by the server on create.
	 */
	private static Cloud folder(String name, long parentId) {
		Cloud c = new Cloud();
		c.name = name;
		c.parentId = parentId;
		c.cloudType = Cloud.CloudType.DIR;
		return c;
	}

	private static Cloud create(Cloud c) {
		Capture cap = new Capture();
		CloudDiskNet.createCloud(c, cap);
		assertNotNull(cap.result);
		assertFalse("error " + cap.result.errorCode, cap.result.isError);
		// The created record comes back as the first item of the result list, and a positive
		// serverId shows the server assigned one.
		Cloud saved = (Cloud) cap.result.list.get(0);
		assertTrue(saved.serverId > 0);
		return saved;
	}

	private static CloudListResult list(long parentId) {
		Capture cap = new Capture();
		// Lists entries of every type under parentId; the remaining arguments are fixed, and the
		// listing is the result's data.
		CloudDiskNet.getList(parentId, Cloud.CloudType.ALL, 0, -1, new ArrayList<AppVersionReq>(), 0, cap);
		assertNotNull(cap.result);
		assertFalse("error " + cap.result.errorCode, cap.result.isError);
		return (CloudListResult) cap.result.data;
	}

	@Test
	public void createdFoldersAreListedUnderTheirParent() {
		Cloud plans = create(folder("项目计划", 0));
		create(folder("合同", 0));
		Cloud q1 = create(folder("一季度", plans.serverId));

		CloudListResult root = list(0);
		// The root holds only the two top-level folders, not q1, and they come back in creation
		// order.
		assertEquals(2, root.clouds.size());
		assertEquals("项目计划", root.clouds.get(0).name);
		assertEquals("合同", root.clouds.get(1).name);

		CloudListResult inPlans = list(plans.serverId);
		assertEquals(1, inPlans.clouds.size());
		assertEquals(q1.serverId, inPlans.clouds.get(0).serverId);
	}

	@Test
	public void sameNameInSameFolderIsRefused() {
		create(folder("合同", 0));
		Capture cap = new Capture();
		// This call skips the create helper because the helper would fail the test on the expected
		// error; afterwards the root still holds only one folder.
		CloudDiskNet.createCloud(folder("合同", 0), cap);
		assertTrue(cap.result.isError);
		assertEquals(1, list(0).clouds.size());
	}
}
