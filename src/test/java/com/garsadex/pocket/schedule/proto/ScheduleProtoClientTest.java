/*
 * Drives ScheduleProtoClient against the StandInServer rule in a fixed order. setUp logs in over
 * the network first, because both calls are made as that account. The test then creates one
 * schedule and lists the valid ones. Each answer is read back through a Capture callback and cast
 * to the response type the call produces.
 */
package com.garsadex.pocket.schedule.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.login.protocol.LoginProtobufNetTest;
import com.garsadex.pocket.protobuf.PB_SdCreateReq;
import com.garsadex.pocket.protobuf.PB_SdCreateRsp;
import com.garsadex.pocket.protobuf.PB_SdGetListReq;
import com.garsadex.pocket.protobuf.PB_SdGetListRsp;
import com.garsadex.pocket.protobuf.PB_SdInfo;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.JobTestSupport.Capture;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A schedule created on the stand-in server is then listed among my valid schedules.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleProtoClientTest {

	@Rule
	public final StandInServer server = new StandInServer();

	@Before
	public void setUp() throws Exception {
		JobTestSupport.logInOverNet(LoginProtobufNetTest.ACCOUNT, LoginProtobufNetTest.PASSWORD);
	}

	@Test
	public void createdScheduleIsListed() throws Exception {
		// Begin is one hour ahead, so the schedule is still in the future; it lasts an hour, and
		// awoke_time is ten minutes (600000 ms) before it.
		long begin = System.currentTimeMillis() + 3600000L;
		PB_SdInfo info = new PB_SdInfo.Builder().begin_time(begin).end_time(begin + 3600000L)
				.awoke_time(begin - 600000L).repeat_type(0).build();
		ScheduleProtoClient client = new ScheduleProtoClient();
		Capture created = new Capture();
		client.create(new PB_SdCreateReq.Builder().sd_info(info).build(), created);
		PB_SdCreateRsp rsp = (PB_SdCreateRsp) created.data();
		assertTrue(rsp.id > 0);
		assertTrue(rsp.valid);

		Capture listed = new Capture();
		// list_type 1 with both paging cursors at 0 asks for a first page of up to 20. Exactly one
		// valid entry is expected: the schedule just created, matched by its sid and begin time.
		client.getList(new PB_SdGetListReq.Builder().list_type(1).invalid_last_sid(0L)
				.invalid_last_schedule_time(0L).count(20).build(), listed);
		PB_SdGetListRsp list = (PB_SdGetListRsp) listed.data();
		assertEquals(1, list.valid_sd_infos.size());
		assertEquals(rsp.id, list.valid_sd_infos.get(0).sid);
		// The expected begin is boxed so that assertEquals compares it as an object with the
		// listed begin_time.
		assertEquals(Long.valueOf(begin), list.valid_sd_infos.get(0).begin_time);
	}
}
