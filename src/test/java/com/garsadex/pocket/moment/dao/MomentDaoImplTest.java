/*
 * Checks MomentDaoImpl.dao on the Moment table. Each test starts with an empty table and inserts
 * rows with a chosen server id and send status through insertOrUpdate. It then checks the queries
 * by the server ids or local ids they return.
 */
package com.garsadex.pocket.moment.dao;

import static org.junit.Assert.assertEquals;

import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.moment.pojo.Moment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Moments kept on the device: pages by server id, unsent ones apart. */
@RunWith(RobolectricTestRunner.class)
public class MomentDaoImplTest {

	@Before
	public void emptyTable() throws Exception {
		// A delete builder with no where clause removes every row, so pages and counts see only
		// this test's rows.
		DaoProvider.getDao(Moment.class).deleteBuilder().delete();
	}

	/**
	 * Fills the fields the tests read and saves the row. m.id is read afterwards as the local id,
	 * so the insert sets it on the object.
	 */
	private static Moment moment(long serverId, SendStatus status) throws Exception {
		Moment m = new Moment();
		m.serverId = serverId;
		m.content = "第" + serverId + "条";
		m.momentType = Moment.MomentType.NORMAL;
		m.sendStatus = status;
		m.createdBy = String.valueOf(com.garsadex.pocket.MoaApplication.getInstance().getCurrentUserId());
		m.gids = Arrays.asList(1L);
		// m.id is still unset here, which makes this call an insert.
		MomentDaoImpl.dao.insertOrUpdate(m, m.id);
		return m;
	}

	private static List<Long> ids(List<Moment> list) {
		List<Long> ids = new ArrayList<Long>();
		for (Moment m : list) {
			ids.add(m.serverId);
		}
		return ids;
	}

	@Test
	public void sentMomentsComeAPageAtATimeBelowTheLastServerId() throws Exception {
		for (long sid = 1; sid <= 5; sid++) {
			moment(sid, SendStatus.SUCCESS);
		}
		Moment failed = moment(0, SendStatus.FAILURE);

		// Page start 0 gives the top of the list: the two highest server ids, 5 and 4.
		assertEquals(Arrays.asList(5L, 4L), ids(MomentDaoImpl.dao.queryByPage(0, 2)));
		// Page start 4 gives the ids below 4, which are 3 and 2. The failed row with server id 0
		// appears on neither page.
		assertEquals(Arrays.asList(3L, 2L), ids(MomentDaoImpl.dao.queryByPage(4, 2)));
		List<Moment> unsent = MomentDaoImpl.dao.queryUnSuccess();
		assertEquals(1, unsent.size());
		assertEquals(failed.id, unsent.get(0).id);
		// The gids list is read back as [1].
		assertEquals(Arrays.asList(1L), unsent.get(0).gids);
	}

	@Test
	public void aMomentSentLaterKeepsItsRowAndOnlySentOnesAreDeletedByServerId() throws Exception {
		// Setting the server id and SUCCESS on the same object and saving under its id updates the
		// row in place: one row, same local id.
		Moment m = moment(0, SendStatus.SENDING);
		int localId = m.id;
		m.serverId = 42;
		m.sendStatus = SendStatus.SUCCESS;
		MomentDaoImpl.dao.insertOrUpdate(m, m.id);
		assertEquals(localId, MomentDaoImpl.dao.queryByServerId(42).id);
		assertEquals(1, DaoProvider.getDao(Moment.class).countOf());

		Moment pending = moment(43, SendStatus.SENDING);
		// Row 43 is still SENDING, so nothing is deleted. Only the SUCCESS row 42 goes, and row 43
		// is still found afterwards.
		assertEquals(0, MomentDaoImpl.dao.deleteByServerId(true, 43));
		assertEquals(1, MomentDaoImpl.dao.deleteByServerId(true, 42));
		assertEquals(pending.id, MomentDaoImpl.dao.queryByServerId(43).id);
	}
}
