package com.garsadex.pocket.sync.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.login.protocol.LoginProtobufNetTest;
import com.garsadex.pocket.protobuf.PB_ImPushReadStatus;
import com.garsadex.pocket.StandInServer;

import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * A packet the server pushes goes through SyncManager's receive loop to SyncMessageProcessor,
 * which hands it to the IM push handler.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

	@Rule
	public final StandInServer server = new StandInServer();

	@After
	public void tearDown() {
		SyncManager.getInstance().stop();
	}

	private static boolean imHandled() {
		for (Intent i : new ArrayList<Intent>(shadowOf(MoaApplication.getInstance()).getBroadcastIntents())) {
			if (BroadcastActions.ALERT_HANDLE_IM_END.equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void pushedPacketReachesSyncMessageProcessor() throws Exception {
		assertFalse(LoginProtobufNetTest.login(LoginProtobufNetTest.ACCOUNT, LoginProtobufNetTest.PASSWORD).isError);
		SyncManager.getInstance().start();

		// a read-status push without a message id: the IM handler stores nothing but reports that
		// it handled the push
		PB_ImPushReadStatus status = new PB_ImPushReadStatus();
		status.pid = 10001L;
		assertEquals(1, server.get().push(10002L, (short) 4, ActionCodes.READ_STATUS, status.toByteArray()));

		long end = System.currentTimeMillis() + 15000;
		while (!imHandled()) {
			if (System.currentTimeMillis() > end) {
				fail("the push did not reach the IM handler");
			}
			com.garsadex.pocket.JobTestSupport.idleMain();
			Thread.sleep(50);
		}
	}
}
